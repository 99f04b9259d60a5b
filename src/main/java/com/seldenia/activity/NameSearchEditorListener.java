/*
 * Starts a contact search when the keyboard's search action is pressed in the name field. Either
 * field may be empty but not both, and offline only a toast appears. Otherwise the normal list is
 * hidden and the session listener is asked for searchPage with both trimmed texts.
 * SearchPageReceiver delivers the results to the activity.
 */
package com.seldenia.activity;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.util.SeldeNiaUtils;

class NameSearchEditorListener implements TextView.OnEditorActionListener {
    final ContactSelectActivity activity;
    NameSearchEditorListener(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other editor actions return false and are left to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String name = activity.nameSearchInput.getText().toString().trim();
            String position = activity.positionSearchInput.getText().toString().trim();
            if (name.isEmpty() && position.isEmpty()) {
                Toast.makeText(activity, R.string.seldenia_invalid_text_search, Toast.LENGTH_LONG).show();
            } else {
                if (SeldeNiaUtils.isNetworkAvailable(activity.getBaseContext())) {
                    activity.contactsList.setVisibility(View.GONE);
                    // On page 1 the old results are replaced and a loading dialog is shown, which
                    // SearchPageReceiver dismisses. searchPage itself isn't changed here;
                    // LoadMoreRunnable advances it.
                    if (activity.searchPage == 1) {
                        activity.showLoading(R.string.seldenia_loading);
                        activity.searchContacts = new ArrayList<>();
                    }
                    if (SeldeNiaSdk.getInstance().getSessionListener() != null) {
                        SeldeNiaSdk.getInstance().getSessionListener().onCodeMessage(activity.searchPage, activity.nameSearchInput.getText().toString().trim(), activity.positionSearchInput.getText().toString().trim());
                    }
                } else {
                    Toast.makeText(activity.getBaseContext(), R.string.seldenia_no_connection, Toast.LENGTH_SHORT).show();
                }
            }
            // Returning true consumes the search action even when the input was rejected.
            return true;
        }
        return false;
    }
}
