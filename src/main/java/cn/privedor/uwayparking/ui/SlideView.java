package cn.privedor.uwayparking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 列表行：第一个子视图占满整行，第二个（删除按钮）在右侧屏幕外，向左滑动时露出
 */
public class SlideView extends LinearLayout {
    private float downX;
    private int downScrollX;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int deleteWidth = getChildAt(1).getWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downScrollX = getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                scrollTo((int) Math.max(0, Math.min(deleteWidth, downScrollX + downX - event.getX())), 0);
                break;
            default:
                // 松手时滑过一半则完全展开，否则收起
                scrollTo(getScrollX() > deleteWidth / 2 ? deleteWidth : 0, 0);
        }
        return true;
    }

    public void requestReset() {
        scrollTo(0, 0);
    }
}
