package com.seldenia.activity;

import android.support.v4.view.ViewPager;

/**
 * Page change listener for a ViewPager that forwards each newly selected page index to the
 * activity's onPageChanged. It ignores the scroll and scroll-state callbacks.
 */
class ChatGroupActivity$28
  implements ViewPager.OnPageChangeListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$28(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onPageScrollStateChanged(int paramInt) {}
  
  @Override
  public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {}
  
  @Override
  public void onPageSelected(int paramInt)
  {
    ChatGroupActivity.onPageChanged(this.activity, paramInt);
  }
}
