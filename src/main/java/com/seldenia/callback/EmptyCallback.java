/*
 * Callback with one argument-free method, onTopUp, that signals an event.
 */
package com.seldenia.callback;

public interface EmptyCallback {
	void onTopUp();
}
