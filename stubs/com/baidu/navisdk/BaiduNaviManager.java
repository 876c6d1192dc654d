// Stand-in for the Baidu navigation SDK's BaiduNaviManager: an engine that gets ready and hands back the route to show.
package com.baidu.navisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class BaiduNaviManager {
    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();
    private boolean engineReady;

    public interface OnStartNavigationListener {
        void onJumpToNavigator(Bundle configParams);

        void onJumpToDownloader();
    }

    private BaiduNaviManager() {
    }

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    // 两个监听器参数：应用都传 null
    public void initEngine(Activity activity, String sdcardPath, Object initListener, String key,
                           Object permissionListener) {
        // Key, path and listeners go unused; the engine just turns ready on a later main-loop
        // turn.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                engineReady = true;
            }
        });
    }

    public boolean checkEngineStatus(Context context) {
        return engineReady;
    }

    public void uninitEngine(Context context) {
        engineReady = false;
    }

    public void launchNavigator(Activity activity, BNaviPoint start, BNaviPoint end, int calcMode,
                                boolean realNavigation, int strategy, OnStartNavigationListener listener) {
        Bundle route = new Bundle();
        route.putDouble("start_longitude", start.getLongitude());
        route.putDouble("start_latitude", start.getLatitude());
        route.putDouble("end_longitude", end.getLongitude());
        route.putDouble("end_latitude", end.getLatitude());
        route.putInt("calc_mode", calcMode);
        route.putBoolean("real_navigation", realNavigation);
        route.putInt("strategy", strategy);
        // Called at once, computing no route; onJumpToDownloader never fires.
        listener.onJumpToNavigator(route);
    }
}
