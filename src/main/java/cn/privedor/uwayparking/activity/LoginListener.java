/*
 * Handles the login reply for the entered mobile number. The login button's handler is restored
 * first, so any outcome allows another attempt. On success the number and the returned token are
 * saved and the activity finishes with RESULT_OK; otherwise a message matching the code is shown.
 */
package cn.privedor.uwayparking.activity;

import android.app.Activity;
import android.content.Intent;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;
import cn.privedor.uwayparking.util.SavedMobileStore;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录结果：成功保存手机号和令牌后返回，失败提示原因
 */
public class LoginListener implements Response.Listener<JSONObject> {
    private final LoginActivity activity;
    private final String mobile;

    public LoginListener(LoginActivity activity, String mobile) {
        this.activity = activity;
        this.mobile = mobile;
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.loginButton.setOnClickListener(activity);
        try {
            int code = response.getInt("code");
            if (code == BaseActivity.REQUEST_SUCCESS) {
                // The token is read from data.token. If that field is absent, the exception skips
                // saving and the activity stays open.
                SavedMobileStore.save(activity, mobile, response.getJSONObject("data").getString("token"));
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            } else if (code == 102) {
                MyToast.show(activity, activity.getString(R.string.account_not_exist));
            } else if (code == 142) {
                MyToast.show(activity, activity.getString(R.string.account_password_error));
            } else {
                MyToast.show(activity, activity.getString(R.string.server_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
