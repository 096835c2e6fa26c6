/*
 * Exercises the dashboard of the main screen. This covers the greeting that opens login when
 * logged out and logs out when logged in, and a batch calculation from completion through
 * download, delete and clear. It also covers the monitoring service's start and stop buttons with
 * the notification permission, the service's notification text, and switching the language to
 * Chinese and back. Results arrive on request threads, so each check waits with until or
 * wait_toast instead of asserting at once.
 */
package com.syrono.gfacalc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.syrono.gfacalc.background.LongRunningService;
import com.syrono.gfacalc.storage.SharedHelper;
import com.syrono.gfacalc.ui.cal.CalViewModel;
import com.syrono.gfacalc.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

public class DashboardTest extends AppTest {
    private static void wait_toast(String msg) {
        // The latest toast is compared on each turn of until, so an earlier toast with other text
        // is passed over.
        until(() -> msg.equals(toast()));
    }

    @Test
    public void greeting_logs_in_refreshes_and_logs_out() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        String out = string(R.string.title_status0) + string(R.string.title_status1);
        until(() -> out.equals(text(main, R.id.dashboard_welcome)));
        click(main, R.id.dashboard_welcome);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String user = sign_in();
        // Pausing and resuming makes the screen read the new login state.
        c.pause().resume();
        String in = string(R.string.title_status0) + user + string(R.string.title_status2);
        until(() -> in.equals(text(main, R.id.dashboard_welcome)));
        // 40 points: 30 from registration plus 10 from the login.
        assertEquals("40", text(main, R.id.dashboard_echo_point));
        click(main, R.id.dashboard_welcome);
        // The logout takes effect at once, while the shown texts follow later.
        assertFalse(app().getLogin());
        until(() -> out.equals(text(main, R.id.dashboard_welcome)));
        assertEquals("", text(main, R.id.dashboard_echo_point));
    }

    /** Waits for the document picker that a download opens and answers it with this file. */
    private static void save_to(Activity main, Uri uri) {
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        until(() -> {
            // The picker opens after a delay, so the looper is advanced by simulated time as well
            // as idled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (picker[0] = shadowOf(main).getNextStartedActivityForResult()) != null;
        });
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker[0].intent.getAction());
        // Answering the started request with RESULT_OK and the URI gives the app what a document
        // picker would return.
        shadowOf(main).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void batch_complete_download_delete_clear() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        sign_in();
        CalViewModel cal = new ViewModelProvider(main).get(CalViewModel.class);
        // The batch Zr-Cu- is queued through the view model directly; a non-null message means the
        // server has replied.
        cal.cal("1", "1500", "0", "Zr-Cu-", "1");
        until(() -> cal.getMsg().getValue() != null);
        click(main, R.id.dashboard_button_update);
        until(() -> "Zr-Cu-".equals(text(main, R.id.dashboard_echo_compm)));
        click(main, R.id.dashboard_button_complete);
        // Completing the batch yields 99 lines and costs 2 points, taking the user from 40 down to
        // 38.
        wait_toast("Batch done: 99 lines, 2 points used");
        until(() -> "99".equals(text(main, R.id.dashboard_echo_count)));
        assertEquals("38", text(main, R.id.dashboard_echo_point));

        File file = File.createTempFile("result", ".txt");
        file.deleteOnExit();
        click(main, R.id.dashboard_button_download);
        // A path under a regular file cannot be created, which drives the not-saved toast.
        save_to(main, Uri.fromFile(new File(file, "under_a_file.txt"))); // cannot be opened
        wait_toast(string(R.string.not_saved));
        click(main, R.id.dashboard_button_download);
        save_to(main, Uri.fromFile(file));
        wait_toast(string(R.string.saved));
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(99, lines.size());
        // The first line starts with Zr1Cu99, the first composition of the batch.
        assertTrue(lines.get(0), lines.get(0).startsWith("Zr1Cu99\t"));

        click(main, R.id.dashboard_button_delete);
        wait_toast("Result file deleted");
        click(main, R.id.dashboard_button_download);
        wait_toast("No result file");
        c.recreate(); // a new view over the same view model, as after a language switch
        // Letting 1.5 seconds of looper time pass shows that the recreated screen does not open
        // the document picker again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        click(c.get(), R.id.dashboard_button_clear);
        wait_toast("Batch cleared");
        until(() -> text(c.get(), R.id.dashboard_echo_compm).isEmpty());
    }

    @Test
    public void monitoring_buttons_start_and_stop_the_service() {
        AppCompatActivity main = main();
        click(main, R.id.dashboard_button_start);
        // When logged out, start is refused at once.
        assertEquals(string(R.string.not_login), toast());
        sign_in();
        click(main, R.id.dashboard_button_start);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Answers the permission request as denied by calling the result method directly.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        wait_toast(string(R.string.require_notification));
        // A denial must start no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Once the permission is granted, a click starts the service without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click(main, R.id.dashboard_button_start);
        assertEquals(LongRunningService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        click(main, R.id.dashboard_button_stop);
        assertEquals(LongRunningService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void service_shows_the_batch_status_in_its_notification() {
        sign_in();
        LongRunningService service = Robolectric.buildService(LongRunningService.class)
                .create().startCommand(0, 1).get();
        Notification first = shadowOf(service).getLastForegroundNotification();
        assertEquals(string(R.string.monitor_start), first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        int id = shadowOf(service).getLastForegroundNotificationId();
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // The first notification shows monitor_start; after the first poll, its text becomes
        // status and count, here none and 0 for a user with no batch.
        until(() -> "none 0".equals(String.valueOf(
                shadowOf(manager).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    @Test
    public void zh_button_switches_to_chinese_and_en_back() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        String user = sign_in();
        click(c.get(), R.id.dashboard_button_zh);
        // Idling lets the language switch finish before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity zh_main = c.get();
        Configuration conf = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        conf.setLocale(Locale.CHINESE);
        // A Chinese context is built to produce the expected greeting strings in Chinese.
        Context zh = RuntimeEnvironment.getApplication().createConfigurationContext(conf);
        String in = zh.getString(R.string.title_status0) + user + zh.getString(R.string.title_status2);
        until(() -> in.equals(text(zh_main, R.id.dashboard_welcome)));
        assertEquals("zh", new SharedHelper(zh_main).read("locale", "locale"));
        click(zh_main, R.id.dashboard_button_clear);
        wait_toast("没有待计算的批量");
        new SharedHelper(zh_main).save("user", "token", ""); // no token login after the restart
        // A new LoginApp reads the saved locale, so the choice survives a restart.
        assertEquals("zh", restart().getLocale().getLanguage());

        click(zh_main, R.id.dashboard_button_en);
        shadowOf(Looper.getMainLooper()).idle();
        // After switching back, the button text matches the default resources again.
        assertEquals(string(R.string.button_update), text(c.get(), R.id.dashboard_button_update));
        assertEquals("en", new SharedHelper(c.get()).read("locale", "locale"));
    }
}
