/*
 * Callback for int events and cancellations, each in one- and two-value forms.
 */
package com.seldenia.callback;

public interface IntEventCallback {
	void onEvent(int a);
	void onEventPair(int a, int b);
	void onCancel(int a);
	void onCancelPair(int a, int b);
}
