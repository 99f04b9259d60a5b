/*
 * Merges a page of synced messages into the open conversation. Broadcasts for another
 * conversation, or with a conversationId of 0 or less, are ignored. When done is 1, the list and
 * header are refreshed, syncing is cleared, and the status text is rebuilt from the cached
 * contact. Incoming messages are then matched to shown ones by chatType. Matches are updated in
 * place, while certain non-matches force a full reload through ChatActivity.refreshMessages.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import java.util.ArrayList;
import java.util.Iterator;

class ChatActivity$18 extends BroadcastReceiver
{

	ChatActivity$18(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ArrayList arraylist = intent.getParcelableArrayListExtra("messages");
        int i = intent.getIntExtra("conversationId", 0);
        int j = intent.getIntExtra("done", 0);
        if(chatActivity.conversationId == i && i > 0)
        {
            SeldeNiaUtils.getInitials("+++++++++++++++++++updateOnePageMessage=");
            if(j == 1)
            {
            	SeldeNiaUtils.getInitials("+++++++++++++++++++onSyncMessagesComplete=");
            	chatActivity.refreshMessageList();
                chatActivity.refreshHeader();
                chatActivity.syncing = false;
                ChatActivity.setStatusText(chatActivity, "");
                // The status uses the same rule as the presence receiver: a nonzero getIndex shows
                // online, a positive getTimestamp gives the last-online phrase, and otherwise the
                // text is cleared.
                if(chatActivity.peerId > 0)
                {
                    AzContact azcontact = ContactCache2.SingletonHolder.getInstance().getContactById(chatActivity.peerId);
                    // Without a cached contact the method returns here, so on the final page the
                    // sync-time update and the merge below are skipped.
                    if(azcontact == null)
                    {
                    	ChatActivity.setStatusText(chatActivity, "");
                        return;
                    }
                    if(azcontact.getIndex() != 0)
                    {
                    	ChatActivity.setStatusText(chatActivity, chatActivity.getString(R.string.seldenia_online));
                    } else
                    if(azcontact.getTimestamp() > 0L)
                    {
                        String s1 = SeldeNiaUtils.formatTimeAgo(azcontact.getTimestamp(), chatActivity);
                        ChatActivity.setStatusText(chatActivity, (new StringBuilder(String.valueOf(chatActivity.getString(R.string.seldenia_last_online)))).append(" ").append(s1).toString());
                    } else
                    {
                    	ChatActivity.setStatusText(chatActivity, "");
                    }
                } else
                {
                	ChatActivity.setStatusText(chatActivity, "");
                }
            }
            
            // lastMsgSyncTime is left unchanged when no conversation row is found; the
            // older-messages pager passes it to insertTimeSeparators.
            Conversation conversation = AppState.dbHelper.findConversation(chatActivity.peerId, 1);
            if(conversation != null) {
                chatActivity.lastMsgSyncTime = conversation.syncTime;
                SeldeNiaUtils.getInitials((new StringBuilder("+++++++++++++++++++lastMsgUnread=")).append(chatActivity.lastMsgSyncTime).toString());
            }
            boolean flag = false;
            boolean flag1 = false;
            // When nothing is shown yet and at least one message arrived, the merge is skipped and
            // a full refresh is requested.
            if(chatActivity.messages.size() == 0 && arraylist.size() > 0)
            {
                flag1 = true;
            } else
            {
                Iterator iterator = arraylist.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    IMMessage immessage = (IMMessage)iterator.next();
                    Iterator iterator1 = chatActivity.messages.iterator();
                    do
                    {
                        if(!iterator1.hasNext())
                            break;
                        IMMessage immessage1 = (IMMessage)iterator1.next();
                        // Every incoming message is compared with every shown one, e.g. 50 by 20
                        // gives 1000 checks. A non-matching pair requests a full refresh if the
                        // incoming priorityLevel is above 0 or its expireTime is later, e.g. 500
                        // against 400.
                        if(immessage.chatType == immessage1.chatType)
                        {
                            immessage1.duration = immessage.duration;
                            immessage1.expireTime = immessage.expireTime;
                            immessage1.title = immessage.title;
                            immessage1.localPath = immessage.localPath;
                            flag = true;
                        } else
                        if(immessage.priorityLevel > 0 || immessage.expireTime > immessage1.expireTime)
                            flag1 = true;
                    } while(true);
                } while(true);
                
            }
            // A full refresh takes precedence; otherwise the adapter is re-fed only when at least
            // one message was updated in place and the adapter exists.
            if(flag1)
            {
                ChatActivity.refreshMessages(chatActivity, true);
            } else
            if(flag && chatActivity.adapter != null)
                chatActivity.adapter.setMessages(chatActivity.messages);
        }
    }

    final ChatActivity chatActivity;
}
