/*
 * Defines the callbacks a socket thread uses to report connect, disconnect, sent and received
 * packets. parsePackets splits a read buffer into packets and passes each one to
 * onMessageReceived.
 */
package com.zalbetia.net;

import com.zalbetia.net.message.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BaseConnectionHandler {

    protected abstract void onMessageReceived(final Packet p, SocketIoThread socket);

    protected abstract void onMessageSent(final Packet p, SocketIoThread socket);

    protected abstract void onConnected(SocketIoThread socket);

    protected abstract void onDisconnected(SocketIoThread socket);

    public void dispatchMessage(Packet p, SocketIoThread socket) {
        onMessageReceived(p, socket);
    }

    // each packet: 2 header bytes, body length, service code, then the body
    protected void parsePackets(SocketIoThread socket, ByteBuffer readBuffer) {
        while (readBuffer.remaining() > 0) {
            // A header is six bytes. With fewer remaining, the loop stops without reading them, so
            // the partial header stays for the next call.
            if (readBuffer.remaining() < 6) {
                break;
            }
            ((Buffer) readBuffer).mark();
            byte[] opcodeargs = new byte[2];
            readBuffer.get(opcodeargs);
            // Masked to read the length as unsigned: the bytes 0x80 0x00 give 32768, not -32768.
            int len = readBuffer.getShort() & 0xFFFF;
            short opcode = readBuffer.getShort();
            Packet p = new Packet(opcode);
            // A length of zero gives a packet with no data.
            if (len > 0) {
                // When the body is incomplete, the buffer rewinds to the mark, so the whole header
                // is read again once more bytes arrive.
                if (readBuffer.remaining() < len) {
                    ((Buffer) readBuffer).reset();
                    break;
                }
                byte[] data = new byte[len];
                if (len > 0) {
                    readBuffer.get(data);
                }

                p.setData(data);
            }

            onMessageReceived(p, socket);
        }
    }

}
