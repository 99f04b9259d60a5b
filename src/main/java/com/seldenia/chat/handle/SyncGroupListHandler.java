/*
 * Merges the server's group list into the local group table. Each entry becomes a ContactGroup
 * held in a map by group id, so a repeated id keeps the last entry. After every entry has parsed,
 * each group is updated or inserted; stored rows keep their local status, and a group-list
 * broadcast follows. Rows not in the list are not touched.
 */
package com.seldenia.chat.handle;

import com.seldenia.broadcast.GroupBroadcaster;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.AppState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncGroupListHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {

        packet.parseJson();
        try {
            JSONArray list = (JSONArray) packet.getValue("list");
            Map<Integer, ContactGroup> groups = new HashMap<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = list.getJSONObject(i);
                // A missing members field is stored as an empty array.
                JSONArray members = object.optJSONArray("members");
                if (members == null)
                    members = new JSONArray();
                String name = object.getString("name");
                int admin = object.getInt("admin");
                int groupId = object.getInt("groupId");
                int readonly = object.getInt("inGroup");
                int msgCount = object.getInt("count");

                ContactGroup group = new ContactGroup(groupId, name, admin, null, members.toString(), ContactGroup.TYPE_ON);
                group.setCachedCount(msgCount);
                // Every synced group gets pending count 1, which GroupRenameHandler reads as
                // channel wording.
                group.setPendingCount(1);
                // An inGroup value of 1 stores TYPE_OFF, and any other value stores TYPE_ON, so
                // the type passed to the constructor is always replaced.
                if (readonly == 1) {
                    group.setType(ContactGroup.TYPE_OFF);
                } else {
                    group.setType(ContactGroup.TYPE_ON);
                }

                groups.put(groupId, group);
            }

            for (Map.Entry<Integer, ContactGroup> group : groups.entrySet()) {
                ContactGroup g = group.getValue();
                ContactGroup ng = AppState.daoHelper.getGroup(g.getGroupId());
                if (ng != null) {
                    // Copying the stored status keeps a group that checkGroupState sees as
                    // MODE_OFF switched off after a sync.
                    g.setStatus(ng.getStatus());
                    AppState.daoHelper.updateGroup(g);
                } else {
                    AppState.daoHelper.insertGroup(g);
                }
            }

            GroupBroadcaster.broadcastGroupList();
        } catch (JSONException e) {
            // One bad entry aborts the whole sync before any database write, because writes only
            // start after the parsing loop finishes.
            e.printStackTrace();
        }


    }
}
