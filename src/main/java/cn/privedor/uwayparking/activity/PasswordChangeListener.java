/*
 * Handles the password-change reply. The submit handler is restored first, so another attempt is
 * possible. Success shows a confirmation and closes the screen, and each known error code maps to
 * its own message.
 */
package cn.privedor.uwayparking.activity;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码结果：成功提示并关闭界面，失败提示原因
 */
public class PasswordChangeListener implements Response.Listener<JSONObject> {
    private final PasswordChangeActivity activity;

    public PasswordChangeListener(PasswordChangeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.submitButton.setOnClickListener(activity);
        try {
            int code = response.getInt("code");
            if (code == BaseActivity.REQUEST_SUCCESS) {
                MyToast.show(activity, activity.getString(R.string.new_password_save));
                activity.finish();
            } else if (code == 142) {
                MyToast.show(activity, activity.getString(R.string.old_password_wrong));
            } else if (code == BaseActivity.USER_NOT_LOGIN) {
                MyToast.show(activity, activity.getString(R.string.please_login));
            } else {
                MyToast.show(activity, activity.getString(R.string.server_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
