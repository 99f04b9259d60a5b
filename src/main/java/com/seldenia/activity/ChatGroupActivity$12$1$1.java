/*
 * Runnable that restores the scroll position after a page of older messages was prepended, by
 * selecting position count, the number of messages just inserted.
 */
package com.seldenia.activity;

class ChatGroupActivity$12$1$1
  implements Runnable
{
  final ChatGroupActivity$12$1 loader;
  final int count;

  ChatGroupActivity$12$1$1(ChatGroupActivity$12$1 paramLoader, int paramInt)
  {
    this.loader = paramLoader;
    this.count = paramInt;
  }
  
  @Override
  public void run()
  {
    this.loader.scrollListener.activity.messageListView.setSelection(this.count);
  }
}
