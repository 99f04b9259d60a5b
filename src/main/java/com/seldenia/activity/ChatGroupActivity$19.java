/*
 * Receiver for one page of synced messages for this conversation. On the last page it marks
 * messages seen and updates loading state and the member count. It then sends seen receipts for
 * unread messages and either merges the page into the shown list in place or triggers a full
 * reload.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.cache.ChatPacketSender;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import java.util.ArrayList;
import java.util.Iterator;

class ChatGroupActivity$19 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$19(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    ArrayList<IMMessage> localArrayList = paramIntent.getParcelableArrayListExtra("messages");
    int n = paramIntent.getIntExtra("conversationId", 0);
    int k = paramIntent.getIntExtra("done", 0);
    // conversationStatus is compared with the conversationId extra; a zero or absent id, or a null
    // message list, skips the broadcast.
    if ((this.activity.conversationStatus == n) && (n > 0) && (this.activity.messages != null))
    {
      SeldeNiaUtils.getInitials("+++++++++++++++++++updateOnePageMessage=");
      // done equal to 1 marks the final page of the sync.
      if (k == 1)
      {
        SeldeNiaUtils.getInitials("+++++++++++++++++++onSyncMessagesComplete=");
        this.activity.markMessagesSeen();
        ChatGroupActivity.setLoading(this.activity, true);
        ChatGroupActivity.onSyncComplete(this.activity);
        this.activity.updateMemberCount();
      }
      // The unread marker comes from the stored conversation's syncTime, looked up with type 3;
      // when no conversation is stored, the old marker stays.
      Conversation localConversation = AppState.dbHelper.getConversation(this.activity.userId, 3);
      if (localConversation != null) {
        this.activity.unreadMarkerId = localConversation.syncTime;
      }
      ArrayList localUnreadList = paramIntent.getParcelableArrayListExtra("unReadMessages");
      if (localUnreadList.size() > 0)
      {
        long l = paramIntent.getLongExtra("maxCreated", 0L);
        // Seen receipts go out only when the page carries unread messages, stamped with the
        // maxCreated extra.
        ChatPacketSender.sendSeenMessages(localUnreadList, this.activity.userId, l, 3);
      }
      boolean bool1 = false;
      boolean bool2 = false;
      // An empty shown list with a non-empty page goes straight to a full reload.
      if ((this.activity.messages.size() == 0) && (localArrayList.size() > 0))
      {
        bool1 = true;
      }
      else
      {
        // update known messages in place; a newer unknown one forces a full reload
        for (IMMessage localIMMessage : localArrayList)
        {
          Iterator localIterator = this.activity.messages.iterator();
          while (localIterator.hasNext())
          {
            IMMessage localIMMessage1 = (IMMessage)localIterator.next();
            if (localIMMessage.chatType == localIMMessage1.chatType)
            {
              localIMMessage1.duration = localIMMessage.duration;
              localIMMessage1.expireTime = localIMMessage.expireTime;
              localIMMessage1.title = localIMMessage.title;
              localIMMessage1.localPath = localIMMessage.localPath;
              bool2 = true;
            }
            else if (localIMMessage.expireTime > localIMMessage1.expireTime)
            {
              bool1 = true;
            }
          }
        }
      }
      // A reload takes precedence, so in-place changes are only pushed to the adapter when no
      // reload was requested.
      if (bool1) {
        ChatGroupActivity.refreshMessages(this.activity, true);
      } else if ((bool2) && (this.activity.messageAdapter != null)) {
        this.activity.messageAdapter.setMessages(this.activity.messages);
      }
    }
  }
}
