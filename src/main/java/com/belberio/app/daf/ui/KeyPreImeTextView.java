/*
 * A text view that offers each key event at the pre-IME stage to an optional listener. It falls
 * back to the standard handling when no listener is set or the listener returns false.
 */
package com.belberio.app.daf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatTextView;

public class KeyPreImeTextView extends AppCompatTextView {
    public interface KeyPreImeListener {
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    public KeyPreImeListener keyPreImeListener;

    public KeyPreImeTextView(Context context) {
        super(context);
    }

    public KeyPreImeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Reads the field once into a local, so the null check and the call both use the same
        // listener even if the setter replaces it in between.
        KeyPreImeListener keyPreImeListener = this.keyPreImeListener;
        if (keyPreImeListener != null) {
            // Returning true consumes the key before the IME sees it.
            if (keyPreImeListener.onKeyPreIme(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public KeyPreImeListener getOnKeyPreImeListener() {
        return keyPreImeListener;
    }

    public void setOnKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }
}
