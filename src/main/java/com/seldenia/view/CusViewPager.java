/*
 * Puts both touch entry points of ViewPager behind the same guard, so an IllegalArgumentException
 * from pointer handling is printed and the event is treated as unhandled.
 */
package com.seldenia.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the photo viewer. Multi-touch zoom inside a page can hand the pager a pointer index it
 * no longer tracks; such a touch is ignored instead of crashing.
 */
public class CusViewPager extends ViewPager {

    public CusViewPager(Context context) {
        super(context);
    }

    public CusViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            // Returning false means the pager does not take over the gesture, so it stays with the
            // page's child view.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            // False reports the event as not consumed by the pager.
            return false;
        }
    }
}
