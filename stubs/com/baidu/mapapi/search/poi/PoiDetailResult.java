// Stand-in for the Baidu map SDK's PoiDetailResult: the app asks for no place details, so it is empty.
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
