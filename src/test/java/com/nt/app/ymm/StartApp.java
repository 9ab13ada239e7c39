package com.nt.app.ymm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nt.app.ymm.activity.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The app's start under its host (README "Start"): builds LauncherActivity with the app's own
 * manifest and Application, lets the 1 s splash pass, follows the screen it opens and prints it.
 * Not a test: surefire's default includes leave it out of the plain `mvn test`.
 */
public class StartApp extends AppCase {

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity screen = follow(launcher);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Opened: " + screen.getClass().getSimpleName() + " "
                + screen.getIntent().getExtras());
        System.out.println("Texts: " + texts(screen.getWindow().getDecorView()));
    }
}
