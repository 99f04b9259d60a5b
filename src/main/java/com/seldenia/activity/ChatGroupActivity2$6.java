/*
 * Broadcast receiver that reloads group info only when the broadcast groupId equals the activity's
 * userId; a missing groupId reads as -1.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity2$6 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$6(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("groupId", -1) == activity.userId) {
            activity.requestGroupInfo();
        }
    }
}
