/*
 * Reads callId from the packet, broadcasts status 701 for that call and clears the shared busy
 * flag, so a later invite is no longer refused. If reading callId fails, the exception is printed
 * and the flag stays set.
 */
package com.seldenia.chat.sync.call;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.util.AppState;

public final class CallCancelHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parseJson();

        try {
            // field callId
            int callId = packet.getInteger("callId");

            BroadcastSender.broadcastCallStatusChanged(callId, 701);
            AppState.isBusy = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
