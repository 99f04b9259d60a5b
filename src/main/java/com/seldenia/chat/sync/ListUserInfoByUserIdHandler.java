/*
 * Applies a batch of user-info replies looked up by user id, choosing what to update from the
 * packet's purpose code. For purpose 11 each resolved name goes to the block list; for other
 * purposes each resolved user is written into the contact cache and its name is collected. An
 * entry with result -2 under purpose 3 instead releases every packet queued while waiting on that
 * user. The collected names are reported once to the connection-state listener after the loop.
 */
package com.seldenia.chat.sync;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.cache.BlockListManager;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.net.ChatSocketManager;
import com.seldenia.packet.Packet;
import com.seldenia.util.PendingPacketQueues;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListUserInfoByUserIdHandler extends PacketHandler {
	@Override
	public final void handle(Packet packet) {
		packet.parseJson();
		try {
			List<String> newUsernames = new ArrayList<>();
			int purpose = packet.getInteger("purpose");
			JSONArray userInfoList = (JSONArray) packet.getValue("userInfoList");
			JSONObject userInfo;
			for (int i = 0; i < userInfoList.length(); i++) {
				userInfo = userInfoList.getJSONObject(i);
				int result = userInfo.optInt("r", 0);
				int userId = userInfo.getInt("userId");
				// The server value is scaled by 1000, so 60 becomes 60000; a missing field gives
				// 0.
				long lastVisitDate = userInfo.optLong("lastVisitDate") * 1000L;
				int status = userInfo.optInt("status");


				//Unknown user: drop the pending chat and answer the waiting packets with an empty list
				if (result == -2 && purpose == 3) {
					ConversationListProcessor.pendingChats.remove(userId + "_1");
					Queue<Packet> waitQueue = PendingPacketQueues.getUserInfoWaiters(userId);
					if (waitQueue != null) {
						while (!waitQueue.isEmpty()) {
							// Each waiter is dispatched again through the master socket's listener
							// with an empty "list" value, and the queue is removed once drained.
							Packet packetForError = waitQueue.remove();
							packetForError.putValue("list", new JSONArray());
							ChatSocketManager.masterSocket.listener.dispatch(packetForError, ChatSocketManager.masterSocket);
						}
						PendingPacketQueues.removeUserInfoWaiters(userId);
					}
				}

				if (result == 0) {
					String newUsername = userInfo.getString("username");

					if (purpose == 11) {
						BlockListManager.BlockListManagerHolder.getInstance().putUserName(userId, newUsername);
						// Completion is checked only while handling the final entry, after every
						// earlier entry has been processed.
						if (i == userInfoList.length() - 1) {
							BlockListManager.BlockListManagerHolder.getInstance().checkBlockListComplete();
						}
					} else {
						AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
						// A user missing from the cache gets a new AzContact whose state holds the
						// user id; the fields below are then set on it.
						if (contact == null) {
							contact = new AzContact();
							contact.setState(userId);
						}
						contact.setRemark(newUsername);
						contact.setTimestamp(lastVisitDate);
						contact.setIndex(status);
						ContactCache2.SingletonHolder.getInstance().addContactByKey(contact);
						newUsernames.add(newUsername);
					}
				}
			}
			SeldeNiaSdk.getInstance().getConnectionStateListener().onNamesCount(newUsernames, purpose);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
