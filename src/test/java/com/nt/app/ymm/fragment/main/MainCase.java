package com.nt.app.ymm.fragment.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.ymm.AppCase;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.concurrent.Callable;

/** Shared steps of the main-screen tests: MainActivity, its tabs, their lists, rows, pulls and pop-ups. */
public abstract class MainCase extends AppCase {

    /** MainActivity for the saved account. */
    protected static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static MainActivity main(String phone) throws Exception {
        login(phone);
        return main();
    }

    @SuppressWarnings("unchecked")
    protected static <F extends Fragment> F tab(MainActivity main, Class<F> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (F) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.can_content_view);
    }

    /** Waits until the list holds n rows, headers aside. */
    protected static ListView rows(final ListView list, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() - list.getHeaderViewsCount() == n;
            }
        });
        return list;
    }

    /** The view that the list's adapter builds for row i (headers aside), with its listeners. */
    protected static View row(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    protected static Object item(ListView list, int i) {
        return list.getItemAtPosition(list.getHeaderViewsCount() + i);
    }

    protected static View header(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    /** Scrolls the list to the end it is pulled from, then pulls: downwards refreshes, upwards loads more. */
    protected static void pull(View refresh, float from, float to) {
        ListView list = (ListView) refresh.findViewById(R.id.can_content_view);
        list.setSelection(to < from ? list.getCount() - 1 : 0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(refresh, from, to);
    }

    /** The seg (start area, end area, type) at index i of a tab1_header. */
    protected static TextView seg(View header, int i) {
        return (TextView) ((android.view.ViewGroup) header.findViewById(R.id.root)).getChildAt(i).findViewById(R.id.title);
    }

    /** Builds the pop-up window that the activity opened last and picks its row pos. */
    protected static void choose(Activity from, final int pos) throws Exception {
        ContainerActivity popup = follow(from);
        final ListView list = list(AppCase.<Fragment>fragment(popup));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() > pos;
            }
        });
        list.performItemClick(null, pos, 0);
        assertTrue(popup.isFinishing());
    }

    protected static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent waitNext(final Activity from) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from);
    }

    protected static String fragmentOf(Intent intent) {
        return intent.getStringExtra(ContainerActivity.EXTRA_FRAGMENT);
    }

    protected static Serializable model(Intent intent) {
        return intent.getBundleExtra(ContainerActivity.EXTRA_ARGS).getSerializable("model");
    }

    /** Waits for a dialog to show and returns it. */
    protected static AlertDialog dialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the dialog's button; its handler runs on the main looper. */
    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
