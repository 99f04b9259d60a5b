/*
 * Turns a JSON friends list into Contact objects, sorts them by their d value and broadcasts them
 * with the server's noMore flag. Each entry except the current user updates the cached Contact for
 * that user id, or a new Contact that is put into the cache, so the cache changes as a side
 * effect. Any parse error discards the whole list, and nothing is broadcast.
 */
package com.zalbetia.handler;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListHandler extends PacketHandler {

	@Override
	public void handle(final Packet packet) {
		packet.parseBody();
		List < Contact > contacts = new ArrayList < Contact >();
		try {
			boolean noMore = packet.getBoolean("noMore");
			JSONArray array = (JSONArray) packet.getValue("friends");
			if (array != null && array.length() > 0) {
				int count = array.length();
				JSONObject obj;
				String fullname, avatarSmall, distance, statusMessage;
				double d;
				int userId, sex, status, lastVisitDate;
				for (int i = 0; i < count; i++) {
					obj = array.getJSONObject(i);
					fullname = obj.getString("fullname");
					userId = obj.getInt("userId");
					avatarSmall = obj.getString("avatarSmall");
					// An empty avatarSmall gives an empty large avatar path; otherwise .150.jpg is
					// appended.
					String avatarLarge = avatarSmall==null || avatarSmall.length()==0 ? "" : avatarSmall + ".150.jpg";
					sex = obj.getInt("sex");
					statusMessage = obj.optString("statusMessage");
					lastVisitDate = obj.optInt("lastVisitDate");
					d = obj.getDouble("d");
					// d is shown as meters below 1000 and kilometers above: 850 gives "850.00 m"
					// and 12345 gives "12.35 km", with separators from the default locale.
					distance = d >= 1000 ? String.format("%1$,.2f km", (d / 1000)) : String.format("%1$,.2f m", d);
					status = obj.getInt("status");
					if (userId != AppState.myUserId) {
						Contact contact = ContactCache.getInstance().getContactOrFetch(userId, false);
						if (contact == null) {
							contact = new Contact();
							contact.setUserId(userId);
							ContactCache.getInstance().putContact(contact);
						} else if(contact.getNickname()!=null && contact.getNickname().length()>0){
							fullname = contact.getNickname();
						}
						contact.setAvatarSmall(avatarSmall);
						contact.setAvatarPath(avatarLarge);
						contact.setRating(d);
						contact.setName(fullname);
						contact.setGender(sex);
						contact.setUserId(userId);
						contact.setBio(distance);
						contact.setTitle(statusMessage);
						contact.setAge(status);
						// lastVisitDate is in seconds; a missing value reads as 0.
						contact.setUpdateTime(lastVisitDate * 1000l);
						contacts.add(contact);
					}
				}
			}
			Collections.sort(contacts, new Comparator < Contact > () {
				@Override
				public int compare(Contact lhs, Contact rhs) {
					// The difference is truncated to int, so entries less than 1 apart in d
					// compare as equal and keep their list order.
					return (int) (lhs.getRating() - rhs.getRating());
				}

			});
			BroadcastSender.sendNearbyUsers(contacts, noMore);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
