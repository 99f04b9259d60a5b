/*
 * Records a newly created broadcast sent by the server and, on success, announces it. Each member
 * id is first checked against the contact cache, and the first uncached one parks the packet with
 * PendingPacketQueues and stops handling. Once all members are known, the broadcast row is updated
 * if its id exists, or inserted otherwise. Only a zero result code triggers the created broadcast
 * and the group listener callback.
 */
package com.seldenia.chat.message;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.ContactInfoCache;
import com.seldenia.callback.IntEventCallback;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.PendingPacketQueues;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class CreateBroadcastHandler extends PacketHandler {
	@Override
	public final void handle(Packet packet) {
		packet.parseJson();
		try {
			// A missing "r" defaults to 0, so a packet without a result code is treated as
			// success.
			int error = packet.optInteger("r", 0);
			String newBroadcastName = packet.optString("name", "");
			int newBroadcastId = packet.optInteger("broadcastId", 0);
			JSONArray members = (JSONArray) packet.getValue("members");
			ContactGroup contactGroup = ContactInfoCache.ContactInfoCacheHolder.getInstance().getOrCreateUserInfo(newBroadcastId);
			List<Object> contacts = new ArrayList<Object>();
			for (int i = 0; i < members.length(); i++) {
				final int contactId = members.getInt(i);
				final AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(contactId);
				if (contact == null) {
					contactGroup.addSelectedId(contactId);
					PendingPacketQueues.waitForUserInfo(contactId, packet);
					return;
				}
				contactGroup.removeSelectedId(contactId);
				contacts.add(SeldeNiaUtils.toContactItem(contact));
			}
			// Members are stored as the packet's JSON array text, unchanged.
			final ContactGroup group = new ContactGroup(newBroadcastId, newBroadcastName, null, members.toString(),
					ContactGroup.TYPE_OFF);
			// The row is saved whatever the result code. An existing row has its status set to 1
			// before the update.
			if (AppState.daoHelper.getBroadcast(newBroadcastId) != null) {
				// update
				group.setStatus(1);
				AppState.daoHelper.updateBroadcast(group);
			} else {
				// insert
				AppState.daoHelper.insertBroadcast(group);
			}

			if (error == 0) {
				// success
				BroadcastSender.broadcastBroadcastCreated(newBroadcastId);
				IntEventCallback groupListener = SeldeNiaSdk.getInstance().getGroupListener();
				if (groupListener != null) {
					groupListener.onEventPair(newBroadcastId, error);
				}
			}
		} catch (Exception e) {
			// Catching Exception also covers a null members array, whose length() call throws
			// NullPointerException. In that case the broadcast is neither stored nor announced.
			e.printStackTrace();
		}

	}
}
