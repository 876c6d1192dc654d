/*
 * Shows the start and end coordinates of a route, passed in the launching intent's extras, as a
 * formatted description.
 */
package cn.privedor.uwayparking.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.privedor.uwayparking.R;

/**
 * 导航界面，显示导航引擎给出的路线
 */
public class BNavigatorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bnavigator);
        // A missing coordinate extra reads as 0.0. The format receives the start longitude and
        // latitude first, then the end longitude and latitude.
        Bundle route = getIntent().getExtras();
        ((TextView) findViewById(R.id.description)).setText(getString(R.string.navigation_route,
                route.getDouble("start_longitude"), route.getDouble("start_latitude"),
                route.getDouble("end_longitude"), route.getDouble("end_latitude")));
    }
}
