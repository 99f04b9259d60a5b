/*
 * Runnable that sends a typing status to the peer at most once per TYPING_INTERVAL_MS. Once more
 * than that interval has passed since lastTypingTime, it stores the current time. It then calls
 * sendTypingStatus for peerId, but only if typingHelper is set.
 */
package com.seldenia.activity;

import com.seldenia.util.SeldeNiaUtils;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$22$1 implements Runnable
{
	ChatActivity$22$1(ChatActivity$22 watcher)
    {
        parent = watcher;
    }

    @Override
    public void run()
    {
        long l = System.currentTimeMillis();
        if(l - parent.chatActivity.lastTypingTime > ChatActivity.TYPING_INTERVAL_MS)
        {
            parent.chatActivity.lastTypingTime = l;
            if(parent.chatActivity.typingHelper != null)
                SeldeNiaUtils.sendTypingStatus(parent.chatActivity.peerId);
        }
    }

    final ChatActivity$22 parent;
}
