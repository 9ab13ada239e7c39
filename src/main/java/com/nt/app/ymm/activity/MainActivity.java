/*
 * Main screen with four tab fragments in a ViewPager, driven by four tab TextViews. A tab click
 * and a page swipe both go through choose. choose marks the selected tab, moves the pager and sets
 * the status bar color. It also tells the third tab's fragment to hide the soft keyboard. The
 * publish button opens PublicFragment only when the account's auth is not "0". Otherwise it shows
 * a dialog that leads to driver verification for account type "3" and goods verification for any
 * other type.
 */
package com.nt.app.ymm.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.nt.app.uilib.activity.BaseActivity;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.fragment.main.PublicFragment;
import com.nt.app.ymm.fragment.main.Tab1Fragment;
import com.nt.app.ymm.fragment.main.Tab2Fragment;
import com.nt.app.ymm.fragment.main.Tab3Fragment;
import com.nt.app.ymm.fragment.main.Tab4Fragment;
import com.nt.app.ymm.widgets.AppDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    private List<Fragment> tabFragments;
    /**
     * Index i holds the tab whose tag is i, which the click listener maps back to a page.
     */
    private TextView[] tabs = new TextView[4];
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFinish();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.main);
        pager = (ViewPager)findViewById(R.id.pager);
        // A limit of 3 with four pages keeps every tab fragment alive while any one is shown.
        pager.setOffscreenPageLimit(3);
        tabFragments = new ArrayList<>();
        tabFragments.add(new Tab1Fragment());
        tabFragments.add(new Tab2Fragment());
        tabFragments.add(new Tab3Fragment());
        tabFragments.add(new Tab4Fragment());
        SubPagerAdapter adapter = new SubPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A tab click calls choose, which moves the pager. That can report back here and
                // call choose again with the same index, which has the same effect.
                choose(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer i = (Integer)view.getTag();
                choose(i);
            }
        };
        tabs[0] = (TextView)findViewById(R.id.tab1);
        tabs[1] = (TextView)findViewById(R.id.tab2);
        tabs[2] = (TextView)findViewById(R.id.tab3);
        tabs[3] = (TextView)findViewById(R.id.tab4);
        for(int i = 0 ; i < tabs.length ; i++){
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(listener);
        }
        // Marks the first tab and page selected at startup; the adapter must already be set
        // because choose reads it.
        choose(0);
        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An auth value of "0" blocks publishing until verification is done.
                if("0".equals(MyApp.getInstance().getAccount().getAuth())){
                    showTip();
                    return;
                }
                FragmentUtil.navigateToInNewActivity(MainActivity.this, PublicFragment.class, null);
            }
        });
    }

    /**
     * The fourth tab (index 3) gets a white status bar on API 23+; every other tab gets the other
     * color.
     */
    private void choose(int index){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(index == 3){
                StatusBarCompat.setStatusBarColor(this, Color.parseColor("#FFFFFF"), true);
            }else{
                StatusBarCompat.setStatusBarColor(this, Color.parseColor("#F7D050"), true);
            }
        }

        for(int i = 0 ; i < tabs.length ; i++){
            if(i == index){
                tabs[i].setSelected(true);
                // Switches without animation so the tab highlight and page change together.
                pager.setCurrentItem(index, false);
            }else{
                tabs[i].setSelected(false);
            }
        }
        // getItem returns the instance stored in tabFragments, and index 2 is the Tab3Fragment
        // added in initLayout.
        Tab3Fragment fragment = (Tab3Fragment) ((SubPagerAdapter)pager.getAdapter()).getItem(2);
        fragment.hideSoft();
    }

    private void showTip(){
        new AppDialogBuilder(this)
                .setTitle(R.string.tip)
                .setMessage("请先认证！")
                .setPositiveButton(R.string.verfy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Account type "3" goes to driver verification; any other type goes to
                        // goods verification.
                        if("3".equals(MyApp.getInstance().getAccount().getType())){
                            FragmentUtil.navigateToInNewActivity(MainActivity.this, AuthDriverFragment.class, null);
                        }else{
                            FragmentUtil.navigateToInNewActivity(MainActivity.this, AuthGoodsFragment.class, null);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Serves pages straight from tabFragments, so page order and count follow that list.
     */
    private class SubPagerAdapter extends FragmentPagerAdapter {

        public SubPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return tabFragments.get(i);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }
    }

    @Override
    protected void initView() {

    }
}
