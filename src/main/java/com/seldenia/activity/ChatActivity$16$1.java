/*
 * Hides the activity's status bar; 8 is View.GONE. It is posted one second after the connected
 * text appears.
 */
package com.seldenia.activity;

class ChatActivity$16$1 implements Runnable
{

	ChatActivity$16$1(ChatActivity$16 receiver)
    {
        this.parent = receiver;
    }

    @Override
    public void run()
    {
        parent.chatActivity.statusBar.setVisibility(8);
    }

    final ChatActivity$16 parent;

}
