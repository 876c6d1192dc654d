/*
 * On a failed password-reset request, restores the reset button's click handler and shows the
 * network error.
 */
package cn.privedor.uwayparking.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PasswordResetErrorListener implements Response.ErrorListener {
    private final PasswordResetActivity activity;

    public PasswordResetErrorListener(PasswordResetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.resetButton.setOnClickListener(activity);
        activity.showVolleyError(error);
    }
}
