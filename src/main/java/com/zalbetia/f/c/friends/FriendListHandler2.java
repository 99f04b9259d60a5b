/*
 * Converts one page of a friend-list packet into Contacts and broadcasts the list together with
 * the request type and the "noMore" end flag. Each contact is taken from ContactCache, or created
 * and put there first, and is then modified field by field.
 */
package com.zalbetia.f.c.friends;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListHandler2 extends PacketHandler {
	@Override
	public void handle(Packet msg) {
		msg.parseBody();
		
		List<Contact> lsContact = new ArrayList<Contact>();
		try {
			JSONArray arrFriends = (JSONArray)msg.getValue("friends");
			int requestType = msg.getInteger("requestType");
			boolean isEnd = msg.getBoolean("noMore");
			// An empty or absent array still leads to a broadcast, with an empty list.
			if (arrFriends != null && arrFriends.length() > 0) {
				int len = arrFriends.length();
				for(int i=0;i<len;i++) {
					JSONObject json = arrFriends.getJSONObject(i);
					String userName = json.getString("fullname");
					int userId = json.getInt("userId");
					int age = json.optInt("status");
					int updateTime = json.optInt("lastVisitDate");
					
					Contact contact = ContactCache.getInstance().getContactOrFetch(userId, false);
					// A null result gets a new Contact that is cached before its fields are
					// filled.
					if (contact == null) {
						contact = new Contact(userId);
						ContactCache.getInstance().putContact(contact);
					}
					contact.setAge(age);
					// lastVisitDate is treated as seconds, and multiplying by 1000L widens it to
					// long, so 2000000 becomes 2000000000 with no int overflow.
					contact.setUpdateTime(updateTime * 1000L);
					
					String contactName = userName;
					// A non-empty nickname already on the contact overrides the server's fullname.
					if (contact.getNickname() != null && contact.getNickname().length() > 0) {
						contactName = contact.getNickname();
					}
					String avatarSmall = json.optString("avatarSmall", "");
					String avatarPath = "";
					if (avatarSmall != null &&  avatarSmall.length() > 0) {
				        avatarPath = avatarSmall + ".150.jpg";
				    }
					int sex = json.getInt("sex");
					contact.setAvatarSmall(avatarSmall);
			        	contact.setAvatarPath(avatarPath);
		        		contact.setName(contactName);
		        		contact.setGender(sex);
		        		contact.setUserId(userId);
		        		contact.setUpdateTime(updateTime * 1000L);
		        		lsContact.add(contact);
				}
			}
			BroadcastSender.sendLoadFriendRequest(requestType,lsContact, isEnd);
		} catch (Exception e) {
			e.printStackTrace();;
		}
	}
}
