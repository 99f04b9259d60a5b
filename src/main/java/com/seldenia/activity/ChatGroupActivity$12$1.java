/*
 * Loads an older page of messages when the list reaches its top. It takes the query anchor from
 * the current list and fetches rows from the local database, then prepends them. It rebuilds the
 * time separators over the whole list, hands the result to the adapter and posts a scroll back to
 * where the reader was.
 */
package com.seldenia.activity;

import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import java.util.Collections;
import java.util.List;

class ChatGroupActivity$12$1
  implements Runnable
{
  final ChatGroupActivity$12 scrollListener;

  ChatGroupActivity$12$1(ChatGroupActivity$12 paramScrollListener)
  {
    this.scrollListener = paramScrollListener;
  }
  
  @Override
  public void run()
  {
    // If the list is empty or holds only msgType 0 entries, the query runs with these defaults.
    String str = "";
    int j = 0;
    // the first real message (not a time separator) anchors the query for older messages
    for (int i = 0; i < this.scrollListener.activity.messages.size(); i++)
    {
      IMMessage localIMMessage = (IMMessage)this.scrollListener.activity.messages.get(i);
      if (localIMMessage.msgType != 0)
      {
        str = localIMMessage.localPath;
        j = localIMMessage.chatTarget;
        break;
      }
    }
    List<IMMessage> localList = AppState.dbHelper.queryMessages(j, str);
    if (localList.size() > 0)
    {
      int k = localList.size();
      // The rows are reversed before being inserted, so the list shows them in the reverse of the
      // order queryMessages returns.
      Collections.reverse(localList);
      this.scrollListener.activity.messages.addAll(0, localList);
      // The walk runs from the end so that remove(i) only shifts entries that have already been
      // checked; every msgType 0 entry (separator) is dropped before separators are inserted
      // again.
      int i = this.scrollListener.activity.messages.size() - 1;
      while (i >= 0)
      {
        if (((IMMessage)this.scrollListener.activity.messages.get(i)).msgType == 0) {
          this.scrollListener.activity.messages.remove(i);
        }
        i -= 1;
      }
      // Separators are recomputed over the full list because the prepended page changes where day
      // boundaries and the unread marker fall.
      this.scrollListener.activity.messages = SeldeNiaUtils.insertTimeSeparators(this.scrollListener.activity.messages, this.scrollListener.activity.unreadMarkerId);
      // 1 is ListView.TRANSCRIPT_MODE_NORMAL.
      this.scrollListener.activity.messageListView.setTranscriptMode(1);
      this.scrollListener.activity.messageAdapter.setMessages(this.scrollListener.activity.messages);
      if (this.scrollListener.activity.messages.size() > 0) {
        this.scrollListener.activity.noMessagesView.setVisibility(8);
      } else {
        this.scrollListener.activity.noMessagesView.setVisibility(0);
      }
      // k counts only the fetched messages, not the separators inserted among them.
      this.scrollListener.activity.handler.post(new ChatGroupActivity$12$1$1(this, k));
    }
    // The loading view is hidden even when the query returns nothing.
    this.scrollListener.activity.loadingView.setVisibility(8);
  }
}
