/*
 * Runnable that throttles typing notifications. It sends a group typing packet only when more than
 * typingTimeout milliseconds have passed since the last one, and never while groupInfo is null.
 */
package com.seldenia.activity;

import com.seldenia.cache.ChatPacketSender;

class ChatGroupActivity$22$1
  implements Runnable
{
  final ChatGroupActivity$22 textWatcher;

  ChatGroupActivity$22$1(ChatGroupActivity$22 paramTextWatcher)
  {
    this.textWatcher = paramTextWatcher;
  }
  
  @Override
  public void run()
  {
    long l = System.currentTimeMillis();
    if (l - this.textWatcher.activity.typingStartTime > ChatGroupActivity.typingTimeout)
    {
      // The start time is updated before the groupInfo check, so a skipped send still restarts the
      // throttle window.
      this.textWatcher.activity.typingStartTime = l;
      if (this.textWatcher.activity.groupInfo != null) {
        ChatPacketSender.sendGroupTyping(this.textWatcher.activity.userId);
      }
    }
  }
}
