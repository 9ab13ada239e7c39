/*
 * Shows a pull-to-refresh, paged list of route leaders, optionally filtered by an area picked in a
 * popup, and lets the user dial a listed contact or look up a driver by phone number. initView
 * wires the views and starts the first request(true); area events, pull-to-refresh and load-more
 * all go back through request, which shares the page counter and adapter. Dialing passes through
 * makeCall, which checks the account's auth flag and the CALL_PHONE permission, stores the number
 * in cellPhone and ends in tocall, either at once or from the permission callback.
 */
package com.nt.app.ymm.fragment.main;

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
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.EnhancedAdapter;
import com.nt.app.ymm.fragment.CarFactoryFragment;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.fragment.detail.AuthResultFragment;
import com.nt.app.ymm.fragment.window.AreaRelationWindow;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.DriverModel;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.LeaderModel;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.Map;

public class Tab3Fragment extends BaseFragment {
    /**
     * Holds every leader loaded so far across pages; it is cleared only when a request starts at
     * page 1.
     */
    private ItemAdapter adapter;
    private EditText inputET;
    /**
     * Area chosen in the area popup; while null, requests send empty area ids, so the list is not
     * filtered by area.
     */
    private AreaModel currentModel;
    private CanRefreshLayout refreshLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with the unregister in onDestroy so the bus never keeps a
        // destroyed fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onUserEvent(EventModel eventModel) {
        if (eventModel.fromClass == AreaRelationWindow.class && eventModel.toClass == Tab3Fragment.class) {
            currentModel = (AreaModel) eventModel.bundle.getSerializable("model");
            // Events from the area popup are expected to carry a serializable AreaModel under
            // "model"; this read depends on that.
            centerView.setText(currentModel.allName());
        }
        page = 1;
        request(true);
    }

    TextView centerView;

    @Override
    public void initView(View view, LayoutInflater inflater) {
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtil.navigateToInNewActivity(getActivity(), CarFactoryFragment.class, null);
            }
        });
        // Loading indicator used by showSelfLoadImg and dismissSelfLoadImg in the request
        // callbacks.
        initSelfLoadImg(view.findViewById(R.id.load));
        inputET = (EditText) view.findViewById(R.id.input);
        inputET.setInputType(InputType.TYPE_CLASS_PHONE);
        View tab1 = view.findViewById(R.id.tab1);
        View tab2 = view.findViewById(R.id.tab2);
        final View tab3 = view.findViewById(R.id.tab3);
        final View tab4 = view.findViewById(R.id.tab4);
        // tab3 starts selected, matching the state its own click handler sets: tab1 shown, tab2
        // hidden.
        tab3.setSelected(true);
        tab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(inputET);
                tab1.setVisibility(View.VISIBLE);
                tab2.setVisibility(View.GONE);
                tab3.setSelected(true);
                tab4.setSelected(false);
            }
        });
        tab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1.setVisibility(View.GONE);
                tab2.setVisibility(View.VISIBLE);

                tab3.setSelected(false);
                tab4.setSelected(true);
            }
        });
        TextView tip = (TextView) view.findViewById(R.id.tip);
        SpannableString spannableString = new SpannableString(" 若是带路导航人服务不周到/请各用户及时反馈信息到我们客服微信号：13800000000，我们会对该带路导航人撤下架。");
        ImageSpan imageSpan = new ImageSpan(getContext(), R.mipmap.icon_tip);
        // The string starts with a space so that the icon span can replace exactly that first
        // character, range 0 to 1.
        spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tip.setText(spannableString);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.root);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The area label is built in code and added to the root layout rather than inflated, so
        // its hint, padding and down-arrow drawable are all set here.
        centerView = new TextView(getContext());
        centerView.setTextSize(14);
        int padding = Utils.convertDIP2PX(getContext(), 10);
        centerView.setPadding(padding, padding, padding, padding);
        centerView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_drak));
        centerView.setHint("请选择各省市带路");
        centerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("model", 3);
                bundle.putBoolean("firstAll", true);
                bundle.putBoolean("all1", true);
                // The class name is sent along with the popup arguments; onUserEvent accepts only
                // events whose toClass is this class.
                bundle.putString("toclass", Tab3Fragment.class.getName());
                FragmentUtil.popUpWindow(getActivity(), AreaRelationWindow.class, bundle);
            }
        });
        centerView.setCompoundDrawablePadding(padding / 2);
        centerView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_arror_down, 0);
        linearLayout.addView(centerView);

        adapter = new ItemAdapter(getContext());
        refreshLayout = (CanRefreshLayout) view.findViewById(R.id.refresh);
        addEmpty(inflater, refreshLayout);
        // Load-more stays off until a request returns a full page; onSuccess turns it on or off
        // after each response.
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at page 1 without the loading image, since the refresh
                // header already shows progress.
                page = 1;
                request(false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new CanRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // page is not changed here because onSuccess already advanced it after the last
                // full page.
                request(false);
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.can_content_view);
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);
        emptyView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or whitespace-only input is ignored, so no lookup request is ever sent
                // without a number.
                if (!TextUtils.isEmpty(inputET.getText().toString().trim())) {
                    checkDriver();
                }
            }
        });
        request(true);
    }

    /**
     * Safe to call before initView has run; the null check avoids touching an input field that
     * does not exist yet.
     */
    public void hideSoft() {
        if (inputET != null) {
            hideSoftInput(inputET);
        }
    }

    /**
     * Next page number to fetch; it starts at 1 and is raised only when a response fills a whole
     * page.
     */
    private int page = 1;

    private void request(boolean showloading) {
        if (showloading) {
            showSelfLoadImg();
        }
        // The list is emptied before the request is sent, so a reload shows an empty list until
        // the response arrives.
        if (page == 1) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        Map<String, String> body = Constant.makeParam();
        body.put("pn", String.valueOf(page));
        if (currentModel != null) {
            // areaB comes from the area model's areaBId and areaA from its id; both are sent as
            // empty strings when no area is chosen.
            body.put("areaB", currentModel.areaBId());
            body.put("areaA", currentModel.id());
        } else {
            body.put("areaB", "");
            body.put("areaA", "");
        }
        postRequest(Constant.waylist, body, new HttpCallBack<RespObj<ArrayList<LeaderModel>>>() {
            @Override
            public void onfail() {
                // On failure both refresh states are ended so the pull and load-more indicators
                // stop spinning, and the empty view reflects whatever is already listed.
                dismissSelfLoadImg();
                refreshLayout.refreshComplete();
                refreshLayout.loadMoreComplete();
                Utils.showToast(getContext(), R.string.server_err);
                if (adapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(RespObj<ArrayList<LeaderModel>> object) {
                dismissSelfLoadImg();
                refreshLayout.refreshComplete();
                refreshLayout.loadMoreComplete();
                // Only code 100 counts as success; any other code shows the server message and
                // leaves the list and page unchanged.
                if (object.code == 100) {
                    adapter.addAll(object.data);
                    adapter.notifyDataSetChanged();
                    // a full page of 10 means more may follow
                    if (object.data.size() == Constant.PAGE) {
                        // Worked case: page 1 returns a full page, so page becomes 2 and load-more
                        // is on; if page 2 then returns 4 rows, they are appended, load-more is
                        // switched off and page stays 2.
                        page++;
                        refreshLayout.setLoadMoreEnabled(true);
                    } else refreshLayout.setLoadMoreEnabled(false);
                    if (adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else emptyView.setVisibility(View.GONE);
                } else {
                    new AppDialogBuilder(getContext())
                            .setTitle(R.string.tip)
                            .setMessage(object.msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                }
            }
        });
    }

    private void checkDriver() {
        hideSoftInput(inputET);
        showSelfLoadImg();
        Map<String, String> body = Constant.makeParam();
        // The same trimmed text that the button handler checked for emptiness is sent as the phone
        // number.
        body.put("phone", inputET.getText().toString().trim());
        postRequest(Constant.checkDriver, body, new HttpCallBack<RespObj<DriverModel>>() {
            @Override
            public void onfail() {
                dismissSelfLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj<DriverModel> object) {
                dismissSelfLoadImg();
                if (object.code == 100) {
                    DriverModel driverModel = object.data;
                    // A driver with no registration date counts as not found, so only a registered
                    // driver opens the result screen.
                    if (!TextUtils.isEmpty(driverModel.getRegistDate())) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("model", driverModel);
                        FragmentUtil.navigateToInNewActivity(getActivity(),
                                AuthResultFragment.class,
                                bundle);
                    } else {
                        Utils.showToast(getContext(), "未找到");
                    }
                } else {
                    new AppDialogBuilder(getContext())
                            .setTitle(R.string.tip)
                            .setMessage(object.msg)
                            .setPositiveButton(R.string.ok, null)
                            .create().show();
                }
            }
        });
    }

    /**
     * Shown by makeCall when the account is not authenticated; the confirm button picks the
     * authentication screen by account type, the driver screen for type "3" and the goods screen
     * for any other type.
     */
    private void showTip() {
        new AppDialogBuilder(getContext())
                .setTitle(R.string.tip)
                .setMessage("通过认证，即可联系货主")
                .setPositiveButton(R.string.verfy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ("3".equals(MyApp.getInstance().getAccount().getType())) {
                            FragmentUtil.navigateToInNewActivity(getActivity(), AuthDriverFragment.class, null);
                        } else {
                            FragmentUtil.navigateToInNewActivity(getActivity(), AuthGoodsFragment.class, null);

                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the LeaderModel set on the phone view in bindView, so the click dials the
            // number of the row currently shown.
            LeaderModel model = (LeaderModel) v.getTag();
            makeCall(model.getContactPhone());
        }
    };
    private View.OnClickListener segListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Views are created once in newView and refilled in bindView, with row widgets kept in a
     * ViewHolder stored as the view's tag.
     */
    private class ItemAdapter extends EnhancedAdapter<LeaderModel> {
        public ItemAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            LeaderModel model = getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.titleView.setText(String.format("%s带路", model.getArea()));
            holder.nameView.setText(model.getContactMan());
            holder.phoneView.setText(model.getContactPhone());
            // Re-tagging on every bind keeps a recycled row's phone view pointing at its current
            // model rather than an earlier one.
            holder.phoneView.setTag(model);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent) {
            View view = inflater.inflate(R.layout.route_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.nameView = (TextView) view.findViewById(R.id.text);
            holder.phoneView = (TextView) view.findViewById(R.id.phone);
            // The shared listener is attached once per created view; it needs no per-row state
            // because the model travels in the tag.
            holder.phoneView.setOnClickListener(callListener);
            view.setTag(holder);
            return view;
        }
    }

    private class ViewHolder {
        TextView titleView;
        TextView nameView;
        TextView phoneView;

    }

    /**
     * Keeps the number between makeCall and tocall, because after a permission prompt the call is
     * placed later from onRequestPermissionsResult.
     */
    private String cellPhone;

    private void makeCall(String phone) {
        // An auth value of "0" stops the call here and shows the authentication prompt instead,
        // before the number or permission is checked.
        if ("0".equals(MyApp.getInstance().getAccount().getAuth())) {
            showTip();
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(getContext(), "号码为空!");
            return;
        }
        cellPhone = phone == null ? "" : phone;
        int permission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 must match the check in onRequestPermissionsResult, or the granted
            // call is never placed.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
        } else {
            tocall();
        }
    }

    private void tocall() {
        // ACTION_CALL places the call directly instead of opening the dialer, which is why
        // CALL_PHONE must be granted first.
        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri uri = Uri.parse("tel:" + cellPhone);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty grantResults array, as when the prompt is cancelled, is treated as a denial
            // and shows the settings toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                tocall();
            } else {
                Utils.showToast(getContext(), "请先设置权限");
            }
        }
    }

    @Override
    public int layoutId() {
        // The ids looked up in initView, such as the refresh layout and list, all come from this
        // layout.
        return R.layout.tab3;
    }
}
