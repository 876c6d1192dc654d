/*
 * On a failed verification-code request, shows the error and ends the resend countdown at once.
 */
package cn.privedor.uwayparking.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class IdentifyCodeErrorListener implements Response.ErrorListener {
    private final RegisterActivity activity;

    public IdentifyCodeErrorListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.showVolleyError(error);
        activity.countDownTimer.cancel();
        // Cancelling a CountDownTimer does not run onFinish, so onFinish is called directly to
        // apply the end-of-countdown state.
        activity.countDownTimer.onFinish();
    }
}
