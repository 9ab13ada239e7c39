package com.nt.app.uilib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.uilib.activity.PopupActivity;

public class FragmentUtil {

    /** Opens the fragment, with args as its arguments, full screen under the toolbar. */
    public static void navigateToInNewActivity(Context context, Class<? extends Fragment> fragment, Bundle args) {
        context.startActivity(intent(context, ContainerActivity.class, fragment, args));
    }

    /** Opens the fragment, with args as its arguments, as a pop-up over the activity. */
    public static void popUpWindow(Activity activity, Class<? extends Fragment> fragment, Bundle args) {
        activity.startActivity(intent(activity, PopupActivity.class, fragment, args));
    }

    private static Intent intent(Context context, Class<?> host, Class<? extends Fragment> fragment, Bundle args) {
        Intent intent = new Intent(context, host);
        intent.putExtra(ContainerActivity.EXTRA_FRAGMENT, fragment.getName());
        if (args != null)
            intent.putExtra(ContainerActivity.EXTRA_ARGS, args);
        return intent;
    }
}
