/*
 * Shows the terms layout and turns on the action bar title, set to the terms string; the screen
 * has no other state or logic.
 */
package com.zalbetia.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.imchat.R;

/**
 * Terms and conditions screen, opened from EnterPhoneActivity: a title and the terms text.
 */
public class TermsAndConditionsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.terms_and_conditions);
	}
}
