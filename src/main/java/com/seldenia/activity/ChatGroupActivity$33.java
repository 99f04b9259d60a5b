package com.seldenia.activity;

import com.seldenia.view.chat.CusEdittextChat;

/**
 * Listener on the chat input that hides the input controller's panels when the keyboard is
 * dismissed with back.
 */
class ChatGroupActivity$33
  implements CusEdittextChat.OnImeBackListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$33(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public final void onImeBack()
  {
    this.activity.chatInputController.hidePanels();
  }
}
