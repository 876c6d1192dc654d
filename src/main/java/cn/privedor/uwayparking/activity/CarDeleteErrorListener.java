/*
 * Handles a failed car-deletion request by passing the network error to the car management
 * screen's shared error display; the popup menu is not dismissed here.
 */
package cn.privedor.uwayparking.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CarDeleteErrorListener implements Response.ErrorListener {
    private final CarManagementActivity activity;

    public CarDeleteErrorListener(CarManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.showVolleyError(error);
    }
}
