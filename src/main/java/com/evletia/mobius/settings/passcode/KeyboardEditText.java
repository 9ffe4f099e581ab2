/*
 * Edit text that drops its focus when the back key reaches it before the input method, as when the
 * soft keyboard is being dismissed.
 */
package com.evletia.mobius.settings.passcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

@SuppressWarnings("ALL")
public class KeyboardEditText extends androidx.appcompat.widget.AppCompatEditText {

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }

        // Passes the event on through normal key dispatch.
        return super.dispatchKeyEvent(event);
    }
}
