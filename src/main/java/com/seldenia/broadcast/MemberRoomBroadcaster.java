/*
 * Sends one in-process broadcast with the UPDATE_MEMBER_ROOM action, carrying r, type and roomId
 * as int extras that receivers read by those keys; AppState.appContext must be set first.
 */
package com.seldenia.broadcast;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;

public final class MemberRoomBroadcaster {
	public static void broadcastMemberRoom(int r, int type, int roomId) {
		Intent intent = new Intent(NotifyAction.UPDATE_MEMBER_ROOM.getKey());
		intent.putExtra("r", r);
		intent.putExtra("type", type);
		intent.putExtra("roomId", roomId);
		LocalBroadcastManager.getInstance(
				AppState.appContext).sendBroadcast(intent);
	}
}
