/*
 * Single-button message dialog; the OK button dismisses after an optional callback, reusing
 * ConfirmDialog.ButtonCallback as its listener type.
 */
package com.seldenia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.seldenia.R;

public final class OkDialog extends Dialog{
	private TextView messageView;
	private View okButton;

	public OkDialog(Context context) {
		// Uses the platform translucent no-title theme instead of SeldeNia_Theme_Dialog.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.seldenia_dialog_ok);
		messageView = (TextView) findViewById(R.id.tv_content);
		okButton = findViewById(R.id.btn_ok);
	}

	public OkDialog(Context context, String message) {
		// Delegates to the one-argument constructor, which must run first for messageView to
		// exist.
		this(context);
		setMessage(message);
	}

	public void setMessage(String message){
		messageView.setText(message);
	}

	/**
	 * The OK button gets a click handler only here, so without this call tapping it does nothing
	 * from this class.
	 */
	public void setOnOkListener(final ConfirmDialog.ButtonCallback listener){
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick();
				}
				dismiss();
			}
		});
	}
}
