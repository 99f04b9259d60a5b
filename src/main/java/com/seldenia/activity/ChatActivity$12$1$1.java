/*
 * Selects list position size, which the older-messages pager passes as the number of messages it
 * just loaded.
 */
package com.seldenia.activity;

class ChatActivity$12$1$1 implements Runnable
{
    ChatActivity$12$1$1(ChatActivity$12$1 runnable, int size)
    {
        parent = runnable;
        this.size = size;
    }

    @Override
    public void run()
    {
        parent.parent.chatActivity.listView.setSelection(size);
    }

    final ChatActivity$12$1 parent;
    final int size;
}
