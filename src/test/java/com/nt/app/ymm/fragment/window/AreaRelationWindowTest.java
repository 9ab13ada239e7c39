/*
 * Opens the area window through WindowCase.pop with different argument bundles and walks its
 * single list, whose rows are replaced level by level: province, city, then district. Each choice
 * is read back through picked, which takes the one EventModel reply and clears replies so a later
 * window in the same test starts empty. It also checks the sender, the receiver and that the host
 * is finishing. Other tests cover a failed request, the search list, a location fix, and closing
 * by touch or by button.
 */
package com.nt.app.ymm.fragment.window;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.nt.app.uilib.activity.PopupActivity;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.CarFactoryFragment;
import com.nt.app.ymm.fragment.detail.PublicGoodsFragment;
import com.nt.app.ymm.fragment.main.Tab1Fragment;
import com.nt.app.ymm.fragment.main.Tab2Fragment;
import com.nt.app.ymm.fragment.main.Tab3Fragment;
import com.nt.app.ymm.models.AreaModel;
import com.nt.app.ymm.models.EventModel;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/** The area window walks province, city and district, searches, locates, and hands the area back. */
public class AreaRelationWindowTest extends WindowCase {

    private static final String PROVINCES = "浙江省 | 江苏省 | 广东省 | 上海市 | ";

    /**
     * All three levels reuse this one list; a tap swaps its rows in place instead of opening
     * another view.
     */
    private static ListView levels(PopupActivity host) {
        return host.findViewById(R.id.text1);
    }

    /** The area of the only reply, after checking that it went to the opener and the window closed. */
    private AreaModel picked(PopupActivity host, Class<?> opener) {
        // reply fails unless exactly one event was posted, so a window that answers twice is
        // caught here.
        EventModel reply = reply();
        replies.clear();
        assertEquals(AreaRelationWindow.class, reply.fromClass);
        assertEquals(opener, reply.toClass);
        assertTrue(host.isFinishing());
        return (AreaModel) reply.bundle.getSerializable("model");
    }

    /**
     * Joins id, areaBId and areaCId with slashes. A level that was never set shows as "null",
     * because string concatenation prints a null field that way; "330000/330100/330106" means all
     * three were set.
     */
    private static void assertArea(String ids, AreaModel area) {
        assertEquals(ids, area.id + "/" + area.areaBId + "/" + area.areaCId);
    }

