/*
 * Converts the "rooms" array into AzRoom objects and sends them in one LOAD_ROOM local broadcast
 * under "list_room". Without a rooms array nothing is broadcast, while an empty array broadcasts
 * an empty list.
 */
package com.seldenia.chat.handler;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.database.model.AzRoom;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoadRoomHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        List<AzRoom> listRoom = new ArrayList<>();
        try {
            JSONArray roomArray = (JSONArray) packet.getValue("rooms");
            if (roomArray != null) {
                for (int i = 0; i < roomArray.length(); i++) {
                    AzRoom room = new AzRoom();
                    JSONObject roomObj = roomArray.getJSONObject(i);
                    int roomId = roomObj.getInt("id");
                    int userCount = roomObj.getInt("count");
                    String roomName = roomObj.getString("name");
                    String description = roomObj.getString("description");
                    // The avatar is optional: optString does not throw when the key is missing,
                    // while the getInt and getString reads above do.
                    String avatar = roomObj.optString("avatar");

                    room.id = roomId;
                    room.name = roomName;
                    room.count = userCount;
                    room.description = description;
                    room.avatar = avatar;

                    listRoom.add(room);
                }

                Intent intent = new Intent(NotifyAction.LOAD_ROOM.getKey());
                // The cast holds because listRoom was created as an ArrayList, and the extra needs
                // its elements to be Parcelable.
                intent.putParcelableArrayListExtra("list_room", (ArrayList<? extends Parcelable>) listRoom);
                LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
            }
        } catch (Exception e) {
            // A bad entry aborts the whole loop, so rooms parsed before it are discarded and no
            // broadcast is sent.
            e.printStackTrace();
        }
    }
}
