/*
 * Callback that receives a single MediaInfo value when data is ready.
 */
package com.seldenia.callback;

import com.seldenia.MediaInfo;

public interface DataCallback {
	void onData(MediaInfo m);
}
