/*
 * RelativeLayout that acts as a Checkable, so list rows can show a checked state. It keeps its own
 * flag, reports it as state_checked in its drawable state so selector backgrounds follow it, and
 * copies it to each direct child that is itself Checkable.
 */
package cn.privedor.uwayparking.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * 选择框相对布局
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    /**
     * Starts unchecked; changed only through setChecked or toggle.
     */
    private boolean checked = false;
    /**
     * Merged into the drawable state while checked so that state_checked selectors match.
     */
    private static final int CHECKED_STATE_SET[] = {android.R.attr.state_checked};

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Makes the framework rebuild the drawable state through onCreateDrawableState, using the
        // new flag.
        refreshDrawableState();
        setCheckForChild(checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot because mergeDrawableStates writes into this array and needs
        // room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Only direct children are visited; Checkable views nested below a non-Checkable child are not
     * updated.
     */
    private void setCheckForChild(boolean isChecked) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(isChecked);
            }
        }
    }
}
