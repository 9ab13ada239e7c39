package com.nt.app.ymm.widgets;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The app's dialog builder: the support AlertDialog.Builder, so every chained setter returns a
 * builder and a button with a null listener just dismisses.
 */
public class AppDialogBuilder extends AlertDialog.Builder {

    public AppDialogBuilder(Context context) {
        super(context);
    }
}
