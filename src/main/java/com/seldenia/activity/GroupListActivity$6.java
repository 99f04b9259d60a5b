/*
 * Broadcast receiver for group renames that updates GroupListActivity's in-memory list instead of
 * reloading it. It gives the first group whose id equals the groupId extra the name from the
 * groupName extra, then passes the list to the adapter. An unknown id, or a missing one read as
 * -1, changes nothing.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.ContactGroup;

class GroupListActivity$6 extends BroadcastReceiver {
    final  GroupListActivity this$0;

    GroupListActivity$6(final GroupListActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final int intExtra = intent.getIntExtra("groupId", -1);
        if(this.this$0.groups != null) {
            for(final ContactGroup group : this.this$0.groups) {
                if(intExtra == group.getGroupId()) {
                    group.setName(intent.getStringExtra("groupName"));
                    this.this$0.adapter.setGroups(this.this$0.groups);
                    break;
                }
            }
        }
    }
}
