/*
 * Turns a message in the open chat into a deleted placeholder. It scans the activity's message
 * list for the first entry whose chatType equals the broadcast's message_id and whose fromId
 * equals its userId. It rewrites that entry in place and hands the whole list back to the adapter.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;

class ChatActivity$8 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$8(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both ids default to 0 when absent, so a bare broadcast matches only an entry with
        // chatType 0 and fromId 0.
        int messageId = intent.getIntExtra("message_id", 0);
        int userId = intent.getIntExtra("userId", 0);
        if(this.activity.messages != null) {
            for (int i = 0; i < this.activity.messages.size(); i++) {
                IMMessage imMessage = (IMMessage) this.activity.messages.get(i);
                if (imMessage.chatType == messageId && imMessage.fromId == userId) {
                    // turn the message into a "deleted" placeholder
                    imMessage.msgType = 2;
                    imMessage.duration = -2;
                    imMessage.content = activity.getString(R.string.seldenia_msg_deleted_text);
                    if (this.activity.listView != null && this.activity.adapter != null) {
                        // 1 is TRANSCRIPT_MODE_NORMAL, so the list scrolls to the end only if it
                        // was already there.
                        this.activity.listView.setTranscriptMode(1);
                        this.activity.adapter.setMessages(this.activity.messages);
                    }
                    // Stops at the first match; any later entry with the same ids stays unchanged.
                    return;
                }
            }
        }
    }
}
