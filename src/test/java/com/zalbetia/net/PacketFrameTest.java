/*
 * Checks the account socket's framing in both directions. A SocketIoThread connected to a local
 * ServerSocket sends a JSON LOGIN and a binary MESSAGE_REPORT, and the raw frames are read from
 * the accepted socket. The same bytes are then fed to the handler's parsePackets in two chunks.
 * The first chunk ends 8 bytes into the second frame, so only one packet may be delivered, and the
 * partial frame must stay in the buffer until the rest is appended.
 */
package com.zalbetia.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;

/** The account socket's "EM" frame: written by SocketIoThread.send, parsed back by parsePackets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PacketFrameTest {

    /**
     * Records received packets in order; the other callbacks do nothing.
     */
    static class Collector extends BaseConnectionHandler {
        final List<Packet> received = new ArrayList<Packet>();
        protected void onMessageReceived(Packet p, SocketIoThread socket) { received.add(p); }
        protected void onMessageSent(Packet p, SocketIoThread socket) { }
        protected void onConnected(SocketIoThread socket) { }
        protected void onDisconnected(SocketIoThread socket) { }
    }

    static byte[] readFrame(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] head = new byte[6];
        in.readFully(head);
        // Bytes 2 and 3 of the 6-byte head hold the body length as a big-endian short; for
        // example, a body of 20 gives a 26-byte frame.
        byte[] frame = new byte[6 + ByteBuffer.wrap(head).getShort(2)];
        System.arraycopy(head, 0, frame, 0, 6);
        in.readFully(frame, 6, frame.length - 6);
        return frame;
    }

    @Test
    public void jsonAndBinaryPacketsRoundTripAndPartialFrameWaits() throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        Collector handler = new Collector();
        SocketIoThread io = new SocketIoThread(handler, "127.0.0.1", server.getLocalPort());
        io.connect(5000);
        Socket peer = server.accept();

        Packet json = new Packet(PacketType.LOGIN);
        json.putValue("phone", "0901234567");
        io.send(json);
        Packet binary = new Packet(PacketType.MESSAGE_REPORT);
        binary.setData(ByteBuffer.allocate(8).putInt(42).putInt(7).array());
        io.send(binary);
        byte[] first = readFrame(peer);
        byte[] second = readFrame(peer);
        assertEquals('E', first[0]);
        assertEquals('M', first[1]);

        ByteBuffer buf = ByteBuffer.allocate(first.length + second.length);
        // Holds the whole first frame plus the first 8 bytes of the second, flipped for reading.
        buf.put(first).put(second, 0, 8).flip();
        handler.parsePackets(io, buf);
        assertEquals(1, handler.received.size());
        assertEquals(8, buf.remaining());
        // compact moves the 8 unread bytes to the front, so the rest of the second frame follows
        // them.
        buf.compact();
        buf.put(second, 8, second.length - 8).flip();
        handler.parsePackets(io, buf);
        assertEquals(2, handler.received.size());

        Packet p = handler.received.get(0);
        p.parseBody();
        assertEquals(PacketType.LOGIN.getCode(), p.getService());
        assertEquals("0901234567", p.getString("phone"));
        assertEquals(PacketType.MESSAGE_REPORT.getCode(), handler.received.get(1).getService());
        assertArrayEquals(binary.getData(), handler.received.get(1).getData());
        io.close();
        peer.close();
        server.close();
    }
}
