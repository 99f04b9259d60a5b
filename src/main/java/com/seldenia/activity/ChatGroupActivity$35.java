package com.seldenia.activity;

/**
 * Runnable that scrolls the activity's message list to its end by selecting the position equal to
 * the list's item count.
 */
class ChatGroupActivity$35
  implements Runnable
{
  final ChatGroupActivity activity;

  ChatGroupActivity$35(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void run()
  {
    this.activity.messageListView.setSelection(this.activity.messageListView.getCount());
  }
}
