/*
 * Handles the company-message refresh reply. Both loading indicators stop first, and then the
 * data.url of a successful reply is loaded into the activity's web view.
 */
package cn.privedor.uwayparking.activity;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公司消息刷新结果：停止刷新动画，成功时在WebView中打开消息页面
 */
public class CenterRefreshListener implements Response.Listener<JSONObject> {
    private final CenterActivity activity;

    public CenterRefreshListener(CenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        // Stopped before parsing, so neither indicator keeps running when the reply carries an
        // error code or cannot be parsed.
        activity.swipeRefresh.setRefreshing(false);
        activity.progressBar.hide();
        try {
            if (response.getInt("code") == BaseActivity.REQUEST_SUCCESS) {
                activity.loadWebPage(response.getJSONObject("data").getString("url"));
            } else {
                MyToast.show(activity, activity.getString(R.string.server_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
