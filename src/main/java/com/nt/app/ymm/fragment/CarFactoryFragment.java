/*
 * Lists car factories fetched page by page from the server, each row with a contact line and a
 * horizontal strip of car images. The area filter arrives from AreaRelationWindow as an EventBus
 * event, which resets to page 1 and reloads; pull-to-refresh does the same, while load-more asks
 * for the next page. One click listener serves rows, images and the call button: the button places
 * a phone call after an account auth check and the CALL_PHONE permission, anything else opens
 * CarDetailFragment.
 */
package com.nt.app.ymm.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.EnhanceRVAdapter;
import com.nt.app.ymm.adapter.ImageCarAdapter;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.fragment.detail.CarDetailFragment;
import com.nt.app.ymm.fragment.window.AreaRelationWindow;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.CarFactory;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.Map;

public class CarFactoryFragment extends BaseFragment {


    private CanRefreshLayout refershLayout;
    /**
     * Next page number to ask for; 1 means the next request() rebuilds the list from scratch.
     */
    private int page = 1;
    private ItemAdapter itemAdapter;
    TextView areaView;


    @Override
    public int layoutId() {
        return R.layout.car_factory;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister in onDestroy; without it the bus would keep delivering events
        // to, and holding, a destroyed fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel event) {
        // Only area choices addressed to this fragment are handled; other events are ignored.
        if (event.fromClass == AreaRelationWindow.class && event.toClass == CarFactoryFragment.class) {
            // The chosen area is used by the next request().
            currentModel = (AreaModel) event.bundle.getSerializable("model");
            // The nationwide choice gets its own label instead of the area name.
            if ("全国".equals(currentModel.allName())) {
                areaView.setText("全国各车厂");
            } else {
                areaView.setText(currentModel.allName());
            }
            // Resetting to 1 makes request() clear the old list before the filtered one arrives.
            page = 1;
            request();
        }
    }

