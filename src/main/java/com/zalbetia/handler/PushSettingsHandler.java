/*
 * Reads the eight push-notification switches from the packet and broadcasts them in one call,
 * keeping the order shown. All eight fields are required. If any one is missing, the JSONException
 * is printed and nothing is broadcast, so no partial set ever goes out.
 */
package com.zalbetia.handler;

import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import org.json.JSONException;

public class PushSettingsHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {
			boolean pushNotiWall = req.getBoolean("pushNotiWall");
			boolean pushNotiComment = req.getBoolean("pushNotiComment");
			boolean pushNotiLike = req.getBoolean("pushNotiLike");
			boolean pushNotiCommentWall = req.getBoolean("pushNotiCommentWall");
			boolean pushNotiFriendRequest = req.getBoolean("pushNotiFriendRequest");
			boolean pushNotiFriendAccepted = req.getBoolean("pushNotiFriendAccepted");
			boolean pushNotiFriendRejected = req.getBoolean("pushNotiFriendRejected");
			boolean pushNotiCommentAfterMe = req.getBoolean("pushNotiCommentAfterMe");
			
			BroadcastSender.sendPushSetting(pushNotiWall, pushNotiComment, pushNotiLike,
					pushNotiCommentWall, pushNotiFriendRequest, pushNotiFriendAccepted, pushNotiFriendRejected,
					pushNotiCommentAfterMe);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
