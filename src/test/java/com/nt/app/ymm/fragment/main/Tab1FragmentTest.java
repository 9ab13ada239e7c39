/*
 * Drives Tab1 of the main activity through the MainCase helpers. Each test calls start first, then
 * acts on the banner, the header's type segment, the refresh view or a goods row. It then checks
 * the intent that comes next, a dialog, or the rows. The fields main, tab and list are set by
 * start and shared by the steps of one test. Intents are read one at a time with next(main), so
 * each action is checked before the next one is taken.
 */
package com.nt.app.ymm.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.app.uilib.widget.AutoLoopViewPager;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.MainActivity;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.detail.GoodsDetailFragment;
import com.nt.app.ymm.fragment.detail.GoodsUserFragment;
import com.nt.app.ymm.fragment.detail.PublicGoodsFragment;
import com.nt.app.ymm.models.EventModel;
import com.nt.app.ymm.models.GoodsRes;

import org.junit.Test;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/**
 * Tab1's banner and goods list (paged, refreshed, filtered by the goods-type window), its
 * rows' detail, shipper, call and share; faults: the call gate of Auth "0", paging stops after a
 * short page, the in-layout loading view.
 */
public class Tab1FragmentTest extends MainCase {

    private MainActivity main;
    private Tab1Fragment tab;
    private ListView list;

    /**
     * Must run before any other step, since the three fields below stay null until it has run. The
     * 10 passed to rows is the row count of the first page, the same count the refresh test
     * returns to after growing.
     */
    private void start(String phone) throws Exception {
        main = main(phone);
        tab = tab(main, Tab1Fragment.class);
        list = rows(list(tab), 10);
    }

    @Test
    public void bannerFromAdListAndGoodsPagedByPnThenRefreshed() throws Exception {
        start(DRIVER);
        final AutoLoopViewPager banner = (AutoLoopViewPager) header(list).findViewById(R.id.circle_page);
        // The banner lives in the list's header, not in the tab's own layout, and its adapter is
        // filled later, so the test polls until it holds three pages.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.getAdapter().getCount() == 3;
            }
        });
        View refresh = tab.getView().findViewById(R.id.refresh);
        // Pulling from 400 to 100 loads the next page: the list grows from 10 to 12 rows. Pulling
        // back from 100 to 400 refreshes it and it drops to 10 again, so a refresh replaces the
        // rows instead of appending to them.
        pull(refresh, 400, 100);
        rows(list, 12);
        pull(refresh, 100, 400);
        rows(list, 10);
    }

    @Test
    public void goodsTypeWindowFiltersTheList() throws Exception {
        start(DRIVER);
        // Segment 2 of the header is the goods-type button. Choosing row 1 of its window picks 普货,
        // because that window leads with a 全部 row at position 0.
        TextView type = seg(header(list), 2);
        type.performClick();
        choose(main, 1);
        assertEquals("普货", type.getText().toString());
        // The filtered list has only two rows, and each must carry the chosen type name.
        rows(list, 2);
        for (int i = 0; i < 2; i++) assertEquals("普货", ((GoodsRes) item(list, i)).getTypeName());
    }

    @Test
    public void rowOpensDetailAndNameOrAvatarTheShipper() throws Exception {
        start(DRIVER);
        GoodsRes first = (GoodsRes) item(list, 0);
        View row = row(list, 0);
        row.performClick();
        Intent detail = next(main);
        assertEquals(GoodsDetailFragment.class.getName(), fragmentOf(detail));
        assertEquals(first.getRecordId(), ((GoodsRes) model(detail)).getRecordId());
        // The name text and the avatar both open the shipper page for the same record as the row
        // itself.
        for (int id : new int[]{R.id.text2, R.id.img}) {
            row.findViewById(id).performClick();
            Intent shipper = next(main);
            assertEquals(GoodsUserFragment.class.getName(), fragmentOf(shipper));
            assertEquals(first.getRecordId(), ((GoodsRes) model(shipper)).getRecordId());
        }
    }

    @Test
    public void verifiedCallDialsShipperAndShareGoesToWeChat() throws Exception {
        // The permission and the WeChat install must be in place before start, before the buttons
        // are pressed.
        grant(Manifest.permission.CALL_PHONE);
        installWeChat();
        start(DRIVER);
        GoodsRes first = (GoodsRes) item(list, 0);
        View row = row(list, 0);
        row.findViewById(R.id.button1).performClick();
        Intent call = next(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number dialled is the OWNER account's phone, which here is the shipper of the first
        // goods.
        assertEquals("tel:" + OWNER, call.getDataString());
        row.findViewById(R.id.button2).performClick();
        Intent share = next(main);
        // The share goes straight to the WeChat package. Its URL and title come from the first
        // row's goods; with start "A" and end "B" the title reads 【A-B】货源求车.
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertEquals(first.getShareUrl(), share.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals(String.format("【%s-%s】货源求车", first.getStartName(), first.getEndName()),
                share.getStringExtra("_wxobject_title"));
    }

    @Test
    public void unverifiedCallShowsTheGateInsteadOfDialling() throws Exception {
        grant(Manifest.permission.CALL_PHONE);
        start(DRIVER_UNVERIFIED);
        row(list, 0).findViewById(R.id.button1).performClick();
        AlertDialog gate = dialog();
        assertEquals("通过认证，即可联系货主", message(gate));
        // While the gate dialog is up, no intent has started, so nothing was dialled. Only its
        // positive button leads on, to driver verification.
        assertNull(next(main));
        click(gate, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AuthDriverFragment.class.getName(), fragmentOf(next(main)));
    }

    @Test
    public void loadMoreStopsAfterShortPage() throws Exception {
        start(DRIVER);
        View refresh = tab.getView().findViewById(R.id.refresh);
        pull(refresh, 400, 100);
        rows(list, 12);
        pull(refresh, 400, 100);
        // After the short second page (2 rows), a further pull is given about half a second of
        // looper turns. The count, with header views left out, must stay at 12, so no more rows
        // are added.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(12, list.getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void loadingViewShowsWhileReloadingAndHides() throws Exception {
        start(DRIVER);
        final View load = tab.getView().findViewById(R.id.load);
        assertEquals(View.GONE, load.getVisibility());
        EventModel published = new EventModel();
        published.fromClass = PublicGoodsFragment.class;
        // An event from the publish page makes the tab reload. The loading view is visible right
        // after post returns, then hidden once the reload has shown its ten rows.
        EventBus.getDefault().post(published);
        assertEquals(View.VISIBLE, load.getVisibility());
        rows(list, 10);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return load.getVisibility() == View.GONE;
            }
        });
    }
}
