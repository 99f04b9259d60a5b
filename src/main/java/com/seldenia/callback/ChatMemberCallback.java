/*
 * Callback receiving a code, room id, text and Attachment list together.
 */
package com.seldenia.callback;

import com.seldenia.Attachment;

import java.util.List;

public interface ChatMemberCallback {
	void onMembers(int code, int roomId, String s, List<Attachment> list);
}
