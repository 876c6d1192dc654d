/*
 * Checks the main map screen and what it opens: location fixes, park markers, the marker popup,
 * parking detail, parking list, search history, navigation and the offline map. Fixes go in
 * through the shadow LocationManager and the map is read back as "lat,lng,zoom" by at(), while
 * markers, lists and toasts are polled on the main looper until Volley replies land. Every
 * MainActivity is built through main() so closeMains can pause, stop and destroy it after each
 * test, which also stops its polling.
 */
package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.privedor.uwayparking.activity.BNavigatorActivity;
import cn.privedor.uwayparking.activity.MainActivity;
import cn.privedor.uwayparking.activity.ParkingDetailActivity;
import cn.privedor.uwayparking.activity.ParkingListActivity;
import cn.privedor.uwayparking.activity.SearchActivity;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.navisdk.BaiduNaviManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MapTest extends AppTest {
    /**
     * Fix used by most tests; HERE is the map status expected after it, at zoom 16.
     */
    private static final double LAT = 22.5431, LNG = 114.0579;
    private static final String HERE = "22.5431,114.0579,16.0";
    /**
     * Controllers of every MainActivity built, in build order, so tests can pause and resume them
     * by index.
     */
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    @After
    public void closeMains() {
        mains.forEach(c -> c.pause().stop().destroy());
    }

    /** Locate: a fix centres the map, shows its address and marks nearby parks' free spaces. */
    @Test
    public void firstFixCentresMapAndShowsNearbyParks() {
        MainActivity m = main();
        fix(LAT, LNG);
        assertEquals(HERE, at(m));
        // The address shown for the fix.
        assertEquals("深圳市福田区福中三路", texts(root(m), R.id.address));
        String labels = "";
        // Joins each marker's label with a trailing space; each label is that park's free-space
        // count, in marker order.
        for (Marker k : markers(m)) {
            labels += texts(k.getIconView(), R.id.marker) + " ";
        }
        assertEquals("300 500 120 200 150 ", labels);
    }

    /** Locate rules: a fix while paused, later fixes ignored, reset recentres on the fix, resuming polls again, pausing stops it. */
    @Test
    public void laterFixIgnoredResetRecentresResumeRefreshes() throws Exception {
        // Counts Timer threads before the screen starts, so the end can check that pausing stopped
        // its timer.
        long timers = timers();
        MainActivity m = main();
        mains.get(0).pause();
        // A fix that arrives while paused still counts as the first fix.
        fix(LAT, LNG);
        mains.get(0).resume();
        // Clicking marker 4 moves the map to that park, so the second fix can be seen to change
        // nothing.
        map(m).performMarkerClick(markers(m).get(4));
        fix(22.6393, 113.8107);
        // The map still shows the marker's position, so the second fix was ignored.
        assertEquals("22.548,114.032,16.0", at(m));
        click(root(m), R.string.locate);
        // Locate recentres on the first fix, not the ignored one.
        assertEquals(HERE, at(m));
        // A car entering p001 takes one space; pause and resume start polling again, and the first
        // marker falls from 300 to 299.
        post("gate_enter", "{\"pluuid\": \"p001\", \"licenseplate\": \"粤B12345\"}", "");
        mains.get(0).pause().resume();
        waitUntil(() -> texts(map(m).getMarkers().get(0).getIconView(), R.id.marker).equals("299"));
        mains.get(0).pause();
        // After pausing, Timer threads fall back to at most the starting count.
        waitUntil(() -> timers() <= timers);
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number, so this counts live timers.
     */
    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** Pick a car park: marker popup, then detail with images, indicators and the call. */
    @Test
    public void markerPopupOpensParkingDetail() {
        MainActivity m = main();
        fix(LAT, LNG);
        map(m).performMarkerClick(markers(m).get(0));
        View pop = popup();
        // Name, address, price and distance of marker 0, joined by |.
        String park = "市民中心地下停车场|深圳市福田区福中三路市民中心|10元/小时|距离150米";
        assertEquals(park, texts(pop, R.id.name, R.id.address, R.id.prices, R.id.distance));
        click(pop, R.string.detail);
        ParkingDetailActivity d = next(m, ParkingDetailActivity.class);
        assertEquals(park + "|空闲车位300个", texts(root(d), R.id.name, R.id.address, R.id.prices, R.id.distance, R.id.availablespace));
        RadioGroup g = d.findViewById(R.id.indicator_group);
        ViewPager p = d.findViewById(R.id.view_pager);
        // Three indicators for three images with id 0 checked, as indicator ids equal page
        // indexes.
        assertEquals("3 0", g.getChildCount() + " " + g.getCheckedRadioButtonId());
        // Advances the looper 100 ms per check until the first page's image has loaded.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) p.getChildAt(0)).getDrawable() != null;
        });
        p.setCurrentItem(2);
        // Turning to page 2 checks indicator 2.
        assertEquals(2, g.getCheckedRadioButtonId());
        click(root(d), R.string.call_admin);
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13912345678", call.getAction() + " " + call.getDataString());
    }

    /** Parking list: after a fix the toggle lists parks near it; a row opens its detail. */
    @Test
    public void listToggleListsParksNearFix() {
        MainActivity m = main();
        click(root(m), R.string.list);
        // Before any fix the list toggle starts nothing.
        assertNull(shadowOf(m).getNextStartedActivity());
        fix(LAT, LNG);
        click(root(m), R.string.list);
        ParkingListActivity l = next(m, ParkingListActivity.class);
        ListView v = l.findViewById(R.id.list_view);
        rows(v, 5);
        // Clicks adapter position 2, the third park, without a view.
        v.performItemClick(null, 2, 0);
        assertEquals("华强北立体停车库|距离2172米", texts(root(next(l, ParkingDetailActivity.class)), R.id.name, R.id.distance));
    }

    /** Search: up to 10 places; a pick moves the map and is kept once, newest first. */
    @Test
    public void searchPickMovesMapAndKeepsHistory() {
        MainActivity m = main();
        // Rounds 0 to 2 pick 莲花山公园 twice and 福田站 once; round 3 uses an empty query, which lists
        // history newest first as 莲花山公园 then 福田站, so picking the last row chooses 福田站, moving it
        // to the top and the map to its point; round 4 only reads the history.
        String[] picks = {"莲花山公园", "福田站", "莲花山公园", "", ""};
        ListView v = null;
        for (int i = 0; i < 5; i++) {
            click(root(m), R.string.search);
            var f = shadowOf(m).getNextStartedActivityForResult();
            SearchActivity s = Robolectric.buildActivity(SearchActivity.class, f.intent).setup().get();
            v = s.findViewById(R.id.list_view);
            TextView in = s.findViewById(R.id.search_input);
            in.setText("深圳");
            rows(v, 10);
            in.setText(picks[i]);
            // A query matches one place; an empty one lists the two history entries, since a
            // repeated pick is kept once.
            rows(v, picks[i].isEmpty() ? 2 : 1);
            if (i < 4) {
                v.performItemClick(null, v.getCount() - 1, 0);
                shadowOf(m).receiveResult(f.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
            }
        }
        assertEquals("22.538,114.055,16.0", at(m));
        assertEquals("福田站", texts(v.getAdapter().getView(0, null, v), R.id.name));
        assertEquals("莲花山公园", texts(v.getAdapter().getView(1, null, v), R.id.name));
    }

    /** Navigate: an engine not ready toasts and restarts; then popup and detail show the route. */
    @Test
    public void navigationOpensNavigatorWithRoute() {
        MainActivity m = main();
        fix(LAT, LNG);
        map(m).performMarkerClick(markers(m).get(1));
        View pop = popup();
        // Unloading the engine makes the first navigation click toast and start nothing.
        BaiduNaviManager.getInstance().uninitEngine(m);
        click(pop, R.string.navigation);
        waitForToast(R.string.navigation_init_failed);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(m).getNextStartedActivity());
        // The failed click started the engine again, so this one opens the navigator.
        click(pop, R.string.navigation);
        String route = texts(root(next(m, BNavigatorActivity.class)), R.id.description);
        // Splits the route text on anything but digits and dots; index 0 is the piece before the
        // first number, so the loop reads from 1.
        String[] gcj02 = route.split("[^0-9.]+");
        double[] bd09ll = {LNG, LAT, 114.0553, 22.5335};
        for (int i = 0; i < 4; i++) {
            // Each value must be within 0.0005 of bd09ll less 0.0065 at even positions or 0.006 at
            // odd ones; e.g. LNG gives 114.0579 - 0.0065 = 114.0514.
            assertEquals(bd09ll[i] - (i % 2 == 0 ? 0.0065 : 0.006), Double.parseDouble(gcj02[i + 1]), 0.0005);
        }
        click(pop, R.string.detail);
        ParkingDetailActivity d = next(m, ParkingDetailActivity.class);
        click(root(d), R.string.navigation);
        // Detail's navigation shows the same route as the popup's.
        assertEquals(route, texts(root(next(d, BNavigatorActivity.class)), R.id.description));
    }

    /** Offline map: a new city starts on Wi-Fi only, a downloaded one always; onPause pauses it. */
    @Test
    public void offlineMapStartsOnWifiOrWhenDownloaded() {
        MKOfflineMap.resetForTests();
        String states = "";
        for (int i = 0; i < 3; i++) {
            // Wi-Fi is connected only in round 1.
            wifi(i == 1);
            main();
            fix(LAT, LNG);
            // Entry read after the fix; the same object's status is read again after pause and
            // resume.
            var e = new MKOfflineMap().getUpdateInfo(340);
            states += (e == null ? "-" : e.status) + " ";
            mains.get(i).pause().resume();
            states += (e == null ? "-" : e.status) + ",";
        }
        // Round 0, a new download without Wi-Fi, has no entry; round 1 starts it on Wi-Fi, round 2
        // finds it already downloaded without Wi-Fi, and both show status 1 before and 3 after
        // pause and resume.
        assertEquals("- -,1 3,1 3,", states);
    }

    private static void wifi(boolean on) {
        int type = ConnectivityManager.TYPE_WIFI;
        // Reports the Wi-Fi network to ConnectivityManager as connected or disconnected.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
                ShadowNetworkInfo.newInstance(null, type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private MainActivity main() {
        mains.add(Robolectric.buildActivity(MainActivity.class).setup());
        return mains.get(mains.size() - 1).get();
    }

    private static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Delivers the fix, then idles the main looper so listeners run before returning.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BaiduMap map(MainActivity m) {
        return ((MapView) m.findViewById(R.id.mapView)).getMap();
    }

    private static String at(MainActivity m) {
        var s = map(m).getMapStatus();
        return s.target.latitude + "," + s.target.longitude + "," + s.zoom;
    }

    private static List<Marker> markers(MainActivity m) {
        // Waits for the five nearby park markers.
        waitUntil(() -> map(m).getMarkers().size() == 5);
        return map(m).getMarkers();
    }

    private static void rows(ListView v, int n) {
        waitUntil(() -> v.getAdapter().getCount() == n);
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void click(View root, int text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, context().getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Joins with | between texts and no trailing separator.
     */
    private static String texts(View root, int... ids) {
        String s = "";
        for (int id : ids) {
            s += (s.isEmpty() ? "" : "|") + ((TextView) root.findViewById(id)).getText();
        }
        return s;
    }
}
