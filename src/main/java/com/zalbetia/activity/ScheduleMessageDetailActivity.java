/*
 * Displays one scheduled message read-only: receiver, time and date, content, and whether it was
 * sent. The schedule list passes these as launch extras. The same five keys are written to saved
 * state and read back when there are no extras.
 */
package com.zalbetia.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.imchat.R;

public class ScheduleMessageDetailActivity extends BaseActivity{

	private String receiverName, time, date, content;
	
	private boolean isSent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_message_detail);
		setupActionBar();
		
		Bundle extras = getIntent().getExtras();
		// Extras take precedence; since a re-created activity keeps its launching intent, saved
		// state is used only when that intent had no extras.
		if(extras != null) {
			receiverName = extras.getString("fullname");
			content = extras.getString("text");
			date = extras.getString("date");
			time = extras.getString("hour");
			isSent = extras.getBoolean("is_sent");
		} else if (savedInstanceState != null) {
			Bundle bundle = savedInstanceState;
			receiverName = bundle.getString("fullname");
			content = bundle.getString("text");
			date = bundle.getString("date");
			time = bundle.getString("hour");
			isSent = bundle.getBoolean("is_sent");
		}
		
		TextView tvReceiver = (TextView) findViewById(R.id.tv_receiver);
		TextView tvTime = (TextView) findViewById(R.id.tv_time);
		TextView tvState = (TextView) findViewById(R.id.tv_state);
		TextView tvContent = (TextView) findViewById(R.id.tv_content);
		// Lets long content scroll inside the TextView.
		tvContent.setMovementMethod(new ScrollingMovementMethod());
		
		tvReceiver.setText(receiverName);
		// Shows time, then date, joined by a comma and space; a missing value appears as the text
		// null through string concatenation.
		tvTime.setText(time+", "+date);
		tvContent.setText(content);
		// isSent is false when the key is absent, so the state then reads not sent.
		if(isSent) {
			tvState.setText(R.string.sent);
		} else {
			tvState.setText(R.string.not_sent);
		}
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.schedule_message);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("fullname", receiverName);
		outState.putString("text", content);
		outState.putString("date", date);
		outState.putString("hour", time);
		outState.putBoolean("is_sent", isSent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The action bar's up arrow behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
