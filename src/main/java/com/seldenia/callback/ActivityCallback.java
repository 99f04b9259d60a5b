/*
 * Single-method callback that hands an Activity to the implementer.
 */
package com.seldenia.callback;

import android.app.Activity;

public interface ActivityCallback {
	void onActivity(Activity a);
}
