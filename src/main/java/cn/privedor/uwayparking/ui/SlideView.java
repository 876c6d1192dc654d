/*
 * Tracks a horizontal drag by scrolling the row's own content between closed (0) and the delete
 * child's width, snaps open or shut on release, and forwards a short tap to the parent.
 */
package cn.privedor.uwayparking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 列表行：第一个子视图占满整行，第二个（删除按钮）在右侧屏幕外，向左滑动时露出；
 * 未滑过触摸阈值的轻点交给父视图（列表、下拉框）当作点击
 */
public class SlideView extends LinearLayout {
    private float downX;
    private int downScrollX;
    private final int touchSlop;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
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
                // The offset grows as the finger moves left: with delete width 200, down scroll 0
                // and down x 300, a move to x 180 scrolls to 120.
                scrollTo((int) Math.max(0, Math.min(deleteWidth, downScrollX + downX - event.getX())), 0);
                break;
            default:
                // 松手时滑过一半则完全展开，否则收起
                scrollTo(getScrollX() > deleteWidth / 2 ? deleteWidth : 0, 0);
                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) <= touchSlop) {
                    View parent = (View) getParent();
                    // Converts to the parent's coordinates by undoing the left offset and parent
                    // scroll applied when this event was dispatched; the synthesized DOWN/UP pair
                    // lets the parent treat the tap as a click.
                    float x = event.getX() + getLeft() - parent.getScrollX(), y = event.getY() + getTop() - parent.getScrollY();
                    parent.onTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getDownTime(), MotionEvent.ACTION_DOWN, x, y, 0));
                    parent.onTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_UP, x, y, 0));
                }
        }
        // Returning true for every action keeps the move and up events coming to this row.
        return true;
    }

    public void requestReset() {
        scrollTo(0, 0);
    }
}
