package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.privedor.uwayparking.activity.MainActivity;
import cn.privedor.uwayparking.activity.ParkingNowActivity;
import cn.privedor.uwayparking.activity.ParkingRecordActivity;
import cn.privedor.uwayparking.activity.PayActivity;

import com.pingplusplus.android.PaymentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class OrderTest extends AppTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private String cookie;

    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    /** Sets the clock of the gate and the app to a zone: moving it east is time passing. */
    private static void clock(String gmt) {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + gmt));
    }

    private String enter(String park, String plate, boolean leave) throws Exception {
        if (cookie == null) cookie = register(MOBILE);
        my("add_car_url", new JSONObject().put("licenseplate", plate));
        String car = new JSONObject().put("pluuid", park).put("licenseplate", plate).toString();
        String id = post("gate_enter", car, "").getJSONObject("data").getString("id");
        if (leave) post("gate_leave", car, "");
        return id;
    }

    private JSONObject my(String path, JSONObject body) throws Exception {
        return post(path, body.put("mobile", MOBILE).toString(), cookie);
    }

    private JSONObject order(String id) {
        try {
            return my("order_url", new JSONObject().put("id", id)).getJSONObject("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static int seen(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static int image(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.parking_state)).getDrawable()).getCreatedFromResId();
    }

    private ParkingNowActivity now(String id) {
        ActivityController<ParkingNowActivity> c = Robolectric.buildActivity(ParkingNowActivity.class,
                new Intent(context(), ParkingNowActivity.class).putExtra("id", id)).setup();
        screens.add(c);
        waitUntil(() -> text(c.get(), R.id.parking_fee).length() > 0);
        return c.get();
    }

    private static String counter(Activity a) {
        String s = "";
        for (int id : new int[]{R.id.hours_ten, R.id.hours, R.id.minutes_ten, R.id.minutes, R.id.second_ten, R.id.second}) s += text(a, id);
        return s;
    }

    private static Dialog dialog(int id) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(ListView l, int position) {
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
    }

    private static PayActivity payScreen(ParkingNowActivity now) {
        now.findViewById(R.id.pay).performClick();
        dialog(R.id.order_now).findViewById(R.id.order_now).performClick();
        return Robolectric.buildActivity(PayActivity.class, shadowOf(now).getNextStartedActivityForResult().intent).setup().get();
    }

    private static Dialog coupons(PayActivity pay) {
        pay.findViewById(R.id.use_coupon).performClick();
        Dialog d = dialog(R.id.coupon_group);
        waitUntil(() -> ((ListView) d.findViewById(R.id.list_view)).getCount() == 5);
        return d;
    }

    /** Clicks pay, lets the payment stand-in answer and hands its answer back; returns the charge. */
    private static JSONObject pay(PayActivity p) throws Exception {
        p.findViewById(R.id.pay_check).performClick();
        ShadowActivity s = shadowOf(p);
        waitUntil(() -> s.peekNextStartedActivityForResult() != null);
        Intent i = s.getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(PaymentActivity.class, i).setup().get();
        s.receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        return new JSONObject(i.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
    }

    private void paidBack(PayActivity pay, ParkingNowActivity now, String id) {
        assertTrue(pay.isFinishing());
        waitUntil(() -> order(id).optInt("haspaid") == 1);
        shadowOf(now).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        waitUntil(() -> seen(now, R.id.pay) == View.GONE);
    }

    /** Job 1: the drawer's record lists the orders, a pull reloads, open rows open ParkingNowActivity. */
    @Test
    public void recordListsOrders() throws Exception {
        clock("");
        String a = enter("p001", "粤B11111", true), b = enter("p001", "粤B22222", true), c = enter("p002", "粤B33333", false);
        my("pay_url", new JSONObject().put("id", b).put("paymentmethod", "alipay"));
        my("pay_feed_back_url", new JSONObject().put("id", b).put("result", 1));
        clock("+01:20");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_user).performClick();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.user_name).getParent().getParent();
        for (int i = 1; i < menu.getChildCount(); i++) {
            TextView row = (TextView) menu.getChildAt(i);
            if (row.getText().toString().equals(main.getString(R.string.park_record))) row.performClick();
        }
        ParkingRecordActivity rec = next(main, ParkingRecordActivity.class);
        ListView list = rec.findViewById(R.id.list_view);
        waitUntil(() -> list.getCount() == 3);
        String rows = "", day = order(c).getString("entertime").substring(0, 10);
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[]{R.id.name, R.id.parking_time, R.id.parking_status, R.id.pay_status, R.id.parking_last}) rows += text(row, id) + " ";
        }
        assertEquals("会展中心停车场(粤B33333) D 停车中 查看 停车1小时 市民中心地下停车场(粤B22222) D 已离场 支付宝支付10元 停车0小时 "
                + "市民中心地下停车场(粤B11111) D 已离场 支付 停车0小时 ", rows.replace(day, "D"));
        enter("p003", "粤B44444", false);
        SwipeRefreshLayout swipe = rec.findViewById(R.id.swipe_refresh_layout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil(() -> list.getCount() == 4 && !swipe.isRefreshing());
        String opened = "";
        for (int i = 1; i < 4; i++) {
            click(list, i);
            Intent started = shadowOf(rec).getNextStartedActivity();
            opened += started == null ? "none " : started.getComponent().getShortClassName() + started.getStringExtra("id") + " ";
        }
        assertEquals(".activity.ParkingNowActivity" + c + " none .activity.ParkingNowActivity" + a + " ", opened);
    }

    /** Job 2: ParkingNowActivity shows the fee, entry time, running counter, state and the admin's call button. */
    @Test
    public void parkingNowShowsOrder() throws Exception {
        clock("");
        String id = enter("p001", "粤B12345", false);
        clock("+01:20");
        ParkingNowActivity now = now(id);
        assertEquals("20.0 " + order(id).getString("entertime"), text(now, R.id.parking_fee) + " " + text(now, R.id.parking_time));
        assertEquals(View.VISIBLE, seen(now, R.id.entering) + seen(now, R.id.pay));
        assertEquals(R.drawable.docked_in, image(now));
        waitUntil(() -> counter(now).startsWith("012"));
        String first = counter(now);
        waitUntil(() -> !counter(now).equals(first));
        waitUntil(() -> seen(now, R.id.phone) == View.VISIBLE);
        now.findViewById(R.id.phone).performClick();
        Intent call = shadowOf(now).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13912345678", call.getAction() + " " + call.getData());
    }

    /** Job 3: after login the newest order, still parked, pops the parking dialog whose button opens it. */
    @Test
    public void loginShowsCurrentOrder() throws Exception {
        String id = enter("p001", "粤B12345", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog(R.id.check_parking).findViewById(R.id.check_parking).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ParkingNowActivity.class.getName() + id, i.getComponent().getClassName() + i.getStringExtra("id"));
    }

    /** Job 4: pay dialog, PayActivity with the fee, wechat and a listed coupon; a failed then a successful payment. */
    @Test
    public void payOrder() throws Exception {
        String id = enter("p001", "粤B12345", false);
        ParkingNowActivity now = now(id);
        PayActivity pay = payScreen(now);
        assertEquals("10.0", text(pay, R.id.pay_amount));
        ListView channels = pay.findViewById(R.id.list_view);
        Checkable alipay = (Checkable) channels.getChildAt(0);
        assertTrue(alipay.isChecked());
        click(channels, 1);
        assertFalse(alipay.isChecked());
        click((ListView) coupons(pay).findViewById(R.id.list_view), 0);
        assertEquals("仅需支付5元", text(pay, R.id.use_coupon));
        JSONObject charge = pay(pay);
        assertEquals("500wx", charge.getInt("amount") + charge.getString("channel"));
        waitForToast(R.string.pay_fail);
        assertFalse(pay.isFinishing());
        PaymentActivity.answerForTests("success");
        pay(pay);
        waitForToast(R.string.pay_success);
        paidBack(pay, now, id);
        assertEquals("wx", order(id).getString("paymentmethod"));
        assertEquals("5.0 " + now.getString(R.string.left_hint_b), text(now, R.id.parking_fee) + " " + text(now, R.id.hint));
        assertEquals(R.drawable.leave_in, image(now));
    }

    /** Job 4 rules: invalid and refused coupons toast, a bad code toasts, a code paying all closes PayActivity; a free order shows so. */
    @Test
    public void payRefusalsAndFreeOrder() throws Exception {
        String id = enter("p001", "粤B12345", false);
        ParkingNowActivity now = now(id);
        PayActivity pay = payScreen(now);
        int[][] refusals = {{4, R.string.invalid_coupon}, {2, R.string.coupon_using_wrong}};
        for (int[] r : refusals) {
            click((ListView) coupons(pay).findViewById(R.id.list_view), r[0]);
            pay.findViewById(R.id.pay_check).performClick();
            waitForToast(r[1]);
        }
        Dialog d = coupons(pay);
        d.findViewById(R.id.coupon_code).performClick();
        EditText code = d.findViewById(R.id.coupon_code_et);
        code.setText("NOPE");
        d.findViewById(R.id.ok).performClick();
        waitForToast(R.string.coupon_code_verify_failed);
        code.setText("WELCOME10");
        d.findViewById(R.id.ok).performClick();
        waitUntil(() -> text(pay, R.id.use_coupon).equals("直接抵扣10元"));
        pay.findViewById(R.id.pay_check).performClick();
        waitUntil(pay::isFinishing);
        paidBack(pay, now, id);
        assertEquals(now.getString(R.string.left_hint_a), text(now, R.id.hint));
        assertEquals(View.GONE, seen(now, R.id.parking_cost));
    }
}
