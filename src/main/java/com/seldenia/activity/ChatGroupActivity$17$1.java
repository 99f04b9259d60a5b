/*
 * Runnable that hides the activity's connection status view (8 is View.GONE).
 */
package com.seldenia.activity;

class ChatGroupActivity$17$1
  implements Runnable
{
  final ChatGroupActivity$17 receiver;

  ChatGroupActivity$17$1(ChatGroupActivity$17 paramReceiver)
  {
    this.receiver = paramReceiver;
  }
  
  @Override
  public void run()
  {
    this.receiver.activity.connectView.setVisibility(8);
  }
}
