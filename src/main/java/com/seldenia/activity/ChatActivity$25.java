/*
 * Page-change listener that passes only page selections to ChatActivity.onPageChanged with the new
 * index; scroll callbacks do nothing.
 */
package com.seldenia.activity;

import android.support.v4.view.ViewPager;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$25 implements ViewPager.OnPageChangeListener
{
	ChatActivity$25(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onPageScrollStateChanged(int i)
    {
    }

    @Override
    public void onPageScrolled(int i, float f, int j)
    {
    }

    @Override
    public void onPageSelected(int i)
    {
        ChatActivity.onPageChanged(chatActivity, i);
    }

    final ChatActivity chatActivity;
}
