/*
 * Receives one friend page requested through the session listener's onCode. It records whether
 * paging is done, ends the load-more state, and passes a non-empty page to a CallbackTask as
 * "get_app_contacts". That task resolves usernames in onWork and appends the contacts in
 * onFinish2.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.seldenia.database.model.AzContact;
import com.seldenia.util.CallbackTask;

import java.util.List;

class FriendPageReceiver extends BroadcastReceiver {
    final ContactSelectActivity activity;
    FriendPageReceiver(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        activity.done = intent.getIntExtra("done", 0);
        activity.loadMoreView.setVisibility(View.GONE);
        activity.loadingMore = false;
        List<AzContact> contacts = intent.getParcelableArrayListExtra("contacts");
        // An empty or missing page only ends the loading state, with no redraw.
        if (contacts != null && contacts.size() > 0) {
            Object[] params = new Object[]{"get_app_contacts", contacts};
            new CallbackTask(activity).execute(params);
        }
    }
}
