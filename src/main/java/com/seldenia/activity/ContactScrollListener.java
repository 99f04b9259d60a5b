/*
 * Pages more contacts in as the list reaches its end. With the search panel hidden, it asks the
 * session listener for the next friend page. With the panel open, it posts LoadMoreRunnable one
 * second later to fetch the next search page. FriendPageReceiver and SearchPageReceiver clear the
 * matching loading flags.
 */
package com.seldenia.activity;

import android.view.View;
import android.widget.AbsListView;

import com.seldenia.SeldeNiaSdk;

class ContactScrollListener implements AbsListView.OnScrollListener {
    final ContactSelectActivity activity;

    ContactScrollListener(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem > 0 keeps a list that fits on one screen from loading. Example: 20
        // rows, first visible 12, 8 visible gives 12 + 8 >= 20, so loading starts.
        if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Load more when user scroll to the bottom
            if (activity.searchView.getVisibility() == View.GONE) {
                // loadingMore blocks repeat requests while one is outstanding. done comes from the
                // "done" extra, and any nonzero value stops paging.
                if (!activity.loadingMore && activity.done == 0) {
                    activity.loadingMore = true;
                    activity.loadMoreView.setVisibility(View.VISIBLE);
                    // page is incremented before the call, so the first scroll-triggered request
                    // asks for page 2 after onCreate's page 1.
                    SeldeNiaSdk.getInstance().getSessionListener().onCode(++activity.page);
                }
            } else {
                // Load more when user scroll to the bottom
                if (!activity.searchLoadingMore && activity.searchLoadDone == 0) {
                    activity.searchLoadingMore = true;
                    activity.loadMoreView.setVisibility(View.VISIBLE);
                    activity.handler.postDelayed(new LoadMoreRunnable(this), 1000);

                }
            }
        }

    }
}
