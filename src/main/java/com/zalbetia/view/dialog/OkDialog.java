/*
 * Shows a single message with one OK button, reusing ConfirmDialog's listener interface for the
 * tap.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.imchat.R;

public class OkDialog extends Dialog {
	private TextView contentView;
	private View okButton;

	public OkDialog(Context context) {
		super(context, R.style.Theme_Dialog);

		setContentView(R.layout.dialog_ok);

		contentView = (TextView) findViewById(R.id.tv_content);
		okButton = findViewById(R.id.btn_ok);
	}
	
	public void setContent(String content) {
		contentView.setText(content);
	}

	public void setOnOkClickListener(final ConfirmDialog.OnMessageButtonListener listener) {
		// The listener is optional; the dialog closes after it runs, or at once when none was
		// given. Until this is called, tapping OK does nothing.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onConfirm();
				dismiss();
			}
		});
	}
}
