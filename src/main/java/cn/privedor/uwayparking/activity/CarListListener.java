/*
 * Turns the car-list reply into row maps for the management screen. On success the activity's car
 * list is emptied and refilled in place, and then the adapter is told to redraw. cartype and
 * status are stored as Integer because CarViewBinder casts them to int to index string arrays.
 */
package cn.privedor.uwayparking.activity;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Response;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆列表结果：在原列表中替换车辆，cartype和status保存为Integer
 */
public class CarListListener implements Response.Listener<JSONObject> {
    private final CarManagementActivity activity;

    public CarListListener(CarManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        // Hidden first, so the indicator stops on every reply, including replies that cannot be
        // parsed.
        activity.progressBar.hide();
        try {
            int code = response.getInt("code");
            if (code == BaseActivity.REQUEST_SUCCESS) {
                // Cleared only on a success code; any other code keeps the cars already shown.
                activity.carList.clear();
                JSONArray cars = response.getJSONArray("data");
                for (int i = 0; i < cars.length(); i++) {
                    JSONObject car = cars.getJSONObject(i);
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("licenseplate", car.getString("licenseplate"));
                    item.put("vin", car.getString("vin"));
                    // Kept numeric for the binder; for example, a cartype of 1 selects entry 1 of
                    // car_types.
                    item.put("cartype", car.getInt("cartype"));
                    item.put("status", car.getInt("status"));
                    item.put("explainmessage", car.getString("explainmessage"));
                    activity.carList.add(item);
                }
                activity.adapter.notifyDataSetChanged();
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
