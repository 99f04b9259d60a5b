/*
 * A RelativeLayout that infers whether the soft keyboard is showing by comparing the height
 * offered in each measure pass with its current height. It notifies every registered
 * KeyboardListener only when the inferred state changes.
 */
package com.seldenia.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CusRelativeLayout extends RelativeLayout {

    private final int STATE_NONE = -1;
    private final int STATE_HIDDEN = 0;
    private final int STATE_SHOWN = 1;
    /**
     * Starts as neither state, so the first detected change of either kind notifies.
     */
    private int keyboardState = STATE_NONE;
    /**
     * Filled directly by ChatInputController; listeners are never removed here.
     */
    ArrayList<KeyboardListener> keyboardListeners = new ArrayList<>();

    public CusRelativeLayout(Context context) {
        super(context);
    }

    public CusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CusRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int rootHeight = MeasureSpec.getSize(heightMeasureSpec);
        // If the current height exceeds the offered one, the layout is shrinking, which is read as
        // the keyboard appearing, e.g. 1800 current against 1000 offered is an 800 px drop.
        int visibleHeight = getHeight();

        // A height change of more than 100px is taken as the soft keyboard appearing or disappearing
        if (rootHeight > 0 && visibleHeight > 0 && Math.abs(visibleHeight - rootHeight) > 100) {

            if (visibleHeight > rootHeight) {
                // Only a change of state notifies, so repeated measures with the keyboard up call
                // the listeners once.
                if (keyboardState != STATE_SHOWN) {
                    keyboardState = STATE_SHOWN;

                    for (KeyboardListener listener : keyboardListeners) {
                        listener.onKeyboardShown();
                    }
                }
            } else if (visibleHeight < rootHeight) {
                if (keyboardState != STATE_HIDDEN) {
                    keyboardState = STATE_HIDDEN;

                    for (KeyboardListener listener : keyboardListeners) {
                        listener.onKeyboardHidden();
                    }
                }
            }
        }
        // A second pass after the notifications, so the result reflects any view changes the
        // listeners made during measurement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Both callbacks run inside onMeasure on the UI thread.
     */
    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }
}
