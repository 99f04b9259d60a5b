/*
 * Reloads the open chat's messages whenever this broadcast arrives, reading nothing from the
 * intent.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatActivity$6 extends BroadcastReceiver {
    /**
     * Chat screen whose messages are reloaded; fixed at construction.
     */
    final ChatActivity activity;

    ChatActivity$6(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.reloadMessages();
    }
}
