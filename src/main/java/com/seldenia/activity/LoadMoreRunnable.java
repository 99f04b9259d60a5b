/*
 * Fetches the next page of search results, posted by ContactScrollListener one second after the
 * list reaches its end. It increments searchPage and asks the session listener for it with the
 * current trimmed name and position. SearchPageReceiver then clears searchLoadingMore.
 */
package com.seldenia.activity;

import java.util.ArrayList;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;

class LoadMoreRunnable implements Runnable {
    final ContactScrollListener scrollListener;
    LoadMoreRunnable(ContactScrollListener contactScrollListener) {
        this.scrollListener = contactScrollListener;
    }

    @Override
    public void run() {
        scrollListener.activity.searchPage = scrollListener.activity.searchPage + 1;
        // True only when searchPage was 0 before the increment. In that case results start afresh
        // behind a loading dialog.
        if (scrollListener.activity.searchPage == 1) {
            scrollListener.activity.showLoading(R.string.seldenia_loading);
            scrollListener.activity.searchContacts = new ArrayList<>();
        }
        // The request is skipped when no session listener is set.
        if (SeldeNiaSdk.getInstance().getSessionListener() != null) {
            SeldeNiaSdk.getInstance().getSessionListener().onCodeMessage(scrollListener.activity.searchPage, scrollListener.activity.nameSearchInput.getText().toString().trim(), scrollListener.activity.positionSearchInput.getText().toString().trim());
        }
    }
}
