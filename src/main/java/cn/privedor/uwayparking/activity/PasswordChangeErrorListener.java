/*
 * On a failed password-change request, restores the submit button's click handler and shows the
 * network error.
 */
package cn.privedor.uwayparking.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PasswordChangeErrorListener implements Response.ErrorListener {
    private final PasswordChangeActivity activity;

    public PasswordChangeErrorListener(PasswordChangeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.submitButton.setOnClickListener(activity);
        activity.showVolleyError(error);
    }
}
