/*
 * Runs the app's update check against the server held by MainCase, whose updateVersion decides
 * what update.xml offers. The first test sets it to 2.0, accepts the prompt, and checks the intent
 * that waitNext returns: a VIEW intent for an APK content URI whose saved file holds exactly the
 * bytes the server serves at UPDATE/ymm.apk. The second leaves the version at 1.0, calls
 * UpdateApk.checkAPP(true) directly, and expects only the update_no toast with no dialog. The
 * @After method resets the version between tests.
 */
package com.nt.app.ymm.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.MainActivity;
import com.nt.app.ymm.fragment.main.MainCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Tab1's update check against update.xml; 更新 downloads the APK and opens the installer on it. */
public class UpdateManagerTest extends MainCase {

    /**
     * Puts the offered version back to 1.0 after each test, so the 2.0 set by one test does not
     * stay on the shared server for the tests that follow.
     */
    @After
    public void ownVersionAgain() {
        server.updateVersion = "1.0";
    }

    @Test
    public void otherVersionDownloadsApkAndOpensInstaller() throws Exception {
        clearFileProviderCache();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any value other than 1.0 counts as a new version. The prompt's last line repeats the
        // server's msg, which for this value is 新版本 2.0.
        server.updateVersion = "2.0";
        MainActivity main = main(DRIVER);
        AlertDialog dialog = dialog();
        assertEquals("检测到新版本，立即更新吗？\n新版本 2.0", message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent install = waitNext(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.nt.app.ymm.fileprovider", install.getData().getAuthority());
        assertEquals("ymm.apk", install.getData().getLastPathSegment());
        File apk = new File(AppFileUtil.getBasePath(), "download/ymm.apk");
        Request get = new Request.Builder().url(server.baseUrl() + "UPDATE/ymm.apk").build();
        // Fetches the APK again with a new OkHttpClient and compares it byte for byte with the
        // saved file, so a partial or changed download fails the test.
        assertArrayEquals(new OkHttpClient().newCall(get).execute().body().bytes(), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void ownVersionShowsNothing() throws Exception {
        final MainActivity main = main(DRIVER);
        // Passing true makes the check report a missing update, which is why the update_no toast
        // is expected.
        new UpdateApk(main, Constant.UPDATE_URL).checkAPP(true);
        // Waits for the toast before looking for a dialog, so the assertNull below runs only after
        // the check has answered.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getString(R.string.update_no).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(ShadowDialog.getLatestDialog());
    }
}
