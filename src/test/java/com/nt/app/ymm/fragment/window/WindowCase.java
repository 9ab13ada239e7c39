package com.nt.app.ymm.fragment.window;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.nt.app.uilib.activity.PopupActivity;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.ymm.AppCase;
import com.nt.app.ymm.models.EventModel;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

/** The window tests' steps: pop a window up as its openers do, read and tap its rows, catch its reply. */
public abstract class WindowCase extends AppCase {

    protected final List<EventModel> replies = new ArrayList<>();

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventModel reply) {
        replies.add(reply);
    }

    /** Pops the window up with FragmentUtil from an opener activity and returns its host. */
    protected static PopupActivity pop(Class<? extends Fragment> window, Bundle args) {
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentUtil.popUpWindow(opener, window, args);
        return follow(opener);
    }

    protected static Bundle args(Object... keysAndValues) {
        Bundle args = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof Integer) args.putInt((String) keysAndValues[i], (Integer) v);
            else if (v instanceof Boolean) args.putBoolean((String) keysAndValues[i], (Boolean) v);
            else args.putString((String) keysAndValues[i], (String) v);
        }
        return args;
    }

    /** The rows as the list shows them, e.g. "全国 | 浙江省 | ". */
    protected static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) out.append(texts(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    /** Waits until the list shows the rows that begin with the given text. */
    protected static void waitForRows(final ListView list, final String start) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).startsWith(start);
            }
        });
    }

    protected static void tap(ListView list, String row) {
        for (int i = 0; i < list.getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).equals(row + " | ")) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + rows(list));
    }

    /** The only reply the window posted. */
    protected EventModel reply() {
        if (replies.size() != 1) throw new AssertionError(replies.size() + " replies");
        return replies.get(0);
    }
}
