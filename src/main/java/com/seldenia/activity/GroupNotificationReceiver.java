/*
 * When the group-created notification arrives, dismisses the send flow's loading dialog, opens the
 * new group's chat and closes the picker. A missing groupId is passed on as 0.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GroupNotificationReceiver extends BroadcastReceiver {
    final ContactSelectActivity activity;
    GroupNotificationReceiver(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        activity.dismissLoadingDialog();
        int groupId = intent.getIntExtra("groupId", 0);
        Intent intentChat = new Intent(activity, ChatGroupActivity.class);
        intentChat.putExtra("userId", groupId);
        activity.startActivity(intentChat);
        activity.finish();
    }
}
