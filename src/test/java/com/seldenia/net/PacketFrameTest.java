/*
 * Checks the chat socket's wire frame in both directions over a real loopback TCP connection. Each
 * frame is the magic bytes 'B' and 'C', a 16-bit body length, a 16-bit service code and then the
 * body, so the header is 6 bytes. The peer writes a JSON frame and a binary frame but holds back
 * the tail of the second, to show that the reader hands the handler only whole frames. It then
 * reads back one frame written by sendPacket and checks the header and the JSON body.
 */
package com.seldenia.net;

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

import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;

/** The chat socket's "BC" frame: written by SocketConnection.sendPacket, parsed by parseStream. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PacketFrameTest {

    /**
     * Records each delivered packet in arrival order. The connect and loop callbacks do nothing.
     */
    static class Collector extends SocketHandler {
        final List<Packet> received = new ArrayList<Packet>();
        protected void onPacket(Packet packet, SocketConnection connection) { received.add(packet); }
        protected void onConnected() { }
        protected void onLoop() { }
    }

    @Test
    public void jsonAndBinaryPacketsRoundTripAndPartialFrameWaits() throws Exception {
        // Port 0 lets the OS choose a free port, which getLocalPort reads back.
        ServerSocket server = new ServerSocket(0);
        Collector handler = new Collector();
        SocketConnection conn = new SocketConnection(handler, "127.0.0.1", server.getLocalPort());
        conn.start();
        // The connection is started first, so accept has a client to return.
        Socket peer = server.accept();

        // what the peer sends arrives through run() and parseStream; the second frame in two parts
        Packet json = new Packet(ServiceType.AUTHENTICATION_2_STEP);
        json.putValue("token", "abc");
        // The JSON becomes the body bytes, and the json.length and json.data used below come from
        // this body.
        json.setData(json.json.toString().getBytes("UTF-8"));
        byte[] body = ByteBuffer.allocate(8).putInt(42).putInt(7).array();
        // Two 6-byte headers plus both bodies. With the 15-byte JSON {"token":"abc"}, that is 6 +
        // 15 + 6 + 8 = 35 bytes.
        ByteBuffer frames = ByteBuffer.allocate(6 + json.length + 6 + body.length);
        frames.put(Packet.MAGIC).putShort(json.length).putShort(json.service).put(json.data);
        frames.put(Packet.MAGIC).putShort((short) body.length).putShort(ServiceType.MESSAGE_REPORT.code).put(body);
        byte[] all = frames.array();
        // Holding back 5 bytes leaves the second frame with its full header but only 3 of its 8
        // body bytes.
        int cut = all.length - 5;
        peer.getOutputStream().write(all, 0, cut);
        peer.getOutputStream().flush();
        // One 5 s deadline covers both waits below.
        long end = System.currentTimeMillis() + 5000;
        while (handler.received.size() < 1 && System.currentTimeMillis() < end) Thread.sleep(10);
        // Gives the reader time to act on the partial frame, so a count that is still 1 shows it
        // waited for the rest.
        Thread.sleep(100);
        assertEquals(1, handler.received.size());
        peer.getOutputStream().write(all, cut, all.length - cut);
        while (handler.received.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(2, handler.received.size());
        Packet p = handler.received.get(0);
        // The JSON body must be parsed before getString can read from it.
        p.parseJson();
        assertEquals(ServiceType.AUTHENTICATION_2_STEP.code, p.service);
        assertEquals("abc", p.getString("token"));
        // A binary body is delivered as its raw bytes.
        assertArrayEquals(body, handler.received.get(1).data);

        // sendPacket serialises the JSON body into the same frame
        Packet out = new Packet(ServiceType.MESSAGE_REPORT);
        out.putValue("id", 5);
        conn.sendPacket(out);
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] head = new byte[6];
        in.readFully(head);
        ByteBuffer h = ByteBuffer.wrap(head);
        assertEquals('B', h.get());
        assertEquals('C', h.get());
        // The length field sizes the payload, and the service code follows it.
        byte[] payload = new byte[h.getShort()];
        assertEquals(ServiceType.MESSAGE_REPORT.code, h.getShort());
        in.readFully(payload);
        assertEquals("{\"id\":5}", new String(payload, "UTF-8"));
        peer.close();
        // Waits up to 5 s for the connection's thread to finish after the peer has closed.
        conn.join(5000);
        server.close();
    }
}