    @Test
    public void tab1ChoosesProvinceCityAndDistrict() throws Exception {
        PopupActivity host = pop(AreaRelationWindow.class,
                args("model", 4, "toclass", Tab1Fragment.class.getName(), "type", 1));
        // With these arguments neither the search bar nor the location line is shown.
        assertEquals(View.GONE, host.findViewById(R.id.search_bar).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.text).getVisibility());
        ListView list = levels(host);
        waitForRows(list, "全国 | " + PROVINCES);
        tap(list, "浙江省");
        waitForRows(list, "全省 | 杭州市 | 宁波市 | ");
        tap(list, "杭州市");
        waitForRows(list, "全市 | 上城区 | 西湖区 | 萧山区 | ");
        // The bottom panel shows the path taken so far, with 请选择 in place of the level not yet
        // picked.
        assertTrue(texts(host.findViewById(R.id.bottom)).contains("浙江省 | 杭州市 | 请选择 | "));
        tap(list, "西湖区");
        // The reply carries back the type value passed in the arguments, here 1.
        assertEquals(1, replies.get(0).type);
        AreaModel area = picked(host, Tab1Fragment.class);
        assertArea("330000/330100/330106", area);
        assertEquals("浙江省杭州市西湖区", area.allName());
    }

    @Test
    public void aFailedCityListLetsTheProvinceBeTappedAgain() throws Exception {
        PopupActivity host = pop(AreaRelationWindow.class, args("model", 4, "toclass", Tab1Fragment.class.getName()));
        ListView list = levels(host);
        waitForRows(list, "全国 | " + PROVINCES);
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        // Every request now fails with an IOException before reaching the network, so the city
        // list for 浙江省 cannot load.
        OkHttpUtils.initClient(client.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                throw new IOException("offline");
            }
        }).build());
        tap(list, "浙江省");
        final String failed = host.getString(R.string.server_err);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The saved client comes back before the second tap, and the same province row must still
        // respond and load its cities.
        OkHttpUtils.initClient(client);
        tap(list, "浙江省");
        waitForRows(list, "全省 | 杭州市 | 宁波市 | ");
        tap(list, "杭州市");
        waitForRows(list, "全市 | 上城区 | ");
        tap(list, "西湖区");
        assertArea("330000/330100/330106", picked(host, Tab1Fragment.class));
    }

    @Test
    public void allRowsOnlyWhereTheArgumentsAskAndEndTheChoice() throws Exception {
        // An empty bundle gives no 全国, 全省 or 全市 rows. The lists are compared whole, not by prefix,
        // to prove it, and with no toclass the reply's receiver is null.
        PopupActivity host = pop(AreaRelationWindow.class, new Bundle());
        ListView list = levels(host);
        waitForRows(list, PROVINCES);
        assertEquals(PROVINCES, rows(list));
        tap(list, "江苏省");
        waitForRows(list, "南京市 | ");
        assertEquals("南京市 | 苏州市 | ", rows(list));
        tap(list, "苏州市");
        waitForRows(list, "吴中区 | ");
        assertEquals("吴中区 | 姑苏区 | ", rows(list));
        tap(list, "姑苏区");
        assertArea("320000/320500/320508", picked(host, null));

        host = pop(AreaRelationWindow.class, args("model", 4, "toclass", Tab1Fragment.class.getName()));
        waitForRows(levels(host), "全国 | ");
        // Tapping 全国 ends the choice at once. The ids read "/null/null": the id segment is empty
        // and no city or district is set.
        tap(levels(host), "全国");
        assertArea("/null/null", picked(host, Tab1Fragment.class));

        host = pop(AreaRelationWindow.class, args("model", 1, "toclass", CarFactoryFragment.class.getName()));
        list = levels(host);
        waitForRows(list, "全国 | ");
        tap(list, "广东省");
        waitForRows(list, "全省 | ");
        // Tapping 全省 ends the choice at the province: city comes back empty and district null,
        // giving "440000//null".
        tap(list, "全省");
        assertArea("440000//null", picked(host, CarFactoryFragment.class));
    }

    @Test
    public void shorterModesStopAtTheirLevel() throws Exception {
        // In mode 2, tapping a province ends the choice; city and district stay null.
        PopupActivity host = pop(AreaRelationWindow.class,
                args("model", 2, "firstAll", true, "toclass", Tab2Fragment.class.getName(), "type", 1));
        waitForRows(levels(host), "全国 | " + PROVINCES);
        tap(levels(host), "广东省");
        assertArea("440000/null/null", picked(host, Tab2Fragment.class));

        // In mode 3 the choice ends at the city; only the district is left null.
        host = pop(AreaRelationWindow.class, args("model", 3, "firstAll", true, "all1", true,
                "toclass", Tab3Fragment.class.getName()));
        ListView list = levels(host);
        waitForRows(list, "全国 | ");
        tap(list, "浙江省");
        waitForRows(list, "全省 | 杭州市 | 宁波市 | ");
        tap(list, "宁波市");
        assertArea("330000/330200/null", picked(host, Tab3Fragment.class));
    }

    @Test
    public void searchFindsDistrictsByName() throws Exception {
        PopupActivity host = pop(AreaRelationWindow.class, args("model", 0, "search", true,
                "toclass", PublicGoodsFragment.class.getName()));
        final ListView hits = host.findViewById(R.id.can_content_view);
        EditText input = host.findViewById(R.id.input);
        // Typing a name fills the hit list with full district names. Cancel empties the input and
        // hides the list, and new text shows it again.
        input.setText("西湖");
        waitForRows(hits, "浙江省杭州市西湖区 | ");
        assertEquals("浙江省杭州市西湖区 | ", rows(hits));
        host.findViewById(R.id.cancel).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, hits.getVisibility());

        input.setText("苏州");
        waitForRows(hits, "江苏省苏州市吴中区 | 江苏省苏州市姑苏区 | ");
        assertEquals(View.VISIBLE, hits.getVisibility());
        tap(hits, "江苏省苏州市姑苏区");
        AreaModel area = picked(host, PublicGoodsFragment.class);
        // Only the city and district ids are compared for a search hit, along with the full name.
        assertEquals("320500/320508", area.areaBId + "/" + area.areaCId);
        assertEquals("江苏省苏州市姑苏区", area.allName());
    }

    @Test
    public void locatingOffersTheNearestAddress() throws Exception {
        PopupActivity host = pop(AreaRelationWindow.class, args("location", true, "model", 0, "search", true,
                "toclass", PublicGoodsFragment.class.getName()));
        AreaRelationWindow window = fragment(host);
        String[] asked = shadowOf(host).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // Grant codes 0 and -1 are Android's granted and denied values: storage granted, both
        // location permissions denied. That refusal gives the 请先设置权限 toast.
        window.onRequestPermissionsResult(100, asked, new int[]{0, -1, -1});
        assertEquals("请先设置权限", ShadowToast.getTextOfLatestToast());

        // The location client that a grant would start, without its own work: only its listener is driven.
        Object unsafe = field(Class.forName("sun.misc.Unsafe"), "theUnsafe");
        // allocateInstance makes the object without running any constructor, so the field is not
        // null but the client itself does nothing.
        window.mlocationClient = (AMapLocationClient) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, AMapLocationClient.class);
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(31.30);
        fix.setLongitude(120.61);
        // The fix is passed straight to the window's listener. The test then waits for the
        // location line to be filled and expects the 姑苏区 address for these coordinates.
        window.onLocationChanged(fix);
        final TextView where = host.findViewById(R.id.text);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return where.getText().length() > 0;
            }
        });
        assertEquals("当前位置: 江苏省苏州市姑苏区", where.getText().toString());
        where.performClick();
        assertArea("320000/320500/320508", picked(host, PublicGoodsFragment.class));
    }

    /**
     * Reads a static field, private or not; null is passed to get because no instance is needed.
     */
    private static Object field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void tapOutsideOrCloseShutsTheWindow() throws Exception {
        PopupActivity host = pop(AreaRelationWindow.class, args("model", 4, "toclass", Tab1Fragment.class.getName()));
        View panel = host.findViewById(R.id.bottom);
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        // The panel must start more than 20 pixels down, so that half its top edge is a point
        // above it. A touch 10 pixels inside the panel keeps the window open, and a touch above it
        // closes the window.
        assertTrue("panel at " + at[1], at[1] > 20);
        touch(host, at[1] + 10);
        assertFalse(host.isFinishing());
        touch(host, at[1] / 2);
        assertTrue(host.isFinishing());

        host = pop(AreaRelationWindow.class, args("model", 4, "toclass", Tab1Fragment.class.getName()));
        // The close button finishes the host without posting any reply.
        host.findViewById(R.id.button2).performClick();
        assertTrue(host.isFinishing());
        assertTrue(replies.isEmpty());
    }

    private static void touch(PopupActivity host, float y) {
        long now = SystemClock.uptimeMillis();
        View decor = host.getWindow().getDecorView();
        // A down and an up at the same spot make a tap. Idling the main looper afterwards runs any
        // finish work that was posted, before the caller asserts.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
