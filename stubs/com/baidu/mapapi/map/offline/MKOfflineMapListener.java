// Stand-in for the Baidu map SDK's MKOfflineMapListener: offline map state callbacks.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
