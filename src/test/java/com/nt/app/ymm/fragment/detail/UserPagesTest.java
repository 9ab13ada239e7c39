/*
 * Robolectric tests of the pages that show another user: AuthResultFragment for a checked phone,
 * GoodsUserFragment for a shipper and DriverFragment for a driver. Each page receives its model
 * under the "model" argument, fetched from the server first and decoded with Gson. Each is checked
 * for its texts, deposit line, verified colour and call button, through ScreenCase's assertCalls.
 * The last test logs in as an unverified driver. It expects the call buttons of the goods detail,
 * shipper and driver pages to start AuthDriverFragment after the tip is confirmed.
 */
package com.nt.app.ymm.fragment.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.ScreenCase;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.models.CarRes;
import com.nt.app.ymm.models.DriverModel;
import com.nt.app.ymm.models.GoodsRes;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;

/** The check result, the shipper and the driver pages; Auth "0" can't call from them. */
public class UserPagesTest extends ScreenCase {

    private static <T> T first(String list, Class<T> type) throws Exception {
        // Takes the first row of page 1 of the named list and decodes it into the given model
        // class.
        return new Gson().fromJson(call("transport/api/" + list, params("pn", "1")).getAsJsonArray("data").get(0), type);
    }

    private static DriverModel checked(String phone) throws Exception {
        // The checkUser reply's data object is decoded into a DriverModel for AuthResultFragment.
        JsonElement data = call("transport/api/leadTheWay/checkUser", params("phone", phone)).get("data");
        return new Gson().fromJson(data, DriverModel.class);
    }

    private static ContainerActivity show(Class<? extends Fragment> page, Serializable model) {
        Bundle args = new Bundle();
        // The model goes under "model", the same key PublishCase.choose uses in its events.
        args.putSerializable("model", model);
        return open(page, args);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean verified(View root) {
        // Verified is read from text1's colour. It counts only when that colour equals
        // R.color.blue.
        return ((TextView) root.findViewById(R.id.text1)).getCurrentTextColor() == ContextCompat.getColor(root.getContext(), R.color.blue);
    }

    @Test
    public void checkResultShowsDriverAndVehicle() throws Exception {
        login(OWNER);
        ContainerActivity host = show(AuthResultFragment.class, checked(DRIVER));
        View page = fragment(host).getView();
        assertEquals("张师傅", text(page, R.id.text));
        // The register date is followed by a space and 注册.
        assertEquals("2023-03-01 注册", text(page, R.id.text1));
        assertEquals("该用户已交押金：¥500", text(page, R.id.tab2));
        // The header is visible for this verified driver. The next test expects it gone for an
        // unverified owner.
        assertEquals(View.VISIBLE, page.findViewById(R.id.header).getVisibility());
        assertEquals("杭州市萧山区", input(page, "日常停靠地").getText().toString());
        assertEquals("浙A12345", input(page, "车牌号码").getText().toString());
        // Only the length and the following space are fixed, and the rest of the vehicle text is
        // not compared.
        assertTrue(input(page, "车牌信息").getText().toString().startsWith("9.6米 "));
        page.findViewById(R.id.button1).performClick();
        // button1 closes the result page.
        assertTrue(host.isFinishing());
    }

    @Test
    public void checkResultOfUnverifiedOwnerHidesBadgeAndShowsCompany() throws Exception {
        login(DRIVER);
        View page = fragment(show(AuthResultFragment.class, checked(OWNER_UNVERIFIED))).getView();
        assertEquals(View.GONE, page.findViewById(R.id.header).getVisibility());
        assertEquals("该用户未交本平台押金", text(page, R.id.tab2));
        // An owner's result has a company field and no plate field.
        assertTrue(input(page, "公司名称") != null);
        assertNull(input(page, "车牌号码"));
    }

    @Test
    public void shipperPageShowsOwnerAndCalls() throws Exception {
        login(DRIVER);
        GoodsRes goods = first("goodsResource/list", GoodsRes.class);
        ContainerActivity host = show(GoodsUserFragment.class, goods);
        View page = fragment(host).getView();
        // Expected values come from the fetched record, so the test holds whichever goods row is
        // first.
        assertEquals(goods.getOwnerName(), text(page, R.id.title1));
        assertEquals(goods.getRegistDate() + " 注册", text(page, R.id.title2));
        assertTrue(text(page, R.id.title).startsWith("公司名称　" + goods.getComName() + "\n详细地址　"));
        assertTrue(verified(page));
        assertCalls(host, page.findViewById(R.id.button1), OWNER);
    }

    @Test
    public void driverPageShowsDriverAndCalls() throws Exception {
        login(OWNER);
        ContainerActivity host = show(DriverFragment.class, first("carResource/list", CarRes.class));
        View page = fragment(host).getView();
        assertEquals("张师傅", text(page, R.id.title1));
        assertEquals("该用户已交押金：¥500", text(page, R.id.desc));
        // The title stacks plate and vehicle lines separated by a newline, with a full-width space
        // after each label.
        assertTrue(text(page, R.id.title).startsWith("车牌号码　浙A12345\n车辆信息　9.6米 "));
        assertTrue(verified(page));
        assertCalls(host, page.findViewById(R.id.button1), DRIVER);
    }

    @Test
    public void unverifiedAccountIsSentToVerificationInsteadOfCalling() throws Exception {
        login(DRIVER_UNVERIFIED);
        GoodsRes goods = first("goodsResource/list", GoodsRes.class);
        ContainerActivity[] hosts = {show(GoodsDetailFragment.class, goods), show(GoodsUserFragment.class, goods),
                show(DriverFragment.class, first("carResource/list", CarRes.class))};
        // Each of the three pages opens a tip from its call button. The positive button and a
        // looper idle let the handler start the verification page, which is then read off the
        // host's started queue.
        for (ContainerActivity host : hosts) {
            host.findViewById(R.id.button1).performClick();
            AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
            tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AuthDriverFragment.class.getName(),
                    shadowOf(host).getNextStartedActivity().getStringExtra(ContainerActivity.EXTRA_FRAGMENT));
        }
    }
}
