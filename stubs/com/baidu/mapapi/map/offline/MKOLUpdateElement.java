// Stand-in for the Baidu map SDK's MKOLUpdateElement: one city's offline map record.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public static final int DOWNLOADING = 1;
    public static final int SUSPENDED = 3;

    public int cityID;
    public int status;
}
