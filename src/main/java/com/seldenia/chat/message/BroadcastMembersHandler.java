/*
 * Applies a broadcast membership or name change reported by the server to the stored broadcast,
 * then announces it. A packet carries users to remove, users to add, or, when both lists are
 * absent or empty, a new name, and only the first case present is applied. Every removed user must
 * already be in the contact cache. Otherwise the packet is parked with PendingPacketQueues and
 * handling stops before anything is saved or announced.
 */
package com.seldenia.chat.message;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.ContactInfoCache;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.AppState;
import com.seldenia.util.PendingPacketQueues;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class BroadcastMembersHandler extends PacketHandler {
	@Override
	public final void handle(Packet packet) {
		packet.parseJson();
		try {
			// A missing "r" counts as 1, which passes the 0-or-1 check below, so a packet without
			// a result code is still applied.
			int error = packet.optInteger("r", 1);
			int broadcastId = packet.getInteger("id");
			String name = "";
			JSONArray removeUsers = (JSONArray) packet.getValue("removeUsers");
			JSONArray addUsers = (JSONArray) packet.getValue("addUsers");
			final ContactGroup group = AppState.daoHelper.getBroadcast(broadcastId);

			if (error == 0|| error ==1) {
				if (removeUsers != null && removeUsers.length() > 0) {
					int removeUserId = 0;
					// This is the cache entry for this broadcast. An uncached user's id is added
					// to its selected ids before the packet is parked, and is removed once that
					// contact is found.
					final ContactGroup contactGroup = ContactInfoCache.ContactInfoCacheHolder.getInstance().getOrCreateUserInfo(broadcastId);
					// every listed user is handled
					for(int i=0; i < removeUsers.length(); i++){
						removeUserId = removeUsers.getInt(i);
						final AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(removeUserId);
						if (contact == null) {
							contactGroup.addSelectedId(removeUserId);
							PendingPacketQueues.waitForUserInfo(removeUserId, packet);
							return;
						}
						contactGroup.removeSelectedId(removeUserId);
						List<AzContact> listContactIds = group.getContacts();
						for (AzContact removeContact : listContactIds) {
						    // Members are matched on getState. The list is changed only just
						    // before break, so iteration never continues over a changed list.
						    if (removeUserId == removeContact.getState() ) {
						    	listContactIds.remove(removeContact);
						    	group.setContacts(listContactIds);
						        break;
						    }
						}
						if (removeUserId == AppState.myUserId) {
							group.setType(ContactGroup.TYPE_ON);
						}
					}

				}else if (addUsers != null && addUsers.length() > 0){
					if(group != null){
						// New ids are appended after the stored ones in packet order. For example,
						// stored [3,5] with added [7] becomes [3,5,7].
						JSONArray addUserArray =  new JSONArray(group.getContactIdsJson());
						for(int i=0; i < addUsers.length(); i++){
							addUserArray.put(addUsers.getInt(i));
						}
						//update contact
						group.setContactIdsJson(addUserArray.toString());
						group.setType(ContactGroup.TYPE_OFF);
					}
				}
				else {
					name = packet.getString("name");
					// edit
					group.setName(name);
				}

					AppState.daoHelper.updateBroadcast(group);

			}

		// Announcements go out for any result code, not only 0 or 1. The name stays empty unless
		// the rename branch ran.
		if (removeUsers != null && removeUsers.length() > 0) {
				BroadcastSender.broadcastMemberRemoved(broadcastId);
		} else if(addUsers != null && addUsers.length() > 0) {
				BroadcastSender.broadcastMemberAdded(error);
		}else{
				BroadcastSender.broadcastBroadcastInfoEdited(error, broadcastId, name);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
