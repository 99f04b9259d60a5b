/*
 * Reconciles the server's list of broadcasts with the stored ones. Stored member broadcasts are
 * loaded into a map by id, and each received entry replaces the map entry with the same id. Each
 * received broadcast also gets a placeholder conversation of kind 4 if it has none. Only after the
 * whole list is read is every map entry, received or merely stored, updated or inserted, and then
 * the list change is announced.
 */
package com.seldenia.chat.message;

import android.util.Log;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncBroadcastListHandler extends PacketHandler {
	@Override
	public final void handle(Packet packet) {
		packet.parseJson();
		try {
			JSONArray broadcastJsonArray = (JSONArray) packet.getValue("broadcastList");
			List<ContactGroup> groups = AppState.daoHelper.getMemberBroadcasts();
			final Map<Integer, ContactGroup> map = new HashMap<Integer, ContactGroup>();
			for (ContactGroup group : groups) {
				map.put(group.getGroupId(), group);
			}

			for (int i = 0; i < broadcastJsonArray.length(); i++) {
				// Each entry needs "members", "name" and "id". A missing one throws JSONException,
				// which ends handling after earlier conversations were inserted but before any
				// broadcast row is written or the list is announced.
				final JSONObject labelRec = broadcastJsonArray.getJSONObject(i);
				final JSONArray contactIds = labelRec.getJSONArray("members");
				final String labelName = labelRec.getString("name");
				final int labelId = labelRec.getInt("id");
				int type = ContactGroup.TYPE_OFF;
				for (int j = 0; j < contactIds.length(); j++) {
					final int contactId = contactIds.getInt(j);
					if (contactId == AppState.myUserId) {
						type = ContactGroup.TYPE_OFF;
						break;
					}
					ContactCache2.SingletonHolder.getInstance().getContactById(contactId);
				}

				final ContactGroup group = new ContactGroup(labelId, labelName, null,
						contactIds.toString(), type);
				// A later entry with the same id overwrites an earlier one.
				map.put(labelId, group);
				// Only a missing conversation is created. An existing one keeps its old name in
				// avatarUrl.
				Conversation conversation = AppState.dbHelper.findConversation(labelId, 4);

				if (conversation == null) {
					conversation = new Conversation();
					conversation.chatId = labelId;
					conversation.visibility = 4;
					conversation.avatarUrl = labelName;
					conversation.extra = null;
					conversation.priority = 1000;
					conversation.position = 13;
					conversation.setMessageCount(0);
					// The placeholder's last message time is set to now, and draft is derived from
					// it.
					conversation.lastMessage = DateUtils.formatTimestamp(new Date());
					conversation.draft = SeldeNiaUtils.formatMessageDate(conversation.lastMessage, AppState.appContext);
					conversation.sendStatus = 1;
					conversation.version = 0;
					conversation.topFlag = 0;
					conversation.state = 0;
					conversation.title = AppState.appContext.getString(R.string.seldenia_no_messages);
					AppState.dbHelper.insertConversation(conversation);
				}

			}
			Log.e("size map", map.size() + "");
			// Stored broadcasts that are absent from the server list are also rewritten,
			// unchanged.
			for (Map.Entry<Integer, ContactGroup> ent : map.entrySet()) {
				ContactGroup group = ent.getValue();
				// The status is copied from the stored row so that the rewrite keeps it.
				if (AppState.daoHelper.getBroadcast(group.getGroupId()) != null) {
					// update
					group.setStatus(AppState.daoHelper.getBroadcast(group.getGroupId()).getStatus());
					AppState.daoHelper.updateBroadcast(group);
				} else {
					// insert
					AppState.daoHelper.insertBroadcast(group);
				}
			}
			BroadcastSender.broadcastBroadcastList();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
