package com.pridalio.storyrbt.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One key of CallActivity's in-call dial pad: a clickable frame holding the digit's TextView
 * (R.id.dialpad_key_number), filled in by CallActivity.setupKeypad.
 */
public class DialpadKeyButton extends FrameLayout {

    public DialpadKeyButton(Context context) {
        this(context, null);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout is not clickable by default. This lets the whole key take presses and show
        // its pressed state.
        setClickable(true);
    }
}
