// Part of the stand-in server (stubs/stubserver): stands in for the app's account and chat servers.
// This file: one client socket speaking the frame format of both ("EM" account frames, "BC" chat
// frames): 2 magic bytes, int16 payload length (big-endian), int16 service code, payload.
package stubserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Conn implements Runnable {
    /** What a server does with the frames of one connection. */
    public interface Handler {
        void onFrame(Conn c, int code, byte[] payload) throws Exception;
        void onClose(Conn c);
    }

    public final Socket socket;
    private final byte[] magic;
    private final Handler handler;
    private final DataOutputStream out;
    /** The logged-in user on this socket, or 0. */
    public volatile int userId;
    /** The user id a chat socket named in GET_NONCE, or null. */
    public volatile String nonceUser;

    public Conn(Socket socket, String magic, Handler handler) throws IOException {
        this.socket = socket;
        this.magic = magic.getBytes(StandardCharsets.US_ASCII);
        this.handler = handler;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                in.readFully(new byte[2]); // magic, not checked (the app does not check it either)
                int len = in.readShort();
                int code = in.readShort() & 0xFFFF;
                byte[] p = new byte[Math.max(len, 0)];
                in.readFully(p);
                try {
                    handler.onFrame(this, code, p);
                } catch (Exception e) {
                    System.err.println("stubserver: frame " + code + " failed: " + e);
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // closed
        } finally {
            close();
            handler.onClose(this);
        }
    }

    public synchronized boolean send(int code, byte[] payload) {
        if (payload.length > Short.MAX_VALUE) {
            System.err.println("stubserver: payload of " + payload.length + " bytes does not fit a frame (code " + code + ")");
            return false;
        }
        try {
            out.write(magic);
            out.writeShort(payload.length);
            out.writeShort(code);
            out.write(payload);
            out.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public boolean send(int code, Map<String, Object> json) {
        return send(code, Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public boolean isOpen() {
        return !socket.isClosed();
    }

    /** Big-endian binary payload from ints (Integer), shorts (Short), longs (Long) and text (String, UTF-8). */
    public static byte[] bin(Object... parts) {
        ByteBuffer b = ByteBuffer.allocate(32 * 1024);
        for (Object o : parts) {
            if (o instanceof Integer) b.putInt((Integer) o);
            else if (o instanceof Short) b.putShort((Short) o);
            else if (o instanceof Long) b.putLong((Long) o);
            else if (o instanceof String) b.put(((String) o).getBytes(StandardCharsets.UTF_8));
            else if (o instanceof byte[]) b.put((byte[]) o);
        }
        byte[] r = new byte[b.position()];
        b.flip();
        b.get(r);
        return r;
    }
}
