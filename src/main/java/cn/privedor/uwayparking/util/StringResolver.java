/*
 * Loads a string resource and parses its HTML tags into a styled Spanned.
 */
package cn.privedor.uwayparking.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

/**
 * 带html样式的字符串资源
 */
public class StringResolver {
    public static Spanned resolve(Context context, int resId) {
        return Html.fromHtml(context.getString(resId));
    }
}
