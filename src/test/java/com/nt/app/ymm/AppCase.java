package com.nt.app.ymm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.uilib.utils.FragmentUtil;
import com.nt.app.ymm.models.PersonModel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.FreightServer;

/**
 * Shared by the tests: starts the server stand-in once per test JVM, before Constant loads, points
 * the app at it through ymm.server, resets its data before each test, and offers a few steps that
 * every job needs (waiting for replies, following FragmentUtil's host, logging in).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    /** Demo accounts of the seed data, password 123456. */
    protected static final String DRIVER = "13800000001", DRIVER_UNVERIFIED = "13800000002",
            OWNER = "13800000003", OWNER_UNVERIFIED = "13800000004", PASSWORD = "123456";

    protected static FreightServer server;

    static {
        try {
            server = FreightServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("ymm.server", server.baseUrl());
    }

    /** Fresh server data and a fresh event bus: screens of earlier tests stay subscribed to the old one. */
    @Before
    public void resetServer() throws Exception {
        server.reset();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Answers the activity's last permission request with empty results, as an interrupted request does. */
    protected static void interrupt(Activity host) {
        host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode, new String[0], new int[0]);
    }

    /** A vertical drag from fromY to toY: on a refresh layout, downwards refreshes and upwards loads more. */
    protected static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {fromY, (fromY + toY) / 2, toY, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 100, ys[i], 0));
    }

    /** FileProvider caches its roots statically, while each test has a new temp folder. */
    protected static void clearFileProviderCache() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Makes WeChat look installed, so that shares go to it. */
    protected static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** Idles the main looper until the condition holds (replies come from other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Builds and starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <A extends Activity> A follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started");
        try {
            Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the fragment in FragmentUtil's host from an activity, as the app does, and returns the host. */
    protected static ContainerActivity open(Class<? extends Fragment> fragment, Bundle args) {
        return hosting(fragment, args).get();
    }

    /** The same, with the host's controller for steps through its lifecycle. */
    protected static ActivityController<ContainerActivity> hosting(Class<? extends Fragment> fragment, Bundle args) {
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentUtil.navigateToInNewActivity(opener, fragment, args);
        return Robolectric.buildActivity(ContainerActivity.class, shadowOf(opener).getNextStartedActivity()).setup();
    }

    /** The fragment that the host shows. */
    @SuppressWarnings("unchecked")
    protected static <F extends Fragment> F fragment(ContainerActivity host) {
        return (F) host.getSupportFragmentManager().findFragmentById(com.nt.app.uilib.R.id.uilib_content);
    }

    /** Logs the phone in at the server and saves the account, as a successful login does. */
    protected static PersonModel login(String phone) throws Exception {
        JsonObject reply = call("transport/api/siginInByPwd", params("phone", phone, "password", PASSWORD));
        PersonModel account = new Gson().fromJson(reply.get("data"), PersonModel.class);
        MyApp.getInstance().setAccount(account);
        return account;
    }

    protected static Map<String, String> params(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Calls the server directly (setup and checks, not the job under test). */
    protected static JsonObject call(String path, Map<String, String> params) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> p : params.entrySet()) form.add(p.getKey(), p.getValue());
        Request request = new Request.Builder().url(server.baseUrl() + path).post(form.build()).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /** The code the server last sent to the phone (its SMS outbox). */
    protected static String sms(String phone) throws Exception {
        Request request = new Request.Builder().url(server.baseUrl() + "sms?phone=" + phone).build();
        String body = new OkHttpClient().newCall(request).execute().body().string();
        return JsonParser.parseString(body).getAsJsonObject().get("data").getAsString();
    }

    /** Every text the view tree shows, joined by " | ". */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
