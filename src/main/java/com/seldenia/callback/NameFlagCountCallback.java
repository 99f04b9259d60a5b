/*
 * Callback receiving a String, a boolean flag and an int in one call.
 */
package com.seldenia.callback;

public interface NameFlagCountCallback {
	void onNameFlagCount(String s, boolean b, int i);
}
