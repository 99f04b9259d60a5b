// The stand-in server (stubs/stubserver): stands in for the app's servers, which can't be had: the
// account server ("EM" frames, com.zalbetia.net), the chat server with its directory step ("BC"
// frames, com.seldenia.net) and the HTTP server (phone registration, password reset, avatars,
// message files, sticker packs). Plain Java 17, no Android; all state in memory (Store).
// Start: new StubServer(0, 0, 0).start() (free ports on 127.0.0.1), or main() for a command line.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;

public class StubServer {
    /** The app's server setting (a system property): "host:accountPort:chatPort:httpPort:chatKey". */
    public static final String SETTING = "imchat.server";

    public final Store store = new Store();
    final AccountServer account = new AccountServer(this);
    final ChatServer chat = new ChatServer(this);
    final Groups groups = new Groups(this);
    final HttpApi http = new HttpApi(this);
    private final int[] wantPorts;
    private ServerSocket accountSocket, chatSocket;
    private final KeyPair keys;
    private volatile boolean running;
    private int msgIds = 900000;
    private final String host = "127.0.0.1";

    public StubServer(int accountPort, int chatPort, int httpPort) {
        wantPorts = new int[] {accountPort, chatPort, httpPort};
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            keys = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public StubServer start() throws IOException {
        InetAddress lo = InetAddress.getByName(host);
        accountSocket = new ServerSocket(wantPorts[0], 50, lo);
        chatSocket = new ServerSocket(wantPorts[1], 50, lo);
        http.start(lo, wantPorts[2]);
        running = true;
        accept(accountSocket, "EM", account);
        accept(chatSocket, "BC", chat);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(1000);
                        tick();
                    } catch (InterruptedException e) {
                        return;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "stubserver-clock");
        t.setDaemon(true);
        t.start();
        return this;
    }

