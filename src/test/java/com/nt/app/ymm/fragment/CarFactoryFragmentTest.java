/*
 * Checks the car factory list as a verified driver, opened in FragmentUtil's host. The first page
 * has ten rows, and an upward drag past the last row appends page two. Picking a province and then
 * a city in the area popup reloads the list for that area. Each car photo in a row's inner list
 * opens a detail screen for that car, and the row's button1 calls the factory's contact. start
 * must run first, since it fills the host and list fields that shown and rows read.
 */
package com.nt.app.ymm.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.uilib.activity.PopupActivity;
import com.nt.app.uilib.widget.AutoLoopViewPager;
import com.nt.app.ymm.R;
import com.nt.app.ymm.adapter.EnhanceRVAdapter;
import com.nt.app.ymm.models.CarFactory;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** Car factories paged from pn=1 and reloaded for a picked area, a car photo opens its detail at that car, the contact is called. */
public class CarFactoryFragmentTest extends ScreenCase {

    /**
     * Set by start and shared by the helpers and tests; null until start runs.
     */
    private ContainerActivity host;
    private RecyclerView list;

    /** Opens the factory list as a verified driver and waits for its first page. */
    private void start() throws Exception {
        login(DRIVER);
        host = open(CarFactoryFragment.class, null);
        list = (RecyclerView) host.findViewById(R.id.can_content_view);
        rows(10);
    }

    @SuppressWarnings("unchecked")
    private List<CarFactory> shown() {
        // The cast reads the models behind the rows rather than their views, so checks see rows
        // that are laid out off screen too.
        return ((EnhanceRVAdapter<?, CarFactory>) list.getAdapter()).getAll();
    }

    private void rows(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exact equality: a count that overshoots, such as 20 after a duplicate load,
                // keeps waiting until waitFor's ten-second timeout.
                return list.getAdapter().getItemCount() == count;
            }
        });
    }

    @Test
    public void loadMoreAsksForPageTwo() throws Exception {
        start();
        // Scrolls to row 9, the last of page one, and lays it out, so the drag reaches the list's
        // end and loads more instead of refreshing.
        list.scrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idle();
        // From y 400 up to 100 on the refresh layout, which AppCase's drag treats as load more.
        drag(host.findViewById(R.id.refresh), 400, 100);
        rows(11);
        List<CarFactory> shown = shown();
        Set<String> ids = new HashSet<>();
        // Eleven distinct ids show that page two added a new factory rather than repeating one
        // from page one.
        for (CarFactory f : shown) ids.add(f.getFactoryId());
        assertEquals(11, ids.size());
        // The eleventh row (index 10) must be the first factory that the server itself returns for
        // pn=2.
        assertEquals(call("transport/api/carFactory/list", params("pn", "2")).getAsJsonArray("data").get(0)
                .getAsJsonObject().get("factoryName").getAsString(), shown.get(10).getFactoryName());
    }

    @Test
    public void pickedAreaReloadsTheListFromPageOne() throws Exception {
        start();
        TextView area = (TextView) host.findViewById(R.id.text);
        area.performClick();
        // Tapping the area opens a PopupActivity; both levels are picked in the same ListView, the
        // province first and then the city.
        ListView levels = (ListView) ((PopupActivity) follow(host)).findViewById(R.id.text1);
        choose(levels, "浙江省");
        choose(levels, "杭州市");
        // The area label joins the picked province and city without a separator.
        assertEquals("浙江省杭州市", area.getText().toString());
        // The reload replaces all eleven rows with the two Hangzhou factories, in the server's
        // order.
        rows(2);
        List<CarFactory> shown = shown();
        assertEquals("杭州通达车辆厂", shown.get(0).getFactoryName());
        assertEquals("杭州远航专用车", shown.get(1).getFactoryName());
    }

    @Test
    public void carPhotoOpensItsDetailAndContactIsCalled() throws Exception {
        start();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Each factory row nests its own RecyclerView of cars under the same id as the outer list.
        RecyclerView cars = (RecyclerView) row.findViewById(R.id.can_content_view);
        String[] plates = {"浙A00001", "浙A00002"};
        ContainerActivity detail = null;
        for (int i = 0; i < plates.length; i++) {
            cars.getChildAt(i).findViewById(R.id.img).performClick();
            detail = follow(host);
            // The detail's 车牌号 field must match the tapped car, so photo i opens car i.
            assertEquals(plates[i], input(detail.findViewById(R.id.root), "车牌号").getText().toString());
        }
        ((AutoLoopViewPager) detail.findViewById(R.id.circle_page)).setCurrentItem(0);
        assertEquals("浙A00001", input(detail.findViewById(R.id.root), "车牌号").getText().toString());
        assertEquals("2020", input(detail.findViewById(R.id.root), "出厂年份").getText().toString());

        // The contact number of the first factory, with button1 of its row, goes to ScreenCase's
        // assertCalls.
        assertCalls(host, row.findViewById(R.id.button1), "057182000001");
    }
}
