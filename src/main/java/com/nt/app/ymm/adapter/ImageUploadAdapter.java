/*
 * Renders the cells of an image picker grid from ChooseItem entries: a type 0 entry shows the
 * fixed upload icon, others show their picture through Glide. Clicks and long clicks go to
 * listeners the owner provides, and each cell's ChooseItem rides on its tag so those listeners can
 * tell which entry was hit.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.nt.app.ymm.R;
import com.nt.app.ymm.models.ChooseItem;

import java.io.File;

public class ImageUploadAdapter extends EnhanceRVAdapter<ImageUploadAdapter.ViewHolder, ChooseItem> {


    public ImageUploadAdapter(Context context) {
        super(context);
    }


    @Override
    public ViewHolder newHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ImageView imgView = holder.imgView;
        ChooseItem item = getItem(position);
        if (item.getType() == 0) {
            //添加按钮
            Glide.with(holder.itemView.getContext()).load(R.mipmap.image_upload)
                    .into(imgView);
        } else {
            // A remote big-image URL wins over the local file path. If both are empty, the cell is
            // cleared of a recycled entry's image.
            if (!TextUtils.isEmpty(item.getBigImgUrl())) {
                Glide.with(holder.itemView.getContext()).load(item.getBigImgUrl())
                        .into(imgView);
            } else if (!TextUtils.isEmpty(item.getImageurl())) {
                Glide.with(holder.itemView.getContext()).load(new File(item.getImageurl()))
                        .into(imgView);
            } else {
                Glide.with(holder.itemView.getContext()).clear(imgView);
            }
        }
        // Set on every bind, so a recycled cell's tag always names the entry it now shows;
        // ic_launcher is used only as the tag key.
        holder.itemView.setTag(R.mipmap.ic_launcher, item);

    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ImageView imgView;

        public ViewHolder(View itemView) {
            super(itemView);
            imgView = (ImageView) itemView.findViewById(R.id.img);
            // Both listeners are read when the holder is built, so setClickListener and
            // setLongClickListener must be called before the first holder is created; an earlier
            // holder keeps null listeners.
            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longClickListener);
        }
    }


    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public int initLayoutId() {
        return R.layout.img_item;
    }
}
