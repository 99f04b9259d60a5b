/*
 * Shows a contact's name with a delete action. A tap on the delete row passes the list position
 * given at construction back to the OnDeleteListener and closes the dialog, while a tap outside
 * just closes it without a callback.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.imchat.R;

public class ContactDialog extends Dialog implements View.OnClickListener{
	private OnDeleteListener listener;
	private int position;
	
	public ContactDialog(Context context, int position, String name, OnDeleteListener listener) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.dialog_contact);
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Uses the platform's standard dialog enter and exit animation.
		lp.windowAnimations = android.R.style.Animation_Dialog;
		
		setCanceledOnTouchOutside(true);
		this.position = position;
		this.listener = listener;
		findViewById(R.id.v_delete).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(name);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_delete:
			// The listener is called without a null check, so callers must supply one.
			listener.onDelete(position);
			dismiss();
			break;
		}
	}
	
	public interface OnDeleteListener{
		public void onDelete(int position);
	}
}
