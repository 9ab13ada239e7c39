/*
 * Checks MainActivity's four tabs against its ViewPager and the publish button (button2) on
 * accounts from the seed data, with the screen and its dialogs reached through helpers inherited
 * from MainCase. Verified accounts reach PublicFragment at once. Unverified ones first meet a
 * "请先认证！" dialog and reach their own verification screen only through its positive button.
 */
package com.nt.app.ymm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.nt.app.ymm.R;
import com.nt.app.ymm.fragment.auth.AuthDriverFragment;
import com.nt.app.ymm.fragment.auth.AuthGoodsFragment;
import com.nt.app.ymm.fragment.main.MainCase;
import com.nt.app.ymm.fragment.main.PublicFragment;

import org.junit.Test;

/** The four tabs and the pager switch together; the publish button, gated by Auth "0". */
public class MainActivityTest extends MainCase {

    /**
     * Passes only if exactly the tab at index is selected and the pager shows the same page; the
     * message names the failing tab as tab1 to tab4.
     */
    private static void assertSelected(MainActivity main, int index) {
        int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
        for (int i = 0; i < tabs.length; i++)
            assertEquals("tab" + (i + 1), i == index, main.findViewById(tabs[i]).isSelected());
        assertEquals(index, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void tabsAndPagerSwitchTogether() throws Exception {
        MainActivity main = main(DRIVER);
        assertSelected(main, 0);
        // Clicking tab3 (index 2) must move the pager, and setting the pager to 1 must move the
        // selection to tab2, so the link is checked in both directions.
        main.findViewById(R.id.tab3).performClick();
        assertSelected(main, 2);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        assertSelected(main, 1);
    }

    @Test
    public void publishOpensThePublishScreen() throws Exception {
        MainActivity main = main(OWNER);
        main.findViewById(R.id.button2).performClick();
        assertEquals(PublicFragment.class.getName(), fragmentOf(next(main)));
    }

    @Test
    public void unverifiedPublishShowsGateToOwnVerification() throws Exception {
        // Each case pairs an unverified account with the verification screen for its role: driver
        // to AuthDriverFragment, owner to AuthGoodsFragment.
        String[][] cases = {{DRIVER_UNVERIFIED, AuthDriverFragment.class.getName()},
                {OWNER_UNVERIFIED, AuthGoodsFragment.class.getName()}};
        for (String[] c : cases) {
            MainActivity main = main(c[0]);
            View publish = main.findViewById(R.id.button2);
            publish.performClick();
            AlertDialog gate = dialog();
            assertEquals("请先认证！", message(gate));
            // Nothing is started while the dialog is open; only the positive button starts the
            // verification screen.
            assertNull(next(main));
            click(gate, DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[1], fragmentOf(next(main)));
        }
    }
}
