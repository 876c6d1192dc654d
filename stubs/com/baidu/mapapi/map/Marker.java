// Stand-in for the Baidu map SDK's Marker: a marker placed on the map.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    final BitmapDescriptor icon;
    private final LatLng position;
    private final Bundle extraInfo;

    Marker(BitmapDescriptor icon, LatLng position, Bundle extraInfo) {
        this.icon = icon;
        this.position = position;
        this.extraInfo = extraInfo;
    }

    public LatLng getPosition() {
        return position;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    // 测试用：画成标记图片的视图（读它的文字）
    public View getIconView() {
        return icon.view;
    }
}
