// Stand-in for ShareSDK's entry point: gives the platforms and keeps (and logs) the shares made.
package cn.sharesdk.framework;

import android.util.Log;

import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareSDK {
    private static final List<Map.Entry<String, Platform.ShareParams>> SHARES = new ArrayList<>();

    public static Platform getPlatform(String name) {
        switch (name) {
            case Wechat.NAME:
                return new Wechat();
            case QQ.NAME:
                return new QQ();
            case ShortMessage.NAME:
                return new ShortMessage();
            default:
                return null;
        }
    }

    /**
     * Each share is logged and kept in a static list until resetForTests, rather than being passed
     * on to any platform.
     */
    static void record(String platform, Platform.ShareParams params) {
        Log.i("ShareSDK", platform + " share: " + params.getTitle() + " / " + params.getText() + " / "
                + (params.getUrl() != null ? params.getUrl() : params.getTitleUrl()));
        SHARES.add(new AbstractMap.SimpleImmutableEntry<>(platform, params));
    }

    // 测试用：已做的分享（平台名，参数）
    public static List<Map.Entry<String, Platform.ShareParams>> getSharesForTests() {
        return new ArrayList<>(SHARES);
    }

    // 测试用：清空分享记录
    public static void resetForTests() {
        SHARES.clear();
    }
}
