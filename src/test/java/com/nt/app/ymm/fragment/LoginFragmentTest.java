/*
 * Covers the login screen and the register and forgot-password screens opened from it. Each test
 * reaches the screen through the launcher, fills the fields by position and waits for server
 * replies on the main looper. Codes come from the server's SMS outbox after the countdown starts.
 * Results are read back from MyApp's saved account, from toasts, or from direct login calls. The
 * static helpers take no state from the tests, so the same path serves every flow.
 */
package com.nt.app.ymm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nt.app.uilib.activity.ContainerActivity;
import com.nt.app.ymm.MyApp;
import com.nt.app.ymm.R;
import com.nt.app.ymm.activity.LauncherActivity;
import com.nt.app.ymm.activity.MainActivity;
import com.nt.app.ymm.models.PersonModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** From the login screen: password and SMS login, register, forgot password; their faults. */
public class LoginFragmentTest extends ScreenCase {

    /** The login screen as the launcher opens it without an account. */
    static ContainerActivity loginScreen() {
        // No account is saved, so the launcher opens the login host once the one-second splash has
        // passed.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return follow(launcher);
    }

    static View screen(ContainerActivity host) {
        // Idling first runs the work the fragment has posted, so its view is ready before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(host).getView();
    }

    static List<EditText> edits(View view) {
        // Depth-first and parent-first, so the indexes follow layout order; unlike AppCase.texts
        // it skips no hidden views, so hidden fields still take an index.
        List<EditText> out = new ArrayList<>();
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(edits(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Fills the fields in order (null leaves one as it is). */
    static void type(View view, String... values) {
        List<EditText> fields = edits(view);
        // Values go to fields by index, so null skips a field and keeps the earlier text; extra
        // fields stay as they are, and more values than fields throws IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) if (values[i] != null) fields.get(i).setText(values[i]);
    }

    /** Taps the code button, waits for the countdown's first tick and returns the code sent to the phone. */
    static String askCode(final TextView button, String phone) throws Exception {
        button.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The text reads "60" only once the countdown has started, so the outbox is read
                // after the code was sent.
                return "60".equals(button.getText().toString());
            }
        });
        return sms(phone);
    }

