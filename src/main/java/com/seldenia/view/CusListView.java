/*
 * Wraps ListView so that an IllegalStateException thrown while the rows are laid out is printed
 * and swallowed; construction and everything else are the stock ListView.
 */
package com.seldenia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Message list of the chat screens. A data change while the list lays out its rows (messages
 * arrive from receivers and tasks) is dropped for that pass instead of ending the screen.
 */
public class CusListView extends ListView {

    public CusListView(Context context) {
        super(context);
    }

    public CusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CusListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (IllegalStateException ex) {
            // Only IllegalStateException is caught, and the rows stay as last drawn until the next
            // layout request lays them out again.
            ex.printStackTrace();
        }
    }
}
