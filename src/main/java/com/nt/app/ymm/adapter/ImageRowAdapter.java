/*
 * Shows a row of image URLs and, on a tap, opens ImagePagerFragment in a new activity with the
 * whole URL list and the tapped index. The index travels on the image view's tag, set on each
 * bind, so one listener serves every holder.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.ImagePagerFragment;
import com.nt.app.ymm.tools.ImageTool;

import java.util.ArrayList;

public class ImageRowAdapter extends EnhanceRVAdapter<ImageRowAdapter.ViewHolder, String> {


    public ImageRowAdapter(Context context) {
        super(context);
    }


    @Override
    public ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String url = getItem(position);
        ImageTool.loadGoods(holder.itemView.getContext(), url, holder.imgView);
        // Read back by the listener as the starting pager position; rebinding after recycling
        // keeps it matched to the URL now shown.
        holder.imgView.setTag(R.mipmap.ic_launcher, position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imgView;

        public ViewHolder(View itemView) {
            super(itemView);
            imgView = (ImageView) itemView.findViewById(R.id.img);

            imgView.setOnClickListener(listener);

        }
    }



    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // The pager gets every URL the adapter holds, not only the visible ones, so swiping
            // can reach all of them.
            bundle.putStringArrayList("list", (ArrayList<String>) getAll());
            bundle.putInt("pos", (Integer) v.getTag(R.mipmap.ic_launcher));
            FragmentUtil.navigateToInNewActivity(v.getContext(), ImagePagerFragment.class, bundle);
        }
    };

    @Override
    public int initLayoutId() {
        return R.layout.img_row;
    }
}
