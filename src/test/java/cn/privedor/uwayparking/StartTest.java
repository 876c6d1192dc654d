/*
 * Checks app start under Robolectric. The launcher intent must resolve to WelcomePageActivity,
 * which after a delay opens FirstIntroActivity on the first run and MainActivity on the next.
 * MainActivity must come up with a drawer, a toolbar set as the action bar, a map and the
 * logged-out user label.
 */
package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import cn.privedor.uwayparking.activity.FirstIntroActivity;
import cn.privedor.uwayparking.activity.MainActivity;
import cn.privedor.uwayparking.activity.WelcomePageActivity;

import com.baidu.mapapi.map.MapView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsSplashThenIntroOnFirstRunAndMainAfterwards() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(WelcomePageActivity.class.getName(), launcher.getComponent().getClassName());
        // Order matters: the second pass expects MainActivity only because the first pass already
        // ran the splash once in the same test.
        for (Class<?> expected : new Class<?>[]{FirstIntroActivity.class, MainActivity.class}) {
            WelcomePageActivity splash = Robolectric.buildActivity(WelcomePageActivity.class, launcher).setup().get();
            assertNotNull(splash.findViewById(R.id.logo));
            // Nothing is started at once, which shows that the switch away from the splash is
            // delayed.
            assertEquals(null, shadowOf(splash).getNextStartedActivity());
            // Four seconds on the main looper's clock is enough for the delayed start to run and
            // the splash to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(expected.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void mainOpensWithDrawerToolbarAndMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(main.findViewById(R.id.toolbar) instanceof Toolbar);
        assertNotNull(main.getSupportActionBar());
        assertNotNull(((MapView) main.findViewById(R.id.mapView)).getMap());
        // No one has logged in, so the drawer's name label shows the login-or-register text.
        assertEquals(main.getString(R.string.login_or_register), ((android.widget.TextView) main.findViewById(R.id.user_name)).getText().toString());
    }
}
