/*
 * Checks the goods-owner verification screen. fill types the name, ID number, company name and
 * address. It then chooses province, city and district in one pop-up list and picks album photos
 * for three slots. Submitting the filled form verifies the account, and the app's own account then
 * shows the new status. Further tests cover refusals from the form and the server, the skip
 * button, and a camera shot that fills only the tapped slot. start sets the shared host and view
 * fields, so it must run before fill or any check.
 */
package com.nt.app.ymm.fragment.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.uilib.activity.PopupActivity;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.ScreenCase;
import com.nt.app.ymm.fragment.main.Tab4Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Goods-owner verification; 跳过 closes the screen; a pick fills one slot, once. */
public class AuthGoodsFragmentTest extends ScreenCase {

    private ContainerActivity host;
    private View view;

    private void start(String phone) throws Exception {
        login(phone);
        grantPhotos();
        host = open(AuthGoodsFragment.class, null);
        view = fragment(host).getView();
    }

    private void fill() throws Exception {
        ((EditText) view.findViewById(R.id.text4)).setText("赵老板");
        ((EditText) view.findViewById(R.id.text5)).setText("330106198001010099");
        ((EditText) view.findViewById(R.id.title)).setText("西湖物流");
        ((EditText) view.findViewById(R.id.title3)).setText("文三路 1 号");
        view.findViewById(R.id.title1).performClick();
        PopupActivity popup = follow(host);
        // One list serves all three levels: each choice is awaited in the same list, and choosing
        // the district closes the pop-up.
        ListView list = (ListView) popup.findViewById(R.id.text1);
        choose(list, "浙江省");
        choose(list, "杭州市");
        choose(list, "西湖区");
        assertTrue(popup.isFinishing());
        pick(host, view.findViewById(R.id.text1), ALBUM);
        pick(host, view.findViewById(R.id.text2), ALBUM);
        pick(host, view.findViewById(R.id.text3), ALBUM);
    }

    @Test
    public void verifiedOwnerUploadsAndTab4Refreshes() throws Exception {
        start(OWNER_UNVERIFIED);
        // Tab4Fragment is open while the form is submitted.
        open(Tab4Fragment.class, null);
        fill();
        // The chosen district shows in the area field.
        assertTrue(((TextView) view.findViewById(R.id.title1)).getText().toString().contains("西湖区"));
        view.findViewById(R.id.button1).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.isFinishing();
            }
        });
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        String uid = MyApp.getInstance().getAccount().getId();
        assertEquals("1", call("transport/api/getUserInfo", params("uid", uid)).getAsJsonObject("data").get("Auth").getAsString());
        // The app's own account reaches Auth 1 asynchronously after the server has accepted.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(MyApp.getInstance().getAccount().getAuth());
            }
        });
    }

    @Test
    public void refusalsStayOnTheScreen() throws Exception {
        // A driver account can fill the whole form, but the server refuses it; the form stays open
        // and its submit button is not left selected.
        start(DRIVER_UNVERIFIED);
        // The empty form is refused first, with a toast naming the real name.
        view.findViewById(R.id.button1).performClick();
        assertEquals("真实姓名不能为空", ShadowToast.getTextOfLatestToast());
        fill();
        view.findViewById(R.id.button1).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "您不是货主，请进行车主认证".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(host.isFinishing());
        assertFalse(view.findViewById(R.id.button1).isSelected());
    }

    @Test
    public void skipClosesTheScreen() throws Exception {
        start(OWNER_UNVERIFIED);
        text(host.getWindow().getDecorView(), "跳过").performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void cameraShotFillsOnlyTheTappedSlotOnce() throws Exception {
        start(OWNER_UNVERIFIED);
        // A camera pick for the second slot sets idFile to an existing file, leaves headerFile and
        // zzFile null, and shows no toast.
        pick(host, view.findViewById(R.id.text2), CAMERA);
        AuthGoodsFragment f = fragment(host);
        assertNotNull(f.idFile);
        assertTrue(f.idFile.exists());
        assertNull(f.headerFile);
        assertNull(f.zzFile);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
