/*
 * Reads the sender id from a JSON packet body and broadcasts a typing notice for that sender; a
 * malformed body is only logged.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import org.json.JSONException;

public class ConversationReadHandler extends PacketHandler {

    @Override
    public void handle(final Packet packet) {
        packet.parseBody();
        try {
            int senderId=packet.getInteger("from");
            BroadcastSender.sendTyping(senderId);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
