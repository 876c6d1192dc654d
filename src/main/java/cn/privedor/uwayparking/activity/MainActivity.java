/*
 * Runs the app's home screen: a Baidu map centred on the device, nearby car parks drawn as markers
 * showing their free spaces, a side drawer for account pages, and popups for a chosen car park.
 * The first location fix after startup or a reset places the user's dot. It also reverse-geocodes
 * the address into the header, may start an offline map for the city, and starts a timer that
 * posts the last known coordinates for nearby parking every 10 seconds. Each successful reply
 * replaces parkingInfos and redraws the markers. Tapping a marker records its index and the array
 * it came from, which the detail and navigation buttons read later. Lifecycle methods cancel and
 * rebuild the timer, pause a running offline download, and release the map, geocoder and location
 * client.
 */
package cn.privedor.uwayparking.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.privedor.uwayparking.R;
import cn.privedor.uwayparking.util.MySpannableString;

import com.android.volley.Request;
import com.android.volley.Response;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.BNaviPoint;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends NavigationActivity implements BDLocationListener, MKOfflineMapListener, BaiduMap.OnMarkerClickListener, OnGetGeoCoderResultListener {

    /**
     * Request codes let onActivityResult tell whether the login/registration screen or the address
     * search has returned.
     */
    private static final int LOGIN_REQUEST_CODE = 0x09;
    private static final int ADDRESS_SEARCH_CODE = 10;
    private DrawerLayout drawerLayout;

    /**
     * When true, the next location fix is applied to the map and starts the refresh timer. It is
     * cleared at once, so later periodic fixes are ignored until onResetClickListener sets it
     * again.
     */
    private boolean isRequestLocate = true;
    /**
     * City code of the last offline map requested; 0 means none yet, and onPause then skips the
     * offline download check.
     */
    private int cityID = 0;
    private LocationClient locationClient;

    private MapView mapView = null;

    private BaiduMap baiduMap = null;

    private MKOfflineMap mkOfflineMap;
    /**
     * Offline maps the SDK knew of at startup, never null after initBaiDuMap; loadOfflineMap scans
     * it to decide whether Wi-Fi is required.
     */
    private ArrayList<MKOLUpdateElement> localMapList;

    private Timer refreshParkingTimer;
    private static final int PARKING_DATA_REFRESH_SPAN = 10000;

    private GeoCoder geoCoder;
    private TextView address;

    /**
     * Centre for the next nearby-parking query. It is set by a location fix or by an address
     * chosen in SearchActivity, and read by the timer task and the list button.
     */
    private double lastLatitude;
    private double lastLongtitude;
    private static final float SCALE_LEVEL = 16;

    /**
     * Latest nearby car parks from the server; marker indexes refer into the array that was
     * current when they were drawn.
     */
    private JSONArray parkingInfos = new JSONArray();

    /**
     * Overwritten for every marker in showParking, so it only holds the icon built last.
     */
    private BitmapDescriptor bitmapDescriptor;

    /**
     * Index of the tapped marker within selectedParkingInfos.
     */
    private int position;
    // The array that the selected marker was drawn from; a later refresh replaces parkingInfos.
    private JSONArray selectedParkingInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        address = (TextView) findViewById(R.id.address);
        initToolbar();
        // Starts location updates; the first fix arrives through onReceiveLocation.
        initBaiDuMap();
        // Fills the drawer header and checks parking records from the server if a mobile number is
        // stored.
        login();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Zero content insets let the toolbar's custom layout start at the very left edge.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
    }

    private void initBaiDuMap() {
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        // getLocationData stays null until onReceiveLocation sets data, and several buttons test
        // or read it.
        baiduMap.setMyLocationEnabled(true);
        baiduMap.setOnMarkerClickListener(this);

        locationClient = new LocationClient(getApplicationContext());
        locationClient.setLocOption(initLocationOption());
        locationClient.registerLocationListener(this);
        // Fixes then arrive about every 3 seconds under the options below, each delivered to
        // onReceiveLocation.
        locationClient.start();

        mkOfflineMap = new MKOfflineMap();
        mkOfflineMap.init(this);
        localMapList = mkOfflineMap.getAllUpdateInfo();
        // A null result is replaced by an empty list so loadOfflineMap can iterate without a null
        // check.
        if (localMapList == null) {
            localMapList = new ArrayList<>();
        }

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
    }

    private LocationClientOption initLocationOption() {
        LocationClientOption locationClientOption = new LocationClientOption();
        locationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Asks for a fix every 3000 ms in bd09ll coordinates, the system the map uses, with
        // address and device direction included.
        locationClientOption.setScanSpan(3000);
        locationClientOption.setOpenGps(true);
        locationClientOption.setCoorType("bd09ll");
        locationClientOption.setIsNeedAddress(true);
        locationClientOption.setNeedDeviceDirect(true);
        return locationClientOption;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Rebuilds the timer only if one existed before, so resuming before the first fix sends no
        // query around the initial 0,0 coordinates.
        resumeRefreshParkingTimer();
        // Resets the drawer header to the login prompt when no mobile number is stored.
        updateLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseRefreshParkingTimer();
        // A download is paused only for the city last requested, and only while the SDK reports it
        // as still downloading.
        if (cityID != 0) {
            MKOLUpdateElement mkolUpdateElement = mkOfflineMap.getUpdateInfo(cityID);
            if (mkolUpdateElement != null && mkolUpdateElement.status == MKOLUpdateElement.DOWNLOADING) {
                mkOfflineMap.pause(cityID);
            }
        }
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // baiduMap is set to null below so that showParking, if a late server reply still reaches
        // it, skips drawing.
        geoCoder.destroy();
        locationClient.stop();
        mkOfflineMap.destroy();
        mapView.onDestroy();
        baiduMap = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled login or search, change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == LOGIN_REQUEST_CODE) {
                login();
            } else if (requestCode == ADDRESS_SEARCH_CODE) {
                if (data != null) {
                    // Missing extras fall back to 0. The searched point also becomes the centre
                    // for the next timer query and for the list screen.
                    lastLatitude = data.getDoubleExtra("latitude", 0);
                    lastLongtitude = data.getDoubleExtra("longitude", 0);
                    moveToPosition(new LatLng(lastLatitude, lastLongtitude), SCALE_LEVEL);
                }
            }
        }
    }

    /**
     * Asks the server for the user's parking records. An empty array, a non-success code or a
     * first record that has a lefttime field shows nothing.
     */
    private void requestParkingRecord() {
        JSONObject body = new JSONObject();
        try {
            body.put("mobile", getUserMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doJsonObjectRequest(Request.Method.POST, getString(R.string.order_record_url), body.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("onResponse", response.toString());
                        try {
                            int code = response.getInt("code");
                            if (code == REQUEST_SUCCESS) {
                                JSONArray jsonArray = response.getJSONArray("data");
                                // Only the first record is examined: if its object lacks a
                                // lefttime key, the dialog opens with that record's id.
                                if (jsonArray.length() != 0 && !jsonArray.getJSONObject(0).has("lefttime")) {
                                    popParkingDialog(jsonArray.getJSONObject(0).getString("id"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, this);
    }

    /**
     * Full-width dialog whose button opens ParkingNowActivity for the given record id and then
     * cancels the dialog.
     */
    private void popParkingDialog(final String id) {
        final Dialog dialog = new Dialog(this, R.style.noTitleDialog);
        dialog.setContentView(R.layout.parking_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        dialog.findViewById(R.id.check_parking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ParkingNowActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Fetches the stored user's info. On success it shows the bonus points and mobile number in
     * the drawer, then checks parking records; any other code clears the stored user info. Sends
     * nothing when no mobile number is stored.
     */
    private void login() {
        if (!getUserMobile().isEmpty()) {
            JSONObject body = new JSONObject();
            try {
                body.put("mobile", getUserMobile());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            doJsonObjectRequest(Request.Method.POST, getString(R.string.user_info_url), body.toString(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                if (code == REQUEST_SUCCESS) {
                                    int point = response.getJSONObject("data").getInt("bonuspoints");
                                    ((TextView) findViewById(R.id.points)).setText(getString(R.string.user_points, point));
                                    ((TextView) findViewById(R.id.user_name)).setText(getUserMobile());
                                    requestParkingRecord();
                                } else {
                                    clearUserInfo();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, this);
        }
    }

    /**
     * Only handles the logged-out case; a logged-in header is left as login last set it.
     */
    private void updateLogin() {
        if (getUserMobile().isEmpty()) {
            ((TextView) findViewById(R.id.points)).setText("");
            ((TextView) findViewById(R.id.user_name)).setText(getString(R.string.login_or_register));
        }
    }

    /**
     * The home_user button opens the drawer. Any other view wired to this handler is the account
     * entry: it opens login when no mobile number is stored and the user info screen otherwise.
     */
    public void onUserClickListener(View view) {
        if (view.getId() == R.id.home_user) {
            drawerLayout.openDrawer(Gravity.START);
        } else {
            if (getUserMobile().isEmpty()) {
                startActivityForResult(new Intent(this, LRPActivity.class), LOGIN_REQUEST_CODE);
            } else {
                startActivity(new Intent(this, UserInfoActivity.class));
            }
        }
    }

    public void onSearchClickListener(View view) {
        startActivityForResult(new Intent(this, SearchActivity.class), ADDRESS_SEARCH_CODE);
    }

    /**
     * Does nothing until a fix has been set on the map. The coordinates passed are the current
     * query centre, which may be a searched address rather than the device.
     */
    public void onListToggleClickListener(View view) {
        if (baiduMap.getLocationData() != null) {
            Intent intent = new Intent(this, ParkingListActivity.class);
            intent.putExtra("latitude", lastLatitude);
            intent.putExtra("longitude", lastLongtitude);
            startActivity(intent);
        }
    }

    /**
     * With a fix already on the map it pans there at the current zoom. Without one it re-arms
     * isRequestLocate and starts the client, so the next fix is applied as at startup.
     */
    public void onResetClickListener(View view) {
        MyLocationData myLocationData = baiduMap.getLocationData();
        if (myLocationData != null) {
            moveToPosition(new LatLng(myLocationData.latitude, myLocationData.longitude));
        } else {
            isRequestLocate = true;
            locationClient.start();
        }
    }

    public void onMyCarClickListener(View view) {
        startActivityWithCheckLogin(new Intent(this, MyCarActivity.class));
    }

    public void onCouponClickListener(View view) {
        startActivityWithCheckLogin(new Intent(this, CouponActivity.class));
    }

    public void onVisitorManageClickListener(View view) {
        startActivityWithCheckLogin(new Intent(this, VisitorActivity.class));
    }

    public void onParkRecordClickListener(View view) {
        startActivityWithCheckLogin(new Intent(this, ParkingRecordActivity.class));
    }

    public void onOnlinePayClickListener(View view) {
        startActivityWithCheckLogin(new Intent(this, OnlinePayActivity.class));
    }

    public void onOnlinePayRecordClickListener(View view) {
        startActivityWithCheckLogin(new Intent(this, OnlinePayRecordActivity.class));
    }

    public void onMessageClickListener(View view) {
        startActivityWithCheckLogin(new Intent(this, MessageActivity.class));
    }

    public void onSettingClickListener(View view) {
        startActivityWithCheckLogin(new Intent(this, SettingActivity.class));
    }

    /**
     * Shared gate for the drawer entries: without a stored mobile number the login screen opens
     * for a result instead, and the requested screen is not opened afterwards.
     */
    public void startActivityWithCheckLogin(Intent intent) {
        if (getUserMobile().isEmpty()) {
            startActivityForResult(new Intent(this, LRPActivity.class), LOGIN_REQUEST_CODE);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        if (bdLocation != null && mapView != null) {
            // One fix is applied per request; the fixes that keep arriving every 3 s are dropped
            // here.
            if (isRequestLocate) {
                isRequestLocate = false;
                MyLocationData myLocationData = new MyLocationData.Builder()
                        .accuracy(bdLocation.getRadius())
                        .direction(100)
                        .latitude(bdLocation.getLatitude())
                        .longitude(bdLocation.getLongitude())
                        .build();
                baiduMap.setMyLocationData(myLocationData);
                // The city code arrives as a string. Only a code differing from cityID calls
                // loadOfflineMap, so moving within one city starts nothing new.
                if (bdLocation.getCityCode() != null &&
                        Integer.parseInt(bdLocation.getCityCode()) != cityID) {
                    cityID = Integer.parseInt(bdLocation.getCityCode());
                    loadOfflineMap(cityID);
                }
                LatLng myLocation = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                // The answer arrives asynchronously in onGetReverseGeoCodeResult, which writes the
                // address header.
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(myLocation));
                moveToPosition(myLocation, SCALE_LEVEL);
                // The coordinates are stored before the timer starts because its first run, with
                // zero delay, reads them at once.
                lastLatitude = bdLocation.getLatitude();
                lastLongtitude = bdLocation.getLongitude();
                startRefreshParkingTimer();
            }
        }
    }

    /**
     * Restarts the timer only if an earlier location fix created one.
     */
    private void resumeRefreshParkingTimer() {
        if (refreshParkingTimer != null) {
            startRefreshParkingTimer();
        }
    }

    private void startRefreshParkingTimer() {
        // A new Timer is created each time because a cancelled java.util.Timer cannot be scheduled
        // again; pauseRefreshParkingTimer cancels it and onResume builds a fresh one here. A timer
        // still running (a fix that came while paused, or after a reset) is cancelled first.
        pauseRefreshParkingTimer();
        refreshParkingTimer = new Timer();
        TimerTask refreshParkingTimerTask = new TimerTask() {
            @Override
            public void run() {
                getNearByParkingInfo(lastLatitude, lastLongtitude);
            }
        };
        // Delay 0 and period 10000 ms mean a query goes out at once, then at 10 s, 20 s and so on,
        // on the timer's own thread.
        refreshParkingTimer.schedule(refreshParkingTimerTask, 0, PARKING_DATA_REFRESH_SPAN);
    }

    /**
     * Cancels without clearing the field, so resumeRefreshParkingTimer still sees that a timer
     * existed and builds a new one.
     */
    private void pauseRefreshParkingTimer() {
        if (refreshParkingTimer != null) {
            refreshParkingTimer.cancel();
        }

    }

    /**
     * Pans while keeping the current zoom level.
     */
    public void moveToPosition(LatLng latLng) {
        moveToPosition(latLng, baiduMap.getMapStatus().zoom);
    }

    /**
     * Animates centre and zoom together; SCALE_LEVEL 16 is used after a location fix or a search.
     */
    public void moveToPosition(LatLng latLng, float scaleLevel) {
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(latLng, scaleLevel);
        baiduMap.animateMapStatus(mapStatusUpdate);
    }

    /**
     * Offline download progress events are not handled.
     */
    @Override
    public void onGetOfflineMapState(int type, int state) {
    }

    /**
     * A city among the offline maps known at startup is started whatever the network. A city not
     * in that list starts only when Wi-Fi is connected, so on mobile data it downloads nothing.
     */
    public void loadOfflineMap(int cityID) {
        this.cityID = cityID;
        boolean isDownloaded = false;
        for (int i = 0; i < localMapList.size(); i++) {
            if (localMapList.get(i).cityID == cityID) {
                isDownloaded = true;
                break;
            }
        }
        if (isDownloaded) {
            mkOfflineMap.start(cityID);
        } else {
            if (isWIFIConn()) {
                mkOfflineMap.start(cityID);
            }
        }
    }

    /**
     * Reports whether the Wi-Fi network is connected; mobile data counts as not connected.
     */
    private boolean isWIFIConn() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info.isConnected();
    }

    /**
     * Runs on the timer thread. The body carries the centre coordinates and a fixed distance value
     * of 10. A success code replaces parkingInfos with the reply's data array and redraws it; any
     * other code leaves the old markers.
     */
    private void getNearByParkingInfo(Double latitude, Double longitude) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lat", latitude);
            jsonObject.put("lng", longitude);
            jsonObject.put("distance", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doJsonObjectRequest(Request.Method.POST, getString(R.string.parking_url), jsonObject.toString(),
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("onResponse", response.toString());
                try {
                    int code = response.getInt("code");
                    if (code == REQUEST_SUCCESS) {
                        parkingInfos = response.getJSONArray("data");
                        showParking(parkingInfos);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Clears every overlay, including the previous reply's markers, then adds one marker per car
     * park with its availablespace count as the label. The bundle stores the loop index, which
     * still matches the array even when an earlier malformed entry is skipped.
     */
    private void showParking(JSONArray jsonArray) {
        if (baiduMap != null) {
            baiduMap.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    JSONObject coordinate = jsonObject.getJSONObject("coordinates");
                    LatLng latLng = new LatLng(coordinate.getDouble("lat"), coordinate.getDouble("lng"));
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", i);
                    LinearLayout makerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.marker, null);
                    TextView marker = (TextView) makerLayout.findViewById(R.id.marker);
                    marker.setText(jsonObject.getInt("availablespace") + "");
                    bitmapDescriptor = BitmapDescriptorFactory.fromView(makerLayout);
                    MarkerOptions markerOptions = new MarkerOptions().icon(bitmapDescriptor).position(latLng).extraInfo(bundle);
                    baiduMap.addOverlay(markerOptions);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        moveToPosition(marker.getPosition());
        // position is the index that onParkingDetailClickListener and onNavigationClickListener
        // read later from selectedParkingInfos, the array this marker was drawn from.
        position = marker.getExtraInfo().getInt("position");
        // Pinning the array here keeps position valid for the buttons even if a timer reply swaps
        // parkingInfos before they are pressed.
        selectedParkingInfos = parkingInfos;
        try {
            // The popup is built from the same array that selectedParkingInfos now holds.
            popSelectParking(parkingInfos.getJSONObject(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Passes the device position from the map and the selected car park's JSON, as a string, to
     * the detail screen.
     */
    public void onParkingDetailClickListener(View view) {
        try {
            Intent intent = new Intent();
            intent.setClass(this, ParkingDetailActivity.class);
            intent.putExtra("latitude", baiduMap.getLocationData().latitude);
            intent.putExtra("longitude", baiduMap.getLocationData().longitude);
            intent.putExtra("parking_data", selectedParkingInfos.getJSONObject(position).toString());
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the popup with name, address, price and the straight-line distance from the device in
     * whole metres. The int cast truncates, so 152.8 m shows as 152.
     */
    public void popSelectParking(JSONObject parking) {
        View popupView = getLayoutInflater().inflate(R.layout.pop_parking_item, null);
        try {
            int distance = (int) DistanceUtil.getDistance(
                    new LatLng(baiduMap.getLocationData().latitude, baiduMap.getLocationData().longitude),
                    new LatLng(parking.getJSONObject("coordinates").getDouble("lat"),
                            parking.getJSONObject("coordinates").getDouble("lng")));
            ((TextView) popupView.findViewById(R.id.name)).setText(parking.getString("name"));
            ((TextView) popupView.findViewById(R.id.address)).setText(parking.getString("address"));
            MySpannableString mySpannableString = new MySpannableString(this, R.string.parking_price);
            mySpannableString.setDipSize(18);
            mySpannableString.setForegroundColor(getResources().getColor(R.color.theme_color));
            ((TextView) popupView.findViewById(R.id.prices)).setText(mySpannableString.build(parking.getInt("prices")));
            // The same builder is reused for the distance line, with a second string resource.
            mySpannableString.setResID(R.string.parking_distance);
            ((TextView) popupView.findViewById(R.id.distance)).setText(mySpannableString.build(distance));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PopupWindow popupWindow = new PopupWindow(popupView,
                getResources().getDimensionPixelSize(R.dimen.pop_window_width),
                getResources().getDimensionPixelSize(R.dimen.pop_window_height), true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        View centerView = findViewById(R.id.center);
        int[] location = new int[2];
        centerView.getLocationOnScreen(location);
        popupWindow.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);
        // Centres the popup horizontally on the center view's screen position and ends it 20 px
        // above. For example, a view at (540, 960) and a 400 × 200 popup put it at (340, 740).
        popupWindow.showAtLocation(centerView, Gravity.NO_GRAVITY, location[0] - popupWindow.getWidth() / 2,
                location[1] - popupWindow.getHeight() - 20);
    }

    public void onNavigationClickListener(View view) {
        try {
            // Routes from the device position on the map to the selected car park, using the array
            // pinned in onMarkerClick.
            JSONObject jsonObject = selectedParkingInfos.getJSONObject(position);
            // naviPoint takes longitude first, then latitude.
            BNaviPoint start = naviPoint(baiduMap.getLocationData().longitude,
                    baiduMap.getLocationData().latitude);
            BNaviPoint end = naviPoint(jsonObject.getJSONObject("coordinates").getDouble("lng"),
                    jsonObject.getJSONObject("coordinates").getDouble("lat"));
            startNavigation(start, end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        // A null result leaves the previous address text in place.
        if (reverseGeoCodeResult != null) {
            address.setText(reverseGeoCodeResult.getAddress());
        }
    }
}
