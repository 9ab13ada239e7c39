/*
 * Opens the goods list (Tab1Fragment) as a driver, waits for the rows, and taps the second photo
 * in a row's inner strip. The photo screen must host ImagePagerFragment, start its ViewPager at
 * that photo, carry the server's image URLs in its "list" argument, and show the page counter. Its
 * button1 finishes the photo screen.
 */
package com.nt.app.ymm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.main.Tab1Fragment;

import org.junit.Test;

import java.util.concurrent.Callable;

/** A goods row's photo strip opens the full-screen photos at the tapped one. */
public class ImagePagerFragmentTest extends ScreenCase {

    @Test
    public void stripOpensPagerAtTappedPhoto() throws Exception {
        login(DRIVER);
        ContainerActivity host = open(Tab1Fragment.class, null);
        final ListView list = (ListView) host.findViewById(R.id.can_content_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one child, because the test reads list child 1.
                return list.getChildCount() > 1;
            }
        });
        // The test pairs list child 1 with the server's first goods record (data index 0).
        RecyclerView strip = (RecyclerView) list.getChildAt(1).findViewById(R.id.can_content_view);
        strip.getChildAt(1).findViewById(R.id.img).performClick();
        ContainerActivity photos = follow(host);
        assertTrue(fragment(photos) instanceof ImagePagerFragment);
        ViewPager pager = (ViewPager) photos.findViewById(R.id.viewpager);
        // The pager starts at the tapped index, 1, rather than at 0.
        assertEquals(1, pager.getCurrentItem());
        // The photo URL at index 1 must equal imgList[1] of the first record as the server returns
        // it directly.
        assertEquals(call("transport/api/goodsResource/list", params("pn", "1")).getAsJsonArray("data").get(0)
                .getAsJsonObject().getAsJsonArray("imgList").get(1).getAsString(),
                fragment(photos).getArguments().getStringArrayList("list").get(1));
        // The counter shows the position plus one over the count: photo index 1 of 2 gives "2 /
        // 2".
        assertEquals("2 / 2", ((TextView) photos.findViewById(R.id.title)).getText().toString());
        photos.findViewById(R.id.button1).performClick();
        assertTrue(photos.isFinishing());
    }
}
