/*
 * Shows vehicle types fetched from the server in a list and posts the tapped one on EventBus.
 * initView reads the "search" argument, prepares the refresh layout and ListView, then calls
 * request(true). The callback refills the adapter from the VehicleType list, putting a catch-all
 * entry with an empty id first when search is true. A tap sends the chosen ChooseItem in an
 * EventModel whose target comes from the "toclass" argument, then finishes the host activity.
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
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.models.VehicleType;
import com.nt.app.ymm.tools.Constant;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 车型
 */

public class VehicleTypeWindow extends BaseFragment {
    private SimpleItemAdapter adapter;
    private CanRefreshLayout refreshLayout;

    /**
     * Decides whether the empty-id entry heads the list; set in initView before the first request.
     */
    private boolean search;

    @Override
    public int layoutId() {
        return R.layout.dialog_list_layout;
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        if (getArguments() != null) {
            // A missing bundle or key both give true, so the catch-all row appears unless the
            // caller passes false.
            search = getArguments().getBoolean("search", true);
        }else{
            search = true;
        }
        initSelfLoadImg(view.findViewById(R.id.load));
        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setLoadMoreEnabled(false);
        // With both gestures disabled, the refresh listener's request(false) path reloads without
        // showing the loading image.
        refreshLayout.setRefreshEnabled(false);
        refreshLayout.setOnRefreshListener(new CanRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                request(false);
            }
        });

        adapter = new SimpleItemAdapter(getContext());
        ListView listView = view.findViewById(R.id.can_content_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                EventModel model = new EventModel();
                model.fromClass = VehicleTypeWindow.class;
                model.bundle = new Bundle();
                try {
                    // If the "toclass" class is missing or not found, the stack trace is printed and
                    // the selection is still posted.
                    model.toClass = Class.forName(getArguments().getString("toclass"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The tapped row is read back from the adapter as a ChooseItem and stored in the
                // bundle under "model".
                model.bundle.putSerializable("model", (ChooseItem) parent.getItemAtPosition(pos));
                EventBus.getDefault().post(model);
                // One tap delivers the selection and closes the host activity.
                getActivity().finish();
            }
        });
        request(true);
    }


    private void request(boolean showLoading) {
        if (showLoading) {
            showSelfLoadImg();
        }
        // Fetches from Constant.VEHICLE_TYPE; each callback first ends the refresh indicators and
        // hides the loading image.
        getRequest(Constant.VEHICLE_TYPE, Constant.makeParam(), new HttpCallBack<RespObj<ArrayList<VehicleType>>>() {
            @Override
            public void onfail() {
                refreshLayout.loadMoreComplete();
                refreshLayout.refreshComplete();
                dismissSelfLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj<ArrayList<VehicleType>> obj) {
                refreshLayout.loadMoreComplete();
                refreshLayout.refreshComplete();
                dismissSelfLoadImg();
                // Only code 100 rebuilds the rows; otherwise the server's msg is toasted and the
                // old rows stay.
                if (obj.code == 100) {
                    adapter.clear();
                    // Example: search false and 2 types returned give exactly 2 rows, so position
                    // 0 is the first server type rather than the empty-id entry.
                    if(search){
                        ChooseItem t = new ChooseItem();
                        t.setTitle("全部");
                        t.setId("");
                        adapter.addItem(t);
                    }
                    for (VehicleType item : obj.data){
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
