/*
 * Merges a JSON array of groups from the packet into the locally stored group list. Stored groups
 * from getMemberGroups are first reset to TYPE_ON and keyed by group id. Each received group then
 * replaces its entry with a fresh ContactGroup, typed TYPE_OFF when the current user's id is among
 * its members. Only after the whole array parses is every merged group written back, keeping each
 * stored group's status, and then a group-list broadcast is sent.
 */
package com.seldenia.chat.handle;

import com.seldenia.broadcast.GroupBroadcaster;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.AppState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupListSyncHandler extends PacketHandler
{
	@Override
	public final void handle(Packet paramPacket)
	{
		try {
			JSONArray groups = new JSONArray(new String(paramPacket.data));
			List<ContactGroup> contactGroups = AppState.daoHelper.getMemberGroups();
			Map<Integer, ContactGroup> newIdMaps = new HashMap<Integer,ContactGroup>();
			ContactGroup contactGroup;
			// Seeding the map first means a stored group that the packet no longer lists is still
			// written back, now as TYPE_ON.
			for (ContactGroup contactGroup1 : contactGroups) {
				contactGroup1.setType(ContactGroup.TYPE_ON);
				newIdMaps.put(Integer.valueOf(contactGroup1.getGroupId()), contactGroup1);
			}
			for (int i = 0; i < groups.length(); i++) {
				
				JSONObject groupJson = groups.getJSONObject(i);
				JSONArray gMembers = groupJson.getJSONArray("members");
				String newGroupName = groupJson.getString("name");
				int creator = groupJson.getInt("admin");
				int multiSessionId = groupJson.getInt("groupId");
				
				int isUserInGroup = ContactGroup.TYPE_ON;
				boolean isMemberOfGroup = false;
				
				// The scan stops at the current user's id, so members listed after it are never
				// looked up. Any member before it that is missing from ContactCache2 triggers one
				// group-info request for this group.
				for (int j = 0; j < gMembers.length(); j++) {
					int userId = gMembers.getInt(j);
					if (userId == AppState.myUserId) {
						isUserInGroup = ContactGroup.TYPE_OFF;
						break;
					}
					AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
					if (contact == null) {
						isMemberOfGroup = true;
					}
				}
				if (isMemberOfGroup) {
					ChatPacketSender packetSender = AppState.callManager;
					packetSender.requestGroupInfo(multiSessionId);
				}
				
				contactGroup = new ContactGroup(
						multiSessionId, newGroupName, creator, null, gMembers.toString(), isUserInGroup);
				newIdMaps.put(Integer.valueOf(multiSessionId), contactGroup);
			}
			// A malformed element throws before this loop is reached, so nothing is written and
			// nothing is broadcast, but any group-info requests already sent stay sent.
			for (Map.Entry<Integer, ContactGroup> entry : newIdMaps.entrySet()) {
				ContactGroup contactGroup1 = entry.getValue();
				if (AppState.daoHelper.getGroup(contactGroup1.getGroupId()) != null) {
					// The stored status is copied over because the ContactGroup built from JSON
					// carries none.
					contactGroup1.setStatus(AppState.daoHelper.getGroup(contactGroup1.getGroupId()).getStatus());
					AppState.daoHelper.updateGroup(contactGroup1);
				} else {
					AppState.daoHelper.insertGroup(contactGroup1);
				}
			}
			GroupBroadcaster.broadcastGroupList();
		} catch (JSONException localJSONException) {
			localJSONException.printStackTrace();
		}
	}
}
