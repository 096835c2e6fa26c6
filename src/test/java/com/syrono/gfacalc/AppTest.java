package com.syrono.gfacalc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrono.gfacalc.ui.login.LoginActivity;
import com.syrono.gfacalc.ui.reg.RegActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer;

/**
 * Base of the tests: the stand-in server of stubs/ on the address the app is given (gfacalc.url),
 * whose printed picture and mail codes the tests read, and the steps that several jobs share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static int users = 0;

    @BeforeClass
    public static void start_server() throws Exception {
        if (server == null)
            server = StubServer.start(URI.create(System.getProperty("gfacalc.url")).getPort(),
                    new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    protected static LoginApp app() {
        return LoginApp.getInstance();
    }

    /** Runs the main looper until the condition holds, while the requests run in their threads. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** How many codes with this prefix the server has printed ("pic code: ", "mail code for "). */
    protected static int printed(String prefix) {
        return codes(prefix).split("\n", -1).length - 1;
    }

    /** Waits for the count-th printed code with this prefix and returns the last one. */
    protected static String code(String prefix, int count) {
        until(() -> printed(prefix) >= count);
        String[] all = codes(prefix).split("\n");
        return all[all.length - 1];
    }

    private static String codes(String prefix) {
        Matcher m = Pattern.compile(Pattern.quote(prefix) + ".*?(\\w+)$", Pattern.MULTILINE)
                .matcher(out.toString(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        while (m.find()) sb.append(m.group(1)).append('\n');
        return sb.toString();
    }

    /** Opens an activity and waits for the picture codes that its onCreate and onResume ask for. */
    protected static <T extends Activity> T open(Class<T> type, int pictures) {
        int before = printed("pic code: ");
        T activity = Robolectric.buildActivity(type).setup().get();
        code("pic code: ", before + pictures);
        return activity;
    }

    protected static String pic() {
        return code("pic code: ", 1);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The string without its last character, as TableAdapter shows point and vip. */
    protected static String trim(int id) {
        String s = string(id);
        return s.substring(0, s.length() - 1);
    }

    /** A new user name for each call: the server keeps its accounts across the tests. */
    protected static String new_user() {
        return "user" + System.nanoTime() % 1000000 + "_" + users++;
    }

    /** Registers the user through RegActivity. */
    protected static void register(String user, String password) {
        RegActivity reg = open(RegActivity.class, 2);
        type(reg, R.id.reg_edit_username, user);
        type(reg, R.id.reg_edit_password, password);
        type(reg, R.id.reg_edit_confirm, password);
        type(reg, R.id.reg_edit_code, pic());
        click(reg, R.id.reg_button_reg);
        until(reg::isFinishing);
    }

    /** Logs the user in through LoginActivity, with "remember" as given. */
    protected static LoginActivity login(String user, String password, boolean remember) {
        LoginActivity login = open(LoginActivity.class, 2);
        type(login, R.id.login_edit_username, user);
        type(login, R.id.login_edit_password, password);
        type(login, R.id.login_edit_code, pic());
        ((android.widget.CheckBox) login.findViewById(R.id.login_check_remember)).setChecked(remember);
        click(login, R.id.login_button_login);
        until(login::isFinishing);
        return login;
    }

    /** A new user, registered and logged in; returns the name (the password is "secret1"). */
    protected static String sign_in() {
        return sign_in(false);
    }

    protected static String sign_in(boolean remember) {
        String user = new_user();
        register(user, "secret1");
        login(user, "secret1", remember);
        until(() -> app().getLogin());
        return user;
    }

    /** A new start of the app: a new LoginApp on the same storage, as the host creates it. */
    protected static LoginApp restart() {
        LoginApp app = new LoginApp();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class,
                        RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        return app;
    }

    protected static AppCompatActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
