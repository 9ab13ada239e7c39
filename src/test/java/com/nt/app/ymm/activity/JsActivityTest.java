package com.nt.app.ymm.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;

import com.nt.app.ymm.AppCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** JsActivity acts on the command that a ymmjs:// URI carries; the schemes reach their activities. */
public class JsActivityTest extends AppCase {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    private static JsActivity open(String command) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("ymmjs://" + Uri.encode(command)));
        return Robolectric.buildActivity(JsActivity.class, view).setup().get();
    }

    /** Checks that the activity asked for the permission first, then answers as the system would. */
    private static void answer(JsActivity js, String permission, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(js).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
        // Robolectric records the permission request as a started activity with this action;
        // taking it here consumes it, so the caller's next getNextStartedActivity sees what the
        // command started after the answer (dial or insert) instead of the request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(js).getNextStartedActivity().getAction());
        // On a grant the application's permission state is updated before the callback, so the
        // state and the delivered result agree.
        if (result == GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        js.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
    }

    @Test
    public void schemesResolveToTheirActivities() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each pair is a URI and the activity that must alone receive it; "copy%3Ax" is the
        // encoded form that open produces.
        String[][] cases = {{"ymmjs://copy%3Ax", JsActivity.class.getName()}, {"ymmweb://open", WebActivity.class.getName()}};
        for (String[] c : cases) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])).addCategory(Intent.CATEGORY_BROWSABLE);
            // With CATEGORY_BROWSABLE on the intent and MATCH_DEFAULT_ONLY, a filter matches only
            // if it declares both the browsable and the default category.
            List<ResolveInfo> found = pm.queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);
            // Exactly one match, so a second activity claiming the same scheme also fails the
            // test.
            assertEquals(1, found.size());
            assertEquals(c[1], found.get(0).activityInfo.name);
        }
    }

    @Test
    public void copyPutsTextOnClipboard() {
        JsActivity js = open("copy:货源12345");
        ClipboardManager clipboard = (ClipboardManager) js.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("货源12345", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertTrue(js.isFinishing());
    }

    @Test
    public void callDialsAfterTheGrant() {
        JsActivity js = open("call:13800000001");
        answer(js, Manifest.permission.CALL_PHONE, GRANTED);
        Intent dial = shadowOf(js).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());
        assertTrue(js.isFinishing());
    }

    @Test
    public void refusedCallStillDialsWhileAnEmptyNumberDialsNothing() {
        // A refused CALL_PHONE still yields the ACTION_DIAL intent, after a toast asking the user
        // to set the permission.
        JsActivity js = open("call:13800000001");
        answer(js, Manifest.permission.CALL_PHONE, DENIED);
        assertEquals("请先设置权限", ShadowToast.getTextOfLatestToast());
        assertEquals("tel:13800000001", shadowOf(js).getNextStartedActivity().getDataString());
        assertTrue(js.isFinishing());

        // A refused WRITE_CONTACTS starts nothing, yet the activity still finishes.
        js = open("savePhone:13800000003:张经理");
        answer(js, Manifest.permission.WRITE_CONTACTS, DENIED);
        assertNull(shadowOf(js).getNextStartedActivity());
        assertTrue(js.isFinishing());

        // An empty number is rejected by a toast before any permission is asked, so neither a
        // request nor an intent exists.
        js = open("call:");
        assertEquals("号码为空!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(js).getLastRequestedPermission());
        assertNull(shadowOf(js).getNextStartedActivity());
    }

    @Test
    public void savePhoneOpensInsertContactAfterTheGrant() {
        JsActivity js = open("savePhone:13800000003:张经理");
        // The activity stays open while the permission answer is pending; it finishes only after
        // acting on the grant.
        assertFalse(js.isFinishing());
        answer(js, Manifest.permission.WRITE_CONTACTS, GRANTED);
        Intent insert = shadowOf(js).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("张经理", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("13800000003", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(js.isFinishing());
    }
}
