/*
 * Reads status and callId from the packet's nested "data" object and broadcasts that status for
 * that call unchanged. If "data" or either field is missing, the exception is printed and nothing
 * is broadcast.
 */
package com.seldenia.chat.sync.call;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;

import org.json.JSONObject;

public final class CallStatusHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        try {
            packet.parseJson();
            JSONObject data = (JSONObject) packet.getValue("data");

            // field status
            int status = data.getInt("status");

            // field callId
            int callId = data.getInt("callId");

            BroadcastSender.broadcastCallStatusChanged(callId, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
