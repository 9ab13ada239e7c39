/*
 * Drives the settings screen end to end against the stub server. It changes the password and then
 * logs in with the new one, moves the account to a new phone across two screens, and logs out. It
 * also covers the refusals and missing-field toasts of the register, password-reset,
 * change-password and phone forms. Each form is filled with the login tests' helpers: a code is
 * requested, the button is tapped, and the test waits for the screen to close or a toast. openRow
 * stores the settings screen it opens, and assertLoggedOut later checks that this same screen
 * closed, so settings must be opened first.
 */
package com.nt.app.ymm.fragment;

import static com.nt.app.ymm.fragment.LoginFragmentTest.askCode;
import static com.nt.app.ymm.fragment.LoginFragmentTest.assertLogsIn;
import static com.nt.app.ymm.fragment.LoginFragmentTest.screen;
import static com.nt.app.ymm.fragment.LoginFragmentTest.type;
import static com.nt.app.ymm.fragment.LoginFragmentTest.waitForFinish;
import static com.nt.app.ymm.fragment.LoginFragmentTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.LauncherActivity;
import com.nt.app.ymm.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** From Settings: change password, change phone in two steps, log out; the forms' missing fields. */
public class SettingsTest extends ScreenCase {

    /**
     * The settings screen of the current test; assertLoggedOut expects it to be finishing after a
     * logout.
     */
    private ContainerActivity settings;

    /**
     * Opens settings and taps the row holding the given text view; the click goes to that view's
     * parent. Returns the screen that the tap started.
     */
    private ContainerActivity openRow(int textId) {
        settings = open(SettingFragment.class, null);
        ((View) screen(settings).findViewById(textId).getParent()).performClick();
        return follow(settings);
    }

    /** Logged out: account emptied, the other screens closed, the launcher started by the given one. */
    private void assertLoggedOut(Activity from) {
        // Runs the work queued on the main looper, so the logout has completed before the account
        // and screens are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MyApp.getInstance().getAccount().getId());
        assertTrue(settings.isFinishing());
        // The launcher must be the next activity started by the given screen, which may be
        // settings or the form that triggered the logout.
        assertEquals(LauncherActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordLogsOut() throws Exception {
        login(DRIVER);
        ContainerActivity host = openRow(R.id.text1);
        View view = screen(host);
        type(view, DRIVER);
        // The code returned by askCode is typed into the form, and the new password goes into both
        // password fields.
        String code = askCode((TextView) text(view, "获取验证码"), DRIVER);
        type(view, null, code, "654321", "654321");
        text(view, "确定").performClick();
        // A successful change closes the form, toasts, and logs out; afterwards the new password
        // must log in.
        waitForFinish(host);
        assertEquals("修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
        assertLoggedOut(host);
        assertLogsIn(DRIVER, "654321");
    }

    @Test
    public void changePhoneInTwoStepsThenNewPhoneLogsIn() throws Exception {
        String id = login(DRIVER).getId(), phone = "13900000008";
        ContainerActivity step1 = openRow(R.id.text);
        View view = screen(step1);
        // Step one opens without arguments and step two with them, and step two's input asks for
        // the new number.
        assertNull(fragment(step1).getArguments());
        type(view, DRIVER);
        type(view, null, askCode((TextView) view.findViewById(R.id.button2), DRIVER));
        view.findViewById(R.id.button1).performClick();
        waitForFinish(step1);

        ContainerActivity step2 = follow(step1);
        view = screen(step2);
        assertNotNull(fragment(step2).getArguments());
        assertEquals("输入新手机号码", ((EditText) view.findViewById(R.id.input)).getHint().toString());
        type(view, phone);
        type(view, null, askCode((TextView) view.findViewById(R.id.button2), phone));
        view.findViewById(R.id.button1).performClick();
        waitForFinish(step2);
        assertLoggedOut(step2);
        // After the move, the new number signs in to the same account id with the unchanged
        // password, while the old number is reported as unregistered.
        JsonObject reply = call("transport/api/siginInByPwd", params("phone", phone, "password", PASSWORD));
        assertEquals(id, reply.getAsJsonObject("data").get("id").getAsString());
        assertEquals("该手机号未注册",
                call("transport/api/siginInByPwd", params("phone", DRIVER, "password", PASSWORD)).get("msg").getAsString());
    }

    @Test
    public void logoutClosesScreensAndOpensLogin() throws Exception {
        login(OWNER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContainerActivity other = open(PhoneFragment.class, null);
        settings = open(SettingFragment.class, null);
        screen(settings).findViewById(R.id.button1).performClick();
        assertLoggedOut(settings);
        // Logging out also finishes screens opened before settings: here the main screen and
        // another container screen.
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's start of the next screen is only seen after the looper has run one second
        // of clock time; the screen it starts is the login fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginFragment.class.getName(), next.getStringExtra(ContainerActivity.EXTRA_FRAGMENT));
    }

    @Test
    public void refusedFormsStayOpenAndKeepTheAccount() throws Exception {
        ContainerActivity host = open(RegisterFragment.class, null);
        View view = screen(host);
        type(view, OWNER);
        // OWNER is already registered, so once the type is chosen the server refuses with a toast
        // and the form stays open.
        type(view, null, askCode((TextView) text(view, "获取验证码"), OWNER), "abc123");
        text(view, "车主").performClick();
        text(view, "确定").performClick();
        waitForToast("该手机号已注册");
        assertFalse(host.isFinishing());

        login(DRIVER);
        host = openRow(R.id.text);
        view = screen(host);
        type(view, DRIVER);
        // Appending a digit makes the code wrong, so step one toasts and starts no second step.
        type(view, null, askCode((TextView) view.findViewById(R.id.button2), DRIVER) + "9");
        view.findViewById(R.id.button1).performClick();
        waitForToast("验证码错误");
        assertNull(shadowOf(host).getNextStartedActivity());

        host = openRow(R.id.text1);
        view = screen(host);
        type(view, DRIVER);
        type(view, null, askCode((TextView) text(view, "获取验证码"), DRIVER) + "9", "654321", "654321");
        text(view, "确定").performClick();
        // A wrong code on the password form surfaces as the generic network error toast. Neither
        // the form nor settings closes, and the account keeps its phone.
        waitForToast("网络异常，请稍后重试");
        assertFalse(host.isFinishing() || settings.isFinishing());
        assertEquals(DRIVER, MyApp.getInstance().getAccount().getCellPhone());
    }

    @Test
    public void formsToastTheirMissingFields() throws Exception {
        login(DRIVER);
        View view = screen(open(RegisterFragment.class, null));
        // Each form is tapped with exactly one field left unusable, and the toast must name that
        // field: no type chosen, no password, differing passwords, no code.
        type(view, OWNER_UNVERIFIED, "123456", "abc");
        text(view, "确定").performClick();
        assertEquals("请选择类型", ShadowToast.getTextOfLatestToast());

        view = screen(open(PassBackFragment.class, null));
        type(view, DRIVER, "123456");
        text(view, "确定").performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        view = screen(open(ChangePassFragment.class, null));
        type(view, DRIVER, "123456", "654321", "654322");
        text(view, "确定").performClick();
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());

        view = screen(open(PhoneFragment.class, null));
        type(view, DRIVER);
        view.findViewById(R.id.button1).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // A blank phone number is refused before any code is requested: the code button is not
        // selected and no dialog appears.
        type(view, " ");
        view.findViewById(R.id.button2).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(view.findViewById(R.id.button2).isSelected());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
