/*
 * Text-entry dialog for a group name. The positive button starts disabled, and a text watcher
 * enables it only when the trimmed input is at least two characters and differs from existingName;
 * confirming also needs a network connection. Touches outside the input hide the keyboard. Callers
 * set title, hint, existingName and both buttons after construction, then read the result with
 * getName.
 */
package com.seldenia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.util.SeldeNiaUtils;

public final class GroupNameDialog extends Dialog {
	private TextView positiveButton;
	private TextView negativeButton;
	private TextView helpView;
	private TextView titleView;
	/**
	 * Both button handlers dismiss only while this is false; it starts false.
	 */
	private boolean keepOpen = false;

	/**
	 * Compared with the trimmed input on each text change, so retyping the current name leaves
	 * confirm disabled; it should be set before input starts.
	 */
	public String existingName = "";
	public EditText nameInput;

	public GroupNameDialog(Context context) {
		super(context, R.style.SeldeNia_Theme_Dialog);
		setContentView(R.layout.seldenia_dialog_enter_group_name);
		negativeButton = (TextView) findViewById(R.id.btn_negative);
		positiveButton = (TextView) findViewById(R.id.btn_positive);
		nameInput = (EditText) findViewById(R.id.et_name);
		titleView = (TextView) findViewById(R.id.tv_title);
		helpView = (TextView) findViewById(R.id.tv_help);

		positiveButton.setEnabled(false);
		positiveButton.setTextColor(getContext().getResources().getColor(R.color.seldenia_gray_dark));

		nameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String name = nameInput.getText().toString().trim();
				// e.g. "  A  " trims to "A" (length 1) and disables; "Ab" enables unless
				// existingName is "Ab".
				if (name.length() < 2 || name.equals(existingName)) {
					positiveButton.setEnabled(false);
					positiveButton.setTextColor(getContext().getResources().getColor(R.color.seldenia_gray_dark));
				} else {
					positiveButton.setEnabled(true);
					positiveButton.setTextColor(getContext().getResources().getColor(R.color.seldenia_text_button_dialog));
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Dispatches first so the tap reaches its target before the keyboard is hidden.
		boolean ret = super.dispatchTouchEvent(ev);
		// Only ACTION_DOWN is tested: if it falls outside the EditText's on-screen rectangle, with
		// edges counting as outside, the keyboard is hidden.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int[] location = new int[2];
			nameInput.getLocationOnScreen(location); // Get the location of the
														// EditText
			if (!(ev.getX() > location[0] && ev.getX() < location[0] + nameInput.getWidth()
					&& ev.getY() > location[1] && ev.getY() < location[1] + nameInput.getHeight())) {
				SeldeNiaUtils.hideKeyboard(this);
			}
		}
		return ret;
	}

	@Override
	public void setTitle(int resId) {
		titleView.setText(getContext().getString(resId));
	}

	public void setHint(int resId) {
		nameInput.setHint(getContext().getString(resId));
	}

	public String getName() {
		return nameInput.getText().toString().trim();
	}

	public void setNegativeButton(String title) {
		negativeButton.setText(title);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!keepOpen) {
					dismiss();
				}
			}
		});
	}

	public void setPositiveButton(String title, final ConfirmCallback callback) {
		positiveButton.setText(title);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection the callback is skipped and the dialog stays open with a
				// toast.
				if (SeldeNiaUtils.isNetworkAvailable(getContext())) {
					if (callback != null) {
						callback.onConfirm();
					}
					if (!keepOpen) {
						dismiss();
					}
				} else {
					SeldeNiaUtils.showCenteredToast(getContext(), getContext().getString(R.string.seldenia_no_connection));
				}
			}
		});
	}

	public interface ConfirmCallback {
		void onConfirm();
	}
}
