/*
 * Runnable that sets the chat list's selection to its item count, the index just past the last
 * row, to move the list to its end.
 */
package com.seldenia.activity;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$30 implements Runnable
{
	ChatActivity$30(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void run()
    {
    	chatActivity.listView.setSelection(chatActivity.listView.getCount());
    }

    final ChatActivity chatActivity;
}
