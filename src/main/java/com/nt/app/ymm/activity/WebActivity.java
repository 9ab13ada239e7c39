/*
 * Forwards any launch straight to LauncherActivity and closes itself without showing a layout.
 */
package com.nt.app.ymm.activity;

import android.content.Intent;

import com.nt.app.uilib.activity.BaseActivity;

public class WebActivity extends BaseActivity {
    @Override
    protected void initLayout() {

    }

    @Override
    protected void initView() {
        startActivity(new Intent(this, LauncherActivity.class));
        finish();
    }
}
