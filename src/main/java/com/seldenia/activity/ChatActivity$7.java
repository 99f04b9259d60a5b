/*
 * Reloads the open chat's messages on every broadcast it receives; the intent's extras are
 * ignored.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatActivity$7 extends BroadcastReceiver {
    /**
     * Chat screen reloaded by this receiver, set in the constructor.
     */
    final ChatActivity activity;

    ChatActivity$7(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.reloadMessages();
    }
}
