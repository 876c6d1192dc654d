/*
 * Handles the registration reply. The submit handler is restored first. On success the number and
 * the returned token are saved, and the activity finishes with RESULT_OK and the number under the
 * mobile extra. Known failure codes show their own messages.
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
 * 注册结果：成功即登录并返回登录界面，失败提示原因
 */
public class RegisterResponseListener implements Response.Listener<JSONObject> {
    private final RegisterActivity activity;
    private final String mobile;

    public RegisterResponseListener(RegisterActivity activity, String mobile) {
        this.activity = activity;
        this.mobile = mobile;
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.submitButton.setOnClickListener(activity);
        try {
            int code = response.getInt("code");
            if (code == BaseActivity.REQUEST_SUCCESS) {
                // Saved the same way LoginListener saves it, so a new account is signed in without
                // a separate login.
                SavedMobileStore.save(activity, mobile, response.getJSONObject("data").getString("token"));
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("mobile", mobile));
                activity.finish();
            } else if (code == 101) {
                MyToast.show(activity, activity.getString(R.string.phone_has_registered));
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
