/*
 * Shows a message with a negative and a positive button on a full-window layout, where a tap on
 * the outer area closes the dialog unless cancelling is turned off. Both buttons report through
 * the same onConfirm callback and then dismiss, so callers tell them apart by the listener they
 * pass.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.imchat.R;

public class ConfirmDialog extends Dialog {
	private boolean cancelable = true;
	private TextView contentView, negativeButton, positiveButton;
	
	public ConfirmDialog(Context context) {
		super(context, R.style.Theme_Dialog);
		
		setContentView(R.layout.dialog);
        // Tapping the area around the dialog closes it when cancelable
        findViewById(R.id.v_form).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (cancelable)
					dismiss();
			}
		});
        // Giving the inner panel a listener, even null, makes it clickable, so taps on the panel
        // stop there instead of reaching the outer area and closing the dialog.
        findViewById(R.id.v_dialog).setOnClickListener(null);
        
        contentView = (TextView) findViewById(R.id.tv_content);
        negativeButton = (TextView) findViewById(R.id.btn_negative);
        positiveButton = (TextView) findViewById(R.id.btn_positive);
	}
	
	public ConfirmDialog(Context context, String title, String content) {
		this(context);
		setTitle(title);
		setContent(content);
	}	
	
	/**
	 * With flag true the negative button is removed from the layout, leaving a single-button
	 * dialog.
	 */
	public ConfirmDialog(Context context, String title, String content, boolean flag) {
		this(context);
		setContent(content);
		if (flag)
			negativeButton.setVisibility(View.GONE);
	}
	
	public void setContent(String content) {
		contentView.setText(content);
	}
	
	public void setNegativeButton(String title, final OnMessageButtonListener listener) {
		negativeButton.setText(title);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onConfirm();
				dismiss();
			}
		});
	}
	
	public void setPositiveButton(String title, final OnMessageButtonListener listener) {
		positiveButton.setText(title);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onConfirm();
				dismiss();
			}
		});
	}
	
	@Override
	public void setCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		this.cancelable = cancelable;
	}
	
	public interface OnMessageButtonListener{
		void onConfirm();
	}
}
