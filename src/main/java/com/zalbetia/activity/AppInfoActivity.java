package com.zalbetia.activity;

/**
 * App info screen, opened from SettingActivity.
 */
public class AppInfoActivity extends BaseActivity {
}
