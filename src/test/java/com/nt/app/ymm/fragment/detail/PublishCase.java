/*
 * Helpers shared by the publish tests, built on AppCase. page finds a pager page among the child
 * fragments of the host's fragment. choose taps a field, checks that it started PopupActivity with
 * the expected window, and then posts the EventModel that the window would post, carrying an
 * AreaModel or ChooseItem built by area or item. pickDate drives the date dialog and returns the
 * text the record should carry. newest reads the server's latest goods or vehicle record, and
 * finishing gives waitFor a condition on the host closing.
 */
package com.nt.app.ymm.fragment.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.uilib.activity.PopupActivity;
import com.nt.app.uilib.utils.Utils;
import com.nt.app.ymm.AppCase;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.EventModel;

import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.Calendar;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/** Steps shared by the publishing tests: the pop-up windows' replies, the date dialog, the server's lists. */
abstract class PublishCase extends AppCase {

    /** The page of the given type inside PublicFragment's pager. */
    @SuppressWarnings("unchecked")
    static <F extends Fragment> F page(ContainerActivity host, Class<F> type) {
        // The first child fragment of the type is returned. No match fails the test with the
        // type's simple name.
        for (Fragment f : fragment(host).getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return (F) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the field, checks that it opened the window, and answers as that window does through EventBus. */
    static void choose(ContainerActivity host, View field, Class<?> window, Class<?> to, Serializable model) {
        field.performClick();
        // getNextStartedActivity takes the intent off the queue, so this checks the oldest start
        // not yet consumed, which should be the one this tap made.
        Intent popup = shadowOf(host).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(window.getName(), popup.getStringExtra(ContainerActivity.EXTRA_FRAGMENT));
        EventModel event = new EventModel();
        // The event names the window as sender and the page as receiver, with the model under
        // "model". The pop-up activity itself is never created.
        event.fromClass = window;
        event.toClass = to;
        event.bundle = new Bundle();
        event.bundle.putSerializable("model", model);
        EventBus.getDefault().post(event);
    }

    /**
     * a, b and c are the ids of the three area levels. Passing null for a level's id and name
     * leaves that level empty, as in a province-and-city area.
     */
    static AreaModel area(String a, String aName, String b, String bName, String c, String cName) {
        AreaModel m = new AreaModel();
        m.id = a;
        m.areaName = aName;
        m.areaBId = b;
        m.areaBName = bName;
        m.areaCId = c;
        m.areaCName = cName;
        return m;
    }

    static ChooseItem item(String id, String title) {
        ChooseItem item = new ChooseItem();
        item.setId(id);
        item.setTitle(title);
        return item;
    }

    /** Taps the field, sets the date dialog that opened to today + days and confirms; returns that date's text. */
    static String pickDate(View field, int days) {
        field.performClick();
        Calendar day = Calendar.getInstance();
        // Calendar.add carries over into the next month and year, so today + 3 near a month's end
        // lands in the following month.
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based like Calendar's, so the fields pass straight
        // through.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date-set handler before the field is read or publish is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // The app's own Utils.dateFormat is used, so the text matches what the page sends.
        return Utils.dateFormat.format(day.getTime());
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The newest record of the account in the server's goods or vehicle list. */
    static JsonObject newest(boolean goods, String uid) throws Exception {
        // Page 1 of the list, filtered by uid, with element 0 taken as the newest. An empty data
        // array makes get(0) throw.
        return call("transport/api/" + (goods ? "goodsResource" : "carResource") + "/list", params("pn", "1", "uid", uid))
                .getAsJsonArray("data").get(0).getAsJsonObject();
    }

    static Callable<Boolean> finishing(final ContainerActivity host) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.isFinishing();
            }
        };
    }
}
