/*
 * Broadcast receiver that finds the first loaded message whose chatType equals the broadcast msgId
 * and asks the activity to delete it at its index.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

import java.util.Iterator;

class ChatGroupActivity2$9 extends BroadcastReceiver {

    final ChatGroupActivity2 activity;

    ChatGroupActivity2$9(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            int msgId = intent.getIntExtra("msgId", -1);
            // sendDelete defaults to true and is passed through unchanged.
            boolean sendDelete = intent.getBooleanExtra("sendDelete", true);
            Iterator it = activity.messages.iterator();
            while (it.hasNext()) {
                IMMessage mm = (IMMessage) it.next();
                if (mm.chatType == msgId) {
                    activity.deleteMessage(activity.messages.indexOf(mm), sendDelete);
                    // Returning at once means the iterator is never used again after deleteMessage
                    // runs. Any exception, including one from a null messages list, is printed and
                    // ignored.
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
