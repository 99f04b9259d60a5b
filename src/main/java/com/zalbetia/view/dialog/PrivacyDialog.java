/*
 * Lets the user pick who may message them, everyone or friends only, as two mutually exclusive
 * check boxes. The constructor ticks one box from checkInt, and a tap on a row that is not already
 * ticked swaps the boxes and reports the new value to the hosting settings screen before closing.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.zalbetia.activity.personal.PrivateSettingActivity;
import com.imchat.R;

public class PrivacyDialog extends Dialog implements View.OnClickListener {
	private CheckBox everyoneCheck;
	private CheckBox friendsCheck;
	/**
	 * Must be a PrivateSettingActivity; the click handler casts it and would throw a
	 * ClassCastException otherwise.
	 */
	private Context context;
	private View backButton;

	public PrivacyDialog(Context context, int checkInt) {
		super(context, R.style.Theme_Dialog);
		
		setContentView(R.layout.dialog_privacy_message);
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.windowAnimations = android.R.style.Animation_Dialog;
		
		this.context = context;
		
		findViewById(R.id.v_every_one).setOnClickListener(this);
		findViewById(R.id.v_friends_only).setOnClickListener(this);
		
		everyoneCheck = (CheckBox) findViewById(R.id.cb_every_one);
		friendsCheck = (CheckBox) findViewById(R.id.cb_friends_only);
		backButton = findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Zero means everyone; any other value shows friends only.
		if (checkInt == 0) {
			everyoneCheck.setChecked(true);
			friendsCheck.setChecked(false);
		} else {
			everyoneCheck.setChecked(false);
			friendsCheck.setChecked(true);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_every_one:
			if (!everyoneCheck.isChecked()){
				everyoneCheck.setChecked(true);
				friendsCheck.setChecked(false);
				((PrivateSettingActivity) context).setMessagePrivacy(0);
			}
			dismiss();
			break;
		// Friends only is reported as 2; the constructor treats any nonzero value, 2 included, as
		// friends only.
		case R.id.v_friends_only:
			if (!friendsCheck.isChecked()){
				everyoneCheck.setChecked(false);
				friendsCheck.setChecked(true);
				((PrivateSettingActivity) context).setMessagePrivacy(2);
			}
			
			dismiss();
			break;
		}
	}
}
