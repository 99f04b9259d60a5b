/*
 * Keeps per-conversation lists of deleted message ids in a static HashMap keyed "del_msg_" plus
 * the conversation id. add appends to a list, creating it on first use, and take returns the list
 * and removes it, so each batch is handed out once. Neither map is synchronized.
 */
package com.seldenia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MessageCache {
	
	public static final Map<String, Object> cache = new HashMap<String, Object>();

	public static final Map<String, List<Integer>> deletedMessages = new HashMap<String, List<Integer>>();

	public static void addDeletedMessage(int convId, int uniqueMessageId) {
		String key = "del_msg_" + convId;
		List<Integer> obj = (List<Integer>) deletedMessages.get(key);
		if (obj == null) {
			obj = new ArrayList<Integer>();
			deletedMessages.put(key, obj);
		}
		obj.add(uniqueMessageId);
	}

	public static List<Integer> takeDeletedMessages(int convId) {
		String key = "del_msg_" + convId;
		List<Integer> obj = (List<Integer>) deletedMessages.get(key);
		if (obj != null) {
			deletedMessages.remove(key);
		}
		return obj;
	}
	
}
