/*
 * An EditText that calls a single optional listener whenever a back key is released at the pre-IME
 * stage, before the soft keyboard handles it. The listener is registered through the setter, and
 * the key event is then dispatched normally either way.
 */
package com.seldenia.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CusEdittextChat extends EditText {

    /**
     * Holds at most one listener; it is null until set, and each setter call replaces the previous
     * one.
     */
    OnImeBackListener imeBackListener;

    public interface OnImeBackListener {
        void onImeBack();
    }

    public CusEdittextChat(Context context) {
        super(context);
    }

    public CusEdittextChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CusEdittextChat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Reports a released back key before the IME consumes it, then dispatches the event as usual.
    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the release triggers the callback, so one back press, which sends a down event
            // and then an up event, notifies once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (imeBackListener != null) {
                    imeBackListener.onImeBack();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Passing null stops further notifications.
     */
    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        imeBackListener = listener;
    }
}
