/*
 * Counts a code button down for 60 seconds in one-second ticks, writing the remaining seconds into
 * it, then restores the text and colors captured at construction and reattaches the context as
 * click listener.
 */
package cn.privedor.uwayparking.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

/**
 * 验证码按钮的60秒倒计时，结束后恢复按钮的文字、颜色和点击监听（界面本身）
 */
public class CodeCountdown extends CountDownTimer {
    private static final long COUNTDOWN_TIME = 60000;
    private static final long TIME_SPAN = 1000;
    private final Context context;
    private final TextView button;
    private final int resId;
    private final CharSequence text;
    private final ColorStateList textColors;

    public CodeCountdown(Context context, TextView button, int resId) {
        super(COUNTDOWN_TIME, TIME_SPAN);
        this.context = context;
        this.button = button;
        this.resId = resId;
        // Captured here, so construct the timer before changing the button's text or color.
        text = button.getText();
        textColors = button.getTextColors();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Whole seconds by integer division, e.g. 59400 ms left shows 59.
        button.setText(context.getString(resId, millisUntilFinished / 1000));
    }

    @Override
    public void onFinish() {
        button.setText(text);
        button.setTextColor(textColors);
        // The context must implement View.OnClickListener or this cast throws.
        button.setOnClickListener((View.OnClickListener) context);
    }
}
