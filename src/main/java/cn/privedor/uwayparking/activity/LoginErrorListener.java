/*
 * On a failed login request, restores the login button's click handler and shows the network
 * error.
 */
package cn.privedor.uwayparking.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LoginErrorListener implements Response.ErrorListener {
    private final LoginActivity activity;

    public LoginErrorListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.loginButton.setOnClickListener(activity);
        activity.showVolleyError(error);
    }
}
