/*
 * Handles a failed car-list request by hiding the loading indicator and showing the network error
 * through the management activity.
 */
package cn.privedor.uwayparking.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CarListErrorListener implements Response.ErrorListener {
    private final CarManagementActivity activity;

    public CarListErrorListener(CarManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.progressBar.hide();
        activity.showVolleyError(error);
    }
}
