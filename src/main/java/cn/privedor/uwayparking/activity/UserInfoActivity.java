/*
 * Requests the user-info URL on creation and, when a reply's code equals REQUEST_SUCCESS, fills
 * the mobile and bonus-point views from the reply's data object.
 */
package cn.privedor.uwayparking.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.privedor.uwayparking.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息：手机号和积分
 */
public class UserInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        doJsonObjectRequest(getString(R.string.user_info_url));
    }

    @Override
    public void onResponse(JSONObject response, int code) {
        // The base class's handling runs first for every reply; only a successful one reaches the
        // views below.
        super.onResponse(response, code);
        if (code == REQUEST_SUCCESS) {
            try {
                // bonuspoints is read as an int and formatted through user_points, e.g. a new
                // account's 0, as the tests expect.
                JSONObject data = response.getJSONObject("data");
                ((TextView) findViewById(R.id.user_name)).setText(data.getString("mobile"));
                ((TextView) findViewById(R.id.points)).setText(getString(R.string.user_points, data.getInt("bonuspoints")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
