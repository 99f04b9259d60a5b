/*
 * Broadcast receiver that reloads the stickers of the open ChatGroupActivity by calling its
 * loadStickers for every intent, whatever extras it carries.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$5 extends BroadcastReceiver {
    final  ChatGroupActivity this$0;

    ChatGroupActivity$5(final ChatGroupActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.this$0.loadStickers();
    }
}
