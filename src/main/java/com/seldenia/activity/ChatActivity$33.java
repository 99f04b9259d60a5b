/*
 * Back-key callback from the CusEdittextChat input that delegates to
 * panelManager.showKeyboardIfNeeded on the held activity.
 */
package com.seldenia.activity;

import com.seldenia.view.chat.CusEdittextChat;

class ChatActivity$33
    implements CusEdittextChat.OnImeBackListener
{

    ChatActivity$33(ChatActivity chatactivity1)
    {
        ChatActivity2 = chatactivity1;
    }

    @Override
    public final void onImeBack()
    {
        ChatActivity2.panelManager.showKeyboardIfNeeded();
    }

    final ChatActivity ChatActivity2;
}
