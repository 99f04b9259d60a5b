/*
 * Sends group events as in-process broadcasts through LocalBroadcastManager, using
 * AppState.appContext, which must be set before any call. Each method builds an intent whose
 * action is a NotifyAction key and attaches ints or a name as extras. Receivers registered for
 * those actions read the extras by the same string keys, so renaming a key here breaks them
 * silently.
 */
package com.seldenia.broadcast;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;

public final class GroupBroadcaster {

	public static void broadcastInviteGroup(int groupId) {
		Intent intent = new Intent(NotifyAction.INVITE_CHAT_GROUP_NOTIFY.getKey());
		intent.putExtra("groupId", groupId);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastGroupInfo(int groupId) {
		Intent intent = new Intent(NotifyAction.GROUP_INFO.getKey());
		intent.putExtra("groupId", groupId);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastJoinGroup(int roomId, int r, int from) {
		Intent intent = new Intent(NotifyAction.JOIN_GROUP.getKey());
		// The room id travels under the key groupId, the same key the other group events use.
		intent.putExtra("groupId", roomId);
		intent.putExtra("r", r);
		intent.putExtra("from", from);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Carries no extras; the action alone signals the event.
	 */
	public static void broadcastGroupList() {
		Intent intent = new Intent(NotifyAction.GROUP_LIST.getKey());
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastChatGroupRename(int r, int gId, String gName) {
		Intent intent = new Intent(NotifyAction.CHAT_GROUP_RENAME.getKey());
		intent.putExtra("r", r);
		intent.putExtra("groupId", gId);
		intent.putExtra("groupName", gName);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}
}
