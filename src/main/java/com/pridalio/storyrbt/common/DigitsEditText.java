package com.pridalio.storyrbt.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The digits field above the in-call dial pad. Digits come from the pad's keys (CallActivity
 * passes their key events to onKeyDown), so the soft keyboard is not shown for it.
 */
public class DigitsEditText extends AppCompatEditText {

    public DigitsEditText(Context context) {
        this(context, null);
    }

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field can still take focus and show its cursor, but focusing it never brings up the
        // soft keyboard.
        setShowSoftInputOnFocus(false);
    }

    public boolean isEmpty() {
        // Null text counts as empty.
        return getText() == null || getText().length() == 0;
    }
}
