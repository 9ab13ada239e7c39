/*
 * Shows the car items of one CarFactory as images with type names, and tags each image with the
 * owning factory and its index so one shared click listener can tell what was tapped. The owner
 * supplies that listener through setOnClickListener and the factory through setTag. The listener
 * is read when a holder is built and the factory on every bind, so both must be set first.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nt.app.ymm.R;
import com.nt.app.ymm.models.CarFactory;
import com.nt.app.ymm.tools.ImageTool;

public class ImageCarAdapter extends EnhanceRVAdapter<ImageCarAdapter.ViewHolder, CarFactory.CarItem> {


    /**
     * Factory attached to every image on bind; stays null until setTag is called.
     */
    private CarFactory tag;
    public ImageCarAdapter(Context context) {
        super(context);
    }


    @Override
    public ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CarFactory.CarItem item = getItem(position);
        String url = item.getImgUrl();
        ImageTool.loadGoods(holder.itemView.getContext(), url, holder.imgView);
        // ic_launcher and icon_back serve only as tag keys: the first holds the factory, the
        // second the item index, so the third car gets 2.
        holder.imgView.setTag(R.mipmap.ic_launcher, tag);
        holder.imgView.setTag(R.mipmap.icon_back, position);
        holder.titleView.setText(item.getTypeName());
    }

    private View.OnClickListener onClickListener;
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imgView;
        TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);
            imgView = (ImageView) itemView.findViewById(R.id.img);
            titleView = (TextView) itemView.findViewById(R.id.title);

            // A null listener here stays null for this holder, even if setOnClickListener is
            // called later.
            imgView.setOnClickListener(onClickListener);
        }
    }

    public void setTag(CarFactory tag) {
        this.tag = tag;
    }

    @Override
    public int initLayoutId() {
        return R.layout.img_car_row;
    }
}
