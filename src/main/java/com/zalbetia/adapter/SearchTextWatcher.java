/*
 * Forwards every edit of one EditText to a listener, passing the field itself and its full current
 * text. The before and after hooks do nothing.
 */
package com.zalbetia.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 
 * TextWatcher that forwards the text of an EditText to a callback
 */

public class SearchTextWatcher implements TextWatcher {

	private final EditText editText;
	private final TextChangeListener listener;
	
	/**
	 * The callback receives the watched field, so one listener can tell several fields apart.
	 */
	public interface TextChangeListener {
		public void onQueryChanged(EditText et, String query);
	}
	
	public SearchTextWatcher(EditText editText, TextChangeListener listener) {
		this.editText = editText;
		this.listener = listener;
	}
	
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Fires on each change. Here s holds the whole new text, not just the edited span.
		listener.onQueryChanged(editText, s.toString());
	}

}
