/*
 * Registration screen: the user enters a mobile number, password and verification code, and the
 * screen sends a code request and then a registration request as JSON POSTs through the shared
 * request queue. onCreate wires both buttons to this activity's onClick and pre-fills the mobile
 * field from SavedMobileStore. onClick dispatches by view id, and each action validates its input
 * first, only then detaching that button's click listener and queuing its request. The replies go
 * to separate listener objects that receive this activity. The countdown started by a code request
 * is cancelled in onDestroy.
 */
package cn.privedor.uwayparking.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.component.CodeCountdown;
import cn.privedor.uwayparking.util.AppVersionHelper;
import cn.privedor.uwayparking.util.InputValidator;
import cn.privedor.uwayparking.util.PasswordEncoder;
import cn.privedor.uwayparking.util.SavedMobileStore;
import cn.privedor.uwayparking.util.StringResolver;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A TextView rather than a Button; its click listener is removed once a code request passes
     * validation.
     */
    TextView codeButton;//验证码按钮

    Button submitButton;//提交按钮

    /**
     * Stays null until the first successful code request, which is why onDestroy checks it.
     */
    CodeCountdown countDownTimer;//计时器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        TextView regMobile = (TextView) findViewById(R.id.register_login_tv);
        regMobile.setText(StringResolver.resolve(this, R.string.register_login));
        regMobile.setOnClickListener(new LoginLinkClickListener(this));

        codeButton = (TextView) findViewById(R.id.code_btn);
        submitButton = (Button) findViewById(R.id.register_btn);
        codeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        String savedMobile = SavedMobileStore.getMobile(this);
        // The stored value is dereferenced with no null check, so a null here would throw; an
        // empty string just skips pre-filling.
        if (!savedMobile.isEmpty()) {
            EditText element = (EditText) findViewById(R.id.mobile_et);
            element.setText(savedMobile);
            // Puts the cursor after the pre-filled number so typing continues at the end.
            element.setSelection(savedMobile.length());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a timer that was actually started needs cancelling; otherwise the field is still
        // null.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener; any other id matches no case and does nothing.
        switch (v.getId()) {
            case R.id.code_btn:
                requestIdentifyCode();
                break;
            case R.id.register_btn:
                registerUser();
                break;
        }
    }

    private void requestIdentifyCode() {
        String mobile = ((EditText) findViewById(R.id.mobile_et)).getText().toString();
        // On failed validation nothing is changed, so the button stays clickable for another try.
        if (InputValidator.validateMobile(this, mobile)) {

            //点击验证码后，按钮失效并启动验证码倒计时
            codeButton.setOnClickListener(null);
            // Each successful request creates a new countdown and overwrites the reference, so
            // onDestroy cancels only the latest one.
            countDownTimer = new CodeCountdown(this, codeButton, R.string.phone_code);
            countDownTimer.start();
            codeButton.setTextColor(getResources().getColor(R.color.answer_a));

            JSONObject json = new JSONObject();

            // A JSONException is only printed, and the request is still sent with whatever fields
            // were added before it.
            try {
                json.put("mobile", mobile);
                json.put("type", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Request getIdentifyCodeRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.request_url_get_identify_code),
                    json.toString(), new IdentifyCodeResponseListener(this), new IdentifyCodeErrorListener(this));
            getRequestQueue().add(getIdentifyCodeRequest);
        }
    }

    private void registerUser() {
        String mobile = ((EditText) findViewById(R.id.mobile_et)).getText().toString();
        String password = ((EditText) findViewById(R.id.password_et)).getText().toString();
        String identifyCode = ((EditText) findViewById(R.id.identifier_code_et)).getText().toString();
        if (InputValidator.validateMobile(this, mobile)
                && InputValidator.validatePassword(this, password)
                && InputValidator.validateIdentifyCode(this, identifyCode)) {
            // Removed only after all three checks pass, so repeated taps cannot queue duplicate
            // registrations, while invalid input leaves the button usable.
            submitButton.setOnClickListener(null);

            //获取版本信息
            String ver = "";
            // If the version lookup throws, ver stays an empty string and registration still
            // proceeds.
            try {
                ver = AppVersionHelper.getVersionName(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //获取JPush注册ID
            String registrationID = JPushInterface.getRegistrationID(this);
            // org.json drops a key whose value is null, so the empty string keeps "device" in the
            // body.
            if (registrationID == null) {
                registrationID = "";
            }
            JSONObject json = new JSONObject();
            try {
                json.put("mobile", mobile);
                // The password goes out only in its PasswordEncoder form, never as the raw text.
                json.put("password", PasswordEncoder.encode(password));
                json.put("identifycode", identifyCode);
                json.put("ver", ver);
                json.put("device", registrationID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Request registerRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.request_url_register),
                    json.toString(), new RegisterResponseListener(this, mobile), new RegisterErrorListener(this));
            getRequestQueue().add(registerRequest);
        }
    }
}
