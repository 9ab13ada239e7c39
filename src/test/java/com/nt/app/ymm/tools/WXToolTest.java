/*
 * Checks WXTool.shareUrl on the Robolectric application. Once installWeChat has run, the next
 * started activity must target WeChat's WXEntryActivity and carry the url, title and description
 * in WeChat's extra keys. Without that call, the only result is the 请先安装微信 toast, and no activity
 * is started.
 */
package com.nt.app.ymm.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.nt.app.ymm.AppCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** WXTool.shareUrl hands the web page to WeChat, or asks for WeChat when it is missing. */
public class WXToolTest extends AppCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shareUrlSendsTheWebPageToWeChat() {
        installWeChat();

        WXTool.shareUrl(app, "http://example.com/goods/7", "杭州 → 南京", "普货 10吨");
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", sent.getComponent().getClassName());
        assertEquals("http://example.com/goods/7", sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("杭州 → 南京", sent.getStringExtra("_wxobject_title"));
        assertEquals("普货 10吨", sent.getStringExtra("_wxobject_description"));
    }

    @Test
    public void withoutWeChatOnlyToasts() {
        // installWeChat is not called here, so WeChat counts as missing.
        WXTool.shareUrl(app, "http://example.com/goods/7", "t", "d");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
