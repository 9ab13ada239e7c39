/*
 * Opens the goods detail screen for the first record of the stub server's goods list, passed as
 * the serialized model argument. It checks in turn the photo banner, the route and goods name in
 * the shown text, and the call button dialling the owner. It then checks the WeChat share intent
 * and that a tap on a banner photo opens the image pager.
 */
package com.nt.app.ymm.fragment.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.uilib.widget.AutoLoopViewPager;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.ImagePagerFragment;
import com.nt.app.ymm.fragment.ScreenCase;
import com.nt.app.ymm.models.GoodsRes;

import org.junit.Test;

/** The goods detail page: photo banner, the goods' fields, call, share to WeChat. */
public class GoodsDetailFragmentTest extends ScreenCase {

    @Test
    public void showsBannerAndFieldsThenCallsAndShares() throws Exception {
        login(DRIVER);
        // The record is read straight from the server reply with Gson, so the screen and the test
        // work from the same data.
        GoodsRes goods = new Gson().fromJson(call("transport/api/goodsResource/list", params("pn", "1"))
                .getAsJsonArray("data").get(0), GoodsRes.class);
        Bundle args = new Bundle();
        args.putSerializable("model", goods);
        ContainerActivity host = open(GoodsDetailFragment.class, args);
        AutoLoopViewPager banner = (AutoLoopViewPager) host.findViewById(R.id.circle_page);
        // The banner adapter reports two pages for this record, while the pager opened later shows
        // 1 / 1.
        assertEquals(2, banner.getAdapter().getCount());
        String shown = texts(host.findViewById(R.id.can_content_view));
        assertTrue(shown, shown.contains(goods.getStartName()) && shown.contains(goods.getEndName())
                && shown.contains("货物名称　日用百货"));

        assertCalls(host, host.findViewById(R.id.button1), OWNER);

        // With WeChat installed, the first button in the title bar starts WeChat's activity. It
        // passes the page URL and a title built as 【start-end】货源求车.
        installWeChat();
        ((ViewGroup) host.findViewById(R.id.uilib_right)).getChildAt(0).performClick();
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertEquals(goods.getShareUrl(), share.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("【" + goods.getStartName() + "-" + goods.getEndName() + "】货源求车", share.getStringExtra("_wxobject_title"));

        banner.getChildAt(0).performClick();
        ContainerActivity pager = follow(host);
        assertTrue(fragment(pager) instanceof ImagePagerFragment);
        assertEquals("1 / 1", ((TextView) pager.findViewById(R.id.title)).getText().toString());
    }
}
