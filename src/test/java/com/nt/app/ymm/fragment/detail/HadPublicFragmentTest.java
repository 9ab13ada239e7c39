/*
 * Lists the logged-in account's own published records, goods for an owner and vehicles for a
 * driver, and waits until ten rows have loaded. Rows are built straight from the adapter and
 * identified by the record id in each item's tag. The tests delete a record, and republish one for
 * a chosen day and check that it becomes the top row. They also check which kind a blank account
 * type lists, that name and avatar taps do nothing, and that a past date is refused. pickDate and
 * newest come from PublishCase.
 */
package com.nt.app.ymm.fragment.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.models.CarRes;
import com.nt.app.ymm.models.ChooseItem;
import com.nt.app.ymm.models.GoodsRes;
import com.nt.app.ymm.models.PersonModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The own published goods or vehicles, delete and republish; the date rule and the name/avatar taps of a row. */
public class HadPublicFragmentTest extends PublishCase {

    /**
     * Set by showList and read by the row helpers, so showList must run first.
     */
    private ListView list;

    private ContainerActivity showList() throws Exception {
        ContainerActivity host = open(HadPublicFragment.class, null);
        list = (ListView) host.findViewById(R.id.can_content_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list loads asynchronously; ten rows is the full first page the tests expect.
                return list.getAdapter().getCount() == 10;
            }
        });
        return host;
    }

    private View row(int position) {
        // Builds a fresh row view from the adapter rather than the one on screen, so taps go to a
        // view bound to that position.
        return list.getAdapter().getView(position, null, list);
    }

    private String id(int position) {
        Object record = ((ChooseItem) list.getAdapter().getItem(position)).getTag();
        // Goods rows carry a GoodsRes and vehicle rows a CarRes; any other tag fails the cast.
        return record instanceof GoodsRes ? ((GoodsRes) record).getRecordId() : ((CarRes) record).getRecordId();
    }

    /** Waits until the top row is the given record and shows the text. */
    private void waitForTop(final String id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count check keeps id(0) from reading an empty list while it reloads.
                return list.getAdapter().getCount() > 0 && id.equals(id(0)) && texts(row(0)).contains(text);
            }
        });
    }

    @Test
    public void deletesAndRepublishesOwnGoods() throws Exception {
        PersonModel me = login(OWNER);
        showList();
        final String deleted = id(0);
        row(0).findViewById(R.id.button1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定删除吗？"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the delete, the list reloads to ten rows with a different top record.
                return list.getAdapter().getCount() == 10 && !deleted.equals(id(0));
            }
        });
        // The owner's second page now holds a single record.
        assertEquals(1, call("transport/api/goodsResource/list", params("pn", "2", "uid", me.getId())).getAsJsonArray("data").size());

        String again = id(3);
        // Republishing the fourth row for a day five days ahead moves it to the top, showing that
        // date followed by 装.
        String day = pickDate(row(3).findViewById(R.id.button2), 5);
        waitForTop(again, day + "装");
    }

    @Test
    public void republishesOwnVehicles() throws Exception {
        login(DRIVER);
        ContainerActivity host = showList();
        assertTrue(texts(host.getWindow().getDecorView()).contains("车源"));
        String again = id(2);
        String day = pickDate(row(2).findViewById(R.id.button2), 2);
        // Vehicle rows show the date followed by a space and 空车.
        waitForTop(again, day + " 空车");
    }

    @Test
    public void anAccountOfAnotherTypeListsTheGoodsItsTitleNames() throws Exception {
        JsonObject account = call("transport/api/siginInByPwd", params("phone", OWNER, "password", PASSWORD)).getAsJsonObject("data");
        // A blank type makes the account neither owner nor driver; the screen then titles itself
        // 货源 and lists goods.
        account.addProperty("type", "");
        MyApp.getInstance().setAccount(new Gson().fromJson(account, PersonModel.class));
        ContainerActivity host = showList();
        assertTrue(texts(host.getWindow().getDecorView()).contains("货源"));
        assertTrue(((ChooseItem) list.getAdapter().getItem(0)).getTag() instanceof GoodsRes);
    }

    @Test
    public void ignoresNameAndAvatarTapsAndRefusesPastDates() throws Exception {
        PersonModel me = login(OWNER);
        showList();
        View row = row(0);
        Dialog loading = ShadowDialog.getLatestDialog();
        row.findViewById(R.id.text2).performClick();
        row.findViewById(R.id.img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the name and the avatar opens nothing: the latest dialog is still the one
        // present before the taps.
        assertSame(loading, ShadowDialog.getLatestDialog());

        String date = newest(true, me.getId()).get("loadDate").getAsString();
        // A day before today is refused with a toast. After waiting and idling, the newest
        // record's load date is unchanged.
        pickDate(row.findViewById(R.id.button2), -1);
        assertEquals("不能小于当前日期", ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(date, newest(true, me.getId()).get("loadDate").getAsString());
    }
}
