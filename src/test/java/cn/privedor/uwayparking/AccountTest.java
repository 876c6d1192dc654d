/*
 * Drives the account screens end to end under Robolectric against the test server from AppTest:
 * register, log in, reset and change passwords, open user info, and lose a session. Screens are
 * reached by clicking real views; helpers find views in the topmost stacked screen, flush the main
 * looper after each action, and wait for toasts or conditions. lrp stores the for-result intent
 * that back later uses to hand LRPActivity's result to MainActivity, so lrp must run before back.
 */
package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.privedor.uwayparking.activity.ChangePasswordActivity;
import cn.privedor.uwayparking.activity.LRPActivity;
import cn.privedor.uwayparking.activity.MainActivity;
import cn.privedor.uwayparking.activity.SettingActivity;
import cn.privedor.uwayparking.activity.UserInfoActivity;

import com.alipay.sdk.encrypt.MD5;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {
    /**
     * Set by lrp and read by back.
     */
    private IntentForResult forResult;

    private static void idle() {
        // Runs queued main-looper work so posted UI updates finish before the next step reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the screen on top: LRPActivity's fragments stack up in android.R.id.content. */
    private static View v(Activity a, int id) {
        ViewGroup c = a.findViewById(android.R.id.content);
        // getChildCount() - 1 picks the newest child; findViewById returns null when it lacks the
        // id, which registerLogsIn relies on.
        return c.getChildAt(c.getChildCount() - 1).findViewById(id);
    }

    private static void click(Activity a, int id) {
        v(a, id).performClick();
        idle();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) v(a, id)).setText(s);
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    /** Clicks the row with that text (findViewsWithText skips the closed drawer's rows). */
    private static boolean row(View v, String t) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (row(((ViewGroup) v).getChildAt(i), t)) {
                return true;
            }
        }
        // Depth first; a matching TextView whose performClick returns false, meaning no click
        // listener ran, does not stop the search.
        return v instanceof TextView && t.equals(((TextView) v).getText().toString()) && v.performClick();
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns only once the drawer shows MOBILE as the user name, so callers start from a
     * logged-in drawer.
     */
    private MainActivity loggedIn() throws Exception {
        register(MOBILE);
        MainActivity m = main();
        waitUntil(() -> MOBILE.equals(text(m, R.id.user_name)));
        return m;
    }

    /**
     * Clicks the user name's parent view rather than the name itself.
     */
    private static void user(MainActivity m) {
        ((View) m.findViewById(R.id.user_name).getParent()).performClick();
    }

    private LRPActivity lrp(MainActivity m) {
        user(m);
        // The intent MainActivity started for a result is kept so back can route LRPActivity's
        // result to it.
        forResult = shadowOf(m).getNextStartedActivityForResult();
        LRPActivity l = Robolectric.buildActivity(LRPActivity.class, forResult.intent).setup().get();
        idle();
        return l;
    }

    private void back(MainActivity m, LRPActivity l) {
        waitUntil(l::isFinishing);
        // Feeds the finished LRPActivity's result code and intent back to MainActivity as an
        // activity result, then waits for the drawer to show MOBILE.
        shadowOf(m).receiveResult(forResult.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        waitUntil(() -> MOBILE.equals(text(m, R.id.user_name)));
    }

    private static void askCode(LRPActivity l, int link) {
        click(l, link);
        type(l, R.id.telephone, MOBILE);
        click(l, R.id.get_verify_code);
    }

    private String code(LRPActivity l, int link) {
        askCode(l, link);
        // The phone field turning non-focusable is taken as the sign the code request went
        // through, before reading the code from the test server.
        waitUntil(() -> !v(l, R.id.telephone).isFocusable());
        return server.smsCode(MOBILE);
    }

    private static void login(LRPActivity l, String mobile, String password) {
        type(l, R.id.telephone, mobile);
        type(l, R.id.password, password);
        click(l, R.id.login);
    }

    private static void passwords(LRPActivity l, String p, String check) {
        type(l, R.id.password, p);
        type(l, R.id.password_check, check);
        click(l, R.id.submit);
    }

    /** Logs in from another device. */
    private static int login(String password) throws Exception {
        // Posts straight to login_url, bypassing the app, and returns the reply's code field,
        // which changePasswordFromSettings expects to be 0 on success.
        return post("login_url", new JSONObject().put("mobile", MOBILE).put("password", MD5.a(password)).toString(), "").getInt("code");
    }

    private void stranger() throws Exception {
        register(MOBILE);
        // Clears the app's saved user after registering, so the account exists but the app starts
        // logged out; commit writes synchronously before the test goes on.
        context().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Register; MainActivity then shows the user. */
    @Test
    public void registerLogsInAndMainShowsMobileAndPoints() {
        MainActivity m = main();
        LRPActivity l = lrp(m);
        String c = code(l, R.id.register);
        // Changes only the first digit, so the code is wrong yet still six digits, e.g. 123456
        // becomes 223456 and 654321 becomes 154321.
        type(l, R.id.verify_code, (c.charAt(0) == '1' ? "2" : "1") + c.substring(1));
        // The password fields must not appear for a wrong code.
        assertNull(v(l, R.id.password_check));
        type(l, R.id.verify_code, c);
        passwords(l, PASSWORD, PASSWORD);
        back(m, l);
        // A new account shows zero points.
        assertEquals(m.getString(R.string.user_points, 0), text(m, R.id.points));
    }

    /** A registered mobile and a code asked again within a minute are refused. */
    @Test
    public void registerRefusesRegisteredMobileAndFrequentCodes() throws Exception {
        stranger();
        LRPActivity l = lrp(main());
        askCode(l, R.id.register);
        // Refused because stranger already registered MOBILE.
        waitForToast(R.string.phone_has_registered);
        l.onBackPressed();
        idle();
        code(l, R.id.password_forget);
        l.onBackPressed();
        idle();
        // A second code for the same mobile right after the first one must be refused.
        askCode(l, R.id.password_forget);
        waitForToast(R.string.get_verify_code_frequently);
    }

    /** The verify screen is restored alone after a rotation; a code reply after leaving it is dropped. */
    @Test
    public void verifyScreenRestoredAloneLateReplyDropped() throws Exception {
        stranger();
        ActivityController<LRPActivity> c = Robolectric.buildActivity(LRPActivity.class).setup();
        click(c.get(), R.id.register);
        LRPActivity l = c.recreate().get();
        // Only one screen is restored, not the login screen beneath it.
        assertEquals(1, ((ViewGroup) l.findViewById(android.R.id.content)).getChildCount());
        type(l, R.id.telephone, MOBILE);
        AtomicInteger done = new AtomicInteger();
        // Counts finished requests so the test knows when the code reply arrived after the screen
        // closed.
        l.getRequestQueue().addRequestFinishedListener(r -> done.incrementAndGet());
        v(l, R.id.get_verify_code).performClick();
        l.onBackPressed();
        waitUntil(() -> done.get() == 1);
        idle();
        // The late reply must not produce any toast.
        assertNull(ShadowToast.getLatestToast());
    }

    /** Log in, after the local checks and the server's refusals. */
    @Test
    public void loginChecksLocallyThenLogsIn() throws Exception {
        stranger();
        MainActivity m = main();
        LRPActivity l = lrp(m);
        // Ten digits fail the mobile format before any request.
        login(l, "1234567890", PASSWORD);
        waitForToast(R.string.wrong_telephone_number);
        login(l, MOBILE, "");
        waitForToast(R.string.password_can_not_empty);
        login(l, MOBILE, "12345");
        waitForToast(R.string.password_length_min, 6);
        login(l, MOBILE, "12345678901234567");
        waitForToast(R.string.password_length_max, 16);
        // None of the local checks so far opened a loading dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // A well-formed but unregistered mobile reaches the server.
        login(l, "13900139000", PASSWORD);
        waitForToast(R.string.account_not_exist);
        login(l, MOBILE, PASSWORD + "x");
        waitForToast(R.string.account_password_error);
        login(l, MOBILE, PASSWORD);
        back(m, l);
    }

    /** Reset the password; the old one then fails and the new one logs in. */
    @Test
    public void resetPasswordReplacesOldOne() throws Exception {
        stranger();
        MainActivity m = main();
        LRPActivity l = lrp(m);
        type(l, R.id.verify_code, code(l, R.id.password_forget));
        // A forgot-password code leads to the reset title, not to registration.
        assertEquals(l.getString(R.string.reset), text(l, R.id.title));
        passwords(l, "newpass1", "newpass1");
        waitForToast(R.string.login_again);
        // After the reset, the stacked screens fall back to one.
        assertEquals(1, ((ViewGroup) l.findViewById(android.R.id.content)).getChildCount());
        login(l, MOBILE, PASSWORD);
        waitForToast(R.string.account_password_error);
        login(l, MOBILE, "newpass1");
        back(m, l);
    }

    /** Change the password from the settings. */
    @Test
    public void changePasswordFromSettings() throws Exception {
        MainActivity m = loggedIn();
        row(m.getWindow().getDecorView(), m.getString(R.string.setting));
        SettingActivity s = next(m, SettingActivity.class);
        row(s.getWindow().getDecorView(), s.getString(R.string.change_password));
        ChangePasswordActivity c = next(s, ChangePasswordActivity.class);
        type(c, R.id.old_password, PASSWORD);
        type(c, R.id.new_password, "newpass1");
        type(c, R.id.new_password_check, "newpass2");
        click(c, R.id.save);
        waitForToast(R.string.password_diff);
        // The mismatch is caught locally, so no dialog was opened.
        assertNull(ShadowDialog.getLatestDialog());
        type(c, R.id.old_password, "wrongpass");
        type(c, R.id.new_password_check, "newpass1");
        click(c, R.id.save);
        waitForToast(R.string.old_password_wrong);
        type(c, R.id.old_password, PASSWORD);
        click(c, R.id.save);
        waitUntil(c::isFinishing);
        // The new password works from outside the app.
        assertEquals(0, login("newpass1"));
    }

    /** The logged-in drawer's user name opens the user's info. */
    @Test
    public void userNameOpensUserInfo() throws Exception {
        MainActivity m = loggedIn();
        user(m);
        UserInfoActivity u = next(m, UserInfoActivity.class);
        // The user info screen fills in the mobile once its request returns.
        waitUntil(() -> MOBILE.equals(text(u, R.id.user_name)));
        assertEquals(u.getString(R.string.user_points, 0), text(u, R.id.points));
    }

    /** A 143 reply (session replaced elsewhere) asks to log in and clears the user. */
    @Test
    public void expiredSessionAsksToLogin() throws Exception {
        MainActivity m = loggedIn();
        // Logging in through login(String) gives the server a newer session than the one the app
        // holds.
        login(PASSWORD);
        user(m);
        next(m, UserInfoActivity.class);
        waitForToast(R.string.please_login);
        // The saved mobile is removed from the user preferences.
        assertFalse(context().getSharedPreferences("user", Context.MODE_PRIVATE).contains("mobile"));
    }

    /** With no server a login toasts network_error and the loading dialog goes away. */
    @Test
    public void noServerToastsNetworkError() {
        LRPActivity l = lrp(main());
        // Stopped after the login screen is open, so only the login request meets no server.
        server.stop();
        login(l, MOBILE, PASSWORD);
        waitForToast(R.string.network_error);
        // A loading dialog exists but is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
