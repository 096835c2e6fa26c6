// Stand-in for the Android host's launcher, for the README's start command (not a test): starts the
// stand-in server on the address the app is given (gfacalc.url), lets Robolectric create LoginApp
// from the manifest, opens MainActivity as the launcher would and prints what the first screen shows.
// Run: mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syrono.gfacalc.MainActivity;
import com.syrono.gfacalc.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @BeforeClass
    public static void start_server() throws Exception {
        StubServer.start(URI.create(System.getProperty("gfacalc.url")).getPort(), System.out);
    }

    @Test
    public void launch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity shows:");
        print(main.findViewById(R.id.nav_host_fragment));
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < tabs.size(); i++)
            System.out.println("  [tab] " + tabs.getItem(i).getTitle());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
