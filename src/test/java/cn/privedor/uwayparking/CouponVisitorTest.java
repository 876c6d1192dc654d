package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.privedor.uwayparking.activity.CouponActivity;
import cn.privedor.uwayparking.activity.CreateInvitationActivity;
import cn.privedor.uwayparking.activity.MainActivity;
import cn.privedor.uwayparking.activity.ShareActivity;
import cn.privedor.uwayparking.activity.VisitorActivity;
import cn.privedor.uwayparking.application.BaseApplication;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CouponVisitorTest extends AppTest {

    @Before
    public void resetShares() {
        ShareSDK.resetForTests();
    }

    /** The clickable view showing that text (drawer rows and buttons without ids). */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends Activity> T fromDrawer(int row, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        byText(main.getWindow().getDecorView(), main.getString(row)).performClick();
        return next(main, type);
    }

    private static ListView loaded(Activity a, int n) {
        ListView list = a.findViewById(R.id.list_view);
        waitUntil(() -> list.getAdapter().getCount() == n && !((android.support.v4.widget.SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        return list;
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int badge(View row) {
        return shadowOf(row.findViewById(R.id.basefee).getBackground()).getCreatedFromResId();
    }

    /** Job 1: coupons listed with value badge by type and date; pull to refresh reloads. */
    @Test
    public void couponsListWithBadgesAndRefresh() throws Exception {
        register(MOBILE);
        CouponActivity a = fromDrawer(R.string.coupon, CouponActivity.class);
        ListView list = loaded(a, 5);
        View r = row(list, 0);
        assertEquals("停车只需付5元", text(r, R.id.description));
        assertEquals("5元", text(r, R.id.basefee));
        assertEquals("2030-12-31", text(r, R.id.time));
        assertEquals(R.drawable.coupon_orange_only_pay, badge(r));
        assertEquals(R.drawable.coupon_yellow, badge(row(list, 2)));
        assertEquals(R.drawable.coupon_orange_minus, badge(row(list, 3)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.give).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());
        a.onRefresh();
        assertTrue(((android.support.v4.widget.SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        loaded(a, 5);
    }

    /** Job 1: a user with no coupons sees the empty view and no give button. */
    @Test
    public void noCouponsShowsEmptyViewAndHidesGive() throws Exception {
        register("13700137000");
        CouponActivity a = fromDrawer(R.string.coupon, CouponActivity.class);
        loaded(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.give).getVisibility());
    }

    private static Map.Entry<String, Platform.ShareParams> shared() {
        waitUntil(() -> !ShareSDK.getSharesForTests().isEmpty());
        return ShareSDK.getSharesForTests().get(0);
    }

    /** Job 2: give_to_friend picks a coupon and a channel; give marks it and shares its link. */
    @Test
    public void giveCouponSharesItsLink() throws Exception {
        String cookie = register(MOBILE);
        CouponActivity a = fromDrawer(R.string.coupon, CouponActivity.class);
        ListView list = loaded(a, 5);
        TextView give = a.findViewById(R.id.give);
        give.performClick();
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.give_layout).getVisibility());
        assertEquals(a.getString(R.string.give), give.getText().toString());
        list.performItemClick(row(list, 3), 3, 3);
        ((RadioGroup) a.findViewById(R.id.give_channel)).check(R.id.qq);
        give.performClick();
        Map.Entry<String, Platform.ShareParams> s = shared();
        assertEquals("QQ", s.getKey());
        assertEquals(a.getString(R.string.share_coupon_url) + "?cuuid=c004", s.getValue().getTitleUrl());
        assertEquals(a.getString(R.string.give_to_friend), give.getText().toString());
        JSONArray mine = post("coupon_url", "{\"mobile\":\"" + MOBILE + "\"}", cookie).getJSONArray("data");
        assertEquals(2, mine.getJSONObject(3).getInt("status"));
    }

    /** Job 2 rules: each channel carries the link; a coupon already being given is refused and not shared. */
    @Test
    public void giveChannelsAndRefusal() throws Exception {
        register(MOBILE);
        CouponActivity a = fromDrawer(R.string.coupon, CouponActivity.class);
        ListView list = loaded(a, 5);
        int[] done = {0};
        ((BaseApplication) a.getApplication()).getRequestQueue().addRequestFinishedListener(r -> done[0]++);
        View give = a.findViewById(R.id.give);
        String url = a.getString(R.string.share_coupon_url) + "?cuuid=";
        give.performClick();
        give.performClick();
        assertEquals("Wechat", shared().getKey());
        assertEquals(url + "c001", shared().getValue().getUrl());
        give.performClick();
        ((RadioGroup) a.findViewById(R.id.give_channel)).check(R.id.sms);
        list.performItemClick(row(list, 1), 1, 1);
        give.performClick();
        waitUntil(() -> done[0] == 2);
        Map.Entry<String, Platform.ShareParams> s = ShareSDK.getSharesForTests().get(1);
        assertEquals("ShortMessage", s.getKey());
        assertTrue(s.getValue().getText().endsWith(url + "c002"));
        give.performClick();
        give.performClick();
        waitUntil(() -> done[0] == 3);
        assertEquals(2, ShareSDK.getSharesForTests().size());
    }
}
