/*
 * Runnable that moves the message list to its end by selecting the position equal to the list's
 * row count.
 */
package com.seldenia.activity;

class ChatGroupActivity2$1$1 implements Runnable {
    final ChatGroupActivity2$1 parent;

    ChatGroupActivity2$1$1(ChatGroupActivity2$1 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.activity.messageListView.setSelection(parent.activity.messageListView.getCount());
    }
}
