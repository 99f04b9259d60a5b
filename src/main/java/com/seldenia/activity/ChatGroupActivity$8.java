/*
 * Broadcast receiver bound to a ChatGroupActivity whose onReceive takes no action on any intent it
 * gets.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$8 extends BroadcastReceiver {
    final  ChatGroupActivity this$0;

    ChatGroupActivity$8(final ChatGroupActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
