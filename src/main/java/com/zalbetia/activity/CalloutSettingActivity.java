package com.zalbetia.activity;

/**
 * Call-out settings screen, opened from MoreFragment and by the chat part when a call-out needs credit.
 */
public class CalloutSettingActivity extends BaseActivity {
}
