/*
 * Handles the password-reset reply for the given mobile number. The reset button's handler is
 * restored first. On success the user is told to log in again, and the activity finishes with
 * RESULT_OK and the number under the mobile extra.
 */
package cn.privedor.uwayparking.activity;

import android.app.Activity;
import android.content.Intent;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码结果：成功后回到登录界面，失败提示原因
 */
public class PasswordResetListener implements Response.Listener<JSONObject> {
    private final PasswordResetActivity activity;
    private final String mobile;

    public PasswordResetListener(PasswordResetActivity activity, String mobile) {
        this.activity = activity;
        this.mobile = mobile;
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.resetButton.setOnClickListener(activity);
        try {
            int code = response.getInt("code");
            if (code == BaseActivity.REQUEST_SUCCESS) {
                MyToast.show(activity, activity.getString(R.string.login_again));
                // Unlike registration, no token is saved here, so the user still has to log in
                // with the new password.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("mobile", mobile));
                activity.finish();
            } else if (code == 102) {
                MyToast.show(activity, activity.getString(R.string.account_not_exist));
            } else if (code == 104) {
                MyToast.show(activity, activity.getString(R.string.identify_code_wrong));
            } else {
                MyToast.show(activity, activity.getString(R.string.server_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
