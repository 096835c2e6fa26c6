/*
 * Application singleton that holds the session state shared across screens: server session id,
 * login flag, locale, login token and status text. On start it restores the saved locale, asks the
 * server for a session cookie and posts the language, then decrypts a saved token and tries a
 * token login. Network replies arrive through Async_NetUtils callbacks, and every toast or
 * fragment message they trigger is posted through the main-thread handler. Activities read the
 * locale through getInstance to wrap their own contexts, and StatusFragment learns of a successful
 * login through its static handler.
 */
package com.syrono.gfacalc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.syrono.gfacalc.encrypt.AES_CBC;
import com.syrono.gfacalc.locale.ConfigurationWrapper;
import com.syrono.gfacalc.net_utils.Async_NetUtils;
import com.syrono.gfacalc.parse_json.ParseJson;
import com.syrono.gfacalc.parse_json.Tip;
import com.syrono.gfacalc.storage.SharedHelper;
import com.syrono.gfacalc.string.StringHelper;
import com.syrono.gfacalc.ui.login.LoginActivity;
import com.syrono.gfacalc.ui.status.StatusFragment;

import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.logging.Logger;

public class LoginApp extends Application {
    /**
     * Set in onCreate; null until the application has been created.
     */
    private static LoginApp instance = null;

    // 服务器地址，可由系统属性gfacalc.url设置
    private static final String main_url = System.getProperty("gfacalc.url", "http://192.168.0.102");
    /**
     * The cookie request and the language post both go to this endpoint.
     */
    private static final String lang_url = main_url + "/function/setlang.php";

    public static LoginApp getInstance() {
        return instance;
    }

    public String getUrl() {
        return main_url;
    }

    private String m_session_id = null;

    public String getSession() {
        return m_session_id;
    }

    public void setSession(String mSessionId) {
        m_session_id = mSessionId;
    }

    private boolean m_login = false;

    public boolean getLogin() {
        return m_login;
    }

    public void setLogin(boolean login) {
        m_login = login;
    }

    private Locale m_locale = Locale.getDefault();

    public Locale getLocale() {
        return m_locale;
    }

    public void setLocale(Locale locale) {
        m_locale = locale;
    }

    private String m_token = "";

    public String getToken() {
        return m_token;
    }

    public void setToken(String token) {
        m_token = token;
    }

    private String m_status = "";

    public String getStatus() {
        return m_status;
    }

    public void setStatus(String status) {
        m_status = status;
    }

    private final SharedHelper sh = new SharedHelper(this);

    /**
     * Bound to the main looper so network callbacks can show toasts and message fragments from
     * whichever thread they run on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void get_cookie() throws InterruptedException {
        // The reply body becomes the session id; an empty reply only warns the user when no
        // earlier session id exists.
        Async_NetUtils.post_cookie(lang_url, m_session_id, data -> {
            if (data.m_content != null) {
                m_session_id = new String(data.m_content);
            } else {
                if (m_session_id == null)
                    handler.post(()->
                            Toast.makeText(LoginApp.this, R.string.no_response,
                                    Toast.LENGTH_SHORT).show());
            }
        });
    }

    public void setLang() throws InterruptedException {
        // Nothing is sent unless a session id is already held when this runs; an English locale
        // posts "lang=en".
        if (m_session_id != null) {
            String post_lang = "lang=" + m_locale.getLanguage();
            Async_NetUtils.post_data_locked(lang_url, m_session_id, post_lang,
                    data -> {
                        if (data.m_content == null) {
                            handler.post(()->
                                    Toast.makeText(LoginApp.this, R.string.no_response,
                                            Toast.LENGTH_SHORT).show());
                        }
                    });
        }
    }

    public void token_login() {
        // Needs both a session id and a non-empty token; with either missing, no request is made.
        if (m_session_id != null && !m_token.isEmpty()) {
            String post_login = "type=app&token=" + m_token;
            Async_NetUtils.post_data(main_url + "/reg/logincheck.php",
                    m_session_id, post_login, data -> {
                        if (data.m_content != null) {
                            Tip tip = ParseJson.parse_tip_json(new String(data.m_content));
                            if (!tip.is_null()) {
                                handler.post(()->
                                        Toast.makeText(LoginApp.this,
                                                new StringHelper(tip.m_tip).obtainString(LoginApp.this),
                                                Toast.LENGTH_SHORT).show());

                                // Option "1" means the token was accepted: the login flag is set
                                // and the status screen's handler receives a message with what =
                                // 1.
                                if (tip.m_opt.equals("1")) {
                                    m_login = true;
                                    handler.post(() -> {
                                        Message msg = StatusFragment.handler.obtainMessage();
                                        msg.what = 1;
                                        msg.sendToTarget();
                                    });
                                } else {
                                    // Any other option clears the saved token so the next start
                                    // skips token login, then opens the login screen.
                                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
                                    // started from the application context, not from an activity.
                                    sh.save("user", "token", "");
                                    Intent intent = new Intent(LoginApp.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            } else {
                                handler.post(()->
                                        Toast.makeText(LoginApp.this, R.string.parse_error,
                                                Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            handler.post(()->
                                    Toast.makeText(LoginApp.this, R.string.no_response,
                                            Toast.LENGTH_SHORT).show());
                        }
                    });
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so m_locale here still holds the field's default; the saved locale
        // is only read later, in onCreate.
        super.attachBaseContext(ConfigurationWrapper.wrapLocale(base, m_locale));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // An empty stored value keeps the default locale.
        String locale_st = sh.read("locale", "locale");
        if (!locale_st.isEmpty())
            setLocale(new Locale(locale_st));

        try {
            // The cookie request comes first so that setLang can use the session id it yields.
            get_cookie();
            setLang();
        } catch (InterruptedException e) {
            Logger.getLogger(e.toString());
        }

        String token = sh.read("user", "token");
        if (!token.isEmpty()) {
            try {
                // The token is stored encrypted; if decryption fails, m_token stays empty and
                // token_login below sends nothing.
                m_token = AES_CBC.decrypt("YOUR_AES_KEY_PLACEHOLDER",
                        token);
            } catch (GeneralSecurityException e) {
                Logger.getLogger(e.toString());
            }
        }

        token_login();
    }
}
