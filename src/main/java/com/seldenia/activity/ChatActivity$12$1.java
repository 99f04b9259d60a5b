/*
 * Loads an older page of messages when the list is scrolled to the top. It takes chatTarget and
 * localPath from the first message whose msgType is neither 0 nor 21 and passes them to
 * dbHelper.loadConversationMessages. The result is reversed, prepended, stripped of type 0 and 21
 * entries, and passed through insertTimeSeparators before the adapter is refreshed. A selection at
 * the loaded count is then posted, and the progress indicator is hidden whether or not anything
 * loaded.
 */
package com.seldenia.activity;

import android.view.View;

import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import java.util.Collections;
import java.util.List;

class ChatActivity$12$1 implements Runnable
{
    ChatActivity$12$1(ChatActivity$12 chatactivity)
    {
        parent = chatactivity;
    }

    @Override
    public void run()
    {
        // These defaults, 0 and an empty path, stay in place when no message qualifies as the
        // anchor.
        int i = 0;
        String s = "";
        // Oldest real message (skipping types 0 and 21) is the paging anchor
        for(int l = 0; l < parent.chatActivity.messages.size(); l++)
        {
            IMMessage immessage = (IMMessage)parent.chatActivity.messages.get(l);
            if(immessage.msgType == 0)
                continue;
            if(immessage.msgType == 21)
                continue;
            s = immessage.localPath;
            i = immessage.chatTarget;
            break;
        }

        List<IMMessage> list = AppState.dbHelper.loadConversationMessages(i, s);
        if(list.size() > 0)
        {
            int i1 = list.size();
            // Reversing before inserting at index 0 flips the loaded order; for example, a loaded
            // list [c, b, a] is placed as [a, b, c] ahead of the existing messages.
            Collections.reverse(list);
            parent.chatActivity.messages.addAll(0, list);
            // Walks backward so that removals do not shift indices still to be visited; the sweep
            // covers the whole list, existing messages included, before separators are rebuilt.
            for(int j = parent.chatActivity.messages.size() - 1; j >= 0; j--)
            {
                if(((IMMessage)parent.chatActivity.messages.get(j)).msgType == 0 || ((IMMessage)parent.chatActivity.messages.get(j)).msgType == 21)
                    parent.chatActivity.messages.remove(j);
            }

            parent.chatActivity.messages = SeldeNiaUtils.insertTimeSeparators(parent.chatActivity.messages, parent.chatActivity.lastMsgSyncTime);
            // Transcript mode 1 is AbsListView's TRANSCRIPT_MODE_NORMAL, so the list autoscrolls
            // on data changes only when it is already at the bottom.
            parent.chatActivity.listView.setTranscriptMode(1);
            parent.chatActivity.adapter.setMessages(parent.chatActivity.messages);
            // i1 was counted before separators were inserted, so it counts loaded messages only,
            // not separator rows.
            parent.chatActivity.contentView.post(new ChatActivity$12$1$1(this, i1));
        }
        parent.chatActivity.loadMoreProgress.setVisibility(View.GONE);
    }

    final ChatActivity$12 parent;
}
