/*
 * Broadcast receiver tied to the chat group activity that takes no action when a broadcast
 * arrives; the context and intent are ignored.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity2$7 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$7(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
