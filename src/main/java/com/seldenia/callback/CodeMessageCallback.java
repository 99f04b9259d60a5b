/*
 * Callback with two forms: a bare code, or code with message and auth.
 */
package com.seldenia.callback;

public interface CodeMessageCallback {
	void onCode(int code);
	void onCodeMessage(int code, String s, String auth);
}
