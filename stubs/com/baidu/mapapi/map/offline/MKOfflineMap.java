// Stand-in for the Baidu map SDK's MKOfflineMap: no map servers, so it only keeps each city's download record.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
    // 进程内共享，如同 SDK 的本地存储
    private static final Map<Integer, MKOLUpdateElement> RECORDS = new LinkedHashMap<>();

    /**
     * The listener is ignored, so unlike the SDK, which reports download progress through it, no
     * onGetOfflineMapState call ever comes.
     */
    public void init(MKOfflineMapListener listener) {
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return RECORDS.isEmpty() ? null : new ArrayList<>(RECORDS.values());
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return RECORDS.get(cityID);
    }

    public boolean start(int cityID) {
        MKOLUpdateElement element = RECORDS.get(cityID);
        if (element == null) {
            element = new MKOLUpdateElement();
            element.cityID = cityID;
            RECORDS.put(cityID, element);
        }
        element.status = MKOLUpdateElement.DOWNLOADING;
        return true;
    }

    public boolean pause(int cityID) {
        MKOLUpdateElement element = RECORDS.get(cityID);
        if (element != null) {
            element.status = MKOLUpdateElement.SUSPENDED;
        }
        return element != null;
    }

    public void destroy() {
    }

    // 测试用：清空记录
    public static void resetForTests() {
        RECORDS.clear();
    }
}
