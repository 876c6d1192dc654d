/*
 * Handles a failed message refresh by stopping the pull-to-refresh animation, hiding the progress
 * bar and showing the network error.
 */
package cn.privedor.uwayparking.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CenterRefreshErrorListener implements Response.ErrorListener {
    private final CenterActivity activity;

    public CenterRefreshErrorListener(CenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.swipeRefresh.setRefreshing(false);
        activity.progressBar.hide();
        activity.showVolleyError(error);
    }
}
