/*
 * Base list adapter over an in-memory list: a row is built only when the ListView has no view to
 * recycle, and every row, new or reused, goes through bindView, so bindView must set every field
 * it shows. Item ids are positions, so they shift when items are added or removed.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView 通用适配器：newView 建行，bindView 填行
 */
public abstract class EnhancedAdapter<T> extends BaseAdapter {
    /**
     * Kept so newView and bindView receive it on every call.
     */
    private Context context;
    protected LayoutInflater inflater;
    protected List<T> dataList;

    public EnhancedAdapter(Context context) {
        this.context = context;
        this.dataList = new ArrayList<T>();
        inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * None of the mutators notify the list; callers call notifyDataSetChanged afterwards.
     */
    public void addItem(T item) {
        this.dataList.add(item);
    }

    public void addAll(List<T> items) {
        if (items != null) {
            this.dataList.addAll(items);
        }
    }

    public void clear() {
        this.dataList.clear();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        // Follows List.get, so a position outside 0 to count-1 throws.
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // newView only builds the row; the bindView call below fills it with the data.
            view = newView(context, position, parent);
        }
        bindView(view, context, position);
        return view;
    }

    protected abstract void bindView(View view, Context context, int position);

    protected abstract View newView(Context context, int position, ViewGroup parent);
}
