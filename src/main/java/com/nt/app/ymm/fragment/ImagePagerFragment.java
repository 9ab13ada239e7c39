/*
 * Shows images full screen. onCreate reads the image list, a local-file flag and a start index
 * from the arguments. initView then wires a ViewPager whose adapter loads each entry with Glide
 * into a zoomable PhotoView. A label shows the current page as "n / total" and is updated from
 * onPageSelected, and a close button finishes the host activity.
 */
package com.nt.app.ymm.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.githang.statusbar.StatusBarCompat;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.widget.photoview.PhotoView;
import com.nt.app.ymm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagePagerFragment extends BaseFragment {
    /**
     * Filled with the 1-based page number and the image count; for example, page index 2 of 5
     * shows "3 / 5".
     */
    private static final String num_format = "%s / %s";
    private int pos;

    private TextView numView;
    private List<String> imgs;
    /**
     * True when the entries are file paths, which the adapter loads as File objects instead of URL
     * strings.
     */
    private boolean localFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fully transparent status bar and a translucent window let the images draw behind the
        // status bar.
        StatusBarCompat.setStatusBarColor(getActivity(), Color.parseColor("#00000000"), false);
        StatusBarCompat.setTranslucent(getActivity().getWindow(), true);

        String s = getArguments().getString("imgs");
        localFlag = getArguments().getBoolean("local", false);
        // A comma-separated "imgs" string takes precedence over the "list" array. For example,
        // "a.jpg,b.jpg" becomes a fixed-size list of two. With neither argument, imgs is an empty
        // list and getCount returns 0.
        if (!TextUtils.isEmpty(s)) {
            imgs = Arrays.asList(s.split(","));
        } else {
            imgs = getArguments().getStringArrayList("list");
            if (imgs == null)
                imgs = new ArrayList<>();
        }

        pos = getArguments().getInt("pos", 0);
    }

    @Override
    public void initView(View view, LayoutInflater inflater) {
        getToolbar().setVisibility(View.GONE);
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        numView = (TextView) view.findViewById(R.id.title);
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
        pager.setAdapter(new SamplePagerAdapter());

        // Starts at page 1 whatever pos is; the listener below rewrites it on each later
        // selection.
        numView.setText(String.format(num_format, 1, imgs.size()));

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                numView.setText(String.format(num_format, position + 1, imgs.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The listener is registered before this jump, so a move to a nonzero pos can reach
        // onPageSelected and the counter.
        pager.setCurrentItem(pos);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (localFlag) {

        }
    }

    @Override
    public int layoutId() {
        return R.layout.img_pager_layout;
    }

    class SamplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imgs.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            // Stores the page index on the view under a resource-id key.
            photoView.setTag(R.mipmap.ic_launcher, position);
            if (localFlag) {
                Glide.with(getContext()).load(new File(imgs.get(position))).into(photoView);
            } else {
                Glide.with(getContext()).load(imgs.get(position)).into(photoView);
            }

            container.addView(photoView, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the PhotoView itself as the page key, so an identity
            // comparison is enough here.
            return view == object;
        }
    }
}
