/*
 * Handles a user-info reply packet. On success it copies the profile fields into the cached
 * Contact, creating and caching one if none exists, then writes it to the database as an update or
 * an insert. It then notifies listeners according to the request's purpose code and finally
 * replays any packets queued for this user. When the reply carries an error, only a search request
 * (purpose 7) reports the failure.
 */
package com.zalbetia.f.c.friends;

import android.util.Log;

import com.seldenia.SeldeNiaSdk;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.net.message.Packet;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.UserInfoRequests;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoHandler extends PacketHandler {	
	@Override
	public void handle(Packet msg) {
		try {
			msg.parseBody();
			
			JSONObject json = msg.getBody();
			
			// A missing "error" key counts as success (0), but "purpose" is required: without it
			// getInt throws, and the catch at the end skips storing, broadcasting and replaying.
			int error = json.optInt("error", 0);
			int purpose = json.getInt("purpose");
			
			if (error == 0) {
				int userId = json.getInt("userId");
				String nickname = json.optString("aliasName").trim();
				String remark = json.optString("aliasNameAscii").trim();
				String name = json.getString("fullname").trim();
				int gender = json.getInt("sex");
				String avatarSmall = json.getString("avatarSmall");
				String avatarLarge = "";
				if (avatarSmall  != null && avatarSmall.length() > 0) {
					// The large avatar path is derived from the small one, so "a.jpg" becomes
					// "a.jpg.150.jpg"; an empty small avatar leaves the large path empty.
					avatarLarge = avatarSmall + ".150.jpg";
				}
				String alias = json.getString("fullnameAscii").trim();
				int age = json.getInt("status");
				int rank = json.optInt("privacyComment");
				int level = json.optInt("privacyReceiveMessage");
				int score = json.optInt("privacyPostProfile");
				int count = json.optInt("privacyViewProfile");
				int priority = json.getInt("modified");
				int updateTime = json.optInt("lastVisitDate");
				String title = json.optString("statusMessage");
	
				// A newly created contact is put into the cache before its fields are set, so the
				// setters below fill the same cached object.
				Contact contact = ContactCache.getInstance().getContactOrFetch(userId,false);
				if (contact == null) {
					contact = new Contact(userId);
					ContactCache.getInstance().putContact(contact);
					contact.setRole(0);
				}
				contact.setNickname(nickname);
				contact.setRemark(remark);
				contact.setAvatarPath(avatarLarge);
				contact.setAvatarSmall(avatarSmall);
				contact.setName(name);
				contact.setAlias(alias);
				contact.setPriority(priority);
				contact.setRank(rank);
				contact.setScore(score);
				contact.setLevel(level);
				contact.setCount(count);
				contact.setGender(gender);
				contact.setAge(age);
				// lastVisitDate arrives in seconds; multiplying by the long 1000L widens before
				// multiplying, so 1,700,000,000 becomes 1,700,000,000,000 ms instead of
				// overflowing int.
				contact.setUpdateTime(updateTime * 1000L);
				contact.setTitle(title);
				
				Contact dbContact = AppState.dbHelper.getContact(userId);
				// Copying the stored record id makes updateContact target the existing row instead
				// of adding a second one for the same user.
				if (dbContact != null) {
					contact.setRecordId(dbContact.getRecordId());
					AppState.dbHelper.updateContact(contact);
				} else {
					AppState.dbHelper.insertContact(contact);
				}
				
				if (purpose == 7) {
					BroadcastSender.sendSearchFriendDone(userId, name);
				}
				else if (purpose == 9
						|| purpose == 2
						|| purpose == 8 
						|| purpose == 10) {
					BroadcastSender.sendUserInfo(contact,purpose);
				} else if (purpose == 3 || purpose == 6) {
					if (contact != null) {
						String contactName = contact.getNickname();
						// The name sent to the SDK falls back to the full name when the nickname
						// is null or empty.
						if (contactName == null || contactName.length() == 0) {
							contactName = contact.getName();
						}
						
						JSONObject j = new JSONObject();
						JSONArray arr = new JSONArray();
						try {
							j.put("seldeNiaUserId", contact.getUserId()+"");
							j.put("name", contactName);
							j.put("avatar", contact.getAvatarLarge());
							j.put("status", contact.getAge());
							j.put("lastVisitDate", contact.getUpdateTime());
							j.put("phoneNumber", contact.getUsername());
							arr.put(j);
							// Purposes 3 and 6 send a one-element array; any exception is only
							// printed, so the replay below still runs.
							SeldeNiaSdk.getInstance().syncContacts(arr, purpose);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				else if (purpose == 11) {
					BroadcastSender.sendUserInfo(contact,purpose);
				}

				// Packets that were waiting for this user are re-dispatched through the master
				// connection's listener now that the contact is stored, then the queue is
				// discarded.
				Queue<Packet> deferredPackets =UserInfoRequests.getPendingQueue(userId);

				if(deferredPackets != null){
					while(! deferredPackets.isEmpty()) {
						Packet pkt = deferredPackets.remove();

						Log.i("TAG","UserInfo: Day lai du lieu userId="+userId);

						//Retry
						ConnectionManager.masterConnection.getListener().dispatchMessage(pkt, ConnectionManager.masterConnection);
					}

					//neu success thi delete hang doi nay
					UserInfoRequests.removePendingQueue(userId);
				}
				
			} else {
				//truong hop TIMKIEM
				if (purpose == 7) {
					BroadcastSender.sendSearchFriendFail(error);
				}
			}
		} catch (JSONException e) {
			// On a malformed body nothing is broadcast, and any queued packets stay pending.
			e.printStackTrace();
		}
	}
}
