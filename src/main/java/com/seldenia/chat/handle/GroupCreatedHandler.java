/*
 * Handles a group-creation reply. It reads the response code, group name, group id and admin id,
 * and acts only when CreateGroupHandler.checkGroupState accepts the id and packet. If the admin is
 * not in ContactCache2, the admin id is marked on the cached group info and the packet is parked
 * in PendingPacketQueues under that id. If the admin is known, the mark is cleared and the
 * listeners are told.
 */
package com.seldenia.chat.handle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.callback.IntEventCallback;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.PendingPacketQueues;
import com.seldenia.database.model.ContactGroup;

public final class GroupCreatedHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            // Every field is optional here, so a missing one reads as 0 or as an empty name.
            int response = packet.optInteger("r", 0);
            String groupName = packet.optString("name", "");
            int groupId = packet.optInteger("group", 0);
            int admin = packet.optInteger("admin", 0);

            if (CreateGroupHandler.checkGroupState(groupId, packet)) {
                ContactGroup contactGroup = GroupInfoCache.GroupInfoCacheHolder.getInstance().getOrCreateGroupInfo(groupId);
                if (ContactCache2.SingletonHolder.getInstance().getContactById(admin) == null) {
                    contactGroup.addSelectedId(admin);
                    PendingPacketQueues.waitForUserInfo(admin, packet);
                } else {
                    contactGroup.removeSelectedId(admin);

                    // Only response 2 sends the local MAKE_NEW_GROUP broadcast and calls the group
                    // listener, which receives the group id and the response.
                    if (response == 2) {
                        // make notification
                        Intent intent = new Intent(NotifyAction.MAKE_NEW_GROUP.getKey());
                        intent.putExtra("groupId", groupId);
                        intent.putExtra("r", 2);
                        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
                        IntEventCallback listener = SeldeNiaSdk.getInstance().getGroupListener();
                        if (listener != null) {
                            listener.onEventPair(groupId, response);
                        }
                    }
                    // Unlike the block above, onMembers is called for any response once the admin
                    // is known, with null as its last argument.
                    if (SeldeNiaSdk.getInstance().getNotificationListener() != null) {
                        SeldeNiaSdk.getInstance().getNotificationListener().onMembers(response, groupId, groupName, null);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by a listener, is printed and dropped.
            e.printStackTrace();
        }
    }

}
