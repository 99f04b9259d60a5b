/*
 * Runnable that selects row index count, the number of older messages just prepended, so the view
 * stays near where paging began.
 */
package com.seldenia.activity;

class ChatGroupActivity2$12$1$1 implements Runnable {
    final ChatGroupActivity2$12$1 parent;
    final int count;

    ChatGroupActivity2$12$1$1(ChatGroupActivity2$12$1 p, int c) {
        this.parent = p;
        this.count = c;
    }

    @Override
    public final void run() {
        parent.parent.activity.messageListView.setSelection(count);
    }
}
