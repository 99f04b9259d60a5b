/*
 * Reads a room id and a message id from a JSON packet and passes them to
 * BroadcastSender.sendDeleteScheduleMessage; a malformed body is only logged.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import org.json.JSONException;

public class MessageDeliveredAckHandler extends PacketHandler {

    @Override
    public void handle(final Packet packet) {
        packet.parseBody();
        try {
            int roomId=packet.getInteger("r");
            int msgId=packet.getInteger("msgId");
            BroadcastSender.sendDeleteScheduleMessage(roomId, msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
