/*
 * Shows two publishing pages, one for goods and one for cars, in a ViewPager with two tab views
 * above it. Tapping a tab jumps to its page without animation, and each page change updates which
 * tab is selected. Depending on the account type, a page change can also show a dialog that cannot
 * be dismissed and whose OK button sends the pager back to the other page. The list tabFragments
 * is shared by initView, the adapter and onActivityResult. Its index order must stay goods at 0
 * and car at 1.
 */
package com.nt.app.ymm.fragment.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.githang.statusbar.StatusBarCompat;
import com.nt.app.uilib.BaseFragment;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.detail.PublicCarFragment;
import com.nt.app.ymm.fragment.detail.PublicGoodsFragment;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class PublicFragment extends BaseFragment {


    /**
     * Index 0 holds the goods page and index 1 the car page. The tab click handlers, the cast in
     * onPageSelected and onActivityResult all depend on this order.
     */
    List<Fragment> tabFragments;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar colour is only set on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            StatusBarCompat.setStatusBarColor(getActivity(), Color.parseColor("#F7D050"), true);

    }

    @Override
    public void initView(View root, LayoutInflater inflater) {
        // The layout supplies its own back button, button1, which finishes the host activity.
        getToolbar().setVisibility(View.GONE);
        root.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // The pages must be in the list before the adapter is attached, because getCount reads the
        // list size.
        tabFragments = new ArrayList<>();
        PublicGoodsFragment publicGoodsFragment = new PublicGoodsFragment();
        tabFragments.add(publicGoodsFragment);
        PublicCarFragment publicCarFragment = new PublicCarFragment();
        tabFragments.add(publicCarFragment);

        rightBtn = root.findViewById(R.id.button3);
        final ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        // The child fragment manager keeps both pages nested inside this fragment's lifecycle.
        viewPager.setAdapter(new SubPagerAdapter(getChildFragmentManager()));
        final View tab1 = root.findViewById(R.id.tab3);
        // The first tab is marked selected to match the pager's initial item, 0.
        tab1.setSelected(true);
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, false);
            }
        });
        final View tab2 = root.findViewById(R.id.tab4);
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1, false);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    rightBtn.setVisibility(View.GONE);
                    tab1.setSelected(true);
                    tab2.setSelected(false);
                    // An account of type "3" that lands on the goods page gets a dialog that
                    // cannot be cancelled. Its OK button moves the pager to page 1, which runs
                    // this listener again for that page.
                    if ("3".equals(MyApp.getInstance().getAccount().getType())) {
                        new AppDialogBuilder(getContext()).setTitle(R.string.tip).setMessage("您不是货主，不支持发布货源!").setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewPager.setCurrentItem(1);
                            }
                        }).create().show();
                    }
                } else {
                    rightBtn.setVisibility(View.GONE);
                    tab1.setSelected(false);
                    tab2.setSelected(true);
                    ((PublicGoodsFragment) tabFragments.get(0)).hideInput();

                    if ("4".equals(MyApp.getInstance().getAccount().getType())) {
                        new AppDialogBuilder(getContext()).setTitle(R.string.tip).setMessage("您不是车主，不支持发布车源!").setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                viewPager.setCurrentItem(0);
                            }
                        }).create().show();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // This runs after the listener is registered, so moving a type "3" account to page 1 also
        // goes through onPageSelected and updates the tab selection.
        if ("3".equals(MyApp.getInstance().getAccount().getType())) {
            viewPager.setCurrentItem(1);
            rightBtn.setVisibility(View.GONE);
        } else
            rightBtn.setVisibility(View.GONE);
    }

    View rightBtn;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the goods page at index 0 receives forwarded activity results.
        tabFragments.get(0).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int layoutId() {
        return R.layout.public_main;
    }

    private class SubPagerAdapter extends FragmentPagerAdapter {

        public SubPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager calls getItem only when the fragment manager holds no fragment for this
            // position.
            return tabFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager reuses the restored pages instead of calling getItem,
            // so tabFragments takes those.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            tabFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // The count is always 2, the size of tabFragments.
            return tabFragments.size();
        }
    }
}
