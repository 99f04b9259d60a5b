/*
 * Updates the unread counters from a notification-count packet and broadcasts the new totals. When
 * the packet names the sender of a friend request, it may also post a system notification that
 * opens that request.
 */
package com.zalbetia.handler;

import android.content.Context;
import android.content.Intent;

import com.zalbetia.activity.FriendRequestReceivedActivity;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.service.NotificationHelper;
import com.zalbetia.util.AppState;
import com.imchat.R;

public class FriendNumberHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {
			int numberRequestFriend = req.getOptInteger("requestMakeFriend", 0);
			int numberSuggestionFriend = req.getOptInteger("friendSuggestion", 0);
			int newRequestFriend = req.getOptInteger("newRequestMakeFriend", 0);
			// Adds to the room counter instead of replacing it. For example, a current count of 3
			// with requestMakeFriend 2 and newRequestMakeFriend 1 gives 6.
			AppState.unreadRoomCount  = AppState.unreadRoomCount + numberRequestFriend + newRequestFriend;
			
			// Unlike the room counter, the group counter is overwritten with the suggestion count.
			// An absent field resets it to 0.
			AppState.unreadGroupCount  = numberSuggestionFriend;
			BroadcastSender.sendNumberNotification(AppState.unreadRoomCount, AppState.unreadGroupCount);
			 
			int requestFriendFromUserId = req.getOptInteger("requestFriendFromUserId", 0);
			String requestFriendFromFullname = req.getOptString("requestFriendFromFullname", null);
			String msg = null;
			// A notification needs both a positive user id and a non-null name. If either is
			// absent, only the counters change.
			if (requestFriendFromUserId > 0 && requestFriendFromFullname != null) {
				msg = String.format(AppState.appContext.getString(R.string.friend_request), requestFriendFromFullname);
				Intent i = new Intent();
				i.setClass(AppState.appContext, FriendRequestReceivedActivity.class);
				i.putExtra("userId", requestFriendFromUserId);
				// The preference defaults to true, so notifications are shown until the user turns
				// them off.
				if (AppState.appContext.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE).getBoolean("pushNotiFriendRequest", true)) {
					NotificationHelper.notifyGeneric(msg, i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
