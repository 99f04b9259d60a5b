/*
 * Callback that supplies a JSONArray and receives text, or names with a count.
 */
package com.seldenia.callback;

import java.util.List;

import org.json.JSONArray;

public interface JsonCallback {
	JSONArray provideJson();
	void onText(String message);
	void onNamesCount(List<String> names, int count);
}
