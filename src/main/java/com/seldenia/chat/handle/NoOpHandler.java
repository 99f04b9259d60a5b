/*
 * Parses the packet's JSON body and takes no further action on it.
 */
package com.seldenia.chat.handle;

import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;

public final class NoOpHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
    }

}
