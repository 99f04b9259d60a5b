/*
 * Callback receiving a list of String names in one call.
 */
package com.seldenia.callback;

import java.util.List;

public interface StringListCallback {
	void onNames(List<String> l);
}
