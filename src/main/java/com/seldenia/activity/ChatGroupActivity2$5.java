/*
 * Broadcast receiver that marks a message as deleted by its sender. The first loaded message whose
 * chatType and fromId match the broadcast message_id and userId becomes msgType 2, with duration
 * -2 and the deleted text.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;

class ChatGroupActivity2$5 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$5(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both extras default to 0 when absent.
        int fwdMsgId = intent.getIntExtra("message_id", 0);
        int fwdCurrent = intent.getIntExtra("userId", 0);
        if (activity.messages != null) {
            for (int i = 0; i < activity.messages.size(); i++) {
                IMMessage mm = (IMMessage) activity.messages.get(i);
                if (mm.chatType == fwdMsgId && mm.fromId == fwdCurrent) {
                    mm.msgType = 2;
                    mm.duration = -2;
                    mm.content = activity.getString(R.string.seldenia_msg_deleted_text);
                    // The redraw is skipped when the list view or adapter is null. When no message
                    // matches, nothing changes and nothing is redrawn.
                    if (!(activity.messageListView == null || activity.messageAdapter == null)) {
                        activity.messageListView.setTranscriptMode(1);
                        activity.messageAdapter.setMessages(activity.messages);
                    }
                    return;
                }
            }
        }
    }
}
