/*
 * Broadcast receiver that writes a download value into the first loaded message whose chatType
 * equals the broadcast msgId, then redraws the list from the activity's messages.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

import java.util.Iterator;

class ChatGroupActivity2$11 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$11(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing msgId reads as -1 and a missing downloaded reads as 0. Only the first
            // match is changed, and when nothing matches the adapter is not refreshed.
            int msgId = intent.getIntExtra("msgId", -1);
            int downloaded = intent.getIntExtra("downloaded", 0);
            Iterator<IMMessage> it = activity.messages.iterator();
            while (true) {
                if (it.hasNext()) {
                    IMMessage memberMessage = (IMMessage) it.next();
                    if (memberMessage.chatType == msgId) {
                        memberMessage.retryCount = downloaded;
                        activity.messageAdapter.setMessages(activity.messages);
                        return;
                    }
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
