/*
 * Turns a contact-added packet into a Contact and broadcasts it as a Wi-Fi friend join, skipping
 * packets that describe the current user.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

public class ContactAddedHandler extends PacketHandler {
	@Override
	public void handle(Packet msg) {
		msg.parseBody();
		
		try {
			String name = msg.getString("fullname");
			int userId = msg.getInteger("userId");
			String avatarSmall = msg.getString("avatarSmall");
			// The avatar path stays empty unless a small avatar is present, so "abc" becomes
			// "abc.150.jpg".
			String avatarPath = "";
			if (avatarSmall != null && avatarSmall.length() > 0) {
				avatarPath = avatarSmall + ".150.jpg";
			}
			int gender = msg.getInteger("sex");
			String statusMessage = msg.getOptString("statusMessage", "");
			
	        	// Comparing with AppState.myUserId keeps the user's own join from ever being
	        	// broadcast.
	        	if(userId != AppState.myUserId ){
	        		
	        		Contact contact=new Contact(userId);
	        		contact.setAvatarSmall(avatarSmall);
	        	    contact.setAvatarPath(avatarPath);
	        	    contact.setName(name);
	        	    contact.setGender(gender);
	        	    contact.setUserId(userId);
	        	    contact.setTitle(statusMessage);
	        		
	        	    BroadcastSender.sendWifiFriendJoin(contact);
	        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
