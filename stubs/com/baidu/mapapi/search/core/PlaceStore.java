// Stand-in for the Baidu map servers' place data: the cities and places of the class-path file /places.json.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceStore {
    private static final double RANGE = 50000; // 城市范围：50 km
    private static JSONArray cities;

    private static synchronized JSONArray cities() {
        if (cities == null) {
            try (InputStream in = PlaceStore.class.getResourceAsStream("/places.json")) {
                cities = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (Exception e) {
                throw new IllegalStateException("places.json unreadable", e);
            }
        }
        return cities;
    }

    private static LatLng latLng(JSONObject o) {
        return new LatLng(o.optDouble("lat"), o.optDouble("lng"));
    }

    private static PoiInfo poi(JSONObject o) {
        PoiInfo info = new PoiInfo();
        info.name = o.optString("name");
        info.address = o.optString("address");
        info.location = latLng(o);
        return info;
    }

    // 中心最近（50 km 内）的城市代码，否则 null
    public static String cityCode(LatLng at) {
        String code = null;
        double best = RANGE;
        for (int i = 0; i < cities().length(); i++) {
            JSONObject city = cities().optJSONObject(i);
            double d = DistanceUtil.getDistance(at, latLng(city));
            if (d <= best) {
                best = d;
                code = city.optString("code");
            }
        }
        return code;
    }

    // 最近（50 km 内）的地点，否则 null
    public static PoiInfo nearest(LatLng at) {
        PoiInfo found = null;
        double best = RANGE;
        for (int i = 0; i < cities().length(); i++) {
            JSONArray places = cities().optJSONObject(i).optJSONArray("places");
            for (int j = 0; j < places.length(); j++) {
                PoiInfo place = poi(places.optJSONObject(j));
                double d = DistanceUtil.getDistance(at, place.location);
                if (d <= best) {
                    best = d;
                    found = place;
                }
            }
        }
        return found;
    }

    // 该城市中名称或地址含关键字的地点
    public static List<PoiInfo> search(String cityName, String keyword) {
        List<PoiInfo> found = new ArrayList<>();
        for (int i = 0; i < cities().length(); i++) {
            JSONObject city = cities().optJSONObject(i);
            if (!city.optString("name").equals(cityName)) {
                continue;
            }
            JSONArray places = city.optJSONArray("places");
            for (int j = 0; j < places.length(); j++) {
                PoiInfo place = poi(places.optJSONObject(j));
                // Matching is a plain substring test on name and address, with every hit returned
                // in file order; Baidu's search ranks results and pages them.
                if (place.name.contains(keyword) || place.address.contains(keyword)) {
                    found.add(place);
                }
            }
        }
        return found;
    }
}
