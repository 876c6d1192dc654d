/*
 * Handles a failed reset-code request: shows the error through the activity, then cancels the
 * countdown and calls its onFinish directly, since cancel alone stops the ticks without restoring
 * the button.
 */
package cn.privedor.uwayparking.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ResetCodeErrorListener implements Response.ErrorListener {
    private final PasswordResetActivity activity;

    public ResetCodeErrorListener(PasswordResetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.showVolleyError(error);
        activity.countDownTimer.cancel();
        activity.countDownTimer.onFinish();
    }
}
