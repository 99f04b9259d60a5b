/*
 * Broadcast receiver that asks the activity to reload its stickers on each broadcast, ignoring the
 * intent's contents.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity2$3 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$3(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.requestStickers();
    }
}
