/*
 * Page listener that keeps the top tab bar in step with the view pager by passing each newly
 * selected page index to updateTopTab; the scroll callbacks do nothing.
 */
package com.seldenia.activity;

import android.support.v4.view.ViewPager;

class ChatGroupActivity2$19 implements ViewPager.OnPageChangeListener {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$19(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        activity.updateTopTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
