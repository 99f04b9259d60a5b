package com.zalbetia.activity;

/**
 * Terms and conditions screen, opened from EnterPhoneActivity.
 */
public class TermsAndConditionsActivity extends BaseActivity {
}
