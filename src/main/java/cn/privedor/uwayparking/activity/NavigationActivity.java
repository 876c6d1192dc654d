/*
 * Starts the Baidu navigation engine when the activity is created and shuts it down on destroy,
 * and offers startNavigation to launch guidance between two points. naviPoint turns bd09ll
 * coordinates into GCJ02 navigation points for that call. If the engine is not ready when
 * navigation is requested, the user is told and the engine is initialised again, so the caller
 * must try again later.
 */
package cn.privedor.uwayparking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MyToast;

import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;

public class NavigationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the external storage root as the working directory, or null when storage is not
        // mounted.
        BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(),
                null,getString(R.string.bai_du_key),
                null);
    }

    /**
     * 销毁数据及临时资源，退出应用时调用
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaiduNaviManager.getInstance().uninitEngine(this);
    }

    /**
     * 实现百度导航起始点导航
     *
     * @param start 起始点
     * @param end   目的地
     */
    public void startNavigation(BNaviPoint start, BNaviPoint end) {
        if (BaiduNaviManager.getInstance().checkEngineStatus(this))
            BaiduNaviManager.getInstance().launchNavigator(this,
                    start, // 起点（可指定坐标系）
                    end, // 终点（可指定坐标系）
                    2, // 算路方式
                    true, // 真实导航
                    1, // 在离线策略
                    new BaiduNaviManager.OnStartNavigationListener() { // 跳转监听
                        @Override
                        public void onJumpToNavigator(Bundle configParams) {
                            // The configuration bundle from the SDK is passed on unchanged as
                            // extras to BNavigatorActivity.
                            Intent intent = new Intent(getApplicationContext(), BNavigatorActivity.class);
                            intent.putExtras(configParams);
                            startActivity(intent);

                        }

                        @Override
                        public void onJumpToDownloader() {
                        }
                    });
        else {
            // Navigation is not launched on this path; another call is needed after the
            // re-initialisation.
            MyToast.show(this,getString(R.string.navigation_init_failed));
            BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(),
                    null,getString(R.string.bai_du_key),
                    null);
        }
    }

    /**
     * 百度经纬度（bd09ll，定位和停车场坐标所用）转为国测局坐标（GCJ02）的导航点
     *
     * @param longitude bd09ll 经度
     * @param latitude  bd09ll 纬度
     */
    public BNaviPoint naviPoint(double longitude, double latitude) {
        // Removes a fixed offset, then corrects the polar radius with a sine term and the angle
        // with a cosine term before converting back to Cartesian. Example: longitude 0.0065 and
        // latitude 0.006 give x = y = 0, z = 0 and theta = -0.000003, so the result is the point
        // (0, 0).
        double x = longitude - 0.0065, y = latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000 / 180);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000 / 180);
        return new BNaviPoint(z * Math.cos(theta), z * Math.sin(theta), "", BNaviPoint.CoordinateType.GCJ02);
    }

    /**
     * 通过设置应用中SD卡程序文件夹，获取SD卡sdcard路径
     */
    private String getSdcardDir() {
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }
}
