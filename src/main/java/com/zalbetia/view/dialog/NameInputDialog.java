/*
 * Edits a name in a text field and lets the positive button be pressed only once the trimmed input
 * differs from the starting name and has at least two characters. setName records the starting
 * name that the text watcher compares against, getName returns the trimmed input, and both buttons
 * run their listener before closing. Touches outside the field hide the soft keyboard.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.imchat.R;

public class NameInputDialog extends Dialog {
	private TextView titleView, helpView, negativeButton, positiveButton;
	private EditText nameInput;
	private String originalName = "";
	/**
	 * While true, button taps run their listener but leave the dialog open; it starts false.
	 */
	private boolean keepOpen = false;

	public NameInputDialog(Context context) {
		super(context, R.style.SeldeNia_Theme_Dialog);
		setContentView(R.layout.seldenia_dialog_enter_group_name);

		negativeButton = (TextView) findViewById(R.id.btn_negative);
		positiveButton = (TextView) findViewById(R.id.btn_positive);
		nameInput = (EditText) findViewById(R.id.et_name);
		titleView = (TextView) findViewById(R.id.tv_title);
		helpView = (TextView) findViewById(R.id.tv_help);

		// Starts disabled and gray because the field is empty until setName or typing fills it.
		positiveButton.setEnabled(false);
		positiveButton.setTextColor(getContext().getResources().getColor(R.color.seldenia_gray_dark));

		// Positive button is enabled only for a changed name of at least 2 characters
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
				// With an original name of "Team", typing " Team " trims back to "Team" and stays
				// disabled, "T" is too short, and "Tea" enables the button.
				if (name.length() >= 2 && !name.equals(originalName)) {
					positiveButton.setEnabled(true);
					positiveButton.setTextColor(getContext().getResources().getColor(R.color.seldenia_text_button_dialog));
				} else {
					positiveButton.setEnabled(false);
					positiveButton.setTextColor(getContext().getResources().getColor(R.color.seldenia_gray_dark));
				}
			}
		});
	}

	// A touch outside the input field hides the keyboard
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched normally first; hiding the keyboard only adds to it and does not
		// change the returned result.
		boolean isSuper = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int[] lication = new int[2];
			nameInput.getLocationOnScreen(lication);
			// A touch counts as outside when it lies on or beyond any edge of the field's
			// on-screen bounds.
			if (ev.getX() <= lication[0] || ev.getX() >= lication[0] + nameInput.getWidth() || ev.getY() <= lication[1] || ev.getY() >= lication[1] + nameInput.getHeight()) {
				com.seldenia.util.SeldeNiaUtils.hideKeyboard(this);
			}
		}
		return isSuper;
	}

	@Override
	public void setTitle(int titleId) {
		titleView.setText(getContext().getString(titleId));
	}

	public void setName(String name) {
		// Set before setText so the watcher fired by setText already compares against the new name
		// and keeps the button disabled; name must not be null because its length is read.
		originalName = name;
		nameInput.setText(name);
		nameInput.setSelection(name.length());
	}

	public void setHint(int hintId) {
		nameInput.setHint(getContext().getString(hintId));
	}

	public String getName() {
		String name = nameInput.getText().toString().trim();
		return name;
	}

	public void setNegativeButton(String title, final OnNameButtonListener listener) {
		negativeButton.setText(title);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onNameConfirm();
				if (!keepOpen)
					dismiss();
			}
		});
	}

	public void setPositiveButton(String title, final OnNameButtonListener listener) {
		positiveButton.setText(title);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onNameConfirm();
				if (!keepOpen)
					dismiss();
			}
		});
	}

	public interface OnNameButtonListener {
		void onNameConfirm();
	}
}
