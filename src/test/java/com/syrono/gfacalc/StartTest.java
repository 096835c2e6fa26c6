package com.syrono.gfacalc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syrono.gfacalc.encrypt.AES_CBC;
import com.syrono.gfacalc.storage.SharedHelper;
import com.syrono.gfacalc.ui.cal.CalFragment;
import com.syrono.gfacalc.ui.login.LoginActivity;
import com.syrono.gfacalc.ui.record.RecordFragment;
import com.syrono.gfacalc.ui.status.StatusFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void start_restores_the_locale_gets_a_session_and_opens_the_tabs() {
        assertTrue(app().getSession().startsWith("PHPSESSID="));
        new SharedHelper(app()).save("locale", "locale", "zh");
        restart();
        assertEquals("zh", app().getLocale().getLanguage());
        assertNotNull(app().getSession());

        AppCompatActivity main = main();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(3, nav.getMenu().size());
        FragmentManager tabs = ((NavHostFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getChildFragmentManager();
        assertTrue(tabs.getPrimaryNavigationFragment() instanceof StatusFragment);
        nav.setSelectedItemId(R.id.navigation_cal);
        until(() -> tabs.getPrimaryNavigationFragment() instanceof CalFragment);
        nav.setSelectedItemId(R.id.navigation_record);
        until(() -> tabs.getPrimaryNavigationFragment() instanceof RecordFragment);
    }

    @Test
    public void saved_token_logs_in_at_start_and_refreshes_the_dashboard() {
        String user = sign_in(true);
        AppCompatActivity main = main();
        restart();
        assertNotEquals("", app().getToken());
        until(() -> app().getLogin() && text(main, R.id.dashboard_welcome).contains(user));
    }

    @Test
    public void refused_token_is_cleared_and_login_opens() throws Exception {
        SharedHelper prefs = new SharedHelper(app());
        prefs.save("user", "token", AES_CBC.encrypt("YOUR_AES_KEY_PLACEHOLDER", "no-such-token"));
        restart();
        until(() -> prefs.read("user", "token").isEmpty());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(app().getLogin());
    }
}
