/*
 * Shows car brands fetched from the server in a list and hands the tapped one to EventBus
 * subscribers. initView wires the refresh layout and ListView, then calls request(true), whose
 * callback maps each BrandType to a ChooseItem in the adapter. A tap wraps that ChooseItem in an
 * EventModel, posts it and finishes the host activity.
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
import com.nt.app.ymm.models.BrandType;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.RespObj;
import com.nt.app.ymm.tools.Constant;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 车品牌
 */

public class BrandWindow extends BaseFragment {
    private SimpleItemAdapter adapter;
    /**
     * Kept as a field so both request callbacks can end its refresh and load-more indicators.
     */
    private CanRefreshLayout refreshLayout;

    @Override
    public int layoutId() {
        return R.layout.dialog_list_layout;
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        initSelfLoadImg(view.findViewById(R.id.load));
        refreshLayout = view.findViewById(R.id.refresh);
        // Both pull gestures are switched off here; the listener still maps a refresh to
        // request(false), which skips the loading image.
        refreshLayout.setLoadMoreEnabled(false);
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
                model.fromClass = BrandWindow.class;
                model.bundle = new Bundle();
                // The target class name comes from the "toclass" argument. If it is missing or
                // cannot be loaded, the exception is only printed and the event is still posted.
                try {
                    model.toClass = Class.forName(getArguments().getString("toclass"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The clicked row comes back from the adapter as a ChooseItem and goes into the
                // bundle under the key "model".
                model.bundle.putSerializable("model", (ChooseItem) parent.getItemAtPosition(pos));
                EventBus.getDefault().post(model);
                // Closing the host activity right after posting means one tap both delivers the
                // choice and dismisses the list.
                getActivity().finish();
            }
        });
        // The first load passes true so the fragment's own loading image shows until a callback
        // hides it.
        request(true);
    }


    private void request(boolean showLoading) {
        if (showLoading) {
            showSelfLoadImg();
        }
        // Either callback first ends both refresh indicators and hides the loading image, so no
        // spinner is left running on failure.
        getRequest(Constant.carBrand, Constant.makeParam(), new HttpCallBack<RespObj<ArrayList<BrandType>>>() {
            @Override
            public void onfail() {
                refreshLayout.loadMoreComplete();
                refreshLayout.refreshComplete();
                dismissSelfLoadImg();
                Utils.showToast(getContext(), R.string.server_err);
            }

            @Override
            public void onSuccess(RespObj<ArrayList<BrandType>> obj) {
                refreshLayout.loadMoreComplete();
                refreshLayout.refreshComplete();
                dismissSelfLoadImg();
                // Only code 100 replaces the rows; any other code shows the server's msg and keeps
                // the old rows. For example, 5 brands in the response become 5 rows in server
                // order, each titled with the brand name and carrying the brand id.
                if (obj.code == 100) {
                    adapter.clear();
                    for (BrandType item : obj.data){
                        ChooseItem t = new ChooseItem();
                        t.setTitle(item.getBrandName());
                        t.setId(item.getBrandId());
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
