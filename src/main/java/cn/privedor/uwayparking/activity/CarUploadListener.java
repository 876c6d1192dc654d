/*
 * Handles the reply to uploading a car's details. Success shows a message and reloads the list.
 * Code 144 means the plate is already bound to other phone numbers: the car's details and the
 * numbers from the reply are handed to the licensing appeals screen, which is started with request
 * code 2. Any other code shows a server error.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.widget.PopupWindow;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传车辆结果：成功重新加载列表；车牌已被其他手机号绑定时打开车辆申诉（请求码2）
 */
public class CarUploadListener implements Response.Listener<JSONObject> {
    private static final int PLATE_HELD = 144;
    private static final int APPEALS_REQUEST_CODE = 2;
    private final CarManagementActivity activity;
    private final String licensePlate;
    private final int carType;
    private final String vin;
    private final PopupWindow window;

    public CarUploadListener(CarManagementActivity activity, String licensePlate, int carType, String vin, PopupWindow window) {
        this.activity = activity;
        this.licensePlate = licensePlate;
        this.carType = carType;
        this.vin = vin;
        this.window = window;
    }

    @Override
    public void onResponse(JSONObject response) {
        // Closed before parsing, so the menu goes away on every reply.
        window.dismiss();
        try {
            int code = response.getInt("code");
            if (code == BaseActivity.REQUEST_SUCCESS) {
                MyToast.show(activity, activity.getString(R.string.upload_success));
                activity.loadCars();
            } else if (code == PLATE_HELD) {
                Intent intent = new Intent(activity, LicensingAppealsActivity.class);
                // Type 2 is sent to the appeals screen together with the plate, type and VIN that
                // were captured when this listener was built.
                intent.putExtra("type", 2);
                intent.putExtra("licenseplate", licensePlate);
                intent.putExtra("cartype", carType);
                intent.putExtra("vin", vin);
                // The bound numbers travel as the JSON array's string form, because an Intent
                // extra cannot carry a JSONArray directly.
                intent.putExtra("mobiles", response.getJSONObject("data").getJSONArray("mobiles").toString());
                // Started on the activity, so the appeals result returns to the car management
                // screen under request code 2.
                activity.startActivityForResult(intent, APPEALS_REQUEST_CODE);
            } else {
                MyToast.show(activity, activity.getString(R.string.server_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
