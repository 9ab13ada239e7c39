/*
 * Shows a goods list with a header containing an auto-scrolling banner and three filter segments:
 * start area, end area and goods type. Filters picked in popup windows come back as EventBus
 * events, which store the choice and reload from page 1. requestList builds its parameters from
 * page, startModel, endModel and the tag stored on segs[2]. On success it appends the rows and
 * advances page only when a full page arrived. Row buttons call, share or open a detail screen.
 * Calling is gated by the account's auth value and the CALL_PHONE permission, and cellPhone
 * carries the number across the permission request.
 */
package com.nt.app.ymm.fragment.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.adapter.PagerIndicator;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.uilib.widget.AutoLoopViewPager;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.BannerAdapter;
import com.nt.app.ymm.adapter.GoodsItemAdapter;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.fragment.detail.GoodsDetailFragment;
import com.nt.app.ymm.fragment.detail.GoodsUserFragment;
import com.nt.app.ymm.fragment.detail.HadPublicFragment;
import com.nt.app.ymm.fragment.detail.PublicCarFragment;
import com.nt.app.ymm.fragment.detail.PublicGoodsFragment;
import com.nt.app.ymm.fragment.window.AreaRelationWindow;
import com.nt.app.ymm.fragment.window.GoosTypeWindow;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.GoodsRes;
import com.nt.app.ymm.models.Images;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.tools.UpdateApk;
import com.nt.app.ymm.tools.ViewTool;
import com.nt.app.ymm.tools.WXTool;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.Map;

public class Tab1Fragment extends BaseFragment {


    private PagerIndicator indicator;
    private AutoLoopViewPager mCircleViewPager;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration in onCreate is paired with unregistering in onDestroy. The handler uses
        // segs and itemAdapter, so it needs initView to have run first.
        EventBus.getDefault().register(this);

