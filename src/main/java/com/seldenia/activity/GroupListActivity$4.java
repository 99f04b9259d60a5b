/*
 * Broadcast receiver for group-creation notices, registered in GroupListActivity.onResume; each
 * one reloads the group list from the database through loadGroups.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GroupListActivity$4 extends BroadcastReceiver {
    final  GroupListActivity this$0;

    GroupListActivity$4(final GroupListActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.this$0.loadGroups();
    }
}
