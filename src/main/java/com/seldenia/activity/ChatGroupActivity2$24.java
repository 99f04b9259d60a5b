/*
 * Runnable that moves the message list to its end by selecting the position equal to the list's
 * row count.
 */
package com.seldenia.activity;

class ChatGroupActivity2$24 implements Runnable {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$24(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public final void run() {
        activity.messageListView.setSelection(activity.messageListView.getCount());
    }
}
