/*
 * Base RecyclerView adapter that keeps its items in an internal ArrayList; subclasses supply a
 * layout id, build holders and bind them. onCreateViewHolder inflates that layout into the parent
 * without attaching it. When initLayoutId returns 0, it passes null to newHolder and leaves the
 * view to the subclass. The list methods change data only and call no notify method, so callers
 * must refresh the RecyclerView themselves.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 具备基础功能的通用适配器
 */
public abstract class EnhanceRVAdapter<T extends RecyclerView.ViewHolder, V> extends RecyclerView.Adapter<T> {
    protected Context context;
    protected LayoutInflater inflater;
    private List<V> datalist;

    public EnhanceRVAdapter(Context context) {
        this.context = context;
        this.datalist = new ArrayList<V>();
        inflater = LayoutInflater.from(context);
    }

    public void addItem(V item) {
        this.datalist.add(item);
    }

    public void addAll(List<V> items) {
        this.datalist.addAll(items);
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        if (initLayoutId() == 0) {
            return newHolder(null);
        }
        View itemView = inflater.inflate(initLayoutId(), parent, false);
        return newHolder(itemView);
    }

    @Override
    public abstract void onBindViewHolder(T holder, int position);

    @Override
    public int getItemCount() {
        return datalist.size();
    }

    public abstract T newHolder(View itemView);

    public abstract int initLayoutId();

    public V getItem(int position) {
        return datalist.get(position);
    }

    public void clear() {
        this.datalist.clear();
    }

    /**
     * Returns the live list, so changing it changes the adapter's data.
     */
    public List<V> getAll() {
        return datalist;
    }

    public void remove(V result) {
        this.datalist.remove(result);
    }
}
