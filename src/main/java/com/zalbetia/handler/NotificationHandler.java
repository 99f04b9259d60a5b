/*
 * Turns server notifications from another user into local changes and system notifications. If the
 * sender is not in the contact cache, the handler asks for that user's info, hands over this same
 * packet and stops. Only type 4 has an action: the contact's role becomes 2 and is saved, and a
 * notification is posted that opens the sender's profile.
 */
package com.zalbetia.handler;

import android.content.Context;
import android.content.Intent;

import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.NotificationHelper;
import com.zalbetia.util.AppState;
import com.zalbetia.util.UserInfoRequests;
import com.imchat.R;

public class NotificationHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {
			// "user" and "type" are both required. If either is missing, the exception is caught
			// and printed, and nothing happens.
			int fromUserId = req.getInteger("user");
			int type = req.getInteger("type");
			String msg = "";
			
			Contact contact = ContactCache.getInstance().getContactOrFetch(fromUserId, false);
			if (contact == null) {
				// Unknown contact: request its info, handing over this packet
				UserInfoRequests.requestUserInfo(fromUserId, req);
				return;
			}
			
			// Generate notification message
			
			Intent i = new Intent();
			// Types other than 4 fall through the switch and do nothing after the contact lookup.
			switch (type) {
			case 4:
				if (contact != null) {
					contact.setRole(2);
					AppState.dbHelper.updateContact(contact);
				}
				msg = String.format(AppState.appContext.getString(R.string.friend_accepted), contact.getName());
				
				i.setClass(AppState.appContext, FriendInfoActivity.class);
				// The profile screen receives both the sender's id and the cached display name as
				// extras.
				i.putExtra("userId", fromUserId);
				i.putExtra("name", contact.getName());
				// The preference defaults to true, so the notification is shown unless it has been
				// turned off.
				if (AppState.appContext.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE).getBoolean("pushNotiFriendAccepted", true)) {
					NotificationHelper.notifyGeneric(msg, i);
				}
				
				break;
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
