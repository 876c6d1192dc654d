/*
 * Handles the server reply to a car deletion. The popup menu that started the deletion is closed,
 * and on success the car list is requested again so the deleted car disappears.
 */
package cn.privedor.uwayparking.activity;

import android.widget.PopupWindow;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除车辆结果：成功关闭菜单并重新加载列表
 */
public class CarDeleteListener implements Response.Listener<JSONObject> {
    private final CarManagementActivity activity;
    private final PopupWindow window;

    public CarDeleteListener(CarManagementActivity activity, PopupWindow window) {
        this.activity = activity;
        this.window = window;
    }

    @Override
    public void onResponse(JSONObject response) {
        // Dismissed before parsing, so the menu closes whatever code comes back, even when the
        // reply cannot be parsed.
        window.dismiss();
        try {
            if (response.getInt("code") == BaseActivity.REQUEST_SUCCESS) {
                MyToast.show(activity, activity.getString(R.string.delete_success));
                // The list is refreshed from the server rather than by removing the row locally.
                activity.loadCars();
            } else {
                MyToast.show(activity, activity.getString(R.string.server_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