    static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exact match on the latest toast only; an earlier toast with the text does not
                // count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void waitForFinish(final ContainerActivity host) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.isFinishing();
            }
        });
    }

    static void assertLogsIn(String phone, String password) throws Exception {
        JsonObject reply = call("transport/api/siginInByPwd", params("phone", phone, "password", password));
        // Code 100 marks a successful login; the whole reply is the failure message.
        assertEquals(reply.toString(), 100, reply.get("code").getAsInt());
    }

    private void submitAndOpenMain(ContainerActivity host, View view) throws Exception {
        view.findViewById(R.id.submit).performClick();
        // MainActivity is read only after the host finishes, since both happen on the reply, not
        // on the click.
        waitForFinish(host);
        assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordLoginSavesAccountAndOpensMain() throws Exception {
        ContainerActivity host = loginScreen();
        View view = screen(host);
        // Phone goes to the first field, password to the second.
        type(view, DRIVER, PASSWORD);
        submitAndOpenMain(host, view);
        PersonModel account = MyApp.getInstance().getAccount();
        assertEquals(DRIVER, account.getCellPhone());
        // The driver account is saved as type "3" and verified, auth "1".
        assertEquals("3", account.getType());
        assertEquals("1", account.getAuth());
        assertFalse(account.getId().isEmpty());
    }

    @Test
    public void smsCodeLoginAfterCountdownStarts() throws Exception {
        ContainerActivity host = loginScreen();
        View view = screen(host);
        // button2 switches to code login, and button3 there is the code button.
        view.findViewById(R.id.button2).performClick();
        type(view, OWNER);
        TextView codeBtn = view.findViewById(R.id.button3);
        String code = askCode(codeBtn, OWNER);
        assertTrue(codeBtn.isSelected());
        // Thirty seconds on from 60 gives "30", so the countdown drops one per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30", codeBtn.getText().toString());
        // null keeps the phone; the code goes to the second field.
        type(view, null, code);
        submitAndOpenMain(host, view);
        assertEquals("4", MyApp.getInstance().getAccount().getType());
        // In all 61 seconds have passed, more than 60, so the button returns to its label and is
        // no longer selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("获取验证码", codeBtn.getText().toString());
        assertFalse(codeBtn.isSelected());
    }

    @Test
    public void registerAsOwnerThenLogsIn() throws Exception {
        ContainerActivity login = loginScreen();
        screen(login).findViewById(R.id.register).performClick();
        ContainerActivity host = follow(login);
        View view = screen(host);
        // A number not in the seed data, so registration creates it.
        String phone = "13900000009";
        type(view, phone);
        String code = askCode((TextView) text(view, "获取验证码"), phone);
        // Phone, code and password sit in fields 0 to 2.
        type(view, null, code, "abc123");
        text(view, "车主").performClick();
        // Tapping 车主 and then 货主 leaves the owner role picked, which the type "4" below confirms.
        text(view, "货主").performClick();
        text(view, "确定").performClick();
        waitForFinish(host);
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
        JsonObject reply = call("transport/api/siginInByPwd", params("phone", phone, "password", "abc123"));
        assertEquals(100, reply.get("code").getAsInt());
        assertEquals("4", reply.getAsJsonObject("data").get("type").getAsString());
    }

    @Test
    public void forgotPasswordSetsTheNewOne() throws Exception {
        ContainerActivity login = loginScreen();
        screen(login).findViewById(R.id.forget).performClick();
        ContainerActivity host = follow(login);
        View view = screen(host);
        type(view, DRIVER);
        String code = askCode((TextView) text(view, "获取验证码"), DRIVER);
        type(view, null, code, "654321");
        text(view, "确定").performClick();
        waitForFinish(host);
        // The new password logs in and the old one gets the server's 密码错误.
        assertLogsIn(DRIVER, "654321");
        JsonObject old = call("transport/api/siginInByPwd", params("phone", DRIVER, "password", PASSWORD));
        assertEquals("密码错误", old.get("msg").getAsString());
    }

    @Test
    public void wrongPasswordOrCodeShowsServerMsgAndStays() throws Exception {
        ContainerActivity host = loginScreen();
        View view = screen(host);
        View submit = view.findViewById(R.id.submit);
        type(view, DRIVER, "000000");
        submit.performClick();
        // The server's message is shown and the submit button ends unselected.
        waitForToast("密码错误");
        assertFalse(submit.isSelected());

        view.findViewById(R.id.button2).performClick();
        // Switching to code login clears the second field, so a typed password does not pass as a
        // code.
        assertEquals("", edits(view).get(1).getText().toString());
        String code = askCode((TextView) view.findViewById(R.id.button3), DRIVER);
        // Appending a digit makes the code wrong while leaving it non-empty.
        type(view, null, code + "9");
        submit.performClick();
        waitForToast("验证码错误");
        assertFalse(host.isFinishing());
        // After failed attempts the saved account is still present but has a null id.
        assertEquals(null, MyApp.getInstance().getAccount().getId());
    }

    @Test
    public void emptyLoginFieldsShowTheirToasts() throws Exception {
        View view = screen(loginScreen());
        View submit = view.findViewById(R.id.submit);
        // With nothing typed, the phone check comes first.
        submit.performClick();
        assertEquals("请输入您的手机号", ShadowToast.getTextOfLatestToast());
        // A phone of spaces counts as empty: tapping the code button adds the second toast and
        // starts no countdown.
        type(view, "  ", "");
        view.findViewById(R.id.button2).performClick();
        view.findViewById(R.id.button3).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(view.findViewById(R.id.button3).isSelected());
        type(view, DRIVER);
        submit.performClick();
        // In code mode with a phone but no code, the code check answers.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // button1 returns to password mode, where the missing password is reported.
        view.findViewById(R.id.button1).performClick();
        submit.performClick();
        assertEquals("请输入您的密码", ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isSelected());
    }

    @Test
    public void accountSurvivesRestartThroughMyApp() throws Exception {
        // Simulates a restart: a new MyApp gets the running base context through the protected
        // attachBaseContext, then onCreate.
        PersonModel saved = login(OWNER_UNVERIFIED);
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        MyApp restarted = new MyApp();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ClassParameter.from(Context.class, base));
        restarted.onCreate();
        PersonModel read = MyApp.getInstance().getAccount();
        // The new instance becomes MyApp.getInstance(), and its account is a separate object read
        // back with the same id, type and auth.
        assertEquals(restarted, MyApp.getInstance());
        assertNotSame(saved, read);
        assertEquals(saved.getId(), read.getId());
        assertEquals("4", read.getType());
        assertEquals("0", read.getAuth());
    }
}
