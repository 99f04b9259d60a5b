/*
 * Keeps an expanded flag that onMeasure reads: with it off the grid measures as usual, and with it
 * on the grid measures against an effectively unbounded height and writes the result into its own
 * layout params.
 */
package com.seldenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that, once expanded, measures to the full height of all its rows, so it can sit inside a
 * ScrollView.
 */
public class ExpandableHeightGridView extends GridView {

    private boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        // Only stores the flag, which takes effect at the next measure pass, so set it before the
        // grid is first laid out or request a layout afterwards.
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // The largest AT_MOST height lets the grid measure every row.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            // The size in the spec above is shifted right by two because MeasureSpec keeps the
            // mode in the top two bits, which leaves 30 bits for the size.
            super.onMeasure(widthMeasureSpec, expandSpec);
            // Writing the measured height back into the layout params makes the parent size the
            // grid to all its rows instead of to its declared height.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
