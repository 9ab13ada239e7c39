/*
 * Tests Tab4's header and menu. Most tests first put an account in MyApp, either by logging in or
 * through save, then open the main activity. The header first shows the saved account and is then
 * updated by the server's user info. A reply with code 101 raises a dialog whose positive button
 * clears the account and returns to the launcher. The menu's rows call the service line, open
 * settings and published records, and clear the cache folder.
 */
package com.nt.app.ymm.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.LauncherActivity;
import com.nt.app.ymm.activity.MainActivity;
import com.nt.app.ymm.fragment.SettingFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.fragment.detail.HadPublicFragment;
import com.nt.app.ymm.models.PersonModel;
import com.nt.app.ymm.tools.AppFileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** Tab4's header from the saved account refreshed by getUserInfo, its auth badge and menu; code 101 logs out. */
public class Tab4FragmentTest extends MainCase {

    private static ListView menu(MainActivity main) {
        return list(tab(main, Tab4Fragment.class));
    }

    /**
     * Gson's plain fromJson reads leniently, so the unquoted keys and single-quoted values used
     * below parse.
     */
    private static void save(String account) {
        MyApp.getInstance().setAccount(new Gson().fromJson(account, PersonModel.class));
    }

    @Test
    public void headerShowsSavedAccountThenServerInfo() throws Exception {
        // The saved account pairs the logged-in driver's id with a local name, another phone and
        // Auth '0'. The test waits until the phone shows the server's DRIVER number, then checks
        // that the name is still the local one while Auth has become "1" and the badge shows the
        // verified image.
        save("{id:'" + login(DRIVER).getId() + "',type:'3',name:'本地名',cellPhone:'13000000000',Auth:'0'}");
        View header = header(menu(main()));
        final TextView phone = (TextView) header.findViewById(R.id.text);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ("电话 " + DRIVER).equals(phone.getText().toString());
            }
        });
        assertEquals("本地名", ((TextView) header.findViewById(R.id.title)).getText().toString());
        assertEquals("1", MyApp.getInstance().getAccount().getAuth());
        ImageView badge = (ImageView) header.findViewById(R.id.button1);
        assertEquals(R.mipmap.bg_had_auth, shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void userInfoCode101LogsOut() throws Exception {
        // Id 9999 belongs to no user, so opening the main activity brings up the code 101 dialog.
        // Its positive button empties the saved id, starts the launcher and finishes the main
        // activity.
        save("{id:'9999',type:'3',name:'张师傅',Auth:'1'}");
        MainActivity main = main();
        AlertDialog dialog = dialog();
        assertEquals("用户信息不存在，请重新注册后登录", message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(TextUtils.isEmpty(MyApp.getInstance().getAccount().getId()));
        assertEquals(LauncherActivity.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void unverifiedBadgeOpensVerification() throws Exception {
        MainActivity main = main(OWNER_UNVERIFIED);
        header(menu(main)).findViewById(R.id.button1).performClick();
        assertEquals(AuthGoodsFragment.class.getName(), fragmentOf(next(main)));
    }

    @Test
    public void menuCallsServiceOpensSettingsAndRecordsAndClearsCache() throws Exception {
        grant(Manifest.permission.CALL_PHONE);
        MainActivity main = main(DRIVER);
        ListView menu = menu(main);
        // Item positions count the header view, so menu entries start at position 1. The test
        // presses them in order: service call, settings, published records and clear cache.
        menu.performItemClick(null, 1, 0);
        Intent call = next(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());
        menu.performItemClick(null, 2, 0);
        assertEquals(SettingFragment.class.getName(), fragmentOf(next(main)));
        menu.performItemClick(null, 3, 0);
        assertEquals(HadPublicFragment.class.getName(), fragmentOf(next(main)));

        // A file made in the base folder must be gone after the clear-cache entry, and the 已清除
        // toast must be shown.
        File cached = new File(AppFileUtil.getBasePath(), "cached.txt");
        assertTrue(cached.createNewFile());
        menu.performItemClick(null, 4, 0);
        assertEquals("已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }
}
