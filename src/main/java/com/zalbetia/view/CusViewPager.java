/*
 * ViewPager with a flag that, when false, stops the user's swipes.
 */
package com.zalbetia.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off (HomeActivity turns it off while a
 * search is open).
 */
public class CusViewPager extends ViewPager {
	private boolean enableSwitchTab = true;

	public CusViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableSwitchTab(boolean enableSwitchTab) {
		this.enableSwitchTab = enableSwitchTab;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With the flag off both handlers return false, so the pager neither takes a drag from its
		// children nor scrolls; pages set in code still change.
		return enableSwitchTab && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return enableSwitchTab && super.onTouchEvent(ev);
	}
}
