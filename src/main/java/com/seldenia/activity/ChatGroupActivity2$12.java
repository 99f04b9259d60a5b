/*
 * Scroll listener that tracks whether the user is at the bottom of the chat, and pages in older
 * messages when the top is reached while scrolling upward.
 */
package com.seldenia.activity;

import android.view.View;
import android.widget.AbsListView;

class ChatGroupActivity2$12 implements AbsListView.OnScrollListener {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$12(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first 10, visible 5 and total 15 give 15 >= 15, so autoScroll turns on and
        // the indicator is hidden.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            activity.autoScroll = true;
            activity.newMessageView.setVisibility(View.GONE);
        } else {
            activity.autoScroll = false;
        }
        // messageCount holds the previous first visible index. hasLoadedHistory is true only when
        // that index dropped, e.g. from 3 to 0, so repeated callbacks while resting at 0 (0 >= 0)
        // do not reload.
        if (firstVisibleItem >= activity.messageCount) {
            activity.hasLoadedHistory = false;
        } else {
            activity.hasLoadedHistory = true;
        }
        activity.messageCount = firstVisibleItem;
        // Scrolled up to the top: load older messages
        if (firstVisibleItem == 0 && activity.hasLoadedHistory) {
            activity.loadingView.setVisibility(View.VISIBLE);
            activity.handler.postDelayed(new ChatGroupActivity2$12$1(this), 200);
        }
    }
}
