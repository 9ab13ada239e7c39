/*
 * Base for activities: onCreate runs super first, then the subclass's layout step, then its view
 * step, so views looked up in initView already exist. A subclass may opt in, through addFinish, to
 * closing on an app-wide broadcast whose receiver is released in onDestroy.
 */
package com.nt.app.uilib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Builds the screen in onCreate: initLayout, then initView.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private BroadcastReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initView();
    }

    protected abstract void initLayout();

    protected abstract void initView();

    /** Closes this activity on the "<package>.finish" broadcast, which logging out sends. */
    protected void addFinish() {
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(finishReceiver, new IntentFilter(getPackageName() + ".finish"));
    }

    @Override
    protected void onDestroy() {
        // The null check skips activities that never called addFinish, since unregistering a
        // receiver that was never registered throws.
        if (finishReceiver != null)
            unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
