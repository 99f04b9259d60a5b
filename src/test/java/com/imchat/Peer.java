/*
 * Plays a second user against the StubServer over two sockets. Each socket is a Conn read on its
 * own daemon thread, and every incoming frame is handed to onFrame. Frames from both sockets go
 * into one list guarded by its own monitor. await scans that list for the first frame matching
 * socket and code, removes it, and otherwise waits until notified or out of time. login must run
 * first, since it sets account and chat and the other methods use them.
 */
package com.imchat;

import static org.junit.Assert.fail;

import java.net.Socket;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import stubserver.Conn;
import stubserver.Json;
import stubserver.StubServer;

/**
 * A second user in a test: a plain socket client of the stand-in server speaking the frame
 * format, on the account socket ("EM") and the chat socket ("BC").
 */
public final class Peer implements Conn.Handler {
    public final int userId;
    public Conn account;
    public Conn chat;
    /**
     * Entries are {Conn, Integer code, byte[] payload} in arrival order. The list is written by
     * reader threads and read by the test thread, so it is always accessed under its own lock.
     */
    private final List<Object[]> frames = new ArrayList<Object[]>();

    private Peer(int userId) {
        this.userId = userId;
    }

    /** Creates the user on the server and logs it in on both sockets. */
    public static Peer login(StubServer server, String phone, String password, String name) throws Exception {
        Peer p = new Peer(server.createUser(phone, password, name));
        p.account = p.open(server.getAccountPort(), "EM");
        p.account.send(0x02, Json.of("username", phone, "password", password));
        // The account login must be acknowledged with a 0x02 frame before the chat socket is
        // opened; on timeout, await fails the test.
        p.await(p.account, 0x02, 5000);
        p.chat = p.open(server.getChatPort(), "BC");
        // The chat login token is JSON holding the user id, RSA-encrypted with the server's Base64
        // X.509 public key and then Base64-encoded again.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(server.getChatKey()))));
        String token = Base64.getEncoder().encodeToString(rsa.doFinal(
                Json.write(Json.of("seldeNiaUserID", String.valueOf(p.userId), "userCredentials", "")).getBytes("UTF-8")));
        p.chat.send(0xb3, Json.of("token", token, "fullname", name));
        // Frames that arrive before the 0xa2 reply stay queued for later awaits.
        p.await(p.chat, 0xa2, 5000);
        return p;
    }

    private Conn open(int port, String magic) throws Exception {
        Conn c = new Conn(new Socket("127.0.0.1", port), magic, this);
        Thread t = new Thread(c, "peer-" + magic);
        // Daemon threads, so open sockets never keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        return c;
    }

    public void onFrame(Conn c, int code, byte[] payload) {
        synchronized (frames) {
            frames.add(new Object[] {c, code, payload});
            // Wakes any await blocked in wait so it rescans the list.
            frames.notifyAll();
        }
    }

    public void onClose(Conn c) {
    }

    /** Waits for (and takes) the next frame with this service code on that socket; its payload. */
    public byte[] await(Conn on, int code, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (frames) {
            while (true) {
                for (int i = 0; i < frames.size(); i++) {
                    Object[] f = frames.get(i);
                    // The Conn is compared by identity, so a frame on the account socket never
                    // satisfies an await on the chat socket.
                    if (f[0] == on && (Integer) f[1] == code) {
                        frames.remove(i);
                        return (byte[]) f[2];
                    }
                }
                long left = end - System.currentTimeMillis();
                // The check comes before wait because wait(0) would block with no timeout. fail
                // throws, which ends the loop.
                if (left <= 0) fail("peer " + userId + " got no frame " + Integer.toHexString(code));
                frames.wait(left);
            }
        }
    }

    /** The next JSON frame with this code on that socket. */
    public Map<String, Object> awaitJson(Conn on, int code, long ms) throws Exception {
        return Json.obj(new String(await(on, code, ms), "UTF-8"));
    }

    /** Makes a group with this member on the chat socket; the group's id. */
    public int makeGroup(int member, String name) throws Exception {
        chat.send(0x2a, Json.of("members", java.util.Arrays.asList(member), "name", name, "msgId", 1));
        // Returns the reply's "group" field as the id, or 0 when it is absent.
        return Json.i(awaitJson(chat, 0x2a, 5000), "group", 0);
    }
}
