/*
 * Forwards every edit of a text field to a TextChangeListener as the field's whole current text,
 * as a String; the before and after callbacks do nothing.
 */
package com.seldenia.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class TextChangeWatcher implements TextWatcher {
    private final EditText editText;
    private final TextChangeListener listener;

    public TextChangeWatcher(EditText editText, TextChangeListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public final void afterTextChanged(Editable arg0) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public interface TextChangeListener {
        void onTextChanged2(String text);
    }

    @Override
    public final void onTextChanged(final CharSequence s, int start, int before, int count) {
        // Runs while the edit is being applied, with s already holding the new text.
        listener.onTextChanged2(s.toString());
    }
}
