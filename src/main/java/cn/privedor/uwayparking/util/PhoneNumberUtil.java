/*
 * Phone helpers: a format check on mobile numbers, the SIM's line number when permission allows,
 * and the secure Android ID.
 */
package cn.privedor.uwayparking.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class PhoneNumberUtil {

    /**
     * 中国大陆11位手机号码
     */
    public static boolean isMobileNumber(String number) {
        // Eleven characters: 1, then 3 to 9, then nine digits, e.g. 13800138000 passes and
        // 12345678901 fails on its second digit.
        return number.matches("1[3-9]\\d{9}");
    }

    /**
     * SIM卡的本机号码（如+8613800138000），没有时返回""
     */
    public static String getPhoneNumber(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        // getLine1Number can return null, which becomes an empty string here.
        return number == null ? "" : number;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
