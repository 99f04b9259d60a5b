/*
 * Turns each change of isOpen into a placement: placeDrawer sizes the widget from the parent
 * height and topOffset when open, and slides it down by translation when closed. hideDrawer and
 * closeDrawer change the state and fire the matching listener once per change, while setTopOffset
 * re-places a drawer that is already open.
 */
package com.seldenia.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.seldenia.R;

/**
 * Bottom drawer of the chat screens: the chat bar on top, the sticker, attach and voice panels
 * below it. Open, it reaches up to topOffset (the height the soft keyboard used); closed, only the
 * chat bar shows.
 */
public class CusKeyboardWidget extends LinearLayout {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public interface OnDrawerScrollListener {
        void onDrawerScrolled();
    }

    /**
     * Public so callers can read the state; writing it directly skips placeDrawer and the
     * listeners.
     */
    public boolean isOpen = false;
    public boolean keepOpen = false;
    private int topOffset;
    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;
    private OnDrawerScrollListener scrollListener;

    public CusKeyboardWidget(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CusKeyboardWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTopOffset(int topOffset) {
        // While the drawer is closed the value is only stored and is used at the next open.
        this.topOffset = topOffset;
        if (isOpen) {
            placeDrawer();
        }
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Moves the drawer up to topOffset so a panel (or the keyboard) has the space below the chat
     * bar.
     */
    public void hideDrawer() {
        // The scroll listener fires on every call, even when the drawer is already open, while the
        // open listener fires only on the change from closed to open.
        if (scrollListener != null) {
            scrollListener.onDrawerScrolled();
        }
        if (!isOpen) {
            isOpen = true;
            placeDrawer();
            if (openListener != null) {
                openListener.onDrawerOpened();
            }
        }
    }

    /**
     * Drops the drawer back so only the chat bar shows.
     */
    public void closeDrawer() {
        if (isOpen) {
            isOpen = false;
            placeDrawer();
            if (closeListener != null) {
                closeListener.onDrawerClosed();
            }
        }
    }

    private void placeDrawer() {
        View chatBar = findViewById(R.id.v_chatbar);
        View parent = (View) getParent();
        if (isOpen) {
            setTranslationY(0);
            // The height is the parent height minus topOffset, so a 1800 px parent and a 700 px
            // offset give 1100 px; if the parent is not taller than the offset, the previous
            // height is kept.
            if (parent != null && parent.getHeight() > topOffset) {
                getLayoutParams().height = parent.getHeight() - topOffset;
                requestLayout();
            }
        } else {
            // Closing keeps the height and slides the widget down by its height minus the chat
            // bar's, e.g. 1100 - 150 = 950 px, so only the bar stays in view. Before layout, or
            // with a bar taller than the widget, the shift is clamped to 0, and without a chat bar
            // the whole widget is moved out.
            int barHeight = chatBar != null ? chatBar.getHeight() : 0;
            setTranslationY(Math.max(0, getHeight() - barHeight));
        }
    }
}
