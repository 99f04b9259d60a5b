/*
 * Forwards every received "im_message" IMMessage to ChatActivity.onMessageReceived for the owning
 * activity and does no filtering itself.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

class ChatActivity$4 extends BroadcastReceiver {
    /**
     * The chat screen the broadcast is handed to; set once in the constructor.
     */
    final ChatActivity activity;

    ChatActivity$4(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IMMessage message = (IMMessage)intent.getParcelableExtra("im_message");
        ChatActivity.onMessageReceived(this.activity, message);
    }
}
