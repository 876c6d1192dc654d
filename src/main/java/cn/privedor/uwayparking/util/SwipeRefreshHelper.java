/*
 * Prepares a refresh layout for an activity that loads its list in onRefresh.
 */
package cn.privedor.uwayparking.util;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import cn.privedor.uwayparking.R;

public class SwipeRefreshHelper {

    /**
     * 设置与其他列表相同的刷新配色，并像下拉一样开始第一次加载
     *
     * @param activity 实现了OnRefreshListener的界面
     */
    public static void init(Activity activity, SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        // setRefreshing only shows the spinner without calling the listener, so onRefresh is
        // invoked directly; the activity must implement OnRefreshListener or the cast throws.
        swipeRefreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh();
    }
}
