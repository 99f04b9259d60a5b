/*
 * Broadcast receiver for GROUP_LIST notices, registered in GroupListActivity.onResume; each one
 * reruns loadGroups so the screen rereads the database.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GroupListActivity$5 extends BroadcastReceiver {
    final  GroupListActivity this$0;

    GroupListActivity$5(final GroupListActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.this$0.loadGroups();
    }
}
