/*
 * Shows the records the current account has published, as a paged list that the user can refresh,
 * extend, delete from or republish with a new date. Accounts of type "3" see car records (CarRes)
 * and all others see goods records (GoodsRes); request, deletePost and rePublic each repeat that
 * choice. initView wires the adapter, dialogs and refresh callbacks and makes the first request.
 * The shared page counter links the calls: request reads and advances it, and refresh, delete and
 * republish reset it to 1 so the list is rebuilt from the start. A successful delete or republish
 * also posts an EventModel on the default EventBus.
 */
package com.nt.app.ymm.fragment.detail;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.githang.statusbar.StatusBarCompat;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.HadItemAdapter;
import com.nt.app.ymm.models.CarRes;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.GoodsRes;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;
import com.nt.app.ymm.widgets.AppDialogBuilder;
import com.nt.app.ymm.widgets.DateDialogBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HadPublicFragment extends BaseFragment {


    /**
     * Used from the response callbacks to stop the refresh and load-more spinners and to switch
     * load-more on or off.
     */
    CanRefreshLayout refreshLayout;
    private HadItemAdapter adapter;
    /**
     * Next page to fetch, sent as "pn"; it starts at 1 and moves forward only after a full page
     * arrives.
     */
    private int page = 1;

    @Override
    public int layoutId() {
        return R.layout.list_layout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the status bar color for the host activity as soon as the fragment is created,
        // before its view exists.
        StatusBarCompat.setStatusBarColor(getActivity(), Color.parseColor("#F7D050"), true);
    }

    @Override
    public void initView(View view, LayoutInflater layoutInflater) {
        getToolbar().setBackButton(R.mipmap.icon_back);
        adapter = new HadItemAdapter(getContext());
        adapter.setUserListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the buttons carry the ChooseItem; name and avatar carry the GoodsRes or CarRes.
                if (!(v.getTag(R.mipmap.ic_launcher) instanceof ChooseItem))
                    return;
                // The tag under the R.mipmap.ic_launcher key holds the row's ChooseItem, which
                // deletePost and rePublic both need.
                final ChooseItem item = (ChooseItem) v.getTag(R.mipmap.ic_launcher);
                // button2 asks for a new date and republishes; any other view that passed the
                // ChooseItem check asks for a delete confirmation.
                if (v.getId() == R.id.button2) {
                    new DateDialogBuilder(getContext(), "", DateType.TYPE_YMD, new OnSureLisener() {
                        @Override
                        public void onSure(Date date) {
                            // Both dates go through the same formatter and are compared as
                            // strings, so a chosen day earlier than today shows a toast and stops
                            // before rePublic is called.
                            if (Utils.dateFormat.format(date).compareTo(Utils.dateFormat.format(new Date())) < 0) {
                                Utils.showToast(getContext(), "不能小于当前日期");
                                return;
                            }
                            rePublic(item, Utils.dateFormat.format(date));
                        }
                    });
                } else {
                    new AppDialogBuilder(getContext()).setTitle(R.string.tip).setMessage("确定删除吗？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deletePost(item);
                        }
                    }).setNegativeButton(R.string.cancel, null).create().show();
                }
            }
        });
        // The adapter type (3 for cars, 4 for goods) and the toolbar title follow the same account
        // type test used by the request and republish calls.
        if ("3".equals(MyApp.getInstance().getAccount().getType())) {
            getToolbar().setTitle("车源");
            adapter.setType(3);
        } else {
            adapter.setType(4);
            getToolbar().setTitle("货源");
        }
        initLoadImg(null);
        refreshLayout = (CanRefreshLayout) view.findViewById(R.id.refresh);
        // Load-more stays off until a response fills a whole page.
        refreshLayout.setLoadMoreEnabled(false);
        refreshLayout.setOnLoadMoreListener(new CanRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                request(false);
            }
        });
        refreshLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 1 makes request clear the adapter before fetching, so a
                // pull-to-refresh replaces the list instead of appending to it.
                page = 1;
                request(false);
            }
        });
        addEmpty(layoutInflater, refreshLayout);
        ListView listView = (ListView) view.findViewById(R.id.can_content_view);
        listView.setAdapter(adapter);
        // The first load shows the loading image; refresh and load-more pass false because the
        // refresh layout shows its own progress.
        request(true);
    }

    /**
     * Fetches one page for the current page value and appends its rows to the adapter. Callers
     * that want a fresh list must set page to 1 first.
     */
    private void request(boolean isShowLoadImg) {
        if (isShowLoadImg) {
            showLoadImg();
        }
        // On the first page the old rows are cleared at once, so a slow or failed response leaves
        // an empty list rather than stale rows.
        if (page == 1) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        Map<String, String> param = Constant.makeParam();
        param.put("pn", String.valueOf(page));
        // Cars are loaded only for account type "3" and goods for every other type, as the title in
        // initView and rePublic decide.
        if (!"3".equals(MyApp.getInstance().getAccount().getType())) {
            postRequest(Constant.goodsResource, param, new HttpCallBack<RespObj<ArrayList<GoodsRes>>>() {
                @Override
                public void onfail() {
                    dismissLoadImg();
                    refreshLayout.refreshComplete();
                    refreshLayout.loadMoreComplete();
                    Utils.showToast(getContext(), R.string.server_err);
                    // After a failure the empty view is shown only when no rows are left, so rows
                    // from earlier pages stay visible.
                    if (adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSuccess(RespObj<ArrayList<GoodsRes>> resp) {
                    dismissLoadImg();
                    refreshLayout.refreshComplete();
                    refreshLayout.loadMoreComplete();
                    // Only code 100 counts as success; any other code shows the server's message
                    // and leaves page and the list unchanged.
                    if (resp.code == 100) {
                        List<ChooseItem> list = new ArrayList<>();
                        for (GoodsRes bean : resp.data) {
                            ChooseItem item = new ChooseItem();
                            // Goods rows never have setType called, unlike car rows, which get
                            // type 1; deletePost and rePublic cast the tag as GoodsRes only when
                            // the type is 0.
                            item.setTag(bean);
                            list.add(item);
                        }
                        adapter.addAll(list);
                        adapter.notifyDataSetChanged();
                        // A full page suggests more rows may follow. For example, a first response
                        // of exactly Constant.PAGE rows moves page from 1 to 2 and enables
                        // load-more, and a shorter reply leaves page alone and disables it.
                        if (resp.data.size() == Constant.PAGE) {
                            page++;
                            refreshLayout.setLoadMoreEnabled(true);
                        } else {
                            refreshLayout.setLoadMoreEnabled(false);
                        }
                    } else {
                        Utils.showToast(getContext(), resp.msg);
                    }
                    if (adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            postRequest(Constant.CAR_RESOURCE, param, new HttpCallBack<RespObj<ArrayList<CarRes>>>() {
                @Override
                public void onfail() {
                    dismissLoadImg();
                    refreshLayout.refreshComplete();
                    refreshLayout.loadMoreComplete();
                    Utils.showToast(getContext(), R.string.server_err);
                    if (adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onSuccess(RespObj<ArrayList<CarRes>> resp) {
                    dismissLoadImg();
                    refreshLayout.refreshComplete();
                    refreshLayout.loadMoreComplete();
                    if (resp.code == 100) {
                        List<ChooseItem> list = new ArrayList<>();
                        for (CarRes bean : resp.data) {
                            ChooseItem item = new ChooseItem();
                            item.setTag(bean);
                            // Type 1 marks the row as a car, so deletePost and rePublic cast its
                            // tag to CarRes.
                            item.setType(1);
                            list.add(item);
                        }
                        adapter.addAll(list);
                        adapter.notifyDataSetChanged();
                        if (resp.data.size() == Constant.PAGE) {
                            page++;
                            refreshLayout.setLoadMoreEnabled(true);
                        } else {
                            refreshLayout.setLoadMoreEnabled(false);
                        }
                    } else {
                        Utils.showToast(getContext(), resp.msg);
                    }
                    if (adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });

        }

    }

    /**
     * Deletes one published record, choosing the record kind from the item's type, not from the
     * account type.
     */
    private void deletePost(final ChooseItem item) {
        showLoadImg();
        final Map<String, String> param = Constant.makeParam();
        String id;
        // Type 0 sends the GoodsRes record id with type "4"; any other type sends the CarRes
        // record id with type "3".
        if (item.getType() == 0) {
            //货源
            id = ((GoodsRes) item.getTag()).getRecordId();
            param.put("type", "4");
        } else {
            //车源
            id = ((CarRes) item.getTag()).getRecordId();
            param.put("type", "3");
        }
        param.put("recordId", id);
        postRequest(Constant.deletePublish, param, new HttpCallBack<RespObj>() {
            @Override
            public void onfail() {
                dismissLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj obj) {
                dismissLoadImg();
                if (obj.code == 100) {
                    // After a successful delete the list is reloaded from page 1, so the removed
                    // row disappears and paging starts over.
                    page = 1;
                    request(true);
                    EventModel eventModel = new EventModel();
                    eventModel.fromClass = HadPublicFragment.class;
                    eventModel.bundle = new Bundle();
                    // The deleted record id goes into the bundle under "id", read back from the
                    // request map that the callback captured.
                    eventModel.bundle.putString("id", param.get("recordId"));
                    EventBus.getDefault().post(eventModel);
                } else {
                    Utils.showToast(getContext(), obj.msg);
                }
            }
        });
    }

    /**
     * Republishes one record with a new date. The record id comes from the item's type, while the
     * endpoint and the name of the date field come from the account type.
     */
    private void rePublic(ChooseItem bean, String date) {
        showLoadImg();
        final Map<String, String> param = Constant.makeParam();
        String url;
        String id;
        if (bean.getType() == 0) {
            id = ((GoodsRes) bean.getTag()).getRecordId();
        } else {
            id = ((CarRes) bean.getTag()).getRecordId();
        }
        param.put("id", id);
        // Car accounts send the date as "freeDateStr" to CAR_REUPLOAD; every other account sends
        // it as "loadDateStr" to GOODS_REUPLOAD.
        if ("3".equals(MyApp.getInstance().getAccount().getType())) {
            //重新车源
            param.put("freeDateStr", date);
            url = Constant.CAR_REUPLOAD;
        } else {
            //重新发布货源
            param.put("loadDateStr", date);
            url = Constant.GOODS_REUPLOAD;
        }
        postRequest(url, param, new HttpCallBack<RespObj>() {
            @Override
            public void onfail() {
                dismissLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj resp) {
                dismissLoadImg();
                if (resp.code == 100) {
                    // As after a delete, a success reloads from page 1 and broadcasts the record
                    // id so that other EventBus subscribers can react.
                    page = 1;
                    request(true);
                    EventModel eventModel = new EventModel();
                    eventModel.fromClass = HadPublicFragment.class;
                    eventModel.bundle = new Bundle();
                    eventModel.bundle.putString("id", param.get("id"));
                    EventBus.getDefault().post(eventModel);
                } else {
                    Utils.showToast(getContext(), resp.msg);
                }
            }
        });
    }
}
