/*
 * Callback that receives a whole list of MediaInfo values at once.
 */
package com.seldenia.callback;

import com.seldenia.MediaInfo;

import java.util.List;

public interface DataListCallback {
	void onDataList(List<MediaInfo> d);
}
