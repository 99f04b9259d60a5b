/*
 * Callback taking two ints, or three ints named code, chat and group.
 */
package com.seldenia.callback;

public interface IntPairCallback {
	void onPair(int a, int b);
	void onPairTriple(int code, int chat, int group);
}
