/*
 * Keeps lists of message ids queued for deletion in static memory, one list per conversation,
 * keyed by the string "del_msg_" plus the conversation id. addMessage appends ids, including
 * duplicates, and takeMessages hands back the whole list once and then forgets it.
 */
package com.zalbetia.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendingDeletes {

	public static final Map<String, Object> extras = new HashMap<String, Object>();

	public static final Map<String, List<Integer>> deleteMessages = new HashMap<String, List<Integer>>();

	/**
	 * Add message id to delete
	 * 
	 * @param conversationId
	 * @param messageId
	 */
	public static void addMessage(int conversationId, int messageId) {
		// The list is created on first use, so ids for conversation 7 collect under "del_msg_7".
		List<Integer> ids = deleteMessages.get("del_msg_" + conversationId);
		if (ids == null) {
			ids = new ArrayList<Integer>();
			deleteMessages.put("del_msg_" + conversationId, ids);
		}
		ids.add(messageId);
	}

	/**
	 * Take message ids to delete
	 * 
	 * @param conversationId
	 * @return
	 */
	public static List<Integer> takeMessages(int conversationId) {
		// Returns null when nothing was queued, and also on a second call right after a successful
		// take.
		List<Integer> ids = deleteMessages.get("del_msg_" + conversationId);
		if (ids != null)
			deleteMessages.remove("del_msg_" + conversationId);
		return ids;
	}
}
