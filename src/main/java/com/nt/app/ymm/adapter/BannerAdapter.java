/*
 * Supplies the pages of a banner carousel, one ImageView per Images entry, with each image loaded
 * through Glide. The entry's drawable serves as both placeholder and error image. Pages removed by
 * destroyItem are kept in a queue and taken back by instantiateItem, so a new view is inflated
 * only when the queue is empty. Each page carries its Images in a tag and has this adapter as its
 * click listener. onClick reads that tag and opens ImagePagerFragment in a new activity showing
 * the single tapped URL.
 */
package com.nt.app.ymm.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.ImagePagerFragment;
import com.nt.app.ymm.models.Images;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 首页ViewPager对应的adapter
 */
public class BannerAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * Pages handed back by destroyItem; instantiateItem polls from here before inflating anything.
     */
    private Queue<View> views = new LinkedList<>();

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<Images> images;
    private int count = Integer.MAX_VALUE;

    public BannerAdapter(Context context, ArrayList<Images> images) {
        this.context = context;
        this.images = images;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The page count is the list size, so the images list passed to the constructor must not
        // be null.
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 优先复用已回收的View
        View converView = views.poll();
        if (converView == null) {
            // 没有可复用的View时才加载布局
            converView = inflater.inflate(R.layout.item_home_banner, null);
            converView.setId(count++);
        }
        // The cast requires the root of item_home_banner to be an ImageView.
        ImageView iv = (ImageView) converView;
        // 通过Glide第三方库为ImageView加载图片
        Glide.with(context).load(images.get(position).imgUrl)
                .apply(new RequestOptions()
                .placeholder(images.get(position).drawable)
                .error(images.get(position).drawable))
                .into(iv);
        iv.setOnClickListener(this);
        // onClick reads the entry back from this same key; a recycled view has its old tag
        // overwritten here.
        iv.setTag(R.id.button1, images.get(position));
        // 将View添加进Container容器
        container.addView(converView);
        return converView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 将View从ViewPager中移除，并缓存以便复用
        View view = (View) object;
        // Queued before removal; the next instantiateItem call reuses it with a new image and tag.
        views.add(view);
        container.removeView(view);
    }

    @Override
    public void onClick(View v) {
        Images image = (Images) v.getTag(R.id.button1);
        if (image!=null){
            String url = image.imgUrl;
            // An entry without a URL has nothing to show, so the tap is ignored.
            if (TextUtils.isEmpty(url)){
                return;
            }
            Bundle bundle = new Bundle();
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(url);
            bundle.putStringArrayList("list",arrayList);
            // The list holds one URL, so the viewer starts at index 0.
            bundle.putInt("pos",0);
            FragmentUtil.navigateToInNewActivity(context, ImagePagerFragment.class, bundle);

        }
    }
}
