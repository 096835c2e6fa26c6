/*
 * Sends form-encoded POST requests, each on a new thread, and hands the callback an HttpData built
 * from the reply body or, for cookie requests, from the session cookie. The first variant returns
 * at once. The other two join the thread, so they return only after the callback has finished.
 * Network failures leave m_content null instead of throwing, which is how callers tell that no
 * response came.
 */
package com.syrono.gfacalc.net_utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * 后台线程中发送POST请求（表单文本，带会话cookie），结果交给回调
 */
public class Async_NetUtils {
    private static final int time_out = 10000;

    private Async_NetUtils(){}

    // 服务器响应：m_content为null表示无响应，m_type为响应的Content-Type
    public static class HttpData {
        public byte[] m_content = null;
        public String m_type = null;
    }

    public interface Callback {
        /**
         * Runs on the request's worker thread, not on the caller's, so UI work has to be posted
         * elsewhere.
         */
        void on_response(HttpData data) throws InterruptedException;
    }

    // 后台发送，不等待
    public static void post_data(String url, String cookie, String data, Callback callback) {
        start(url, cookie, data, false, callback);
    }

    // 发送并等待回调完成
    public static void post_data_locked(String url, String cookie, String data, Callback callback)
            throws InterruptedException {
        start(url, cookie, data, false, callback).join();
    }

    // 取得会话cookie（服务器未设置时为发送的cookie），等待回调完成
    public static void post_cookie(String url, String cookie, Callback callback)
            throws InterruptedException {
        start(url, cookie, null, true, callback).join();
    }

    private static Thread start(String url, String cookie, String data, boolean get_cookie,
                                Callback callback) {
        // An InterruptedException from the callback ends the thread quietly; no exception reaches
        // a caller that joins it.
        Thread thread = new Thread(() -> {
            try {
                callback.on_response(post(url, cookie, data, get_cookie));
            } catch (InterruptedException e) {
                Logger.getLogger(e.toString());
            }
        });
        thread.start();
        return thread;
    }

    private static HttpData post(String url, String cookie, String data, boolean get_cookie) {
        HttpData result = new HttpData();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(time_out);
            connection.setReadTimeout(time_out);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (cookie != null)
                connection.setRequestProperty("Cookie", cookie);
            // Output is enabled only when there is a body; a null data sends the POST with no
            // body.
            if (data != null) {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(data.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The body is read before the headers are taken, so if reading fails, the catch leaves
            // both m_content and m_type null.
            byte[] content = read(connection.getInputStream());
            result.m_type = connection.getContentType();
            if (get_cookie) {
                String set_cookie = connection.getHeaderField("Set-Cookie");
                // Keeps only the name=value part before the first ';' and drops attributes; e.g.
                // "sid=abc; path=/" gives "sid=abc". Without a Set-Cookie header, the cookie that
                // was sent is returned, or null if none was sent.
                result.m_content = set_cookie != null ? set_cookie.split(";")[0].getBytes(StandardCharsets.UTF_8)
                        : cookie != null ? cookie.getBytes(StandardCharsets.UTF_8) : null;
            } else {
                result.m_content = content;
            }
        } catch (IOException e) {
            Logger.getLogger(e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    private static byte[] read(InputStream is) throws IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                bos.write(buffer, 0, n);
            return bos.toByteArray();
        }
    }
}
