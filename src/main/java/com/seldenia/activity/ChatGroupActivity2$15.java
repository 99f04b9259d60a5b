/*
 * Handles a message-sync broadcast for the open conversation. It sends seen receipts for unread
 * messages, merges synced fields into messages already shown, then either scrolls to the bottom or
 * redraws. When the broadcast marks the sync finished, it runs the activity's sync-complete
 * handling and rewrites the title with the member count.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.SeldeNiaUtils;

import java.util.ArrayList;
import java.util.Iterator;

class ChatGroupActivity2$15 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$15(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean scrollToBottom = false;
        ArrayList<IMMessage> messageList = intent.getParcelableArrayListExtra("messages");
        int cId = intent.getIntExtra("conversationId", 0);
        int done = intent.getIntExtra("done", 0);
        // Broadcasts are ignored when they are for another conversation, when conversationId is 0
        // or below, or when messages is still null.
        if (activity.conversationId != cId || cId <= 0 || activity.messages == null) {
            return;
        }
        ArrayList<IMMessage> unreadMessages = intent.getParcelableArrayListExtra("unReadMessages");
        if (unreadMessages.size() > 0) {
            // The receipts go out with the activity's userId, the broadcast maxCreated (0 if
            // absent) and the constant 4.
            ChatPacketSender.sendSeenMessages(unreadMessages, activity.userId, intent.getLongExtra("maxCreated", 0), 4);
        }
        boolean shouldRefresh = false;
        if (activity.messages.size() == 0 && messageList.size() > 0) {
            scrollToBottom = true;
        } else {
            // Merge synced fields into known messages; a newer message means the list must be reloaded
            Iterator it = messageList.iterator();
            while (it.hasNext()) {
                IMMessage message = (IMMessage) it.next();
                for (IMMessage existingMessage : activity.messages) {
                    if (message.chatType == existingMessage.chatType) {
                        existingMessage.duration = message.duration;
                        existingMessage.expireTime = message.expireTime;
                        existingMessage.title = message.title;
                        existingMessage.localPath = message.localPath;
                        shouldRefresh = true;
                    } else if (message.expireTime > existingMessage.expireTime) {
                        scrollToBottom = true;
                    }
                }
            }
        }
        // Scrolling takes precedence; the plain redraw runs only when no scroll was requested and
        // the adapter exists.
        if (scrollToBottom) {
            activity.scrollMyListViewToBottom();
        } else if (shouldRefresh && activity.messageAdapter != null) {
            activity.messageAdapter.setMessages(activity.messages);
        }
        if (done == 1) {
            SeldeNiaUtils.log("+++++++++++++++++++onSyncMessagesComplete=");
            activity.handleSyncComplete();
            // More than one member picks the plural string and anything else the singular, so 3
            // members use the plural while 1 or 0 use the singular.
            if (activity.members != null) {
                if (activity.members.size() > 1) {
                    activity.setChatBoxTitle(activity.members.size() + " " + activity.getString(R.string.seldenia_members));
                    return;
                }
                activity.setChatBoxTitle(activity.members.size() + " " + activity.getString(R.string.seldenia_member));
            }
        }
    }
}
