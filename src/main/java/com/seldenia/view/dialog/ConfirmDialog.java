/*
 * Yes/no dialog with a message and two buttons; setMessage and the button setters fill it after
 * construction, and each button runs its optional callback and then dismisses. Taps on v_form
 * dismiss the dialog only while the cancelable flag, kept in step by setCancelable, is true.
 */
package com.seldenia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.seldenia.R;

public final class ConfirmDialog extends Dialog {
	/**
	 * Mirrors the Dialog cancelable setting so the v_form tap handler can read it; starts true
	 * like the Dialog default.
	 */
	private boolean cancelable = true;
	private TextView messageView;
	private TextView positiveButton;
	private TextView negativeButton;

	public ConfirmDialog(Context context) {
		super(context, R.style.SeldeNia_Theme_Dialog);
		setContentView(R.layout.seldenia_dialog);
		findViewById(R.id.v_form).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelable) {
					dismiss();
				}
			}
		});
		// setOnClickListener marks a view clickable even with a null listener, so v_dialog
		// consumes its own taps.
		findViewById(R.id.v_dialog).setOnClickListener(null);
		messageView = (TextView) findViewById(R.id.tv_content);
		negativeButton = (TextView) findViewById(R.id.btn_negative);
		positiveButton = (TextView) findViewById(R.id.btn_positive);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setNegativeButton(String title, final ButtonCallback callback) {
		negativeButton.setText(title);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onClick();
				}
				dismiss();
			}
		});
	}

	public void setPositiveButton(String title, final ButtonCallback callback) {
		positiveButton.setText(title);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onClick();
				}
				dismiss();
			}
		});
	}

	public interface ButtonCallback {
		void onClick();
	}

	/**
	 * Updates both the Dialog's own back-key and touch-outside handling and the local flag read by
	 * the v_form tap.
	 */
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		cancelable = flag;
	}
}
