/*
 * Formats an int or a string into a string resource and styles the first place the value's text
 * appears, always with the stored foreground color and with an absolute dip size only when one
 * above 0 is set. The setters change the stored resource, size and color, which later build calls
 * reuse.
 */
package cn.privedor.uwayparking.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

/**
 * 用字符串资源格式化一个值，并把值的文字设置为指定的大小和颜色
 */
public class MySpannableString {
    private final Context context;
    private int resID;
    private int dipSize;
    private int foregroundColor;

    public MySpannableString(Context context, int resID) {
        this.context = context;
        this.resID = resID;
    }

    public void setDipSize(int dipSize) {
        this.dipSize = dipSize;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setResID(int resID) {
        this.resID = resID;
    }

    public SpannableString build(int value) {
        return build(context.getString(resID, value), String.valueOf(value));
    }

    public SpannableString build(String value) {
        return build(context.getString(resID, value), value);
    }

    private SpannableString build(String text, String value) {
        SpannableString spannableString = new SpannableString(text);
        // E.g. "Points: %d" with 30 gives "Points: 30", start 8 and end 10; an equal substring
        // earlier in the text would take the span instead.
        int start = text.indexOf(value);
        int end = start + value.length();
        if (dipSize > 0) {
            spannableString.setSpan(new AbsoluteSizeSpan(dipSize, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spannableString.setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
