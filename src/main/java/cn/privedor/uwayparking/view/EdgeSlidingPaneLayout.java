/*
 * SlidingPaneLayout that sets the same slider fade color in every constructor. While closed, it
 * only starts a pane drag from touches in the left fifth of its width. Any Throwable raised by the
 * parent's touch handling is printed and the event is reported as not intercepted or not handled.
 */
package cn.privedor.uwayparking.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.privedor.uwayparking.R;

/**
 * 边缘滑动布局
 */
public class EdgeSlidingPaneLayout extends SlidingPaneLayout {

    public EdgeSlidingPaneLayout(Context context) {
        super(context);
        setSliderFadeColor(getResources().getColor(R.color.black_hint));
    }

    public EdgeSlidingPaneLayout(Context context, AttributeSet attr) {
        super(context, attr);
        setSliderFadeColor(getResources().getColor(R.color.black_hint));
    }

    public EdgeSlidingPaneLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        setSliderFadeColor(getResources().getColor(R.color.black_hint));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        //isOpen()不成立时，只拦截左侧五分之一区域内的触摸
        if (!isOpen() && event.getX() > getWidth() / 5) {
            return false;
        }
        try {
            intercepted = super.onInterceptTouchEvent(event);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        try {
            // On a Throwable, handled stays false, so the event counts as unconsumed.
            handled = super.onTouchEvent(event);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return handled;
    }
}
