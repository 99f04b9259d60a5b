/*
 * Broadcast receiver that reloads the group's details and then its user list by calling the
 * activity's two request methods in that order, whatever the intent holds.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity2$10 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$10(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.requestGroupInfo();
        activity.requestGroupUsers();
    }
}
