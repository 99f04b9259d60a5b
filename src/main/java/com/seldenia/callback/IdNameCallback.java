/*
 * Callback receiving an int and a String together as one pair.
 */
package com.seldenia.callback;

public interface IdNameCallback {
	void onIdName(int i, String s);
}