        new UpdateApk(getActivity(), Constant.UPDATE_URL).checkAPP(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-scroll runs only while the fragment is resumed. The null check covers the case
        // where the banner pager has not been created yet.
        if (mCircleViewPager != null)
            mCircleViewPager.startAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCircleViewPager != null)
            mCircleViewPager.stopAutoScroll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel model) {

        // Events are routed by their source class and, for some sources, their target class. Any
        // case that does not return ends in a reload from page 1.
        if (model.fromClass == AreaRelationWindow.class
                && model.toClass == Tab1Fragment.class) {
            AreaModel areaModel = (AreaModel) model.bundle.getSerializable("model");
            // Type 0 fills the start segment and startModel, and any other type fills the end
            // segment and endModel. requestList reads both models on its next call.
            if (model.type == 0) {//发货地
                segs[0].setText(String.format("%s", areaModel.areaCName()));
                startModel = areaModel;
            } else {//送货地
                segs[1].setText(String.format("%s", areaModel.areaCName()));
                endModel = areaModel;
            }
        } else if (model.fromClass == GoosTypeWindow.class
                && model.toClass == Tab1Fragment.class) {
            ChooseItem chooseItem = (ChooseItem) model.bundle.getSerializable("model");
            segs[2].setText(String.format("%s", chooseItem.getTitle()));
            // The chosen item is stored as a keyed tag so that requestList can read its id as
            // goodsType.
            segs[2].setTag(R.mipmap.ic_launcher, chooseItem);

        } else if (model.fromClass == HadPublicFragment.class) {

            // The list reloads only when the event's id matches a record currently shown. For
            // example, with records A and B listed, an id of C returns without reloading.
            String id = model.bundle.getString("id");
            boolean has = false;
            for (int i = 0; i < itemAdapter.getCount(); i++) {
                if (itemAdapter.getItem(i).getRecordId().equals(id)) {
                    has = true;
                    break;
                }
            }
            if (has == false)
                return;
        } else if (model.fromClass == PublicGoodsFragment.class) {
            // An event from the goods publishing page always reloads page 1 with the loading image
            // shown.
            page = 1;
            requestList(true);
            return;
        } else if (model.toClass == PublicCarFragment.class
                || model.toClass == PublicGoodsFragment.class) {
            return;//忽略,不刷新
        }

        page = 1;
        requestList(true);
    }

    /**
     * This is the next page number to request. It is reset to 1 for a fresh load and incremented
     * only after a full page arrives.
     */
    private int page = 1;
    GoodsItemAdapter itemAdapter;

    private CanRefreshLayout refreshLayout;

    @Override
    public void initView(View root, LayoutInflater inflater) {
        refreshLayout = (CanRefreshLayout) root.findViewById(R.id.refresh);
        refreshLayout = (CanRefreshLayout) root.findViewById(R.id.refresh);
        addEmpty(inflater, refreshLayout);
        // Load-more stays off until a response returns a full page.
        refreshLayout.setLoadMoreEnabled(false);

        refreshLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                requestList(false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new CanRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more keeps the current page number, so the results are appended to the rows
                // already shown.
                requestList(false);
            }
        });
        initSelfLoadImg(root.findViewById(R.id.load));

        ListView lv = (ListView) root.findViewById(R.id.can_content_view);

        View headerView = inflater.inflate(R.layout.tab1_header, null);
        mCircleViewPager = (AutoLoopViewPager) headerView.findViewById(R.id.circle_page);
        indicator = (PagerIndicator) headerView.findViewById(R.id.pagerIndicator);
        // The banner keeps a 750:300 ratio. For example, a screen width of 1080 gives 1080 * 300 /
        // 750 = 432 pixels.
        int height = Utils.getScreenWidth(getContext()) * 300 / 750;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height); // 创建布局参数对象
        mCircleViewPager.setLayoutParams(lp);

        indicator.setViewPager(mCircleViewPager);

        // Index 0 is the start area, 1 the end area and 2 the goods type. segListener reads each
        // segment's plain tag as an Integer index.
        segs = ViewTool.segItems((LinearLayout) headerView.findViewById(R.id.root), inflater, new String[]{
                "全国",
                "全国",
                "货物类型",
        });
        for (TextView seg : segs) {
            seg.setOnClickListener(segListener);
        }

        // A local banner image is shown until requestAD replaces it with the server list.
        ArrayList<Images> imagess = new ArrayList<Images>();
        imagess.add(new Images(R.mipmap.banner));
        BannerAdapter adapter = new BannerAdapter(root.getContext(), imagess);
        mCircleViewPager.setAdapter(adapter);
        indicator.redraw();

        // The header is added before setAdapter. ListView on older platforms rejects headers added
        // after an adapter is set.
        lv.addHeaderView(headerView);
        itemAdapter = new GoodsItemAdapter(getContext());
        itemAdapter.setItemListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // Each row view carries its GoodsRes as a tag under the R.mipmap.ic_launcher key.
                bundle.putSerializable("model", (GoodsRes) view.getTag(R.mipmap.ic_launcher));
                FragmentUtil.navigateToInNewActivity(getActivity(), GoodsDetailFragment.class, bundle);
            }
        });
        itemAdapter.setUserListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoodsRes model = (GoodsRes) view.getTag(R.mipmap.ic_launcher);
                // button1 starts a call, button2 shares a link titled with the start and end
                // names, and any other view opens the user page.
                if (view.getId() == R.id.button1) {
                    makeCall(model.getCellPhone());
                } else if (view.getId() == R.id.button2) {
                    String title = String.format("【%s-%s】货源求车", model.getStartName(), model.getEndName());
                    String description = String.format("%s", model.getParam());
                    WXTool.shareUrl(getContext(), model.getShareUrl(), title, description);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("model", model);
                    FragmentUtil.navigateToInNewActivity(getActivity(), GoodsUserFragment.class, bundle);
                }
            }
        });

        lv.setAdapter(itemAdapter);


        requestAD();
        requestList(true);
    }

    private void showTip() {
        new AppDialogBuilder(getContext()).setTitle(R.string.tip).setMessage("通过认证，即可联系货主").setPositiveButton(R.string.verfy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Account type "3" is sent to the driver verification screen, and every other type
                // to the goods verification screen.
                if ("3".equals(MyApp.getInstance().getAccount().getType())) {//车主
                    FragmentUtil.navigateToInNewActivity(getActivity(), AuthDriverFragment.class, null);
                } else {//货主
                    FragmentUtil.navigateToInNewActivity(getActivity(), AuthGoodsFragment.class, null);
                }
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private void requestAD() {
        getRequest(Constant.AD_LIST, Constant.makeParam(), new HttpCallBack<RespObj<ArrayList<Images>>>() {


            @Override
            public void onfail() {

            }

            @Override
            public void onSuccess(RespObj<ArrayList<Images>> respObj) {
                // Code 100 means success. The context check skips the update when the fragment has
                // detached before the response arrives.
                if (getContext() != null && respObj.code == 100) {
                    BannerAdapter adapter = new BannerAdapter(getContext(), respObj.data);
                    mCircleViewPager.setAdapter(adapter);
                    indicator.redraw();
                    mCircleViewPager.setStopScrollWhenTouch(true);
                    mCircleViewPager.startAutoScroll();
                }
            }
        });
    }

    private TextView[] segs;

    private View.OnClickListener segListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Bundle bundle = new Bundle();
            // The bundle carries this class's name as "toclass" so that the popup can address its
            // result event back here.
            bundle.putInt("model", 4);
            bundle.putString("toclass", Tab1Fragment.class.getName());

            int pos = (int) view.getTag();
            // Positions 0 and 1 open the area picker with that position as "type", which comes
            // back as model.type. Position 2 opens the goods type picker.
            if (pos == 0 || pos == 1) {
                bundle.putInt("type", pos);
                FragmentUtil.popUpWindow(getActivity(), AreaRelationWindow.class, bundle);
            } else {
                FragmentUtil.popUpWindow(getActivity(), GoosTypeWindow.class, bundle);
            }
        }
    };

    private AreaModel startModel, endModel;

    private void requestList(boolean showLoading) {
        if (showLoading)
            showSelfLoadImg();

        if (page == 1) {
            // On page 1 the old rows are cleared at once, so stale results disappear before the
            // response arrives.
            itemAdapter.clear();
            itemAdapter.notifyDataSetChanged();
        }

        Map<String, String> map = Constant.makeParam();
        map.put("pn", String.valueOf(page));
        if (startModel != null) {
            map.put("startA", startModel.id());
            map.put("startB", startModel.areaBId());
            map.put("startC", startModel.areaCId());
        }
        if (endModel != null) {
            map.put("endA", endModel.id());
            map.put("endB", endModel.areaBId());
            map.put("endC", endModel.areaCId());
        }
        // goodsType is sent only once a type has been chosen.
        if (segs[2].getTag(R.mipmap.ic_launcher) != null)
            map.put("goodsType", ((ChooseItem) segs[2].getTag(R.mipmap.ic_launcher)).getId());

        // the goods list is requested without the user id
        map.remove("uid");
        postRequest(Constant.goodsResource, map, new HttpCallBack<RespObj<ArrayList<GoodsRes>>>() {
            @Override
            public void onfail() {
                dismissSelfLoadImg();
                refreshLayout.refreshComplete();
                refreshLayout.loadMoreComplete();
                Utils.showToast(getContext(), R.string.server_err);
                // A failure keeps the rows already shown and shows the empty view only when there
                // are none.
                if (itemAdapter.getCount() == 0)
                    emptyView.setVisibility(View.VISIBLE);
                else
                    emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(RespObj<ArrayList<GoodsRes>> respObj) {
                dismissSelfLoadImg();
                refreshLayout.refreshComplete();
                refreshLayout.loadMoreComplete();
                if (respObj.code == 100) {
                    itemAdapter.addAll(respObj.data);
                    itemAdapter.notifyDataSetChanged();
                    // A full page suggests there may be more. With a page size of 10, receiving 10
                    // rows moves page from 1 to 2 and enables load-more, while receiving 7
                    // disables it.
                    if (respObj.data.size() == Constant.PAGE) {
                        page++;
                        refreshLayout.setLoadMoreEnabled(true);
                    } else
                        refreshLayout.setLoadMoreEnabled(false);
                } else
                    Utils.showToast(getContext(), respObj.msg);

                if (itemAdapter.getCount() == 0)
                    emptyView.setVisibility(View.VISIBLE);
                else
                    emptyView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public int layoutId() {
        return R.layout.tab1;
    }


    private void makeCall(String cell) {
        // An auth value of "0" shows the verification tip instead of calling.
        if ("0".equals(MyApp.getInstance().getAccount().getAuth())) {//未认证
            showTip();
        } else if (TextUtils.isEmpty(cell)) {
            Utils.showToast(getContext(), "号码为空!");
        } else {
            // The number is kept in a field so that the permission callback can dial it later.
            cellPhone = cell == null ? "" : cell;
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                // Requesting through the fragment sends the result to this fragment's
                // onRequestPermissionsResult with code 100.
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
            } else
                tocall();
        }
    }

    private String cellPhone;

    private void tocall() {
        // ACTION_CALL dials directly and needs the CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + cellPhone);
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // The results array is empty when the request is interrupted, so the length check
            // falls through to the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tocall();
            } else {
                Utils.showToast(getContext(), "请先设置权限");
            }
        }
    }
}
