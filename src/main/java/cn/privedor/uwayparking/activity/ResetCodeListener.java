/*
 * Reads the code field of a reset-code reply. On REQUEST_SUCCESS it does nothing, so the countdown
 * keeps running; on any other code it toasts a reason and ends the countdown early.
 */
package cn.privedor.uwayparking.activity;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码验证码的请求结果：失败时提示原因并结束倒计时，验证码按钮恢复可用
 */
public class ResetCodeListener implements Response.Listener<JSONObject> {
    private final PasswordResetActivity activity;

    public ResetCodeListener(PasswordResetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code != BaseActivity.REQUEST_SUCCESS) {
                // Code 102 maps to account_not_exist and 103 to get_verify_code_frequently; every
                // other failure code shows server_error.
                if (code == 102) {
                    MyToast.show(activity, activity.getString(R.string.account_not_exist));
                } else if (code == 103) {
                    MyToast.show(activity, activity.getString(R.string.get_verify_code_frequently));
                } else {
                    MyToast.show(activity, activity.getString(R.string.server_error));
                }
                activity.countDownTimer.cancel();
                // onFinish is called by hand because cancel does not run it, and it is what puts
                // back the button's text, color and listener.
                activity.countDownTimer.onFinish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
