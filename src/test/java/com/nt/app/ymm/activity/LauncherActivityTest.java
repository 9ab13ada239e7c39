package com.nt.app.ymm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.ymm.AppCase;
import com.nt.app.ymm.fragment.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The launcher opens login or the main screen; WebActivity forwards to it. */
public class LauncherActivityTest extends AppCase {

    private Intent afterSplash() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // peek does not consume the recorded intent, so the same intent is still there for
        // getNextStartedActivity after the delay.
        assertEquals(null, shadowOf(launcher).peekNextStartedActivity());
        // Nothing starts until the main looper's clock has moved a full second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void withoutAccountOpensLogin() {
        Intent next = afterSplash();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        // Login is not an activity of its own: the intent names the fragment class in
        // ContainerActivity.EXTRA_FRAGMENT.
        assertEquals(LoginFragment.class.getName(), next.getStringExtra(ContainerActivity.EXTRA_FRAGMENT));
    }

    @Test
    public void savedAccountOpensMain() throws Exception {
        // Saving the account before building the launcher is what switches its target.
        login(DRIVER);
        assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void webActivityForwardsToLauncher() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ymmweb://open"))).setup().get();
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }
}
