/*
 * Broadcast receiver that refreshes group details only when the intent's groupId equals the open
 * ChatGroupActivity's userId; a missing groupId reads as -1.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$7 extends BroadcastReceiver {
    final  ChatGroupActivity this$0;

    ChatGroupActivity$7(final ChatGroupActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(intent.getIntExtra("groupId", -1) == this.this$0.userId) {
            this.this$0.requestGroupInfo();
        }
    }
}
