/*
 * Callback that receives one UserProfile value from its caller when it is ready.
 */
package com.seldenia.callback;

import com.seldenia.UserProfile;

public interface EntityCallback {
	void onEntity(UserProfile v);
}
