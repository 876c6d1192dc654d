/*
 * Returns the versionName from the app's own package info; NameNotFoundException is passed on to
 * the caller.
 */
package cn.privedor.uwayparking.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionHelper {
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
