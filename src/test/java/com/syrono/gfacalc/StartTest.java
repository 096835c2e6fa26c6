package com.syrono.gfacalc;

import static org.junit.Assert.*;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syrono.gfacalc.ui.cal.CalFragment;
import com.syrono.gfacalc.ui.status.StatusFragment;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void start_gets_a_session_and_opens_the_tabs() {
        assertTrue(app().getSession().startsWith("PHPSESSID="));
        androidx.appcompat.app.AppCompatActivity main = main();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(3, nav.getMenu().size());
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof StatusFragment);
        nav.setSelectedItemId(R.id.navigation_cal);
        until(() -> host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof CalFragment);
    }

    @Test
    public void login_flow() {
        String user = sign_in();
        assertTrue(app().getLogin());
        System.out.println("USER " + user + " token " + app().getToken());
    }
}
