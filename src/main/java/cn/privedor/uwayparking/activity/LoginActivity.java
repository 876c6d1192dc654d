/*
 * Signs a user in by mobile and password, and links to registration and password reset. A valid
 * form is sent as JSON with the encoded password, the app version and the push registration id.
 * LoginListener receives the typed mobile. Registration (request 1) and reset (request 3) are
 * started for a result. When either returns OK, this screen tags the returned intent with its
 * request code, passes it up as its own result and closes.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.AppVersionHelper;
import cn.privedor.uwayparking.util.InputValidator;
import cn.privedor.uwayparking.util.PasswordEncoder;
import cn.privedor.uwayparking.util.SavedMobileStore;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

  Button loginButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    loginButton = (Button) findViewById(R.id.login_button);
    loginButton.setOnClickListener(this);

    // 电话号码不为空时显示
    String mobile = SavedMobileStore.getMobile(LoginActivity.this);
    // getMobile must not return null here. An empty string means there is no saved number; a saved
    // one is prefilled with the cursor at its end.
    if (!mobile.isEmpty()) {
      EditText mobileInput = (EditText) findViewById(R.id.login_phone_input);
      mobileInput.setText(mobile);
      mobileInput.setSelection(mobile.length());
    }
  }

  /**
   * 注册或重置密码界面成功返回时，附上请求码后结束本界面
   *
   * @param requestCode 请求码
   * @param resultCode 结果码
   * @param data 传过来的数据
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Expects a non-null data intent on RESULT_OK, since extras are added to it directly. Other
    // request codes still pass it up, without a tag.
    if (resultCode == RESULT_OK) {
      // RegisterActivity
      if (requestCode == 1) {
        data.putExtra("request_code", 1);
        // PasswordResetActivity
      } else if (requestCode == 3) {
        data.putExtra("request_code", 3);
      }

      setResult(RESULT_OK, data);
      finish();
    }
  }

  /**
   * 跳转到重置密码界面
   */
  public void onPasswordForgetClickListener(View view) {
    // 跳转到重置密码界面
    startActivityForResult(new Intent(LoginActivity.this, PasswordResetActivity.class),
        3);
  }

  /**
   * 跳转到注册界面
   */
  public void onRegisterClickListener(View view) {
    // 跳转到注册界面
    startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class),
        1);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login_button:
        login();  // 登录系统
        break;
    }
  }

  /**
   * 登录系统
   */
  private void login() {
    // 取得输入值
    String mobile = ((EditText) findViewById(R.id.login_phone_input)).getText().toString();
    String password = ((EditText) findViewById(R.id.login_password_input)).getText().toString();

    // && stops at the first failed check, so the password is validated only after the mobile
    // passes.
    if (InputValidator.validateMobile(this, mobile)
        && InputValidator.validatePassword(this, password)) {  // 验证通过
      // Removing the click listener stops repeat taps from queuing a second login while this one
      // is sent.
      loginButton.setOnClickListener(null);

      String version;
      try {
        // A failed version lookup falls back to an empty version instead of blocking the login.
        version = AppVersionHelper.getVersionName(this);
      } catch (Exception e) {
        e.printStackTrace();
        version = "";
      }

      String deviceId = JPushInterface.getRegistrationID(this);
      // An empty device id is sent when no push registration id is available.
      if (deviceId == null) {
        deviceId = "";
      }

      JSONObject data = new JSONObject();
      try {
        data.put("mobile", mobile);
        data.put("password", PasswordEncoder.encode(password));
        data.put("ver", version);
        data.put("device", deviceId);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.login_url), data.toString(),
          new LoginListener(LoginActivity.this, mobile), new LoginErrorListener(this));
      getRequestQueue().add(postRequest);
    }
  }
}