    private void accept(final ServerSocket ss, final String magic, final Conn.Handler h) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Socket s = ss.accept();
                        s.setTcpNoDelay(true);
                        Thread c = new Thread(new Conn(s, magic, h), "stubserver-" + magic + "-" + s.getPort());
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        if (!running) return;
                    }
                }
            }
        }, "stubserver-accept-" + magic);
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        try {
            accountSocket.close();
            chatSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        http.stop();
        synchronized (store) {
            for (Store.User u : store.users.values()) {
                if (u.account != null) u.account.close();
                if (u.chat != null) u.chat.close();
            }
        }
    }

    public String getHost() { return host; }
    public int getAccountPort() { return accountSocket.getLocalPort(); }
    public int getChatPort() { return chatSocket.getLocalPort(); }
    public int getHttpPort() { return http.port(); }

    /** Base64 (X.509) of the public key the app's chat login must encrypt its token with. */
    public String getChatKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** The value of the app's server setting that points the app at this server. */
    public String getSetting() {
        return host + ":" + getAccountPort() + ":" + getChatPort() + ":" + getHttpPort() + ":" + getChatKey();
    }

    /** Sets the app's server setting (system property {@link #SETTING}) to this server. */
    public StubServer pointAppHere() {
        System.setProperty(SETTING, getSetting());
        return this;
    }

    // ---- calls a test makes ----

    /** Creates a registered user; returns its id. The password is stored as given (the app sends md5 hex). */
    public int createUser(String phone, String password, String fullname) {
        return store.createUser(phone, password, fullname).id;
    }

    /** The phone token the user logs in with after a code check (empty before). */
    public String getPhoneToken(int userId) {
        Store.User u = store.user(userId);
        return u == null ? null : u.phoneToken;
    }

    /** The last code "sent" by SMS to this phone number, or null. */
    public String getSmsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(Store.digits(phone));
        }
    }

    public void makeFriends(int a, int b) {
        synchronized (store) {
            account.befriend(store.user(a), store.user(b));
        }
    }

    /** Credits a user's call-out balance (the only way money gets in). */
    public void creditBalance(int userId, int amount) {
        synchronized (store) {
            store.user(userId).balance += amount;
        }
    }

    public int getBalance(int userId) {
        synchronized (store) {
            return store.user(userId).balance;
        }
    }

    /** The phone called by a call-out answers: charging starts (1 unit a second). */
    public void answerCallout(int callId) {
        synchronized (store) {
            int[] k = chat.calls.get(callId);
            if (k == null || k[3] != 2) return;
            k[2] = 1;
            Store.User u = store.user(k[0]);
            if (u.chat != null) u.chat.send(ChatServer.CALLOUT_USER_ANSWER, Json.of("callId", callId));
        }
    }

    /** Moves a user's account connection to this server's address again (CHANGE_SERVER_TO). */
    public void changeServer(int userId) {
        synchronized (store) {
            Store.User u = store.user(userId);
            if (u != null && u.account != null)
                u.account.send(AccountServer.CHANGE_SERVER_TO, Json.of("now", 1, "ip", host, "port", getAccountPort()));
        }
    }

    public void addStickerPack(int id, String name, Map<String, byte[]> images) {
        synchronized (store) {
            store.stickers.put(id, new Store.StickerPack(id, name, images));
        }
    }

    public void addRoom(int id, String name, String description) {
        store.addRoom(id, name, description);
    }

    // ---- shared by the servers ----

    synchronized int nextMsgId() {
        return ++msgIds;
    }

    String decryptToken(String token) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(c.doFinal(Base64.getMimeDecoder().decode(token)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    String baseUrl() {
        return "http://" + host + ":" + getHttpPort() + "/";
    }

    Map<String, Object> relayInfo() {
        return Json.of("relayServer", host, "relayServerPort", getChatPort());
    }

    Map<String, Object> stickerList() {
        List<Object> l = new ArrayList<>();
        for (Store.StickerPack p : store.stickers.values()) {
            String first = p.images.keySet().stream().filter(n -> !n.equals("icon.png")).findFirst().orElse("icon.png");
            l.add(Json.of("id", p.id, "name", p.name, "mini_cover", baseUrl() + "sticker/" + p.id + "/icon.png",
                    "full_cover", baseUrl() + "sticker/" + p.id + "/" + first, "url", baseUrl() + "stickerpack/" + p.id + ".zip"));
        }
        return Json.of("packets", l);
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return b.toByteArray();
    }

    /** BLOCK_USER, UNBLOCK_USER, GET_RELATIONSHIP_WITH_USER on either socket. */
    Map<String, Object> blocking(Store.User me, int code, Map<String, Object> j) {
        int t = AccountServer.target(j);
        Store.User o = store.user(t);
        if (o == null) return Json.of("r", -1, "targetUser", t, "type", Json.i(j, "type", 0), "blockType", 0);
        if (code == AccountServer.BLOCK_USER) {
            me.blocked.add(t);
            blockTypes.put(me.id + ":" + t, Json.i(j, "type", 1));
        } else if (code == AccountServer.UNBLOCK_USER) {
            me.blocked.remove(t);
            blockTypes.remove(me.id + ":" + t);
        }
        Integer bt = blockTypes.get(me.id + ":" + t);
        // an unblock is answered with r 0 (the block state left), as the app's unblock callbacks read it
        return Json.of("r", code == AccountServer.UNBLOCK_USER ? 0 : 1, "targetUser", t, "type", Json.i(j, "type", bt == null ? 0 : bt), "blockType", bt == null ? 0 : bt,
                "relType", store.relation(me, o));
    }

    private final Map<String, Integer> blockTypes = new HashMap<>();

    private int ticks;

    /** Once a second: scheduled messages that are due, call-out charging; every 30 s a keep-alive PING. */
    void tick() {
        long now = System.currentTimeMillis();
        synchronized (store) {
            if (++ticks % 30 == 0) for (Store.User u : store.users.values()) {
                if (u.account != null) u.account.send(AccountServer.PING, new byte[0]);
                if (u.chat != null) u.chat.send(ChatServer.PING, new byte[0]);
            }
            for (Store.User u : store.users.values())
                for (Map<String, Object> m : u.schedules) {
                    long t = (long) Json.d(m, "time", 0);
                    if (t < 100000000000L) t *= 1000;
                    Store.User to = store.user(Json.i(m, "to", 0));
                    if (Boolean.TRUE.equals(m.get("sent")) || t > now || to == null) continue;
                    m.put("sent", true);
                    sendText(u, to, Json.i(m, "msgId", 0), Json.str(m, "msg", ""));
                }
            for (Map.Entry<Integer, int[]> e : new ArrayList<>(chat.calls.entrySet())) {
                int[] k = e.getValue();
                if (k[3] != 2 || k[2] != 1) continue;
                Store.User u = store.user(k[0]);
                u.balance = Math.max(0, u.balance - 1);
                if (u.balance == 0) {
                    chat.calls.remove(e.getKey());
                    if (u.chat != null) u.chat.send(ChatServer.CALLOUT_BALANCE_FREE, Json.of("callId", e.getKey()));
                }
            }
        }
    }

    /** A text message from one user to another, relayed or kept until the receiver connects; true if relayed now. */
    boolean sendText(Store.User from, Store.User to, int msgId, String text) {
        long ms = System.currentTimeMillis();
        Map<String, Object> m = new LinkedHashMap<>(Json.of("msgId", msgId, "serviceType", ChatServer.HAVE_MESSAGE, "type", 0, "msg", text,
                "senderId", from.id, "from", from.id, "sender", from.id, "receiverId", to.id, "created", ms, "modified", ms, "status", 1, "deleted", 0));
        store.cloud(from, 1, to.id).add(m);
        store.cloud(to, 1, from.id).add(new LinkedHashMap<>(m));
        if (to.chat != null && to.chat.send(ChatServer.HAVE_MESSAGE, Conn.bin(msgId, from.id, ms, text))) return true;
        to.offline.add(new Object[] {ChatServer.HAVE_OFFLINE_MESSAGE, Conn.bin((int) (ms / 1000), msgId, from.id, text)});
        return false;
    }

    /** Command line: java stubserver.StubServer [accountPort chatPort httpPort] */
    public static void main(String[] args) throws Exception {
        int a = args.length > 0 ? Integer.parseInt(args[0]) : 0, c = args.length > 1 ? Integer.parseInt(args[1]) : 0,
                h = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        StubServer s = new StubServer(a, c, h).start();
        System.out.println("stub server: account " + s.getAccountPort() + ", chat " + s.getChatPort() + ", http " + s.getHttpPort());
        System.out.println("-D" + SETTING + "=" + s.getSetting());
        Thread.currentThread().join();
    }
}
