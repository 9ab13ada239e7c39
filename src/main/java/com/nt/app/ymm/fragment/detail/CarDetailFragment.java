/*
 * Shows a CarFactory taken from the "model" argument as an image banner, starting on the "pos"
 * page, with detail rows for the selected car below it. Banner pages come from getCarListStr and
 * the rows from getCarList at the same index. Each page change rebuilds the rows through show, so
 * the two lists must line up index by index.
 */
package com.nt.app.ymm.fragment.detail;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nt.app.uilib.BaseFragment;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.uilib.widget.AutoLoopViewPager;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.BannerAdapter;
import com.nt.app.ymm.models.CarFactory;
import com.nt.app.ymm.models.Images;
import com.nt.app.ymm.tools.ViewTool;

import java.util.ArrayList;
import java.util.List;

public class CarDetailFragment extends BaseFragment {
    private LinearLayout rootView;
    CarFactory carItem;
    @Override
    public int layoutId() {
        return R.layout.car_detail;
    }

    @Override
    public void initView(View v, LayoutInflater inflater) {
        getToolbar().setBackButton(R.mipmap.icon_back);
        getToolbar().setTitle("车辆详情");

        rootView = (LinearLayout) v.findViewById(R.id.root);
        carItem = (CarFactory) getArguments().getSerializable("model");
        final AutoLoopViewPager mCircleViewPager = (AutoLoopViewPager) v.findViewById(R.id.circle_page);
        // Multiplying and dividing by 400 leaves the screen width unchanged, so the banner is
        // square: a 1080-pixel-wide screen gives a height of 1080.
        int h = Utils.getScreenWidth(this.getContext()) * 400 / 400;
        mCircleViewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
        mCircleViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The pager's current item is read instead of the position argument, and that
                // index is passed to show to look up the car.
                show(mCircleViewPager.getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        ArrayList<Images> mLists = new ArrayList<>();
        final List<String> listStr = carItem.getCarListStr();
        for (String url : listStr){
            mLists.add(new Images(url));
        }
        mCircleViewPager.setAdapter(new BannerAdapter(getContext(), mLists));
        // Without a "pos" argument, the banner starts at the first image.
        int pos = getArguments().getInt("pos", 0);
        mCircleViewPager.setCurrentItem(pos);
    }
    /**
     * All rows are removed first, so repeated page changes replace the details instead of stacking
     * them. The index i must be valid in getCarList. Length and load get the units 米 and 吨
     * appended, and the other values are shown as they are.
     */
    private void show(int i){
        rootView.removeAllViews();
        LayoutInflater inflater  = LayoutInflater.from(getContext());
        CarFactory.CarItem item = carItem.getCarList().get(i);
        TextView textView = ViewTool.addTextView1(rootView, inflater, "车牌号");
        textView.setText(item.getCarNo());
        textView = ViewTool.addTextView1(rootView, inflater, "车型");
        textView.setText(item.getTypeName());
        textView = ViewTool.addTextView1(rootView, inflater, "车长");
        textView.setText(item.getCarLen() + "米");
        textView = ViewTool.addTextView1(rootView, inflater, "载重");
        textView.setText(item.getCarLoad() + "吨");
        textView = ViewTool.addTextView1(rootView, inflater, "车辆品牌");
        textView.setText(item.getBrandName());
        textView = ViewTool.addTextView1(rootView, inflater, "出厂年份");
        textView.setText(item.getmYear());
    }
}
