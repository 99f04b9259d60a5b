/*
 * Forwards the result code unchanged; a reply without "r" throws, is printed, and sends no
 * broadcast, so listeners hear nothing rather than a failure.
 */
package com.seldenia.chat.sync;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;

import org.json.JSONException;

/**
 * Handles the CHANGE_PRIVACY reply: its result code "r" is broadcast as CHANGE_PRIVACY.
 */
public final class ResultCodeHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int r = packet.getInteger("r");
            BroadcastSender.broadcastPrivacyChanged(r);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
