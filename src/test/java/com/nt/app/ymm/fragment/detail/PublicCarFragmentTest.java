/*
 * Robolectric tests of the vehicle publish page inside PublicFragment's pager, driven the way a
 * user would drive it. Each test logs in, opens the host and reaches PublicCarFragment through
 * PublishCase.page. It fills fields by tapping them and answering their pop-up windows over
 * EventBus, then taps publish. The first test reads the server's newest vehicle record back
 * through PublishCase.newest and compares it with what was entered. The others cover destroying
 * the screen mid-publish, an interrupted permission request, and the page's refusal of a repeated
 * via area and of a missing vehicle type.
 */
package com.nt.app.ymm.fragment.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.google.gson.JsonObject;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.uilib.widget.AutoLoopViewPager;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.main.PublicFragment;
import com.nt.app.ymm.fragment.window.AreaRelationWindow;
import com.nt.app.ymm.fragment.window.VehicleTypeWindow;
import com.nt.app.ymm.models.PersonModel;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Publish a vehicle (banner, locating, areas, vehicle type, free date, length). */
public class PublicCarFragmentTest extends PublishCase {

    /** A location client that was never started (built without its constructor, which would reach AMap's service). */
    private static AMapLocationClient idleClient() throws Exception {
        // Unsafe.allocateInstance creates the object with every field at its default and runs no
        // constructor. theUnsafe is a private static field, hence the reflection and setAccessible
        // before reading it with a null receiver.
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field field = unsafe.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (AMapLocationClient) unsafe.getMethod("allocateInstance", Class.class).invoke(field.get(null), AMapLocationClient.class);
    }

    @Test
    public void publishesVehicleFromTheLocatedStart() throws Exception {
        // The account is kept for its id, which selects this driver's records when the result is
        // read back.
        PersonModel me = login(DRIVER);
        ContainerActivity host = open(PublicFragment.class, null);
        PublicCarFragment car = page(host, PublicCarFragment.class);
        View v = car.getView();
        final AutoLoopViewPager banner = (AutoLoopViewPager) v.findViewById(R.id.circle_page);
        // Waits until the banner's adapter reports three pages. The adapter is read afresh on each
        // check, so banner has to be final for the anonymous class.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.getAdapter().getCount() == 3;
            }
        });

        // Set before the fix arrives, so the page holds a client that was never started when
        // onLocationChanged runs.
        car.mlocationClient = idleClient();
        // A GPS fix at latitude 30.26 and longitude 120.13 is passed straight to the page's
        // listener. The wait below expects the start field to show the matching province and city
        // text.
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(30.26);
        fix.setLongitude(120.13);
        car.onLocationChanged(fix);
        final TextView start = (TextView) v.findViewById(R.id.title);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "浙江省杭州市".equals(start.getText().toString());
            }
        });

        // The end area is a province with a city and no district. The record later shows it joined
        // with the via city as 江苏省南京市（经苏州市）.
        choose(host, v.findViewById(R.id.title1), AreaRelationWindow.class, PublicCarFragment.class,
                area("320000", "江苏省", "320100", "南京市", null, null));
        choose(host, v.findViewById(R.id.text1), AreaRelationWindow.class, PublicCarFragment.class,
                area("320500", "苏州市", null, null, null, null));
        choose(host, v.findViewById(R.id.text5), VehicleTypeWindow.class, PublicCarFragment.class, item("2", "高栏车"));
        // One day ahead of today. The returned text is what the record's FreeDate must equal.
        String day = pickDate(v.findViewById(R.id.text3), 1);
        type(v, R.id.input, "12.5");
        // The record is read only after the host finishes and the success toast has been shown.
        v.findViewById(R.id.button1).performClick();
        waitFor(finishing(host));
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // false selects the carResource list. The first row of page 1 for this uid is taken as the
        // record just published.
        JsonObject record = newest(false, me.getId());
        assertEquals("浙江省杭州市", record.get("startName").getAsString());
        // endName joins the end's province and city and appends the via city in full-width
        // brackets.
        assertEquals("江苏省南京市（经苏州市）", record.get("endName").getAsString());
        assertEquals("高栏车", record.get("typeName").getAsString());
        assertEquals("12.5", record.get("CarLen").getAsString());
        assertEquals(day, record.get("FreeDate").getAsString());
    }

    @Test
    public void leavingWhileThePublishIsOnItsWayKeepsTheAppRunning() throws Exception {
        login(DRIVER);
        // The controller is kept, unlike open, so the test can drive the activity's lifecycle
        // itself.
        ActivityController<ContainerActivity> screen = hosting(PublicFragment.class, null);
        ContainerActivity host = screen.get();
        View v = page(host, PublicCarFragment.class).getView();
        // The start is chosen by hand here, so the location step is skipped.
        choose(host, v.findViewById(R.id.title), AreaRelationWindow.class, PublicCarFragment.class,
                area("330000", "浙江省", "330100", "杭州市", null, null));
        choose(host, v.findViewById(R.id.title1), AreaRelationWindow.class, PublicCarFragment.class,
                area("320000", "江苏省", "320100", "南京市", null, null));
        choose(host, v.findViewById(R.id.text5), VehicleTypeWindow.class, PublicCarFragment.class, item("2", "高栏车"));
        pickDate(v.findViewById(R.id.text3), 1);
        final View publish = v.findViewById(R.id.button1);
        // The screen is destroyed straight after the tap, while the publish request is still
        // pending. The wait ends once the button is no longer selected. Reaching that point
        // without an exception is what the test checks.
        publish.performClick();
        screen.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !publish.isSelected();
            }
        });
    }

    @Test
    public void interruptedLocationPermissionRequestKeepsThePage() throws Exception {
        login(DRIVER);
        ContainerActivity host = open(PublicFragment.class, null);
        // button3 starts the location permission request that interrupt then cuts short.
        page(host, PublicCarFragment.class).getView().findViewById(R.id.button3).performClick();
        interrupt(host);
        assertEquals("请先设置权限", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isFinishing());
    }

    @Test
    public void refusesRepeatedViaAndMissingVehicleType() throws Exception {
        login(DRIVER);
        ContainerActivity host = open(PublicFragment.class, null);
        View v = page(host, PublicCarFragment.class).getView();
        // text1 and text2 are the two via fields. Choosing the same area for the second one is
        // refused with a toast, and text2 stays empty.
        choose(host, v.findViewById(R.id.text1), AreaRelationWindow.class, PublicCarFragment.class,
                area("320500", "苏州市", null, null, null, null));
        choose(host, v.findViewById(R.id.text2), AreaRelationWindow.class, PublicCarFragment.class,
                area("320500", "苏州市", null, null, null, null));
        assertEquals("已选择", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) v.findViewById(R.id.text2)).getText().toString());

        // Start, end and date are all filled, so the missing vehicle type is the only gap publish
        // can report.
        choose(host, v.findViewById(R.id.title), AreaRelationWindow.class, PublicCarFragment.class,
                area("330000", "浙江省", "330100", "杭州市", null, null));
        choose(host, v.findViewById(R.id.title1), AreaRelationWindow.class, PublicCarFragment.class,
                area("320000", "江苏省", "320100", "南京市", null, null));
        pickDate(v.findViewById(R.id.text3), 1);
        v.findViewById(R.id.button1).performClick();
        assertEquals("车型不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isFinishing());
    }
}
