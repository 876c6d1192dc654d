/*
 * Drives monthly-pass purchase end to end against the test server. Helpers register a user, add
 * plates, buy passes directly with a pay and a feedback request, and read back the pass records.
 * UI helpers open OnlinePayActivity or the records screen from MainActivity's drawer, pick a park
 * and a car in its spinners and press monthly pay, and pay() answers Ping++'s PaymentActivity with
 * a scripted result. The cookie field is set by user() and read by passes() and buy(), so each
 * test calls user() before the others.
 */
package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.privedor.uwayparking.activity.MainActivity;
import cn.privedor.uwayparking.activity.OnlinePayActivity;
import cn.privedor.uwayparking.activity.OnlinePayRecordActivity;
import cn.privedor.uwayparking.activity.PayActivity;

import com.pingplusplus.android.PaymentActivity;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class MonthlyPassTest extends AppTest {
    /**
     * Plate A is used for passes; B only adds a second car where a test needs two.
     */
    private static final String A = "粤B12345", B = "粤B67890";
    private String cookie;

    /** Buying a pass records it on "success", not on "fail", and closes both screens. */
    @Test
    public void buyingPassRecordsItAndClosesBothScreens() throws Exception {
        user(A);
        OnlinePayActivity online = online(2, 0, 1);
        // Park index 2 is priced at 800 per month, and the pass it buys is recorded with pluuid
        // p003.
        assertEquals("800元/月", text(online.findViewById(R.id.pay_cost_tv2)));
        PayActivity pay = next(online, PayActivity.class);
        assertEquals("800.0", text(pay.findViewById(R.id.pay_amount)));
        // Passes get no coupon, so the coupon control is hidden but keeps its space.
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.use_coupon).getVisibility());
        // A failed payment must toast, post feedback (seen through the pay_feed_back log), record
        // no pass and leave PayActivity open.
        pay(pay, "fail");
        waitForToast(R.string.pay_fail);
        waitUntil(() -> !ShadowLog.getLogsForTag("pay_feed_back").isEmpty());
        assertEquals(0, passes().length());
        assertFalse(pay.isFinishing());
        pay(pay, "success");
        waitUntil(() -> passes().length() == 1);
        JSONObject s = passes("pluuid", "p003", "licenseplate", A).getJSONObject(0);
        // The 800.0 shown is stored as monthlyfee 80000, with alipay as the method.
        assertEquals("80000alipay", s.get("monthlyfee") + "" + s.get("paymentmethod"));
        assertTrue(pay.isFinishing());
        // PayActivity's result is handed back by hand; OnlinePayActivity must then finish too.
        shadowOf(online).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertTrue(online.isFinishing());
    }

    /** Too early, the dialog says when paying opens; closing it closes the screen. */
    @Test
    public void tooEarlyDialogSaysWhenPayingOpensAndClosesScreen() throws Exception {
        user(A);
        // Park index 0 is p001, so A already holds a running pass there.
        buy("p001", A);
        OnlinePayActivity online = online(0, 0, 1);
        Dialog d = ShadowDialog.getLatestDialog();
        // Paying opens 168 hours, that is 7 days, before the pass's dateend, printed in the system
        // zone as y-M-d without zero padding; an end on day 20 of a month gives day 13.
        String date = DateTimeFormatter.ofPattern("y-M-d").withZone(ZoneId.systemDefault())
                .format(t(passes().getJSONObject(0).getString("dateend")).atZone(ZoneId.systemDefault()).minusHours(168));
        assertEquals("您的月卡仍在有效期内，请于" + date + "之后再续费", text(d.findViewById(R.id.description)));
        d.findViewById(R.id.get_it).performClick();
        assertFalse(d.isShowing());
        assertTrue(online.isFinishing());
        assertNull(shadowOf(online).getNextStartedActivity());
    }

    /** Rules of jobs 1-2: a renewal starts when that plate and park's last pass ends; others start now and may pay. */
    @Test
    public void renewalStartsAtLastEndAndOnlySameParkAndPlateWait() throws Exception {
        user(A, B);
        buy("p001", A);
        // Two passes for the same plate and park: the second must begin exactly where the first
        // ends.
        buy("p001", A);
        buy("p002", A);
        // Records come newest first, so index 0 is the renewal and index 1 the first pass.
        JSONArray s = passes("pluuid", "p001", "licenseplate", A);
        assertEquals(s.getJSONObject(1).getString("dateend"), s.getJSONObject(0).getString("datebegin"));
        // A pass lasts one calendar month from its datebegin.
        assertEquals(t(s.getJSONObject(0).getString("datebegin")).plusMonths(1), t(s.getJSONObject(0).getString("dateend")));
        // A pass at another park, p002, starts now rather than waiting, checked to within 60
        // seconds.
        assertTrue(Duration.between(t(passes("pluuid", "p002").getJSONObject(0).getString("datebegin")), LocalDateTime.now()).getSeconds() < 60);
        // Plate B at p001 (park 0, car 1) and plate A at park index 2 (park 2, car 0) both reach
        // PayActivity; only A at p001 hits the too-early dialog.
        for (int[] pick : new int[][]{{0, 1}, {2, 0}}) {
            next(online(pick[0], pick[1], 2), PayActivity.class);
        }
    }

    /** With no cars, or no parks (server down), pay only toasts what is missing. */
    @Test
    public void payWithoutCarsOrParksOnlyToasts() throws Exception {
        user();
        // With no cars added, monthly pay only toasts please_select_car.
        online(0, 0, 0);
        waitForToast(R.string.please_select_car);
        // With the server stopped the parks never load, so opening the screen toasts network_error
        // and monthly pay toasts please_select_parking without a dialog.
        server.stop();
        OnlinePayActivity down = drawer(R.string.online_pay, OnlinePayActivity.class);
        waitForToast(R.string.network_error);
        click(down.getWindow().getDecorView(), R.string.monthly_pay);
        waitForToast(R.string.please_select_parking);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** With no passes the empty view shows; a pull reloads with the pass's row. */
    @Test
    public void recordsShowEmptyViewThenPassRowAfterPull() throws Exception {
        user(A);
        OnlinePayRecordActivity rec = drawer(R.string.online_pay_record, OnlinePayRecordActivity.class);
        ListView list = rec.findViewById(R.id.list_view);
        SwipeRefreshLayout swipe = rec.findViewById(R.id.swipe_refresh_layout);
        // A loading dialog is shown while records load; the empty view is checked only after it
        // closes.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.empty_view).getVisibility());
        buy("p002", A);
        // onRefresh is called directly and must turn the spinner on itself, then off once the new
        // row arrives.
        rec.onRefresh();
        assertTrue(swipe.isRefreshing());
        waitUntil(() -> list.getCount() == 1);
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, rec.findViewById(R.id.empty_view).getVisibility());
        JSONObject s = passes().getJSONObject(0);
        String row = "";
        // Builds the first row as five fields joined by '|' so one assert checks them all.
        for (int id : new int[]{R.id.title, R.id.valid_time, R.id.pay_cost, R.id.pay_time, R.id.pay_method}) {
            row += text(list.getAdapter().getView(0, null, list).findViewById(id)) + "|";
        }
        // The p002 pass bought with wx shows as 500 and the wechat label, with only the date part
        // (first ten characters) of each time.
        assertEquals("会展中心停车场（" + A + "）|有效期：" + s.getString("datebegin").substring(0, 10) + " 至 "
                + s.getString("dateend").substring(0, 10) + "|500元|" + s.getString("paidtime").substring(0, 10) + "|微信支付|", row);
    }

    /**
     * Builds a JSON body with mobile plus the given key/value pairs; keys sit at even indexes and
     * must be Strings, and an odd count throws. body("pluuid", "p003") gives mobile and pluuid.
     */
    private static String body(Object... kv) throws Exception {
        JSONObject o = new JSONObject().put("mobile", MOBILE);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o.toString();
    }

    /**
     * Registers MOBILE, keeps its cookie, then adds each plate as a car; with no plates the user
     * has no cars.
     */
    private void user(String... plates) throws Exception {
        cookie = register(MOBILE);
        for (String p : plates) {
            post("add_car_url", body("licenseplate", p), cookie);
        }
    }

    /**
     * Checked exceptions become AssertionError so this can run inside waitUntil lambdas.
     */
    private JSONArray passes(Object... kv) {
        try {
            return post("monthly_online_pay_record_url", body(kv), cookie).getJSONArray("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Buys a pass without the UI: posts a wx payment, then reports that charge's id with result 1.
     */
    private void buy(String pluuid, String plate) throws Exception {
        JSONObject r = post("monthly_pay_url", body("pluuid", pluuid, "licenseplate", plate, "paymentmethod", "wx"), cookie);
        post("monthly_pay_feed_back_url", body("chargeid", r.getJSONObject("data").getJSONObject("charge").get("id"), "result", 1), cookie);
    }

    /**
     * Server times use a space between date and time; turning it into 'T' gives the ISO form
     * LocalDateTime.parse takes.
     */
    private static LocalDateTime t(String time) {
        return LocalDateTime.parse(time.replace(' ', 'T'));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void click(View root, int text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, context().getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * The row is searched for only inside drawer_layout's second child, the drawer panel, so equal
     * text elsewhere on main is not clicked.
     */
    private static <T extends Activity> T drawer(int text, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_user).performClick();
        click(((ViewGroup) main.findViewById(R.id.drawer_layout)).getChildAt(1), text);
        return next(main, type);
    }

    /**
     * Waits for all five parks and the expected number of cars before selecting, and idles so the
     * spinner listeners run before monthly pay is pressed.
     */
    private static OnlinePayActivity online(int park, int car, int cars) {
        OnlinePayActivity a = drawer(R.string.online_pay, OnlinePayActivity.class);
        Spinner p = a.findViewById(R.id.parking_area_sp), c = a.findViewById(R.id.owner_car_sp);
        waitUntil(() -> p.getCount() == 5 && c.getCount() == cars);
        p.setSelection(park);
        c.setSelection(car);
        shadowOf(a.getMainLooper()).idle();
        click(a.getWindow().getDecorView(), R.string.monthly_pay);
        // Returns once nothing more can happen: no cars (a toast only), a started PayActivity, or
        // the too-early dialog with its get_it button.
        waitUntil(() -> cars == 0 || shadowOf(a).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog().findViewById(R.id.get_it) != null);
        return a;
    }

    /**
     * answerForTests sets the result PaymentActivity gives; the started intent builds that
     * activity and its result is fed back to PayActivity.
     */
    private static void pay(PayActivity pay, String answer) {
        PaymentActivity.answerForTests(answer);
        pay.findViewById(R.id.pay_check).performClick();
        waitUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent i = shadowOf(pay).getNextStartedActivity();
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, i).setup().get();
        shadowOf(pay).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }
}
