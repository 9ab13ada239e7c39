/*
 * Gives the screen tests shared steps on top of AppCase: driving the photo picker through its menu
 * and results, tapping rows of pop-up lists, finding views in a tree by type, text or row title,
 * and checking a call button. The picker step runs three requests in turn: the host's request, a
 * real PickImageActivity, and the picker's own camera or gallery request. Each result is fed back
 * to the activity that asked for it. The tree searches are depth first and return the first match
 * in pre-order, or null when nothing matches.
 */
package com.nt.app.ymm.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.app.ymm.AppCase;
import com.nt.app.ymm.R;
import com.nt.app.ymm.image.picker.PickImageActivity;
import com.nt.app.ymm.image.picker.PickImageHelper;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.ChooseItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/** Steps shared by the verification, detail and factory screens' tests: picker, pop-up lists, rows, calls. */
public abstract class ScreenCase extends AppCase {

    /**
     * Positions in the picker's menu. The chosen position is the item clicked, so 0 picks the
     * camera and 1 the album.
     */
    protected static final int CAMERA = 0, ALBUM = 1;

    /**
     * Grants the camera and storage permissions that the picker asks for, before any pick.
     */
    protected static void grantPhotos() {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps the photo slot, answers the picker's menu with the camera or the album, and hands the picker's result back. */
    protected static void pick(Activity host, View slot, int item) throws Exception {
        // Uses the placeholder image from the stub server files when the test does not care which
        // picture arrives.
        pick(host, slot, item, "stubs/server/placeholder.png");
    }

    /** The same, handing back a copy of the given image. */
    protected static void pick(Activity host, View slot, int item, String image) throws Exception {
        slot.performClick();
        // The slot's tap must have started an activity for result on the host. That intent both
        // launches the picker and is the key under which the picker's result returns to the host.
        Intent ask = shadowOf(host).getNextStartedActivityForResult().intent;
        if (item == CAMERA) clearFileProviderCache();
        // Building the picker with that intent and running setup shows its camera/album menu as
        // the latest dialog, which the next line answers.
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class, ask).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // Choosing a menu item makes the picker start the camera or gallery for result; that
        // request is answered below.
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        PickImageHelper.PickImageOption option = (PickImageHelper.PickImageOption) ask.getSerializableExtra("option");
        // The camera writes to the output path carried in the serialized option, so the image is
        // placed there. For the album, the image is copied to album.png in the cache directory and
        // its URI is returned.
        File photo = new File(item == CAMERA ? option.outputPath : RuntimeEnvironment.getApplication().getCacheDir() + "/album.png");
        // REPLACE_EXISTING lets repeated picks in one test reuse the same target file.
        Files.copy(Paths.get(image), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The camera result carries no data because the photo already sits at the output path; the
        // album result carries the file's URI.
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, item == CAMERA ? null : new Intent().setData(Uri.fromFile(photo)));
        // The picker's own result intent is delivered to the host under the original request,
        // completing the round trip.
        shadowOf(host).receiveResult(ask, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** Waits for the pop-up list to hold the row and taps it. */
    protected static void choose(final ListView list, final String label) throws Exception {
        // The list may fill asynchronously, so the label is awaited first; its position is then
        // looked up again for the click.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, label) >= 0;
            }
        });
        list.performItemClick(null, row(list, label), 0);
    }

    /**
     * Returns the position of the first item whose name (AreaModel) or title (ChooseItem) equals
     * the label, or -1. Any other item type fails the cast.
     */
    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            String text = item instanceof AreaModel ? ((AreaModel) item).getName() : ((ChooseItem) item).getTitle();
            if (label.equals(text)) return i;
        }
        return -1;
    }

    /** The value view of the titled row that ViewTool added. */
    protected static TextView input(View root, String title) {
        // findViewById searches the whole subtree. A group therefore matches when the first title
        // view under it shows the title and an input view exists under it; otherwise its children
        // are tried in order. A leaf, or a tree with no match, gives null.
        if (root instanceof ViewGroup) {
            View label = root.findViewById(R.id.title);
            if (label instanceof TextView && title.equals(((TextView) label).getText().toString()) && root.findViewById(R.id.input) != null)
                return (TextView) root.findViewById(R.id.input);
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = input(((ViewGroup) root).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of that type in the tree. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V first(View root, Class<V> type) {
        // The root itself is tested before its children, so when matches are nested the outermost
        // one is returned.
        if (type.isInstance(root)) return (V) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view that shows exactly this text. */
    protected static View text(View root, String text) {
        // Only an exact match of the whole displayed text counts: "确定" does not match "确定删除吗？".
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the call button and checks that the dialler was asked for the number. */
    protected static void assertCalls(Activity host, View button, String phone) {
        // The permission is granted before the click, since the check expects the call intent to
        // be the very next started activity.
        grant(Manifest.permission.CALL_PHONE);
        button.performClick();
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // For phone 13900000008 the data must read tel:13900000008.
        assertEquals("tel:" + phone, call.getDataString());
    }
}
