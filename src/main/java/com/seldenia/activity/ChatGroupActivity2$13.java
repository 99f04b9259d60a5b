/*
 * Broadcast receiver that redraws the message list from the activity's current messages, skipping
 * the refresh while the adapter is still null.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity2$13 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$13(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.messageAdapter != null) {
            activity.messageAdapter.setMessages(activity.messages);
        }
    }
}
