/*
 * Runnable that moves the activity's message list to its end by selecting the position equal to
 * the list's current item count.
 */
package com.seldenia.activity;

class ChatGroupActivity$1$1
  implements Runnable
{
  final ChatGroupActivity$1 clickListener;

  ChatGroupActivity$1$1(ChatGroupActivity$1 paramListener)
  {
    this.clickListener = paramListener;
  }
  
  @Override
  public void run()
  {
    this.clickListener.activity.messageListView.setSelection(this.clickListener.activity.messageListView.getCount());
  }
}
