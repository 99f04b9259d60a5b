/*
 * Applies the server's result for a group rename. When r is 0 and the group passes
 * CreateGroupHandler's gate, the stored name is replaced. In every case the gate does not queue,
 * the rename broadcast carries r, the group id and the new name.
 */
package com.seldenia.chat.handle;

import com.seldenia.broadcast.GroupBroadcaster;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.AppState;

import org.json.JSONException;

public final class GroupInfoUpdateHandler extends PacketHandler {


    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int ret = packet.getInteger("r");
            String title = packet.getString("name");
            int groupId = packet.getInteger("group");


            // A nonzero r skips the database write but still broadcasts, so receivers see the
            // result code.
            if (ret == 0) {
                if (!CreateGroupHandler.checkGroupState(groupId, packet)) {
                    return;
                }
                // checkGroupState has just confirmed this row exists.
                ContactGroup group = AppState.daoHelper.getGroup(groupId);
                group.setName(title);
                AppState.daoHelper.updateGroup(group);
            }

            GroupBroadcaster.broadcastChatGroupRename(ret, groupId, title);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
