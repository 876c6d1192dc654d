// Stand-in for the Baidu map SDK's GeoCodeResult: the app asks for no forward geocoding, so it is empty.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
