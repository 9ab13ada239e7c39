/*
 * Shows cargo types fetched from the server in a list and posts the tapped one on EventBus.
 * initView reads the "search" argument, sets up the refresh layout and ListView, then calls
 * request(true). The callback rebuilds the adapter from the GoodsType list, and when search is
 * true it first adds a catch-all entry with an empty id. A tap sends the chosen ChooseItem in an
 * EventModel aimed at the "toclass" argument and finishes the host activity.
 */
package com.nt.app.ymm.fragment.window;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.listener.HttpCallBack;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.SimpleItemAdapter;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.GoodsType;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 货物类型
 */

public class GoosTypeWindow extends BaseFragment {
    private SimpleItemAdapter adapter;
    private CanRefreshLayout refreshLayout;

    /**
     * True puts the empty-id entry at the top of the list; it is set in initView before any
     * request runs.
     */
    private boolean search;

    @Override
    public int layoutId() {
        return R.layout.dialog_list_layout;
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        if (getArguments() != null) {
            // Without arguments or without the key, search falls back to true, so the extra entry
            // is shown by default.
            search = getArguments().getBoolean("search", true);
        }else{
            search = true;
        }
        initSelfLoadImg(view.findViewById(R.id.load));
        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setLoadMoreEnabled(false);
        // Pull-to-refresh and load-more are off; a refresh, if one fires, reloads through
        // request(false) without the loading image.
        refreshLayout.setRefreshEnabled(false);
        refreshLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                request(false);
            }
        });

        adapter = new SimpleItemAdapter(getContext());
        ListView listView =  view.findViewById(R.id.can_content_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                EventModel model = new EventModel();
                model.fromClass = GoosTypeWindow.class;
                model.bundle = new Bundle();
                try {
                    // A "toclass" name that is missing or cannot be loaded is only logged, and the
                    // event is posted anyway.
                    model.toClass = Class.forName(getArguments().getString("toclass"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The row at the tapped position is cast to ChooseItem and stored under "model"
                // for the receiver.
                model.bundle.putSerializable("model", (ChooseItem) parent.getItemAtPosition(pos));
                EventBus.getDefault().post(model);
                // The host activity is finished right after the event is posted.
                getActivity().finish();
            }
        });
        request(true);
    }


    private void request(boolean showLoading) {
        if (showLoading) {
            showSelfLoadImg();
        }
        // Both callbacks stop the refresh indicators and hide the loading image before handling
        // the result.
        getRequest(Constant.cargoType, Constant.makeParam(), new HttpCallBack<RespObj<ArrayList<GoodsType>>>() {
            @Override
            public void onfail() {
                refreshLayout.loadMoreComplete();
                refreshLayout.refreshComplete();
                dismissSelfLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj<ArrayList<GoodsType>> obj) {
                refreshLayout.loadMoreComplete();
                refreshLayout.refreshComplete();
                dismissSelfLoadImg();
                // Any code other than 100 only shows the server's msg, leaving the current rows
                // untouched.
                if (obj.code == 100) {
                    adapter.clear();
                    // Example: with search true and 3 types returned, the adapter holds 4 rows;
                    // position 0 is the empty-id entry and position 1 is the first server type.
                    if(search){
                        ChooseItem t = new ChooseItem();
                        t.setTitle("全部");
                        t.setId("");
                        adapter.addItem(t);
                    }
                    for (GoodsType item : obj.data){
                        ChooseItem t = new ChooseItem();
                        t.setTitle(item.getTypeName());
                        t.setId(item.getTypeId());
                        adapter.addItem(t);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Utils.showToast(getContext(), obj.msg);
                }
            }
        });
    }

}
