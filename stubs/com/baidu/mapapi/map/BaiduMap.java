// Stand-in for the Baidu map SDK's BaiduMap: keeps location data, map status, markers and the marker listener.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final List<Marker> markers = new ArrayList<>();
    private MyLocationData locationData;
    private boolean myLocationEnabled;
    private MapStatus mapStatus = new MapStatus(null, 12);
    private OnMarkerClickListener markerClickListener;

    BaiduMap() {
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    /**
     * The status changes at once, whereas the real map moves to it over the course of an
     * animation.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
    }

    public void clear() {
        markers.clear();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        if (overlay instanceof Marker) {
            markers.add((Marker) overlay);
        }
        return overlay;
    }

    // 测试用：地图上现有的标记
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    // 测试用：点击一个标记（渲染器收到点击时所做的）
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
