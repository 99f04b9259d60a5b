package com.seldenia.net;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.seldenia.packet.Packet;

/**
 * Base for connection callbacks. parseStream splits raw bytes into packets.
 */
public abstract class SocketHandler {

    public final void dispatch(Packet packet, SocketConnection connection) {
        onPacket(packet, connection);
    }

    protected abstract void onPacket(Packet packet, SocketConnection connection);

    /**
     * Frame layout: 2 skipped bytes, a 2-byte length, a 2-byte service code, then the payload. For
     * example, length 10 needs 16 bytes. A partial frame resets to its start and returns, so the
     * caller must keep the unread bytes. A length of zero dispatches a packet with no data.
     */
    protected final void parseStream(SocketConnection socket, ByteBuffer packetStream) {
        while (packetStream.remaining() > 0 && packetStream.remaining() >= 6) {
            ((Buffer) packetStream).mark();
            packetStream.get(new byte[2]);

            // length is an unsigned short, so a payload is at most 65535 bytes.
            int length = packetStream.getShort() & 0xFFFF;
            short service = packetStream.getShort();

            Packet packet = new Packet(service);
            if (length > 0) {
                if (packetStream.remaining() < length) {
                    ((Buffer) packetStream).reset(); // rewind the buffer to the marked position
                    return;
                }

                byte buff[] = new byte[length];
                if (length > 0) {
                    packetStream.get(buff);
                }

                packet.setData(buff);
            }
            onPacket(packet, socket);
        }
    }

    protected abstract void onConnected();

    protected abstract void onLoop();
}