    /**
     * Null until the first area event; until then request() sends empty area ids.
     */
    AreaModel currentModel;
    @Override
    public void initView(View view, LayoutInflater inflater) {
        getToolbar().setTitle("车厂展示");
        getToolbar().setBackButton(R.mipmap.icon_back);

        areaView = (TextView) view.findViewById(R.id.text);
        initLoadImg(null);
        areaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // toclass carries this class name so the window's reply can match the toClass
                // check in onUserEvent.
                bundle.putInt("model", 1);
                bundle.putString("toclass", CarFactoryFragment.class.getName());
                FragmentUtil.popUpWindow(getActivity(), AreaRelationWindow.class, bundle);
            }
        });

        refershLayout = (CanRefreshLayout) view.findViewById(R.id.refresh);
        addEmpty(inflater, refershLayout);
        // Load-more stays off until a full page shows that more data may exist.
        refershLayout.setLoadMoreEnabled(false);
        refershLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                request();
            }
        });

        refershLayout.setOnLoadMoreListener(new CanRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No page change here: page was already advanced when the previous full page
                // arrived.
                request();
            }
        });

        itemAdapter = new ItemAdapter(getContext());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.can_content_view);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(itemAdapter);

        // First load runs with page 1 and no area chosen.
        request();
    }

    private void request() {
        showLoadImg();
        // Clearing only for page 1 lets later pages append to what is already shown.
        if (page == 1) {
            itemAdapter.clear();
            itemAdapter.notifyDataSetChanged();
        }
        Map<String, String> map = Constant.makeParam();
        map.put("pn", String.valueOf(page));
        if(currentModel != null) {
            map.put("areaA", currentModel.id());
            map.put("areaB", currentModel.areaBId());
            map.put("areaC", currentModel.areaCId());
        } else {
            map.put("areaA", "");
            map.put("areaB", "");
            map.put("areaC", "");
        }
        postRequest(Constant.car_factory,
                map, new HttpCallBack<RespObj<ArrayList<CarFactory>>>() {
                    @Override
                    public void onfail() {
                        // On failure page is left unchanged, so the next refresh or load-more
                        // retries the same page.
                        dismissLoadImg();
                        refershLayout.refreshComplete();
                        refershLayout.loadMoreComplete();
                        Utils.showToast(getContext(), R.string.server_err);

                        if (itemAdapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSuccess(RespObj<ArrayList<CarFactory>> t) {
                        dismissLoadImg();
                        refershLayout.refreshComplete();
                        refershLayout.loadMoreComplete();
                        // Only code 100 counts as success; any other code shows the server's msg
                        // and leaves the list, page and empty view as they were.
                        if (t.code == 100) {
                            itemAdapter.addAll(t.data);
                            itemAdapter.notifyDataSetChanged();
                            // A full page means more may follow: when page 1 returns exactly
                            // Constant.PAGE items, page becomes 2 and the next load-more sends
                            // pn=2; a shorter page ends paging.
                            if (t.data.size() == Constant.PAGE) {
                                page++;
                                refershLayout.setLoadMoreEnabled(true);
                            } else {
                                refershLayout.setLoadMoreEnabled(false);
                            }

                            // Checked after appending, so the empty view shows only when the whole
                            // list, not just this page, is empty.
                            if (itemAdapter.getItemCount() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        } else {
                            Utils.showToast(getContext(), t.msg);
                        }
                    }
                });
    }

    private View.OnClickListener moreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every view wired to this listener carries the factory under the ic_launcher key, set
            // in ItemAdapter.onBindViewHolder or in ImageCarAdapter.
            CarFactory tag = (CarFactory) v.getTag(R.mipmap.ic_launcher);
            if (v.getId() == R.id.button1) {
                makeCall(tag.getContactPhone());
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", tag);
            // Only image clicks carry an index under icon_back; a row click opens the detail
            // without pos.
            if (v.getTag(R.mipmap.icon_back) != null) {
                bundle.putInt("pos", (Integer) v.getTag(R.mipmap.icon_back));
            }
            FragmentUtil.navigateToInNewActivity(getActivity(), CarDetailFragment.class, bundle);
        }
    };



    /**
     * Each row owns its own ImageCarAdapter in a horizontal list; the same moreListener is set on
     * the call button, on each car image and on the whole row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView textView, button1;
        RecyclerView recyclerView;
        ImageCarAdapter imgAdapter;
        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            textView = (TextView) itemView.findViewById(R.id.text);
            button1 = (TextView) itemView.findViewById(R.id.button1);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.can_content_view);
            recyclerView.setLayoutManager(
                    new LinearLayoutManager(getContext(),
                            LinearLayoutManager.HORIZONTAL, false));
            button1.setOnClickListener(moreListener);
            imgAdapter = new ImageCarAdapter(getContext());
            recyclerView.setAdapter(imgAdapter);
            // ImageCarAdapter hands this listener to each image holder as it is built, so it must
            // be in place before the inner list creates holders.
            imgAdapter.setOnClickListener(moreListener);
            itemView.setOnClickListener(moreListener);
        }
    }

    private class ItemAdapter extends EnhanceRVAdapter<ViewHolder, CarFactory> {

        public ItemAdapter(Context context) {
            super(context);
        }

        @Override
        public ViewHolder newHolder(View view) {
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CarFactory item = getItem(position);

            holder.titleView.setText(item.getFactoryName());
            holder.textView.setText(String.format("%s %s", item.getContactMan(), item.getContactPhone()));
            // moreListener finds the factory for a call through this tag.
            holder.button1.setTag(R.mipmap.ic_launcher, item);
            // recycled holders still carry the previous factory's cars
            holder.imgAdapter.clear();
            holder.imgAdapter.addAll(item.getCarList());
            // Gives each image the factory, so a tap on a car picture opens this factory's detail
            // at that picture's index.
            holder.imgAdapter.setTag(item);
            holder.imgAdapter.notifyDataSetChanged();

            holder.itemView.setTag(R.mipmap.ic_launcher, item);
        }

        @Override
        public int initLayoutId() {
            return R.layout.car_factory_item;
        }
    }

    /**
     * Number kept between makeCall and the permission result, since tocall may run only after the
     * user answers the permission prompt.
     */
    private String cellPhone;
    private void makeCall(String phone) {
        // An account auth value of "0" blocks calls and shows the verification prompt instead.
        if ("0".equals(MyApp.getInstance().getAccount().getAuth())) {
            // 显示认证提示
            showTip();
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(getContext(), "号码为空!");
            return;
        }
        cellPhone = phone == null ? "" : phone;
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is matched in onRequestPermissionsResult, which places the call
            // once permission is granted.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
        } else {
            tocall();
        }
    }

    /**
     * Dials cellPhone directly with ACTION_CALL, which needs the CALL_PHONE permission checked in
     * makeCall.
     */
    private void tocall() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + cellPhone);
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // An empty result array, as when the request is cancelled, counts as denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tocall();
            } else {
                Utils.showToast(getContext(), "请先设置权限");
            }
        }
    }

    /**
     * Offers verification to accounts that are not yet verified; the positive button opens the
     * auth screen that matches the account type.
     */
    private void showTip() {
        new AppDialogBuilder(getContext()).setTitle(R.string.tip)
                .setMessage("通过认证，即可联系货主")
                .setPositiveButton(R.string.verfy,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Account type "3" goes to AuthDriverFragment; every other type
                                // goes to AuthGoodsFragment.
                                if("3".equals(MyApp.getInstance().getAccount().getType())) {
                                    FragmentUtil.navigateToInNewActivity(getActivity(),
                                            AuthDriverFragment.class, null);
                                } else {
                                    FragmentUtil.navigateToInNewActivity(getActivity(),
                                            AuthGoodsFragment.class, null);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).create()
                .show();
    }
}
