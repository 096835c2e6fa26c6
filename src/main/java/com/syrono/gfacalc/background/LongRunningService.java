/*
 * Runs as a foreground service that keeps an ongoing, low-importance notification. Every 30
 * seconds on the main looper, it asks the server's status page for the logged-in session and
 * rewrites the notification text as status and count. onCreate creates the channel and enters the
 * foreground before any poll runs. Each start command restarts the poll chain, and onDestroy ends
 * it. The reply arrives on a worker thread, so the notification update is posted back to the main
 * handler.
 */
package com.syrono.gfacalc.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.syrono.gfacalc.LoginApp;
import com.syrono.gfacalc.R;
import com.syrono.gfacalc.net_utils.Async_NetUtils;
import com.syrono.gfacalc.parse_json.ParseJson;
import com.syrono.gfacalc.parse_json.Status;

/**
 * 前台服务：登录时定时查询status.php，在通知中显示计算状态和计数
 */
public class LongRunningService extends Service {
    private static final String channel_id = "monitor";
    private static final int notification_id = 1;
    private static final long interval = 30000; // 查询间隔（毫秒）

    /**
     * This main-looper handler owns the whole poll chain; because the same Runnable instance is
     * always posted, removeCallbacks can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(channel_id,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // The channel is created first because the notification built here is bound to channel_id.
        startForeground(notification_id, build_notification(getString(R.string.monitor_start)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing pending polls first keeps repeated starts from running parallel chains;
        // START_STICKY asks the system to recreate the service if it is killed.
        handler.removeCallbacks(poll);
        handler.post(poll);
        return START_STICKY;
    }

    // 查询状态并更新通知
    private void poll() {
        if (LoginApp.getInstance().getLogin()) {
            Async_NetUtils.post_data(LoginApp.getInstance().getUrl() + "/function/status.php",
                    LoginApp.getInstance().getSession(), null, data -> {
                if (data.m_content != null) {
                    Status status = ParseJson.parse_status_json(new String(data.m_content));
                    handler.post(() -> getSystemService(NotificationManager.class).notify(
                            notification_id, build_notification(status.m_status + " " + status.m_count)));
                }
            });
        }
        // The next poll is scheduled whether or not a user is logged in, so polling picks up a
        // later login by itself.
        handler.postDelayed(poll, interval);
    }

    private Notification build_notification(String text) {
        return new Notification.Builder(this, channel_id)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_status)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
