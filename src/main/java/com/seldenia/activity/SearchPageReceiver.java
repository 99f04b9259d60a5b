/*
 * Takes one page of search results and dismisses the loading dialog. It records searchLoadDone,
 * which stops scroll paging when nonzero, and clears searchLoadingMore. It then passes the
 * contacts to a CallbackTask as "search_app_contacts". Unlike FriendPageReceiver, it runs the task
 * for an empty page too, so onFinish2 can show the no-results view.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.seldenia.database.model.AzContact;
import com.seldenia.util.CallbackTask;

import java.util.ArrayList;

class SearchPageReceiver extends BroadcastReceiver {
    final ContactSelectActivity activity;
    SearchPageReceiver(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        activity. dismissLoadingDialog();
        activity. searchLoadDone = intent.getIntExtra("done", 0);
        activity. loadMoreView.setVisibility(View.GONE);
        activity. searchLoadingMore = false;
        ArrayList<AzContact> contacts = intent.getParcelableArrayListExtra("contacts");
        Object[] params = new Object[]{"search_app_contacts", contacts};
        new CallbackTask(activity).execute(params);
    }
}
