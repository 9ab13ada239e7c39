/*
 * Shows ChooseItem titles in a plain list: newView inflates simple_item and stores a holder in the
 * view's tag, and bindView fetches that holder to set the title, so bindView relies on the view
 * having come from newView.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nt.app.ymm.R;
import com.nt.app.ymm.models.ChooseItem;

public class SimpleItemAdapter extends EnhancedAdapter<ChooseItem> {

    public SimpleItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        ChooseItem item = getItem(position);
        holder.textView.setText(item.getTitle());
    }

    @Override
    protected View newView(Context context, int position, ViewGroup container) {
        ViewHolder holder = new ViewHolder();
        // Passing false leaves attaching the row to the list that owns it.
        View view = inflater.inflate(R.layout.simple_item, container, false);
        holder.textView = (TextView) view.findViewById(R.id.title);
        view.setTag(holder);
        return view;
    }

    private class ViewHolder {

        TextView textView;
    }
}
