/*
 * Callback with separate methods for selecting and removing an item by index.
 */
package com.seldenia.callback;

public interface IndexCallback {
	void onIndexSelected(int i);
	void onIndexRemoved(int i);
}
