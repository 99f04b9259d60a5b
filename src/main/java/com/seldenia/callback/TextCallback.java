/*
 * Callback that gets an on/off toggle and maps one String to another.
 */
package com.seldenia.callback;

public interface TextCallback {
	void onToggle(boolean active);
	String transform(String s);
}
