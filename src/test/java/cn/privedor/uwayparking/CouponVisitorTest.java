/*
 * Drives the coupon and visitor screens from the main drawer: users, cars, invitations and gate
 * entries are set up by posting to the server, then lists, giving, sharing and the invitation form
 * are checked on screen. ShareSDK keeps a list of platform and params for each share, cleared
 * before every test, which shared() polls by index. Helpers find clickable views by their shown
 * text, build adapter rows on demand and poll the main looper until Volley replies have arrived.
 */
package cn.privedor.uwayparking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.widget.*;

import cn.privedor.uwayparking.activity.*;
import cn.privedor.uwayparking.application.BaseApplication;
import cn.sharesdk.framework.*;

import java.time.Duration;

import org.json.*;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CouponVisitorTest extends AppTest {

    @Before
    public void resetShares() {
        // Without this, shares recorded by an earlier test would shift the indexes shared() reads.
        ShareSDK.resetForTests();
    }

    /**
     * Depth-first search for a TextView whose whole text equals t and which has a click listener,
     * so plain labels with the same text are skipped; returns the first match, or null when none.
     */
    private static View byText(View v, String t) {
        if (v instanceof TextView && t.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) return v;
        View f = null;
        for (int i = 0; f == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) f = byText(((ViewGroup) v).getChildAt(i), t);
        return f;
    }

    /**
     * Clicks the labelled view; with a null type nothing started is checked, for actions that only
     * share.
     */
    private static <T extends Activity> T open(Activity a, int text, Class<T> type) {
        byText(a.getWindow().getDecorView(), a.getString(text)).performClick();
        return type == null ? null : next(a, type);
    }

    private static <T extends Activity> T fromDrawer(int row, Class<T> type) {
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), row, type);
    }

    /**
     * Opens Coupons from the drawer and waits for the refresh spinner to stop before asserting
     * exactly n adapter items.
     */
    private static ListView coupons(int n) {
        SwipeRefreshLayout s = fromDrawer(R.string.coupon, CouponActivity.class).findViewById(R.id.swipe_refresh_layout);
        waitUntil(() -> !s.isRefreshing());
        ListView list = s.findViewById(R.id.list_view);
        assertEquals(n, list.getCount());
        return list;
    }

    /**
     * A down and an up 50 ms apart at x 10, then a second of main-looper time so the click, and
     * any popup or selection it causes, are processed.
     */
    private static void tap(View v, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Builds the row from the adapter without a recycled view, so rows off screen can be read too.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int... ids) {
        String s = "";
        for (int id : ids) s += " " + ((TextView) v.findViewById(id)).getText();
        return s.trim();
    }

    /**
     * The drawable resource the basefee background was created from, which tells the badge styles
     * apart.
     */
    private static int badge(ListView list, int i) {
        return shadowOf(row(list, i).findViewById(R.id.basefee).getBackground()).getCreatedFromResId();
    }

    /**
     * JSON with mobile plus the rest as key, value pairs, e.g. js("m", "cuuid", "c006") gives
     * mobile m and cuuid c006; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static String js(String mobile, Object... kv) throws Exception {
        JSONObject o = new JSONObject().put("mobile", mobile);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o.toString();
    }

    /**
     * Waits until share i is recorded, checks its platform name and returns its params.
     */
    private static Platform.ShareParams shared(int i, String platform) {
        waitUntil(() -> ShareSDK.getSharesForTests().size() > i);
        assertEquals(platform, ShareSDK.getSharesForTests().get(i).getKey());
        return ShareSDK.getSharesForTests().get(i).getValue();
    }

    private static void set(Activity a, int id, String t) {
        ((TextView) a.findViewById(id)).setText(t);
    }

    /**
     * Takes the next started intent, which must be a call, and returns its tel: URI.
     */
    private static String call(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        return i.getDataString();
    }

    /** Coupons with badge and date; refresh reloads; none shows the empty view and hides give. */
    @Test
    public void couponList() throws Exception {
        // The friend's account starts with one coupon.
        String friend = register("13900139000");
        ListView one = coupons(1);
        CouponActivity a = (CouponActivity) one.getContext();
        assertEquals(View.VISIBLE, a.findViewById(R.id.give).getVisibility());
        // Once c006 is shared and its link opened for another mobile, the refreshed list must be
        // empty, the empty view shown and give hidden.
        post("share_coupon_notification_url", js("13900139000", "cuuid", "c006"), friend);
        new java.net.URL(a.getString(R.string.share_coupon_url) + "?cuuid=c006&mobile=13700137000").openStream().close();
        a.onRefresh();
        waitUntil(() -> one.getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.give).getVisibility());
        register(MOBILE);
        ListView list = coupons(5);
        CouponActivity c = (CouponActivity) list.getContext();
        // Row 0 shows description, base fee and expiry date.
        assertEquals("停车只需付5元 5元 2030-12-31", text(row(list, 0), R.id.description, R.id.basefee, R.id.time));
        // Rows 0, 2 and 3 each get a different badge drawable.
        assertEquals(R.drawable.coupon_orange_only_pay, badge(list, 0));
        assertEquals(R.drawable.coupon_yellow, badge(list, 2));
        assertEquals(R.drawable.coupon_orange_minus, badge(list, 3));
        assertEquals(View.VISIBLE, c.findViewById(R.id.give).getVisibility());
        // A second refresh must reload the same five items, not add to them.
        c.onRefresh();
        SwipeRefreshLayout s = c.findViewById(R.id.swipe_refresh_layout);
        waitUntil(() -> !s.isRefreshing());
        assertEquals(5, list.getCount());
    }

    /** Give shares the chosen coupon's link by each channel; one being given is refused; the friend takes it. */
    @Test
    public void giveCoupon() throws Exception {
        register(MOBILE);
        ListView list = coupons(5);
        Activity a = (Activity) list.getContext();
        // A one-element array so the lambda can count every finished request on the app's Volley
        // queue; the test waits on it before counting shares.
        int[] done = {0};
        ((BaseApplication) a.getApplication()).getRequestQueue().addRequestFinishedListener(r -> done[0]++);
        View give = a.findViewById(R.id.give);
        String url = a.getString(R.string.share_coupon_url) + "?cuuid=";
        RadioGroup channel = a.findViewById(R.id.give_channel);
        // First click shows the channel panel; the next one shares.
        give.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.give_layout).getVisibility());
        give.performClick();
        // With no row chosen, the first coupon c001 goes to Wechat, the channel checked at start,
        // as a link.
        assertEquals(url + "c001", shared(0, "Wechat").getUrl());
        give.performClick();
        channel.check(R.id.qq);
        // Clicking row 1 selects c002, shared to QQ through its title link.
        list.performItemClick(row(list, 1), 1, 1);
        give.performClick();
        assertEquals(url + "c002", shared(1, "QQ").getTitleUrl());
        give.performClick();
        channel.check(R.id.sms);
        list.performItemClick(row(list, 3), 3, 3);
        give.performClick();
        // The SMS text ends with the link, and the link's page names the coupon.
        assertTrue(shared(2, "ShortMessage").getText().endsWith(url + "c004"));
        assertTrue(new String(new java.net.URL(url + "c004").openStream().readAllBytes(), "UTF-8").contains("停车立减3元"));
        // Giving c004 again is refused: after the fourth request finishes there are still only
        // three shares.
        give.performClick();
        give.performClick();
        waitUntil(() -> done[0] == 4);
        assertEquals(3, ShareSDK.getSharesForTests().size());
        String friend = register("13900139000");
        // Opening the link with the friend's mobile moves c004 into the friend's coupons.
        new java.net.URL(url + "c004&mobile=13900139000").openStream().close();
        assertTrue(post("coupon_url", js("13900139000"), friend).getJSONArray("data").toString().contains("c004"));
    }

    /** A checked invitation with date and plate is stored and shared. */
    @Test
    public void inviteVisitor() throws Exception {
        String cookie = register(MOBILE);
        post("add_car_url", js(MOBILE, "licenseplate", "粤B1"), cookie);
        post("add_car_url", js(MOBILE, "licenseplate", "粤B2"), cookie);
        VisitorActivity v = fromDrawer(R.string.visitor_manage, VisitorActivity.class);
        // Waits for the invite button to be present before opening the form.
        waitUntil(() -> v.findViewById(R.id.invite) != null);
        CreateInvitationActivity c = open(v, R.string.invite, CreateInvitationActivity.class);
        View make = c.findViewById(R.id.createInvitation);
        // Faults are reported one at a time in order: empty name, then a phone the form rejects,
        // then empty address.
        make.performClick();
        waitForToast(R.string.user_name_can_not_empty);
        set(c, R.id.visitor_name, "张三");
        set(c, R.id.visitor_phone, "12345678901");
        make.performClick();
        waitForToast(R.string.wrong_telephone_number);
        set(c, R.id.visitor_phone, "13600136000");
        make.performClick();
        waitForToast(R.string.address_can_not_empty);
        set(c, R.id.visit_address, "市民中心");
        c.findViewById(R.id.visit_time).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January and the field then shows month 1.
        d.updateDate(2031, 0, 5);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(make.getRootView(), R.id.visit_time).equals("2031年1月5日"));
        Spinner cars = c.findViewById(R.id.spinner);
        ((Checkable) c.findViewById(R.id.if_drive)).setChecked(true);
        assertEquals(View.VISIBLE, cars.getVisibility());
        // Waits for the two cars posted above to fill the spinner.
        waitUntil(() -> cars.getCount() == 2);
        // Tapping the spinner's centre opens its dropdown popup; tapping the middle of item 1
        // selects the second car, 粤B2.
        tap(cars, cars.getHeight() / 2f);
        ListView drop = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(drop, drop.getChildAt(1).getTop() + drop.getChildAt(1).getHeight() / 2f);
        assertEquals(1, cars.getSelectedItemPosition());
        int[] at = new int[2];
        make.getLocationInWindow(at);
        // The create button must lie fully inside the window, not pushed below it by the car row.
        assertTrue(at[1] + make.getHeight() <= make.getRootView().getHeight());
        make.performClick();
        waitUntil(() -> shadowOf(c).peekNextStartedActivity() != null);
        ShareActivity s = next(c, ShareActivity.class);
        // The server keeps the date in ISO form with the chosen plate; the stored id is the last
        // argument of the invitation text.
        JSONObject m = post("invites_url", js(MOBILE), cookie).getJSONObject("data").getJSONArray("vistor").getJSONObject(0);
        assertEquals("2031-01-05 粤B2", m.getString("visittime") + " " + m.getString("licenseplate"));
        // The month goes in as 1, matching the January picked above.
        String invitation = s.getString(R.string.invitation_text, "张三", 2031, 1, 5, "市民中心", m.getString("id"));
        assertEquals(invitation, text(s.getWindow().getDecorView(), R.id.description));
        ((RadioGroup) s.findViewById(R.id.give_channel)).check(R.id.sms);
        open(s, R.string.share, null);
        assertEquals(invitation, shared(0, "ShortMessage").getText());
    }

    /** Driving with no car listed asks for one, and the button works again. */
    @Test
    public void inviteDrivingWithoutCarAsksForOne() throws Exception {
        register(MOBILE);
        // Built directly after registering, so the user has no cars to choose.
        CreateInvitationActivity c = Robolectric.buildActivity(CreateInvitationActivity.class).setup().get();
        set(c, R.id.visitor_name, "张三");
        set(c, R.id.visitor_phone, "13600136000");
        set(c, R.id.visit_address, "市民中心");
        ((Checkable) c.findViewById(R.id.if_drive)).setChecked(true);
        c.findViewById(R.id.createInvitation).performClick();
        waitForToast(R.string.please_select_car);
        // The button keeps its listener after the refusal, so it can be pressed again.
        assertTrue(c.findViewById(R.id.createInvitation).hasOnClickListeners());
    }

    /** Pages follow tabs and swipes; rows show name, time, status; phone calls; a row missing its time is left out. */
    @Test
    public void visitorPages() throws Exception {
        // Today's ISO date, which the visit marked as arrived must show.
        String other = register("13900139000"), today = java.time.LocalDate.now().toString();
        post("invite_url", js("13900139000", "name", "王五", "visitormobile", MOBILE, "visittime", "2031-02-03"), other);
        // Posted without visittime, so it must not appear in the invited list.
        post("invite_url", js("13900139000", "name", "赵六", "visitormobile", MOBILE), other);
        String cookie = register(MOBILE);
        post("invite_url", js(MOBILE, "name", "张三", "visitormobile", "13600136000", "licenseplate", "粤B1", "visittime", today), cookie);
        post("invite_url", js(MOBILE, "name", "李四", "visitormobile", "13500135000", "visittime", "2031-01-05"), cookie);
        // A gate entry for 粤B1 marks today's visit with that plate as arrived.
        post("gate_enter", js("", "pluuid", "p001", "licenseplate", "粤B1"), "");
        VisitorActivity v = fromDrawer(R.string.visitor_manage, VisitorActivity.class);
        ViewPager p = v.findViewById(R.id.view_pager);
        // Waits until both pages exist and the first holds its two rows.
        waitUntil(() -> p.getChildCount() == 2 && ((ListView) p.getChildAt(0).findViewById(R.id.list_view)).getCount() == 2);
        ListView visitors = p.getChildAt(0).findViewById(R.id.list_view), invited = p.getChildAt(1).findViewById(R.id.list_view);
        int[] ids = {R.id.name, R.id.visitime, R.id.status};
        assertEquals("张三 " + today + " 已到访", text(row(visitors, 0), ids));
        // The arrived visit has no phone icon.
        assertNull(((ImageView) row(visitors, 0).findViewById(R.id.phone)).getDrawable());
        assertEquals("李四 2031-01-05 待来访", text(row(visitors, 1), ids));
        row(visitors, 1).findViewById(R.id.phone).performClick();
        assertEquals("tel:13500135000", call(v));
        RadioGroup g = v.findViewById(R.id.menu_group);
        g.check(R.id.invited);
        assertEquals(1, p.getCurrentItem());
        assertEquals("王五 2031-02-03 待拜访", text(row(invited, 0), ids));
        assertEquals(1, invited.getCount());
        row(invited, 0).findViewById(R.id.phone).performClick();
        assertEquals("tel:13900139000", call(v));
        // Dragging right by a full page from page 1 returns to page 0, and the tab follows to
        // visitor.
        p.beginFakeDrag();
        p.fakeDragBy(p.getWidth());
        p.endFakeDrag();
        assertEquals(R.id.visitor, g.getCheckedRadioButtonId());
    }
}
