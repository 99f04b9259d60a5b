/*
 * Loads one page of older messages from the local database, prepends it to the activity's list,
 * rebuilds the time separators and keeps the view positioned. It takes the localPath and
 * chatTarget of the oldest non-separator entry as paging keys. It then posts a selection runnable
 * that carries the number of rows added.
 */
package com.seldenia.activity;

import android.view.View;

import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import java.util.Collections;
import java.util.List;

class ChatGroupActivity2$12$1 implements Runnable {
    final ChatGroupActivity2$12 parent;

    ChatGroupActivity2$12$1(ChatGroupActivity2$12 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        // Find the oldest real message (type 0 entries are separators) to page back from
        String lastPath = "";
        // When no entry qualifies, lastMessageId stays 0 and lastPath keeps its initial value.
        int lastMessageId = 0;
        int i = 0;
        while (i < parent.activity.messages.size()) {
            IMMessage message = (IMMessage) parent.activity.messages.get(i);
            if (message.msgType != 0) {
                lastPath = message.localPath;
                lastMessageId = message.chatTarget;
                break;
            }
            i++;
        }
        List<IMMessage> list = AppState.dbHelper.loadOlderMessages(lastMessageId, lastPath);
        if (list.size() > 0) {
            int count = list.size();
            // The page is reversed before it is inserted at index 0, so its rows land in the
            // opposite order to how the query returned them.
            Collections.reverse(list);
            parent.activity.messages.addAll(0, list);
            // Separators are stripped walking from the end, so a removal never shifts an index not
            // yet visited. insertTimeSeparators then rebuilds them using the unread count.
            for (int i2 = parent.activity.messages.size() - 1; i2 >= 0; i2--) {
                if (((IMMessage) parent.activity.messages.get(i2)).msgType == 0) {
                    parent.activity.messages.remove(i2);
                }
            }
            parent.activity.messages = SeldeNiaUtils.insertTimeSeparators(parent.activity.messages, parent.activity.unreadMessageCount);
            parent.activity.messageListView.setTranscriptMode(1);
            parent.activity.messageAdapter.setMessages(parent.activity.messages);
            if (parent.activity.messages.size() > 0) {
                parent.activity.noMessagesView.setVisibility(View.GONE);
            } else {
                parent.activity.noMessagesView.setVisibility(View.VISIBLE);
            }
            // count was taken before the separators were rebuilt, so it counts loaded messages
            // only; for example, 20 loaded rows select position 20.
            parent.activity.handler.post(new ChatGroupActivity2$12$1$1(this, count));
        }
        // The loading indicator is hidden whether or not anything was loaded.
        parent.activity.loadingView.setVisibility(View.GONE);
    }
}
