/*
 * Resets a forgotten password using an SMS verification code. Getting a code validates the mobile,
 * starts a resend countdown on the get-code view, and posts the mobile with type 2. Submitting
 * validates the mobile, the matching passwords and the code, then posts the encoded password, push
 * registration id and code. Each action removes its own view's click listener before sending, and
 * the countdown is cancelled in onDestroy.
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
import cn.privedor.uwayparking.util.InputValidator;
import cn.privedor.uwayparking.util.PasswordEncoder;
import cn.privedor.uwayparking.util.SavedMobileStore;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码
 */
public class PasswordResetActivity extends BaseActivity implements View.OnClickListener {

  Button resetButton;
  TextView getCodeView;
  /**
   * Null until a code is requested, which is why onDestroy checks it before cancelling.
   */
  CodeCountdown countDownTimer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_password_reset);

    getCodeView = (TextView) findViewById(R.id.get_identify_code_button);
    resetButton = (Button) findViewById(R.id.fragment_submit);
    getCodeView.setOnClickListener(this);
    resetButton.setOnClickListener(this);

    // 电话号码不为空时显示
    String mobile = SavedMobileStore.getMobile(PasswordResetActivity.this);
    // Prefills the saved mobile, as LoginActivity does, with the cursor after it.
    if (!mobile.isEmpty()) {
      EditText mobileInput = (EditText) findViewById(R.id.login_phone_input);
      mobileInput.setText(mobile);
      mobileInput.setSelection(mobile.length());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancelled here so the countdown does not keep running after the screen is gone.
    if (countDownTimer != null) {
      // 关闭计时器
      countDownTimer.cancel();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.get_identify_code_button:
        requestCode();  // 请求验证码
        break;
      case R.id.fragment_submit:
        resetPassword();  // 重设密码
        break;
    }
  }

  // 请求短信验证码
  private void requestCode() {
    // 取得输入值
    String mobile = ((EditText) findViewById(R.id.login_phone_input)).getText().toString();
    if (InputValidator.validateMobile(this, mobile)) {  // 验证通过
      // Removing the listener stops repeat code requests from this view.
      getCodeView.setOnClickListener(null);

      // 创建计时器
      countDownTimer = new CodeCountdown(this, getCodeView, R.string.resend_code_remain);
      countDownTimer.start(); // 启动计时器
      getCodeView.setTextColor(getResources().getColor(R.color.darker_gray)); // 设置文字颜色

      JSONObject data = new JSONObject();
      try {
        data.put("mobile", mobile);
        data.put("type", 2);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.register_identify_url), data.toString(),
          new ResetCodeListener(this), new ResetCodeErrorListener(this));
      getRequestQueue().add(postRequest);  // 向服务器请求验证码
    }
  }

  // 重设密码
  private void resetPassword() {
    // 取得输入值
    String mobile = ((EditText) findViewById(R.id.login_phone_input)).getText().toString();
    String password = ((EditText) findViewById(R.id.login_password_input)).getText().toString();
    String confirmPassword = ((EditText) findViewById(R.id.login_confirm_password_input)).getText().toString();
    String identifyCode = ((EditText) findViewById(R.id.login_identify_code_input)).getText().toString();
    // Validation short-circuits, so a bad mobile stops the method before the password pair or the
    // code is checked.
    if (InputValidator.validateMobile(this, mobile)
        && InputValidator.validatePasswordConfirm(this, password, confirmPassword)
        && InputValidator.validateIdentifyCode(this, identifyCode)) {  // 验证通过
      resetButton.setOnClickListener(null);

      String deviceId = JPushInterface.getRegistrationID(this);
      // Falls back to an empty device id when no push registration id is available, as login does.
      if (deviceId == null) {
        deviceId = "";  // default device id - empty
      }

      JSONObject data = new JSONObject();
      try {
        data.put("mobile", mobile);
        data.put("password", PasswordEncoder.encode(password));
        data.put("device", deviceId);
        data.put("identifycode", identifyCode);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // PasswordResetListener receives the typed mobile along with this activity.
      JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.password_reset_url), data.toString(),
          new PasswordResetListener(this, mobile), new PasswordResetErrorListener(this));
      getRequestQueue().add(postRequest);  // 向服务器提交重置密码
    }
  }

}
