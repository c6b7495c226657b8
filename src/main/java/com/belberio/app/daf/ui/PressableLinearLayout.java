/*
 * A linear layout that keeps its own pressed flag and adds the pressed attribute to its drawable
 * state. State-list backgrounds therefore show pressed whenever setPressed(true) is called.
 */
package com.belberio.app.daf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PressableLinearLayout extends LinearLayout {
    public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
    public boolean pressed = false;

    public PressableLinearLayout(Context context) {
        super(context);
    }

    public PressableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room to append the pressed attribute.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (pressed) {
            mergeDrawableStates(drawableState, PRESSED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Only an actual change redraws and refreshes, so repeated calls with the same value cost
        // nothing.
        if (this.pressed != pressed) {
            this.pressed = pressed;
            invalidate();
            refreshDrawableState();
        }
    }
}
