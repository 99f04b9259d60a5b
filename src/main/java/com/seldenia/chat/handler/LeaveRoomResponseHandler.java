/*
 * Relays the result of this user's own leave request: a LEAVE_ROOM_RESPONSE local broadcast with r
 * and roomId, then a member-room broadcast using action code 3. It reads the room id under key
 * "room", not "roomId" as the join response does.
 */
package com.seldenia.chat.handler;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.broadcast.MemberRoomBroadcaster;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;

import org.json.JSONException;

public final class LeaveRoomResponseHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int result = packet.getInteger("r");
            int roomId = packet.getInteger("room");

            Intent intent = new Intent(NotifyAction.LEAVE_ROOM_RESPONSE.getKey());
            intent.putExtra("r", result);
            intent.putExtra("roomId", roomId);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

            MemberRoomBroadcaster.broadcastMemberRoom(result, 3, roomId);


        } catch (JSONException e) {
            // Only JSONException is caught here, so any other exception propagates to the caller.
            e.printStackTrace();
        }

    }
}
