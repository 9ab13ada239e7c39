/*
 * Shows the launcher layout and, after one second, routes the user. With no account or an empty
 * account id it opens LoginFragment in a new activity; otherwise it opens MainActivity. In both
 * cases the launcher then finishes. onDestroy cancels the pending route, so a launcher closed
 * early never navigates.
 */
package com.nt.app.ymm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.githang.statusbar.StatusBarCompat;
import com.nt.app.uilib.activity.BaseActivity;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.LoginFragment;

public class LauncherActivity extends BaseActivity {

    private Handler mHandler;

    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty id is treated the same as having no account, and both go to login.
            if(MyApp.getInstance().getAccount() == null || TextUtils.isEmpty(MyApp.getInstance().getAccount().getId())){
                FragmentUtil.navigateToInNewActivity(LauncherActivity.this, LoginFragment.class, null);
                finish();
            }else {
                Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void initLayout() {
        setContentView(R.layout.launcher);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            StatusBarCompat.setTranslucent(getWindow(), true);
            // Only on API 23+, where light status bar icons are supported by the call's last
            // argument.
            StatusBarCompat.setStatusBarColor(this, Color.parseColor("#ffffff"), true);
        }
    }

    @Override
    protected void initView() {
        mHandler = new Handler();
        // The 1000 ms delay is the splash duration before routing.
        mHandler.postDelayed(timeRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the runnable could still fire after the activity is gone and start another
        // screen.
        mHandler.removeCallbacks(timeRunnable);
    }
}
