/*
 * Robolectric tests of screens reached from MainActivity's drawer and elsewhere: intro paging,
 * pushed messages, settings, feedback, the JPush receiver, the center web page, payment rows and
 * the edge-drag rule of EdgeSlidingPaneLayout. Small static helpers find views by their string
 * text, open a drawer row after letting the drawer animate, send push broadcasts and feed touch
 * events. Tests that need a user call AppTest's register first and then follow started activities
 * with next, waitUntil and waitForToast.
 */
package cn.privedor.uwayparking;

import static cn.jpush.android.api.JPushInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.*;
import android.text.method.ScrollingMovementMethod;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import cn.privedor.uwayparking.activity.*;
import cn.privedor.uwayparking.view.EdgeSlidingPaneLayout;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MiscTest extends AppTest {

    /**
     * Collects every view in the window whose text contains the string resource and returns the
     * first; with no match v.get(0) throws, which fails the test.
     */
    private static View text(Activity a, int resId) {
        ArrayList<View> v = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(v, a.getString(resId), View.FIND_VIEWS_WITH_TEXT);
        return v.get(0);
    }

    private static String str(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper 16 ms at a time, sixty times (960 ms of simulated time), and draws
     * the decor view after each step so frame-driven animations such as the drawer slide and pager
     * scroll move on; the 1x1 bitmap is only a draw target and is never read.
     */
    private static void frames(Activity a) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * The frames call lets the opened drawer lay out its rows; only then can text() find the row
     * to click.
     */
    private static void drawerRow(MainActivity main, int resId) {
        main.findViewById(R.id.home_user).performClick();
        frames(main);
        text(main, resId).performClick();
    }

    /**
     * Sends the JPush message-received broadcast limited to this package, with the package as its
     * category, the title as EXTRA_TITLE and the title plus "内容" as EXTRA_MESSAGE; idling the main
     * looper makes the receiver run before this returns.
     */
    private static void pushMessage(String title) {
        String pkg = context().getPackageName();
        context().sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED).setPackage(pkg).addCategory(pkg)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_MESSAGE, title + "内容"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a down at x=from and a move to x=to 10 ms later, both at y=50, and returns only
     * whether the move is intercepted; the down's result is ignored.
     */
    private static boolean drag(ViewGroup v, float from, float to) {
        v.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 50, 0));
        return v.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 50, 0));
    }

    /** Dots scroll the four intro pages and move the pointer; the last page opens main. */
    @Test
    public void introDotsScrollPagesLastOpensMain() {
        FirstIntroActivity intro = Robolectric.buildActivity(FirstIntroActivity.class).setup().windowFocusChanged(true).get();
        ViewPager pager = intro.findViewById(R.id.viewpager);
        ViewGroup dots = intro.findViewById(R.id.dots);
        // The pointer is the third child of the content group, laid over the dots.
        View pointer = ((ViewGroup) intro.findViewById(R.id.content)).getChildAt(2);
        assertEquals(4, pager.getAdapter().getCount());
        int[] at = new int[2];
        dots.getChildAt(0).getLocationOnScreen(at);
        // The pointer sits 5 px right of the first dot's on-screen x, within half a pixel.
        assertEquals(at[0] + 5, pointer.getX(), 0.5);
        dots.getChildAt(2).performClick();
        frames(intro);
        assertEquals(2, pager.getCurrentItem());
        for (int i = 0; i < 4; i++) {
            // Only the current page's dot is disabled; the other three stay enabled.
            assertEquals(i != 2, dots.getChildAt(i).isEnabled());
        }
        dots.getChildAt(2).getLocationOnScreen(at);
        assertEquals(at[0] + 5, pointer.getX(), 0.5);
        // Moving to page 2 starts no activity; only the last dot does.
        assertNull(shadowOf(intro).getNextStartedActivity());
        dots.getChildAt(3).performClick();
        frames(intro);
        next(intro, MainActivity.class);
        assertTrue(intro.isFinishing());
        // After main has started, a 50 px fake drag starts nothing more, while a plain click on
        // the pager starts MainActivity again.
        pager.beginFakeDrag();
        pager.fakeDragBy(-50);
        pager.endFakeDrag();
        assertNull(shadowOf(intro).getNextStartedActivity());
        pager.performClick();
        next(intro, MainActivity.class);
    }

    /** After login the drawer opens the messages: pushed messages, newest first. */
    @Test
    public void drawerOpensMessagesAfterLogin() throws Exception {
        // The message is pushed before MainActivity exists and before login, yet the list later
        // counts it, so it must be kept until the messages screen loads.
        pushMessage("停车提醒");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before register the messages row opens LRPActivity instead of the messages.
        drawerRow(main, R.string.message);
        next(main, LRPActivity.class);
        register(MOBILE);
        drawerRow(main, R.string.message);
        ListView list = next(main, MessageActivity.class).findViewById(R.id.list_view);
        waitUntil(() -> list.getCount() == 1);
        pushMessage("缴费成功");
        waitUntil(() -> list.getCount() == 2);
        // Row 0 is the second push, so the list puts the newest message first.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("缴费成功 缴费成功内容", str(row, R.id.title) + " " + str(row, R.id.content));
        // The time column must read as yyyy-MM-dd HH:mm:ss.
        assertTrue(str(row, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    /** Settings opens its three screens; the agreement text scrolls. */
    @Test
    public void settingsOpenScreensAgreementScrolls() throws Exception {
        register(MOBILE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawerRow(main, R.string.setting);
        SettingActivity setting = next(main, SettingActivity.class);
        // Each next call is made on the settings activity, so each row must start its own screen
        // from settings, not from main.
        text(setting, R.string.change_password).performClick();
        next(setting, ChangePasswordActivity.class);
        text(setting, R.string.feed_back).performClick();
        next(setting, FeedBackActivity.class);
        text(setting, R.string.agreement).performClick();
        TextView t = next(setting, AgreementActivity.class).findViewById(R.id.agreementText);
        assertEquals(context().getString(R.string.agreement_text), t.getText().toString());
        assertTrue(t.getMovementMethod() instanceof ScrollingMovementMethod);
    }

    /** Empty feedback is refused and stays; typed text is sent and closes. */
    @Test
    public void feedbackEmptyRefusedTypedSent() throws Exception {
        register(MOBILE);
        FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // Submitting with the content field still empty must toast feed_back_failed and leave the
        // screen open.
        text(f, R.string.submit).performClick();
        waitForToast(R.string.feed_back_failed);
        assertFalse(f.isFinishing());
        ((TextView) f.findViewById(R.id.content)).setText("车位太少");
        text(f, R.string.submit).performClick();
        waitForToast(R.string.feed_back_success);
        assertTrue(f.isFinishing());
    }

    /** An opened notification opens main in a new task; other pushes only log. */
    @Test
    public void pushOpenedNotificationOpensMain() {
        String pkg = context().getPackageName();
        // The same loop checks all four JPush actions; only ACTION_NOTIFICATION_OPENED may start
        // an activity.
        for (String action : new String[]{ACTION_REGISTRATION_ID, ACTION_MESSAGE_RECEIVED, ACTION_NOTIFICATION_RECEIVED, ACTION_NOTIFICATION_OPENED}) {
            Intent push = new Intent(action).setPackage(pkg).addCategory(pkg).putExtra(EXTRA_MESSAGE, "hi");
            // Exactly one receiver must match the package-and-category intent, or the broadcast
            // would reach none or several.
            assertEquals(1, context().getPackageManager().queryBroadcastReceivers(push, 0).size());
            context().sendBroadcast(push);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowLog.getLogsForTag("JPushReceiver").stream().anyMatch(l -> l.msg.endsWith(action)));
            // The start is read from the application's shadow because a receiver starts activities
            // through a context, not an activity.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (action.equals(ACTION_NOTIFICATION_OPENED)) {
                assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
                // A start from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the flag
                // bit is checked.
                assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            } else {
                assertNull(started);
            }
        }
    }

    /** A pull loads the messages page; the spinner stops on success and error. */
    @Test
    public void centerPullLoadsPageStopsSpinner() {
        CenterActivity center = Robolectric.buildActivity(CenterActivity.class).setup().get();
        SwipeRefreshLayout refresh = center.findViewById(R.id.refreshLayout);
        WebView web = center.findViewById(R.id.indexView);
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertFalse(refresh.isRefreshing());
        assertEquals(center.getString(R.string.company_message_url), shadowOf(web).getLastLoadedUrl());
        // Stopping the test server makes the next page load fail.
        server.stop();
        // The spinner is turned on by hand because calling onRefresh directly does not do it; the
        // test then checks the error path turns it off.
        refresh.setRefreshing(true);
        center.onRefresh();
        waitForToast(R.string.network_error);
        assertFalse(refresh.isRefreshing());
    }

    /** A pay_item row's RadioButton follows the row's check. */
    @Test
    public void payRowChecksItsRadioButton() {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        // Without these frames the list has laid out no children and getChildAt(0) would be null.
        frames(pay);
        ListView list = pay.findViewById(R.id.list_view);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // Clicks row 1 and then row 0: row 0 and its fourth child, the RadioButton, must be
        // unchecked after the first click and checked after the second.
        for (int c = 1; c >= 0; c--) {
            list.performItemClick(null, c, c);
            assertEquals(c == 0, ((Checkable) row).isChecked());
            assertEquals(c == 0, ((RadioButton) row.getChildAt(3)).isChecked());
        }
    }

    /** A closed EdgeSlidingPaneLayout takes drags only in its left fifth. */
    @Test
    public void edgePaneTakesDragsOnlyInLeftFifth() {
        EdgeSlidingPaneLayout pane = new EdgeSlidingPaneLayout(context());
        // A 600 px pane and a full-size second child inside a 1000 px wide layout, so the left
        // fifth ends at x=200.
        pane.addView(new View(context()), new SlidingPaneLayout.LayoutParams(600, -1));
        pane.addView(new View(context()), new SlidingPaneLayout.LayoutParams(-1, -1));
        int exactly = View.MeasureSpec.EXACTLY;
        pane.measure(View.MeasureSpec.makeMeasureSpec(1000, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
        pane.layout(0, 0, 1000, 800);
        // Both drags move 40-45 px right, so mainly the start x differs: 205 is past the left
        // fifth and 150 is inside it.
        assertFalse(drag(pane, 205, 245));
        assertTrue(drag(pane, 150, 195));
    }
}
