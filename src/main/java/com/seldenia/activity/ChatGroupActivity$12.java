/*
 * Scroll listener that keeps the activity's autoScroll flag in step with whether the bottom row is
 * visible. It also starts loading an older page when the user scrolls upward to the first row,
 * using the previous first-visible position kept in the activity.
 */
package com.seldenia.activity;

import android.widget.AbsListView;

class ChatGroupActivity$12
  implements AbsListView.OnScrollListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$12(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3)
  {
    // Example: first 40, visible 10, total 50 gives 50 >= 50, so the last row is on screen and the
    // new-message view is hidden.
    if (paramInt1 + paramInt2 >= paramInt3)
    {
      this.activity.autoScroll = true;
      this.activity.newMessageView.setVisibility(8);
    }
    else
    {
      this.activity.autoScroll = false;
    }
    // unusedCounter holds the previous first visible position, so unusedFlag is true only when the
    // list moved upward.
    if (paramInt1 >= this.activity.unusedCounter) {
      this.activity.unusedFlag = false;
    } else {
      this.activity.unusedFlag = true;
    }
    this.activity.unusedCounter = paramInt1;
    // scrolled up to the top: load the previous page
    if ((paramInt1 == 0) && (this.activity.unusedFlag))
    {
      this.activity.loadingView.setVisibility(0);
      // The page load runs 200 ms later on the activity's handler while the loading view is shown.
      this.activity.handler.postDelayed(new ChatGroupActivity$12$1(this), 200L);
    }
  }
  
  @Override
  public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt) {}
}
