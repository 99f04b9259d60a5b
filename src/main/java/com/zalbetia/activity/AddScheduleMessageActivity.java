package com.zalbetia.activity;

/**
 * Screen that adds a scheduled message, opened from ScheduleMessageActivity.
 */
public class AddScheduleMessageActivity extends BaseActivity {
}
