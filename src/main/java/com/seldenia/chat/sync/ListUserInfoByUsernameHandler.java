/*
 * Handles user-info replies looked up by username, acting on the packet's purpose code. Purpose 4
 * tags matching contacts in ContactCache with their user ids and broadcasts them together.
 * Purposes 12 and 13 collect ids into GlobalState.selectedIds, which can span several packets, and
 * once the expected count is reached they create a group or invite to one. Other purposes save or
 * update each resolved contact through the DAO and both caches, and report its name right away.
 */
package com.seldenia.chat.sync;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache;
import com.seldenia.cache.ContactCache2;
import com.seldenia.callback.IntEventCallback;
import com.seldenia.database.model.AzContact;
import com.seldenia.packet.Packet;
import com.seldenia.util.AppState;
import com.seldenia.util.GlobalState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListUserInfoByUsernameHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parseJson();
		try {
			int purpose = packet.getInteger("purpose");
			JSONArray userInfoList = (JSONArray) packet.getValue("userInfoList");
			JSONObject userInfo;
			ArrayList<AzContact> contacts = new ArrayList<>();
			for (int i = 0; i < userInfoList.length(); i++) {
				userInfo = userInfoList.getJSONObject(i);
				int result = userInfo.optInt("r", 0);
				// A missing id reads as 0. Under purposes 12 and 13 the id is still added below
				// whatever the result, and zeros are removed later.
				int UserId = userInfo.optInt("userId", 0);
				String username = userInfo.getString("username");
				if (result == 0) {
					if (purpose == 4) {
						final AzContact contactCache = ContactCache.ContactCacheHolder.getInstance().contacts.get(username);
						if (contactCache != null) {
							contactCache.setState(UserId);
							contacts.add(contactCache);
						}
					} else {
						// The DAO row is inserted or updated first, so the cached contact matches
						// the stored one.
						AzContact contact = AppState.daoHelper.getContactByUserId(UserId);
						if (contact == null) {
							contact = new AzContact();
							contact.setState(UserId);
							contact.setRemark(username);
							AppState.daoHelper.insertContact(contact);
						} else {
							contact.setRemark(username);
							AppState.daoHelper.updateContact(contact);
						}
						ContactCache2.SingletonHolder.getInstance().addContact(contact);
						List<String> newUsernames = new ArrayList<>();
						newUsernames.add(username);
						ContactCache2.SingletonHolder.getInstance().addContactByKey(contact);
						SeldeNiaSdk.getInstance().getConnectionStateListener().onNamesCount(newUsernames, purpose);
					}
				}
				if (purpose == 12 || purpose == 13) {
					GlobalState.selectedIds.add(UserId);
				}
			}
			if (purpose == 12 || purpose == 13) {
				// The batch is complete when the collected count equals GlobalState.selectedIndex.
				// Example: with 3 expected and ids 5, 0 and 9 received, the zero is dropped and
				// two ids remain, which is enough for purpose 12 to create a group.
				if (GlobalState.selectedIds.size() == GlobalState.selectedIndex) {
					//Drop the zero ids
					for (int i = GlobalState.selectedIds.size() - 1; i >= 0; i--) {
						// The loop walks backwards so that removing by index does not shift
						// elements it has not checked yet.
						if (GlobalState.selectedIds.get(i) == 0) {
							GlobalState.selectedIds.remove(i);
						}
					}
					if (purpose == 12) {
						if (GlobalState.selectedIds.size() >= 2) {
							ChatPacketSender.createGroup(GlobalState.currentName, GlobalState.selectedIds);
						} else {
							final IntEventCallback groupListener = SeldeNiaSdk.getInstance().getGroupListener();
							if (groupListener != null) {
								groupListener.onCancel(2);
							}
						}
					}
					if (purpose == 13) {
						if (GlobalState.selectedIds.size() > 0) {
							ChatPacketSender.inviteToGroup(GlobalState.currentIndex, GlobalState.selectedIds);
						} else {
							final IntEventCallback groupListener = SeldeNiaSdk.getInstance().getGroupListener();
							if (groupListener != null) {
								groupListener.onCancel(1);
							}
						}
					}
				}
			}
			if (purpose == 4) {
				BroadcastSender.broadcastUserIdsByUserName(contacts);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
