/*
 * Reads callId from the packet's nested "data" object and broadcasts a status change of -555 for
 * that call. If "data" or its callId is absent, the exception is printed and nothing is broadcast.
 */
package com.seldenia.chat.sync.call;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;

import org.json.JSONObject;

public final class CallErrorHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        try {
            packet.parseJson();

            // field data
            JSONObject data = (JSONObject) packet.getValue("data");
            // field callId
            int callId = data.getInt("callId");

            BroadcastSender.broadcastCallStatusChanged(callId, -555);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
