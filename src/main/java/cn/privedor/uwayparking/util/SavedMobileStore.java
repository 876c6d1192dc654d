/*
 * Reads and writes the mobile and token keys of the "user" preferences, with empty strings when
 * absent; save puts both keys in one edit applied asynchronously. The tests clear this same file
 * to log the app out.
 */
package cn.privedor.uwayparking.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在"user"中的手机号和令牌，与BaseActivity读取的是同一份
 */
public class SavedMobileStore {

    public static String getMobile(Context context) {
        return getPreferences(context).getString("mobile", "");
    }

    public static String getToken(Context context) {
        return getPreferences(context).getString("token", "");
    }

    public static void save(Context context, String mobile, String token) {
        getPreferences(context).edit().putString("mobile", mobile).putString("token", token).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }
}
