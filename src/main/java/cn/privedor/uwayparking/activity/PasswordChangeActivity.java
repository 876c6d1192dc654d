/*
 * Changes the signed-in user's password. The mobile and token come from SavedMobileStore, not from
 * input. Validation covers the saved mobile, the old password, and a new password that matches its
 * confirmation. Once it passes, both passwords are encoded and posted to the modify-password URL,
 * and listener classes given this activity handle the replies.
 */
package cn.privedor.uwayparking.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.InputValidator;
import cn.privedor.uwayparking.util.PasswordEncoder;
import cn.privedor.uwayparking.util.SavedMobileStore;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码
 */
public class PasswordChangeActivity extends BaseActivity implements View.OnClickListener {

  Button submitButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_password_change);

    submitButton = (Button) findViewById(R.id.save);
    submitButton.setOnClickListener(PasswordChangeActivity.this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.save:
        changePassword();  // 设置密码
        break;
    }
  }

  // 设置新密码
  private void changePassword() {
    // 获取手机号
    String mobile = SavedMobileStore.getMobile(PasswordChangeActivity.this);
    // 获取当前登录用户的令牌
    String token = SavedMobileStore.getToken(PasswordChangeActivity.this);
    // 取得输入值
    String oldPassword = ((EditText) findViewById(R.id.old_password)).getText().toString();
    String newPassword = ((EditText) findViewById(R.id.new_password)).getText().toString();
    String confirmPassword = ((EditText) findViewById(R.id.new_password_check)).getText().toString();
    // && stops at the first failed check, so later validators are not run. The saved mobile is
    // checked as well as the typed passwords.
    if (InputValidator.validateMobile(this, mobile)
        && InputValidator.validatePassword(this, oldPassword)
        && InputValidator.validatePasswordConfirm(this, newPassword, confirmPassword)) {  // 验证通过
      // With the listener removed, further taps on save do nothing, so the change is submitted
      // once from this screen.
      submitButton.setOnClickListener(null);

      JSONObject data = new JSONObject();
      try {
        data.put("mobile", mobile);
        data.put("token", token);
        // Old and new passwords are both sent through PasswordEncoder, the same encoding used at
        // login.
        data.put("oldpwd", PasswordEncoder.encode(oldPassword));
        data.put("newpwd", PasswordEncoder.encode(newPassword));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST,
          getString(R.string.modify_pwd_url), data.toString(),
          new PasswordChangeListener(this), new PasswordChangeErrorListener(this));
      getRequestQueue().add(postRequest);  // 向服务器提交密码更改
    }
  }
}
