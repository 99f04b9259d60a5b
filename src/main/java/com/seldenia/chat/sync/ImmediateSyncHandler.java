/*
 * Parses the packet's JSON and runs the shared message sync in mode 0.
 */
package com.seldenia.chat.sync;

import com.seldenia.packet.Packet;

public final class ImmediateSyncHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        MessageSyncHandler.processMessages(packet, 0);
    }
}
