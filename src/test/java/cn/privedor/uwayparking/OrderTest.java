/*
 * Tests parking orders: a car enters and leaves through gate endpoints on the test server, and the
 * default time zone is moved forward to make a stay look longer. Helpers register once per test,
 * fetch an order by id, open ParkingNowActivity for an order id and carry a payment through
 * PayActivity, the coupon dialog and PaymentActivity back to ParkingNowActivity. The opened
 * ParkingNowActivity is kept in screen so stopTicker can pause, stop and destroy it, and the zone
 * read when the test object is built is restored after each test.
 */
package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.privedor.uwayparking.activity.MainActivity;
import cn.privedor.uwayparking.activity.ParkingNowActivity;
import cn.privedor.uwayparking.activity.ParkingRecordActivity;
import cn.privedor.uwayparking.activity.PayActivity;

import com.pingplusplus.android.PaymentActivity;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class OrderTest extends AppTest {
    /**
     * Read before any clock() call, so it holds the zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<ParkingNowActivity> screen;
    private String cookie;

    @After
    public void stopTicker() {
        // screen stays null in tests that never open ParkingNowActivity.
        if (screen != null) screen.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    /** Sets the zone of the gate and the app: moving it east moves their local clock on. */
    private static void clock(String gmt) {
        // clock("") sets plain GMT and clock("+01:10") sets GMT+01:10, so entering at the first
        // and viewing at the second makes the stay read 70 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + gmt));
    }

    /**
     * Registers only on the first call in a test; the gate post carries an empty cookie and its
     * data id is the new order's id.
     */
    private String enter(String plate) throws Exception {
        if (cookie == null) cookie = register(MOBILE);
        my("add_car_url", new JSONObject().put("licenseplate", plate));
        return post("gate_enter", car(plate), "").getJSONObject("data").getString("id");
    }

    /**
     * Every gate call uses park p001.
     */
    private static String car(String plate) throws Exception {
        return new JSONObject().put("pluuid", "p001").put("licenseplate", plate).toString();
    }

    /**
     * Adds mobile to the given body, changing it in place, and sends it with the user's cookie.
     */
    private JSONObject my(String path, JSONObject body) throws Exception {
        return post(path, body.put("mobile", MOBILE).toString(), cookie);
    }

    /**
     * Checked exceptions become AssertionError so this can run inside waitUntil lambdas.
     */
    private JSONObject order(String id) {
        try {
            return my("order_url", new JSONObject().put("id", id)).getJSONObject("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Object o, int id) {
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int seen(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * A non-empty fee text marks that the order has loaded.
     */
    private ParkingNowActivity now(String id) {
        screen = Robolectric.buildActivity(ParkingNowActivity.class, new Intent().putExtra("id", id)).setup();
        waitUntil(() -> text(screen.get(), R.id.parking_fee).length() > 0);
        return screen.get();
    }

    /**
     * Passes a freshly built row view with both position and id set to i.
     */
    private static void click(ListView l, int i) {
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
    }

    /** Pays from ParkingNowActivity at 1:10 of the stay: the fee shown there is the fee PayActivity charges. */
    private PayActivity payScreen(String fee) throws Exception {
        clock("");
        String id = enter("B1");
        clock("+01:10");
        ParkingNowActivity now = now(id);
        assertEquals(fee, text(now, R.id.parking_fee));
        now.findViewById(R.id.pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.order_now).performClick();
        return Robolectric.buildActivity(PayActivity.class, shadowOf(now).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Opens the coupon dialog and waits until its five coupons are listed.
     */
    private static Dialog coupons(PayActivity pay) {
        pay.findViewById(R.id.use_coupon).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        waitUntil(() -> ((ListView) d.findViewById(R.id.list_view)).getCount() == 5);
        return d;
    }

    /**
     * Returns the charge's amount and channel joined, so a 5 yuan wechat payment reads "500wx".
     */
    private static String pay(PayActivity p) throws Exception {
        p.findViewById(R.id.pay_check).performClick();
        waitUntil(() -> shadowOf(p).peekNextStartedActivityForResult() != null);
        Intent i = shadowOf(p).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(PaymentActivity.class, i).setup().get();
        shadowOf(p).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        JSONObject charge = new JSONObject(i.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
        return charge.getInt("amount") + charge.getString("channel");
    }

    /**
     * Waits until PayActivity is finishing and the server marks the order paid, then forwards the
     * result; the order counts as settled once the pay button is gone.
     */
    private ParkingNowActivity paidBack(PayActivity pay) {
        ParkingNowActivity now = screen.get();
        waitUntil(() -> pay.isFinishing() && order(now.getIntent().getStringExtra("id")).optInt("haspaid") == 1);
        shadowOf(now).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        waitUntil(() -> seen(now, R.id.pay) == View.GONE);
        return now;
    }

    /** The drawer's record lists the orders, a pull reloads, open rows open ParkingNowActivity. */
    @Test
    public void recordListsOrders() throws Exception {
        clock("");
        // All three cars enter at GMT; B1 and B2 leave 20 minutes later, and only B2's stay is
        // paid, with alipay.
        String a = enter("B1"), b = enter("B2"), c = enter("B3");
        clock("+00:20");
        post("gate_leave", car("B1"), "");
        post("gate_leave", car("B2"), "");
        my("pay_url", new JSONObject().put("id", b).put("paymentmethod", "alipay"));
        my("pay_feed_back_url", new JSONObject().put("id", b).put("result", 1));
        clock("+01:20");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_user).performClick();
        ((ViewGroup) main.findViewById(R.id.user_name).getParent().getParent()).getChildAt(4).performClick();
        ParkingRecordActivity rec = next(main, ParkingRecordActivity.class);
        ListView list = rec.findViewById(R.id.list_view);
        waitUntil(() -> list.getCount() == 3);
        String rows = "";
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.name, R.id.parking_time, R.id.parking_status, R.id.pay_status, R.id.parking_last}) rows += text(row, id) + " ";
        }
        // The entry date becomes D and the park name P so the expected text does not depend on the
        // day. B3 has stayed 80 minutes (1.3 hours), the others 20 (0.3 hours); the paid B2 shows
        // its channel and 10, and the unpaid B1 shows a pay link.
        assertEquals("P(B3) D 停车中 查看 停车1.3小时 P(B2) D 已离场 支付宝支付10元 停车0.3小时 P(B1) D 已离场 支付 停车0.3小时 ",
                rows.replace(order(c).getString("entertime").substring(0, 10), "D").replace("市民中心地下停车场", "P"));
        enter("B4");
        SwipeRefreshLayout swipe = rec.findViewById(R.id.swipe_refresh_layout);
        // The refresh listener is read through reflection and called, since the test cannot pull
        // the list.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil(() -> list.getCount() == 4 && !swipe.isRefreshing());
        // After the refresh B4 is row 0, so rows 1 to 3 are B3, B2 and B1; the paid B2 row opens
        // nothing, and the B1 and B3 rows open ParkingNowActivity with their ids.
        for (int i = 1; i < 4; i++) click(list, i);
        Intent opened = shadowOf(rec).getNextStartedActivity();
        assertEquals(ParkingNowActivity.class.getName() + a, opened.getComponent().getClassName() + opened.getStringExtra("id"));
        assertEquals(c, shadowOf(rec).getNextStartedActivity().getStringExtra("id"));
        assertEquals(null, shadowOf(rec).getNextStartedActivity());
        ParkingNowActivity left = now(a);
        String counter = counter(left);
        // After 1.2 s the counter of a car that has left still reads its 20 minute stay, so it
        // does not tick.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0020", counter.substring(0, 4));
        assertEquals(counter, counter(left));
    }

    /**
     * Joins the six counter digits as hhmmss.
     */
    private static String counter(Activity a) {
        String s = "";
        for (int id : new int[]{R.id.hours_ten, R.id.hours, R.id.minutes_ten, R.id.minutes, R.id.second_ten, R.id.second}) s += text(a, id);
        return s;
    }

    /** ParkingNowActivity shows the fee, entry time, running counter, state and the admin's call button. */
    @Test
    public void parkingNowShowsOrder() throws Exception {
        clock("");
        String id = enter("B1");
        // At 1:20 the fee is 20.0, against 10.0 at 1:10 in payScreen.
        clock("+01:20");
        ParkingNowActivity now = now(id);
        assertEquals("20.0 " + order(id).getString("entertime"), text(now, R.id.parking_fee) + " " + text(now, R.id.parking_time));
        // VISIBLE is 0 and visibilities are never negative, so the sum is VISIBLE only when both
        // views are visible.
        assertEquals(View.VISIBLE, seen(now, R.id.entering) + seen(now, R.id.pay));
        assertEquals(R.drawable.docked_in, shadowOf(((ImageView) now.findViewById(R.id.parking_state)).getDrawable()).getCreatedFromResId());
        // Hours 01 and a tens-of-minutes digit of 2 mean the counter shows the 1:2x stay; the
        // later second change proves it ticks.
        waitUntil(() -> (text(now, R.id.hours_ten) + text(now, R.id.hours) + text(now, R.id.minutes_ten)).equals("012"));
        String s = text(now, R.id.second);
        waitUntil(() -> !text(now, R.id.second).equals(s));
        // The call button appears only after the order is loaded, and it starts an ACTION_CALL for
        // the park admin's number.
        waitUntil(() -> seen(now, R.id.phone) == View.VISIBLE);
        now.findViewById(R.id.phone).performClick();
        Intent call = shadowOf(now).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13912345678", call.getAction() + " " + call.getData());
    }

    /** After login the newest order, still parked, pops the parking dialog whose button opens it. */
    @Test
    public void loginShowsCurrentOrder() throws Exception {
        // enter registers the user, so MainActivity starts logged in with B1 still parked.
        String id = enter("B1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.check_parking).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ParkingNowActivity.class.getName() + id, i.getComponent().getClassName() + i.getStringExtra("id"));
    }

    /** PayActivity with the fee, wechat and a listed coupon; a failed then a successful payment. */
    @Test
    public void payOrder() throws Exception {
        PayActivity pay = payScreen("10.0");
        assertEquals("10.0", text(pay, R.id.pay_amount));
        ListView channels = pay.findViewById(R.id.list_view);
        // The first channel, alipay, starts checked; clicking row 1 unchecks it.
        Checkable alipay = (Checkable) channels.getChildAt(0);
        assertTrue(alipay.isChecked());
        click(channels, 1);
        assertFalse(alipay.isChecked());
        // Coupon 0 halves the 10.0 fee, so 5 remains and 500 is charged by wechat.
        click(coupons(pay).findViewById(R.id.list_view), 0);
        assertEquals("仅需支付5元", text(pay, R.id.use_coupon));
        // This first attempt must end in pay_fail and leave PayActivity open; the retry after
        // answerForTests("success") succeeds.
        assertEquals("500wx", pay(pay));
        waitForToast(R.string.pay_fail);
        assertFalse(pay.isFinishing());
        PaymentActivity.answerForTests("success");
        pay(pay);
        waitForToast(R.string.pay_success);
        ParkingNowActivity now = paidBack(pay);
        // After paying, the fee shows the 5.0 actually paid.
        assertEquals("5.0 " + now.getString(R.string.left_hint_b), text(now, R.id.parking_fee) + " " + text(now, R.id.hint));
    }

    /** Bad coupons and codes toast, a code paying all closes PayActivity, a free order shows so. */
    @Test
    public void payRefusalsAndFreeOrder() throws Exception {
        PayActivity pay = payScreen("10.0");
        // Coupon 4 is refused as invalid and coupon 2 as wrongly used, each by a toast on pay.
        for (int[] r : new int[][]{{4, R.string.invalid_coupon}, {2, R.string.coupon_using_wrong}}) {
            click(coupons(pay).findViewById(R.id.list_view), r[0]);
            pay.findViewById(R.id.pay_check).performClick();
            waitForToast(r[1]);
        }
        Dialog d = coupons(pay);
        // coupon_code switches the dialog to entering a code.
        d.findViewById(R.id.coupon_code).performClick();
        TextView code = d.findViewById(R.id.coupon_code_et);
        code.setText("NOPE");
        d.findViewById(R.id.ok).performClick();
        waitForToast(R.string.coupon_code_verify_failed);
        // A code worth 10 covers the whole 10.0 fee, so pay_check settles the order without
        // PaymentActivity.
        code.setText("WELCOME10");
        d.findViewById(R.id.ok).performClick();
        waitUntil(() -> text(pay, R.id.use_coupon).equals("直接抵扣10元"));
        pay.findViewById(R.id.pay_check).performClick();
        ParkingNowActivity now = paidBack(pay);
        // A free order shows hint A and hides the cost; GONE is the int 8, so it is appended as a
        // number.
        assertEquals(now.getString(R.string.left_hint_a) + View.GONE, text(now, R.id.hint) + seen(now, R.id.parking_cost));
    }

    /** A stay that the car's monthly pass covers costs 0, and 支付 settles it. */
    @Test
    public void passCoveredStaySettledByPay() throws Exception {
        clock("");
        // Registers and buys a p001 pass for B1 before entering, so enter's own registration is
        // skipped.
        cookie = register(MOBILE);
        my("add_car_url", new JSONObject().put("licenseplate", "B1"));
        String charge = my("monthly_pay_url", new JSONObject().put("pluuid", "p001").put("licenseplate", "B1").put("paymentmethod", "wx"))
                .getJSONObject("data").getJSONObject("charge").getString("id");
        my("monthly_pay_feed_back_url", new JSONObject().put("chargeid", charge).put("result", 1));
        PayActivity pay = payScreen("0.0");
        pay.findViewById(R.id.pay_check).performClick();
        ParkingNowActivity now = paidBack(pay);
        assertEquals(now.getString(R.string.left_hint_a), text(now, R.id.hint));
    }
}
