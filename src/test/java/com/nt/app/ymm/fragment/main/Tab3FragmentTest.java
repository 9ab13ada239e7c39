/*
 * check opens the main activity, types a phone into Tab3's input and presses the check button. The
 * two tests then look for the result page or a not-found toast. Both tests log in as the owner
 * before calling check, and main and view are kept for the later steps of the same test.
 */
package com.nt.app.ymm.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.MainActivity;
import com.nt.app.ymm.fragment.CarFactoryFragment;
import com.nt.app.ymm.fragment.detail.AuthResultFragment;
import com.nt.app.ymm.models.DriverModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Tab3's guide list with its call buttons, the check of a driver by phone, the way to the car factories. */
public class Tab3FragmentTest extends MainCase {

    private MainActivity main;
    private View view;

    /**
     * Reads the tab's view once and keeps it, so later steps can press the tab's other buttons
     * without looking the tab up again.
     */
    private void check(String phone) {
        main = main();
        view = tab(main, Tab3Fragment.class).getView();
        ((EditText) view.findViewById(R.id.input)).setText(phone);
        view.findViewById(R.id.button2).performClick();
    }

    @Test
    public void guidesCallCheckByPhoneAndFactories() throws Exception {
        grant(Manifest.permission.CALL_PHONE);
        login(OWNER);
        check(DRIVER);
        // The check answers later, so the test waits for the next intent instead of reading it at
        // once. That intent must open the verification result for the driver named 张师傅.
        Intent result = waitNext(main);
        assertEquals(AuthResultFragment.class.getName(), fragmentOf(result));
        assertEquals("张师傅", ((DriverModel) model(result)).getName());

        ListView list = rows(list(tab(main, Tab3Fragment.class)), 10);
        // The phone button on a guide row dials that guide's number directly with ACTION_CALL,
        // which needs the permission granted at the top.
        row(list, 0).findViewById(R.id.phone).performClick();
        Intent call = next(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000101", call.getDataString());

        view.findViewById(R.id.button1).performClick();
        assertEquals(CarFactoryFragment.class.getName(), fragmentOf(next(main)));
    }

    @Test
    public void checkOfUnknownPhoneToastsNotFound() throws Exception {
        login(OWNER);
        // A phone with no driver behind it gives only the 未找到 toast and starts no intent.
        check("13900009999");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "未找到".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(next(main));
    }
}
