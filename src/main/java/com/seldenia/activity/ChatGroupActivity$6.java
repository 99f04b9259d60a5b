/*
 * Broadcast receiver that turns one message in the open ChatGroupActivity's list into a deleted
 * placeholder. It takes the first entry whose chatType equals the message_id extra and whose
 * fromId equals the userId extra. That entry becomes type 2 with duration -2 and the
 * deleted-message text, and the list is redrawn.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;

class ChatGroupActivity$6 extends BroadcastReceiver {
    final  ChatGroupActivity this$0;

    ChatGroupActivity$6(final ChatGroupActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Both extras default to 0, so an intent that lacks them can only match an entry with
        // chatType 0 and fromId 0.
        final int intExtra = intent.getIntExtra("message_id", 0);
        final int intExtra2 = intent.getIntExtra("userId", 0);
        if(this.this$0.messages != null) {
            for(int i = 0; i < this.this$0.messages.size(); ++i) {
                final IMMessage imMessage = (IMMessage)this.this$0.messages.get(i);
                if(imMessage.chatType == intExtra && imMessage.fromId == intExtra2) {
                    imMessage.msgType = 2;
                    imMessage.duration = -2;
                    imMessage.content = this.this$0.getString(R.string.seldenia_msg_deleted_text);
                    if(this.this$0.messageListView != null && this.this$0.messageAdapter != null) {
                        this.this$0.messageListView.setTranscriptMode(1);
                        this.this$0.messageAdapter.setMessages(this.this$0.messages);
                    }
                    break;
                }
            }
        }
    }
}
