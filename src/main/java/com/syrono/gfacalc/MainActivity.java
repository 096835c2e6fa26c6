/*
 * Main screen that hosts the navigation graph, with a bottom navigation bar switching between the
 * status, calculation and record destinations. Its context is wrapped with the locale held by
 * LoginApp, and the action bar is hidden once the layout is set.
 */
package com.syrono.gfacalc;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syrono.gfacalc.locale.ConfigurationWrapper;

import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Objects.requireNonNull(getSupportActionBar()).hide();

        Nav();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Relies on LoginApp.onCreate having set the instance before any activity attaches.
        super.attachBaseContext(ConfigurationWrapper.wrapLocale(base,
                LoginApp.getInstance().getLocale()));
    }

    private void Nav() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // These three destinations count as top level, so moving between them shows no up button.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(R.id.navigation_status, R.id.navigation_cal, R.id.navigation_record).build();
        NavController navController = Objects.requireNonNull((NavHostFragment)getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getNavController();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Selecting a bottom-bar item navigates to the matching destination, and the bar's
        // selection follows navigation changes.
        NavigationUI.setupWithNavController(navView, navController);
    }
}
