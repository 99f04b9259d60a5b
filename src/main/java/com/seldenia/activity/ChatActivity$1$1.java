/*
 * Runnable that moves the chat list to its end by selecting the position equal to the list's item
 * count.
 */
package com.seldenia.activity;

class ChatActivity$1$1 implements Runnable
{
    ChatActivity$1$1(ChatActivity$1 chatactivity)
    {
        parent = chatactivity;
    }

    @Override
    public void run()
    {
        parent.chatActivity.listView.setSelection(parent.chatActivity.listView.getCount());
    }

    final ChatActivity$1 parent;
}
