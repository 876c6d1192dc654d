/*
 * Drives the registration, login, password-reset and password-change screens under Robolectric
 * against the test server and helpers inherited from AppTest. Each test fills fields by view id,
 * clicks, then waits for a toast, for the activity to finish or for the server to hold an SMS
 * code. Screens opened from LoginActivity are built from the intent it started for a result. Their
 * result is then handed back with receiveResult, because nothing else delivers it between
 * separately built activities. Outcomes are confirmed by posting to the server directly and
 * reading the returned code.
 */
package cn.privedor.uwayparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.privedor.uwayparking.activity.LoginActivity;
import cn.privedor.uwayparking.activity.PasswordChangeActivity;
import cn.privedor.uwayparking.activity.PasswordResetActivity;
import cn.privedor.uwayparking.activity.RegisterActivity;

import com.alipay.sdk.encrypt.MD5;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


public class OtherAccountTest extends AppTest {
    /**
     * Second account, so the login test can show that the saved mobile comes from the login itself
     * and not from the prefilled field.
     */
    private static final String OTHER = "13900139000";
    private static final String NEW_PASSWORD = "newpass1";

    /** The code button counts down and asks a code; registering returns through LoginActivity with request_code 1. */
    @Test
    public void registerReturnsThroughLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.string.register);
        // The register text view starts RegisterActivity for a result; its request code must be 1
        // for LoginActivity to pass request_code 1 back later.
        IntentForResult f = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1, f.requestCode);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, f.intent).setup().get();
        TextView code = reg.findViewById(R.id.code_btn);
        // Ten digits, one fewer than OTHER, so the click is refused with a toast and the button
        // keeps RegisterActivity as its listener.
        type(reg, R.id.mobile_et, "1380013800");
        code.performClick();
        waitForToast(R.string.wrong_telephone_number);
        assertSame(reg, shadowOf(code).getOnClickListener());
        type(reg, R.id.mobile_et, MOBILE);
        code.performClick();
        // The listener is removed while the countdown runs, so further taps cannot ask for another
        // code.
        assertNull(shadowOf(code).getOnClickListener());
        waitUntil(() -> server.smsCode(MOBILE) != null);
        idle(10);
        // After 10 idle seconds the label reads 50, and after 50 more it is restored. This fits a
        // countdown from 60 that ends after 60 seconds and then reattaches the listener.
        assertEquals(reg.getString(R.string.phone_code, 50), code.getText().toString());
        idle(50);
        assertEquals(reg.getString(R.string.get_verify_code), code.getText().toString());
        assertSame(reg, shadowOf(code).getOnClickListener());
        type(reg, R.id.password_et, PASSWORD);
        type(reg, R.id.identifier_code_et, server.smsCode(MOBILE));
        reg.findViewById(R.id.register_btn).performClick();
        waitUntil(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        // RegisterActivity's result is fed into LoginActivity's onActivityResult, which must
        // finish with RESULT_OK, request_code 1 and the registered mobile.
        shadowOf(login).receiveResult(f.intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("request_code", 0));
        assertEquals(MOBILE, shadowOf(login).getResultIntent().getStringExtra("mobile"));
        // The refused ten-digit number never reached the server, so no code exists for it.
        assertNull(server.smsCode("1380013800"));
    }

    /** Log in with accounts shared with LRPActivity: prefilled mobile, failures toasted, login saves mobile and token. */
    @Test
    public void loginSavesMobileAndToken() throws Exception {
        register(OTHER);
        register(MOBILE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // MOBILE was registered second and is what the field must show; OTHER is typed later to
        // prove that the login's own mobile is what gets saved.
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.login_phone_input)).getText().toString());
        View button = login.findViewById(R.id.login_button);
        type(login, R.id.login_password_input, "wrong123");
        button.performClick();
        waitForToast(R.string.account_password_error);
        // Never registered, so the server answers with the missing-account toast rather than the
        // wrong-password one.
        type(login, R.id.login_phone_input, "13700137000");
        button.performClick();
        waitForToast(R.string.account_not_exist);
        type(login, R.id.login_phone_input, OTHER);
        type(login, R.id.login_password_input, PASSWORD);
        button.performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        SharedPreferences user = context().getSharedPreferences("user", Context.MODE_PRIVATE);
        assertEquals(OTHER, user.getString("mobile", ""));
        JSONObject body = new JSONObject().put("mobile", OTHER).put("token", user.getString("token", ""));
        // A code of 0 from find_cars_url shows that the token saved in the user preferences is one
        // the server accepts for OTHER.
        assertEquals(0, post("find_cars_url", body.toString(), "").getInt("code"));
    }

    /** A code asked too soon and a wrong code are toasted; the right code resets and LoginActivity closes with request_code 3. */
    @Test
    public void resetReturnsThroughLogin() throws Exception {
        register(MOBILE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.string.password_forget);
        IntentForResult f = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(3, f.requestCode);
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, f.intent).setup().get();
        TextView code = reset.findViewById(R.id.get_identify_code_button);
        String old = server.smsCode(MOBILE);
        code.performClick();
        // register already produced a code for MOBILE, so the test waits until the stored code
        // differs from that one before taking the reset code.
        waitUntil(() -> !old.equals(server.smsCode(MOBILE)));
        String sms = server.smsCode(MOBILE);
        idle(60);
        // After 60 idle seconds the countdown is over and the label is restored, so this click
        // gets past the button and is refused only as too frequent.
        code.performClick();
        waitForToast(R.string.get_verify_code_frequently);
        assertEquals(reset.getString(R.string.get_verify_code), code.getText().toString());
        type(reset, R.id.login_password_input, NEW_PASSWORD);
        type(reset, R.id.login_confirm_password_input, NEW_PASSWORD);
        // The wrong code can never equal sms: "000000" is used when sms starts with 1, and
        // "111111" starts with 1 when sms does not.
        type(reset, R.id.login_identify_code_input, sms.startsWith("1") ? "000000" : "111111");
        reset.findViewById(R.id.fragment_submit).performClick();
        waitForToast(R.string.identify_code_wrong);
        type(reset, R.id.login_identify_code_input, sms);
        reset.findViewById(R.id.fragment_submit).performClick();
        waitUntil(reset::isFinishing);
        // Passes the reset screen's own result code rather than forcing RESULT_OK, so
        // LoginActivity's handling of that code is what gets tested.
        shadowOf(login).receiveResult(f.intent, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(3, shadowOf(login).getResultIntent().getIntExtra("request_code", 0));
        assertEquals(0, login(NEW_PASSWORD));
    }

    /** A wrong old password is toasted and the button comes back; the right one changes the password. */
    @Test
    public void changePasswordWithStoredToken() throws Exception {
        register(MOBILE);
        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        type(change, R.id.old_password, "wrong123");
        type(change, R.id.new_password, NEW_PASSWORD);
        type(change, R.id.new_password_check, NEW_PASSWORD);
        change.findViewById(R.id.save).performClick();
        waitForToast(R.string.old_password_wrong);
        type(change, R.id.old_password, PASSWORD);
        change.findViewById(R.id.save).performClick();
        waitForToast(R.string.new_password_save);
        assertTrue(change.isFinishing());
        // After the change the old password gets 142 and the new one gets 0 from the login
        // endpoint.
        assertEquals(142, login(PASSWORD));
        assertEquals(0, login(NEW_PASSWORD));
    }

    /**
     * Posts the mobile and MD5.a of the password to login_url and returns the response's code
     * field; 0 is what a successful login gives in these tests.
     */
    private int login(String password) throws Exception {
        return post("login_url", new JSONObject().put("mobile", MOBILE).put("password", MD5.a(password)).toString(), "").getInt("code");
    }

    /**
     * Advances the main looper's clock and runs every message due by then, so countdowns and
     * delays driven by handlers move on without real waiting.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, and the
     * first match is clicked; no match throws IndexOutOfBoundsException.
     */
    private static void tap(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }
}
