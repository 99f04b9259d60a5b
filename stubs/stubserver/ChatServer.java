// Part of the stand-in server (stubs/stubserver): stands in for the app's chat server and its directory
// step ("BC" frames, com.seldenia.net). Answers the packets com.seldenia sends with what its
// handlers read; relays messages, reports, typing and call signalling between users' sockets.
package stubserver;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Frames are handled only after authentication binds the socket to a user. Until then, onFrame
 * answers only the nonce request (by pointing the app back at this same socket) and the two-step
 * authentication. Authentication checks the decrypted token against the nonce user, then closes
 * any older socket for that user and flushes the frames deliver queued while the user was away.
 * Every later frame runs under the Store lock and goes to text, report or handle, which passes
 * unknown codes on to the group handler, then calls, then rooms. Calls and room membership live in
 * shared maps, which onClose clears for the departing user, telling call peers with status 700 and
 * room members with LEAVE_ROOM.
 */
public class ChatServer implements Conn.Handler {
    static final int PING = 0x01, MESSAGE = 0x04, HAVE_MESSAGE = 0x05, JOIN_ROOM = 0x10, LEAVE_ROOM = 0x11,
            LIST_ROOM = 0x13, MESSAGE_ROOM = 0x14, HAVE_MESSAGE_ROOM = 0x15, JOIN_ROOM_RESPONSE = 0x16, USER_INFO = 0x18,
            ROOM_MEMBERS = 0x1c, GET_NONCE = 0x1d, MESSAGE_REPORT = 0x1e, CALL_INVITE = 0x1f,
            REGISTER_PUSH_NOTIFICATION = 0x26, REGISTER_PUSH_NOTIFICATION_RESPONSE = 0x27, UNREGISTER_PUSH_NOTIFICATION = 0x28,
            MAKE_CHAT_GROUP = 0x2a, LEAVE_CHAT_GROUP = 0x2b, INVITE_CHAT_GROUP = 0x2c, MESSAGE_CHAT_GROUP = 0x2d,
            LEAVE_ROOM_RESPONSE = 0x35, MESSAGE_CHAT_GROUP_REPORT = 0x4a, SEND_FILE_CANCEL = 0x4c, BLOCK_USER = 0x57,
            UNBLOCK_USER = 0x58, LIST_LOCKED_USER = 0x59, GET_RELATIONSHIP_WITH_USER = 0x61, HAVE_OFFLINE_MESSAGE = 0x67,
            MESSAGE_STICKER = 0x68, CALL_STATUS_CHANGE = 0x6e, LIST_STICKER_PACKET = 0x70, SEND_LOCATION = 0x71,
            MESSAGE_FILE_URL = 0x79, DELETE_MESSAGE = 0x7f, TYPING = 0x8e, MAKE_CHAT_GROUP_NOTIFICATION = 0x8f,
            INVITE_CHAT_GROUP_NOTIFICATION = 0x90, LEAVE_CHAT_GROUP_NOTIFICATION = 0x91, HAVE_MESSAGE_CHAT_GROUP = 0x92,
            GET_LIST_CHAT_GROUP = 0x93, CHAT_GROUP_INFO = 0x94, CHAT_GROUP_TYPING = 0x95, CHAT_GROUP_RENAME = 0x96,
            CHAT_GROUP_CANCEL_MESSAGE = 0x97, CHAT_GROUP_RENAME_NOTIFICATION = 0x98, SEEN_MESSAGE = 0x99,
            MESSAGE_BROADCAST = 0x9a, HAVE_MESSAGE_BROADCAST = 0x9b, AUTHENTICATION = 0xa2, LIST_USERINFO_BY_USERID = 0xa4,
            LIST_USERINFO_BY_USERNAME = 0xa5, DELETE_CLOUD_MESSAGE = 0xa8, LIST_MODIFIED_MESSAGES = 0xa9,
            LIST_MODIFIED_CONVERSATIONS = 0xaa, DELETE_CLOUD_CONVERSATION = 0xab, DELIVERED_MESSAGES = 0xac,
            LIST_UNREAD_MESSAGES = 0xad, SEEN_MESSAGES = 0xb2, AUTHENTICATION_2_STEP = 0xb3, CALL_STREAM_CONTROL = 0xb5,
            EDIT_FAVORITE_CONVERSATION = 0xb7, CHARGING_TOPUP = 0xb8, CHARGING_GET_BALANCE = 0xb9,
            WEBRTC_CALL_INVITE = 0xba, WEBRTC_CALL_DATA = 0xbb, WEBRTC_CALL_STATUS_CHANGE = 0xbc, LIST_MODIFIED_FILES = 0xbf,
            CHAT_BROADCAST_CREATE_LIST = 0xc0, CHAT_BROADCAST_EDIT_LIST = 0xc1, CHAT_BROADCAST_GET_LIST = 0xc2,
            CHAT_BROADCAST_GET_MESSAGES = 0xc4, CHAT_GROUP_JOIN_PUBLIC = 0xc5, CHAT_GROUP_GET_LIST_PUBLIC = 0xc6,
            CALLOUT_INVITE = 0x190, CALLOUT_INVITE_RESPONSE = 0x191, CALLOUT_USER_ANSWER = 0x193,
            CALLOUT_USER_SIP_REPLY = 0x195, CALLOUT_END_CALL = 0x196,
            CALLOUT_BALANCE_FREE = 0x197;

    private final StubServer srv;
    private final Store st;
    /** Calls in progress by callId: {caller, callee (0 for a call-out), answered (0/1), kind}. */
    final Map<Integer, int[]> calls = new LinkedHashMap<>();

    ChatServer(StubServer srv) {
        this.srv = srv;
        this.st = srv.store;
    }

    @Override
    public void onClose(Conn c) {
        Store.User u = st.user(c.userId);
        if (u != null && u.chat == c) {
            synchronized (st) {
                u.chat = null;
                u.lastVisit = Store.now();
                for (Store.Room r : st.rooms.values())
                    if (r.members.remove(u.id) != null) roomLeft(r, u);
                for (Map.Entry<Integer, int[]> e : new ArrayList<>(calls.entrySet())) {
                    int[] k = e.getValue();
                    int peer = k[0] == u.id ? k[1] : k[1] == u.id ? k[0] : -1;
                    if (peer < 0) continue;
                    calls.remove(e.getKey());
                    Store.User p = st.user(peer);
                    if (p != null && p.chat != null)
                        p.chat.send(k[3] == 1 ? WEBRTC_CALL_STATUS_CHANGE : CALL_STATUS_CHANGE, callStatus(e.getKey(), 700, u.id));
                }
            }
            srv.account.presence(u);
        }
    }

    @Override
    public void onFrame(Conn c, int code, byte[] p) throws Exception {
        if (code == GET_NONCE) {
            Map<String, Object> j = Json.obj(new String(p, StandardCharsets.UTF_8));
            c.nonceUser = Json.str(j, "seldeNiaUserId", "");
            // The directory names this same server, so the app keeps this socket for the chat.
            InetSocketAddress a = (InetSocketAddress) c.socket.getLocalSocketAddress();
            c.send(GET_NONCE, Json.of("ip", a.getAddress().getHostAddress(), "port", a.getPort()));
            return;
        }
        if (code == AUTHENTICATION_2_STEP) {
            auth(c, Json.obj(new String(p, StandardCharsets.UTF_8)));
            return;
        }
        if (code == PING) return;
        Store.User me = st.user(c.userId);
        if (me == null) return;
        synchronized (st) {
            if (code == MESSAGE) text(me, p);
            else if (code == MESSAGE_REPORT) report(me, p);
            else handle(c, me, code, Json.obj(new String(p, StandardCharsets.UTF_8)));
        }
    }

    private void auth(Conn c, Map<String, Object> j) {
        Map<String, Object> t = Json.obj(srv.decryptToken(Json.str(j, "token", "")));
        String id = Json.str(t, "seldeNiaUserID", "");
        Store.User u = null;
        try {
            u = st.user(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            // no such user
        }
        if (u == null || (c.nonceUser != null && !c.nonceUser.equals(id))) {
            c.send(AUTHENTICATION, Json.of("r", -1, "userId", 0));
            return;
        }
        Conn old;
        List<Object[]> queued;
        synchronized (st) {
            old = u.chat;
            u.chat = c;
            c.userId = u.id;
            if (u.fullname.isEmpty()) u.fullname = Json.str(j, "fullname", "");
            u.sessionId++;
            u.sessionToken = st.newToken();
            u.lastVisit = Store.now();
            queued = new ArrayList<>(u.offline);
            u.offline.clear();
        }
        if (old != null && old != c) {
            old.userId = 0;
            old.close();
        }
        c.send(AUTHENTICATION, Json.of("r", 1, "userId", u.id, "username", String.valueOf(u.id), "fullname", u.fullname,
                "sessionToken", u.sessionToken, "sessionId", u.sessionId));
        for (Object[] q : queued) c.send((Integer) q[0], (byte[]) q[1]);
        srv.account.presence(u);
    }

    /** Sends to u's chat socket, or keeps the frame until u connects. */
    void deliver(Store.User u, int code, byte[] p) {
        if (u.chat == null || !u.chat.send(code, p)) u.offline.add(new Object[] {code, p});
    }

    void deliver(Store.User u, int code, Map<String, Object> j) {
        deliver(u, code, Json.write(j).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends only if u's chat socket is up (typing, call signalling). */
    boolean live(Store.User u, int code, Map<String, Object> j) {
        return u != null && u.chat != null && u.chat.send(code, j);
    }

    /** 1 may deliver, -2 only friends may message the receiver, -3 blocked. */
    private int may(Store.User from, Store.User to) {
        if (to.blocked.contains(from.id) || from.blocked.contains(to.id)) return -3;
        if (to.privacy.get("privacyReceiveMessage") != 0 && !to.friends.contains(from.id)) return -2;
        return 1;
    }

    /** The app sends chat types in the server's numbering (ConversationListProcessor.mapLegacyType: group 2, broadcast 3); the cloud copies are kept by the app's own (group 3, broadcast 4). */
    static int local(int serverType) {
        return serverType == 2 ? 3 : serverType == 3 ? 4 : serverType;
    }

    private void ack(Store.User me, int msgId, int to, int status, long ms) {
        me.chat.send(MESSAGE, Conn.bin(msgId, to, (short) status, ms));
    }

    private void text(Store.User me, byte[] p) {
        ByteBuffer b = ByteBuffer.wrap(p);
        int msgId = b.getInt(), to = b.getInt();
        String text = new String(p, 8, p.length - 8, StandardCharsets.UTF_8);
        Store.User o = st.user(to);
        long ms = System.currentTimeMillis();
        int ok = o == null ? -3 : may(me, o);
        if (ok < 0) {
            ack(me, msgId, to, ok, ms);
            return;
        }
        ack(me, msgId, to, srv.sendText(me, o, msgId, text) ? 1 : 0, ms);
    }

    private void report(Store.User me, byte[] p) {
        ByteBuffer b = ByteBuffer.wrap(p);
        int msgId = b.getInt(), sender = b.getInt();
        Store.User o = st.user(sender);
        if (o == null) return;
        mark(o, me, 1, me.id, msgId, 2);
        deliver(o, MESSAGE_REPORT, Conn.bin(msgId, me.id, System.currentTimeMillis()));
    }

    /** Keeps a message in the cloud copies of both sides of a 1:1 conversation. */
    private void log(Store.User from, Store.User to, Map<String, Object> m, long ms) {
        m.put("senderId", from.id);
        m.put("from", from.id);
        m.put("sender", from.id);
        m.put("receiverId", to.id);
        m.put("created", ms);
        m.put("modified", ms);
        m.put("status", 1);
        m.put("deleted", 0);
        st.cloud(from, 1, to.id).add(m);
        st.cloud(to, 1, from.id).add(new LinkedHashMap<>(m));
    }

    /** Sets the status of the sender's copy of a message (2 delivered, 3 seen). */
    private void mark(Store.User sender, Store.User peer, int type, int chatId, int msgId, int status) {
        for (Store.User x : new Store.User[] {sender, peer})
            for (Map<String, Object> m : st.cloud(x, type, x == sender ? (type == 1 ? peer.id : chatId) : (type == 1 ? sender.id : chatId)))
                if (Json.i(m, "msgId", -1) == msgId && Json.i(m, "senderId", -1) == sender.id && Json.i(m, "status", 0) < status) {
                    m.put("status", status);
                    m.put("modified", System.currentTimeMillis());
                }
    }

    /** Copy of a request for the receiver: without "to", with "from" and the server time. */
    private static Map<String, Object> relay(Map<String, Object> j, Store.User from) {
        Map<String, Object> m = new LinkedHashMap<>(j);
        m.remove("to");
        m.put("from", from.id);
        m.put("time", Store.now());
        return m;
    }

    private Map<String, Object> callStatus(int callId, int status, int from) {
        return Json.of("callId", callId, "status", status, "from", from, "rbt", 0, "codec", "", "data", "", "chargingError", 0);
    }

    private void handle(Conn c, Store.User me, int code, Map<String, Object> j) {
        long ms = System.currentTimeMillis();
        switch (code) {
            case MESSAGE_STICKER:
            case SEND_LOCATION:
            case MESSAGE_FILE_URL: {
                int id = Json.i(j, "id", 0);
                Store.User o = st.user(Json.i(j, "to", 0));
                int ok = o == null ? -3 : may(me, o);
                if (ok > 0) {
                    Map<String, Object> m = relay(j, me);
                    if (code == MESSAGE_FILE_URL && !m.containsKey("msgSenderId")) m.put("msgSenderId", me.id);
                    Map<String, Object> l = new LinkedHashMap<>(m);
                    l.put("msgId", id);
                    l.put("serviceType", code);
                    l.put("type", code == MESSAGE_STICKER ? 3 : code == SEND_LOCATION ? 4 : Json.i(j, "type", 1));
                    log(me, o, l, ms);
                    deliver(o, code, m);
                }
                ack(me, id, Json.i(j, "to", 0), ok > 0 ? (o.chat != null ? 1 : 0) : ok, ms);
                break;
            }
            case SEND_FILE_CANCEL: {
                Store.User o = st.user(Json.i(j, "to", 0));
                if (o != null) live(o, code, relay(j, me));
                break;
            }
            case TYPING: {
                Store.User o = st.user(Json.i(j, "to", 0));
                if (o != null && may(me, o) > 0) live(o, TYPING, Json.of("from", me.id));
                break;
            }
            case DELIVERED_MESSAGES:
            case SEEN_MESSAGES:
            case SEEN_MESSAGE: {
                int type = Json.i(j, "type", 1), chatId = Json.i(j, "chatId", 0);
                Map<Integer, List<Object>> bySender = new LinkedHashMap<>();
                if (code == SEEN_MESSAGE) {
                    bySender.computeIfAbsent(Json.i(j, "senderId", 0), k -> new ArrayList<>()).add(Json.i(j, "msgId", 0));
                } else {
                    Object l = j.get("list");
                    if (l instanceof List) for (Object e : (List<?>) l) if (e instanceof Map) {
                        @SuppressWarnings("unchecked") Map<String, Object> x = (Map<String, Object>) e;
                        bySender.computeIfAbsent(Json.i(x, "sender", 0), k -> new ArrayList<>()).add(Json.i(x, "msgId", 0));
                    }
                }
                for (Map.Entry<Integer, List<Object>> e : bySender.entrySet()) {
                    Store.User o = st.user(e.getKey());
                    if (o == null || o == me) continue;
                    int theirChat = type == 1 ? me.id : chatId;
                    for (Object id : e.getValue()) mark(o, me, type, chatId, (Integer) id, code == DELIVERED_MESSAGES ? 2 : 3);
                    deliver(o, code == DELIVERED_MESSAGES ? DELIVERED_MESSAGES : SEEN_MESSAGES,
                            Json.of("from", me.id, "chatId", theirChat, "type", type, "msgIds", e.getValue()));
                }
                break;
            }
            case DELETE_MESSAGE: {
                Store.User o = st.user(Json.i(j, "to", 0));
                int id = Json.i(j, "id", 0);
                if (o == null) break;
                for (Store.User x : new Store.User[] {me, o})
                    for (Map<String, Object> m : st.cloud(x, 1, x == me ? o.id : me.id))
                        if (Json.i(m, "msgId", -1) == id && Json.i(m, "senderId", -1) == me.id) {
                            m.put("deleted", 1);
                            m.put("modified", ms);
                        }
                deliver(o, DELETE_MESSAGE, Json.of("from", me.id, "id", id));
                break;
            }
            case DELETE_CLOUD_MESSAGE: {
                int type = Json.i(j, "type", 1), chatId = Json.i(j, "chatId", 0), id = Json.i(j, "msgId", 0), sender = Json.i(j, "senderId", 0);
                boolean ok = st.cloud(me, local(type), chatId).removeIf(m -> Json.i(m, "msgId", -1) == id && Json.i(m, "senderId", -2) == sender);
                c.send(DELETE_CLOUD_MESSAGE, Json.of("r", ok ? 1 : 0, "chatId", chatId, "msgId", id, "type", type, "senderId", sender));
                break;
            }
            case DELETE_CLOUD_CONVERSATION: {
                int type = Json.i(j, "type", 1), chatId = Json.i(j, "chatId", 0);
                long last = (long) Json.d(j, "lastTimeCreated", Long.MAX_VALUE);
                st.cloud(me, local(type), chatId).removeIf(m -> (long) Json.d(m, "created", 0) <= last);
                c.send(DELETE_CLOUD_CONVERSATION, Json.of("r", 1, "chatId", chatId, "type", type, "lastTimeCreated", last));
                break;
            }
            case EDIT_FAVORITE_CONVERSATION: {
                int chatId = Json.i(j, "chatId", 0), add = Json.i(j, "addOrRemove", 0);
                if (add == 1) me.favourites.add(chatId);
                else me.favourites.remove(chatId);
                c.send(EDIT_FAVORITE_CONVERSATION, Json.of("r", 1, "chatId", chatId, "addOrRemove", add, "type", Json.i(j, "type", 1)));
                break;
            }
            case LIST_MODIFIED_CONVERSATIONS: {
                long since = (long) Json.d(j, "lastUpdate", 0);
                List<Object> l = new ArrayList<>();
                for (Map.Entry<String, List<Map<String, Object>>> e : me.cloud.entrySet()) {
                    List<Map<String, Object>> msgs = e.getValue();
                    if (msgs.isEmpty()) continue;
                    Map<String, Object> last = msgs.get(msgs.size() - 1);
                    long mod = 0;
                    int unread = 0;
                    for (Map<String, Object> m : msgs) {
                        mod = Math.max(mod, (long) Json.d(m, "modified", 0));
                        if (Json.i(m, "senderId", 0) != me.id && Json.i(m, "status", 0) < 3) unread++;
                    }
                    if (mod <= since) continue;
                    String[] k = e.getKey().split(":");
                    int type = Integer.parseInt(k[0]), chatId = Integer.parseInt(k[1]);
                    String name = "";
                    if (type == 1 && st.user(chatId) != null) name = st.user(chatId).fullname;
                    if (type == 3 && st.groups.get(chatId) != null) name = st.groups.get(chatId).name;
                    Map<String, Object> lm = new LinkedHashMap<>(last);
                    lm.put("msgType", Json.i(last, "type", 0));
                    l.add(Json.of("chatId", chatId, "type", type == 3 ? 2 : type == 4 ? 3 : type, "name", name, "avatar",
                            type == 1 && st.user(chatId) != null ? st.user(chatId).avatar : "", "unread", unread,
                            "favorite", me.favourites.contains(chatId) ? 1 : 0, "muted", 0, "modified", mod, "lastMsg", lm));
                }
                c.send(LIST_MODIFIED_CONVERSATIONS, Json.of("done", 1, "list", l));
                break;
            }
            case LIST_MODIFIED_MESSAGES:
            case LIST_UNREAD_MESSAGES:
            case LIST_MODIFIED_FILES: {
                long since = (long) Json.d(j, "lastUpdate", 0);
                int type = Json.i(j, "type", 1), chatId = Json.i(j, "chatId", 0);
                List<Object> l = new ArrayList<>();
                for (Map.Entry<String, List<Map<String, Object>>> e : me.cloud.entrySet()) {
                    if (code != LIST_MODIFIED_FILES && !e.getKey().equals(local(type) + ":" + chatId)) continue;
                    for (Map<String, Object> m : e.getValue()) {
                        if (code == LIST_UNREAD_MESSAGES && (Json.i(m, "senderId", 0) == me.id || Json.i(m, "status", 0) >= 3)) continue;
                        if (code != LIST_UNREAD_MESSAGES && (long) Json.d(m, "modified", 0) <= since) continue;
                        if (code == LIST_MODIFIED_FILES && Json.i(m, "serviceType", 0) != MESSAGE_FILE_URL && !m.containsKey("url")) continue;
                        Map<String, Object> x = new LinkedHashMap<>(m);
                        x.put("chatType", Integer.parseInt(e.getKey().split(":")[0]));
                        l.add(x);
                    }
                }
                c.send(code, Json.of("done", 1, "chatId", chatId, "type", type, "list", l));
                break;
            }
            case LIST_USERINFO_BY_USERNAME:
            case LIST_USERINFO_BY_USERID: {
                List<Object> l = new ArrayList<>();
                Object ids = j.get(code == LIST_USERINFO_BY_USERID ? "userIdList" : "usernameList");
                if (ids instanceof String) ids = Json.parse((String) ids);
                if (ids instanceof List) for (Object e : (List<?>) ids) {
                    Store.User o = null;
                    try {
                        o = st.user(Integer.parseInt(String.valueOf(e).trim()));
                    } catch (NumberFormatException x) {
                        o = st.byPhone(String.valueOf(e));
                    }
                    // the app's handlers read r 0 as found and r -2 as no such user
                    if (o == null) l.add(Json.of("r", -2, "userId", Json.i(Json.of("v", e), "v", 0), "username", String.valueOf(e), "status", 0, "lastVisitDate", 0));
                    else l.add(Json.of("r", 0, "userId", o.id, "username", String.valueOf(o.id), "fullname", o.fullname,
                            "status", o.online() ? 1 : 0, "lastVisitDate", o.lastVisit));
                }
                c.send(code, Json.of("purpose", Json.i(j, "purpose", 0), "userInfoList", l));
                break;
            }
            case USER_INFO: {
                Store.User o = st.user(Json.i(j, "userId", 0));
                int purpose = Json.i(j, "purpose", 0);
                if (o == null) c.send(USER_INFO, Json.of("purpose", purpose, "error", 1, "userId", Json.i(j, "userId", 0)));
                else {
                    Map<String, Object> m = st.profile(o, me);
                    m.put("purpose", purpose);
                    c.send(USER_INFO, m);
                }
                break;
            }
            case BLOCK_USER:
            case UNBLOCK_USER:
            case GET_RELATIONSHIP_WITH_USER:
                c.send(code, srv.blocking(me, code, j));
                break;
            case LIST_LOCKED_USER: {
                List<Object> l = new ArrayList<>();
                for (int id : me.blocked) if (st.user(id) != null) l.add(st.profile(st.user(id), me));
                c.send(LIST_LOCKED_USER, Json.of("noMore", true, "friends", l));
                break;
            }
            case LIST_STICKER_PACKET:
                c.send(LIST_STICKER_PACKET, srv.stickerList());
                break;
            case REGISTER_PUSH_NOTIFICATION:
                me.pushToken = Json.str(j, "id", "");
                c.send(REGISTER_PUSH_NOTIFICATION_RESPONSE, Json.of("r", 1));
                break;
            case UNREGISTER_PUSH_NOTIFICATION:
                me.pushToken = "";
                break;
            case CHARGING_GET_BALANCE:
                c.send(CHARGING_GET_BALANCE, Json.of("r", 1, "tmpId", Json.i(j, "tmpId", 0), "balance", me.balance));
                break;
            case CHARGING_TOPUP:
                // no payment can be made here: a top-up is never paid
                c.send(CHARGING_TOPUP, Json.of("r", -1, "tmpId", Json.i(j, "tmpId", 0)));
                break;
            default:
                if (!srv.groups.handle(c, me, code, j, ms) && !calls(c, me, code, j) && !rooms(c, me, code, j))
                    System.err.println("stubserver chat: no answer for code 0x" + Integer.toHexString(code) + " " + j);
        }
    }

    /** Call signalling: relayed between the two users' sockets; call-outs charged from the balance. */
    private boolean calls(Conn c, Store.User me, int code, Map<String, Object> j) {
        int callId = Json.i(j, "callId", 0);
        Store.User o = st.user(Json.i(j, "to", 0));
        switch (code) {
            case CALL_INVITE:
            case WEBRTC_CALL_INVITE: {
                boolean web = code == WEBRTC_CALL_INVITE;
                int status = o == null || o.chat == null ? 480 : may(me, o) < 0 ? may(me, o) : busy(o.id) ? 600 : 0;
                if (status != 0) {
                    c.send(web ? WEBRTC_CALL_STATUS_CHANGE : CALL_STATUS_CHANGE, callStatus(callId, status, o == null ? 0 : o.id));
                    return true;
                }
                calls.put(callId, new int[] {me.id, o.id, 0, web ? 1 : 0});
                Map<String, Object> m = relay(j, me);
                if (!web) {
                    m.putAll(srv.relayInfo());
                    m.put("callSign", "");
                    m.put("echoTails", 0);
                    m.put("volumeAdj", 0);
                    Map<String, Object> s = callStatus(callId, 100, o.id);
                    s.putAll(srv.relayInfo());
                    s.put("codec", Json.str(j, "codec", ""));
                    c.send(CALL_STATUS_CHANGE, s);
                } else {
                    // the invite reached the callee's socket: the caller hears "trying" (100)
                    c.send(WEBRTC_CALL_STATUS_CHANGE, callStatus(callId, 100, o.id));
                }
                live(o, code, m);
                return true;
            }
            case CALL_STATUS_CHANGE:
            case WEBRTC_CALL_STATUS_CHANGE: {
                int status = Json.i(j, "status", 0);
                int[] k = calls.get(callId);
                if (k != null && status == 200) k[2] = 1;
                if (status >= 480 && status != 402) calls.remove(callId);
                if (o != null) {
                    Map<String, Object> m = relay(j, me);
                    m.putIfAbsent("rbt", 0);
                    m.putIfAbsent("codec", "");
                    m.putIfAbsent("data", "");
                    live(o, code, m);
                }
                return true;
            }
            case CALL_STREAM_CONTROL:
            case WEBRTC_CALL_DATA:
                if (o != null) live(o, code, relay(j, me));
                return true;
            case CALLOUT_INVITE: {
                if (me.balance <= 0) {
                    Map<String, Object> s = callStatus(callId, 402, 0);
                    s.put("chargingError", -4);
                    c.send(CALL_STATUS_CHANGE, s);
                    return true;
                }
                calls.put(callId, new int[] {me.id, 0, 0, 2});
                Map<String, Object> s = callStatus(callId, 100, 0);
                s.putAll(srv.relayInfo());
                s.put("codec", Json.str(j, "codec", ""));
                c.send(CALL_STATUS_CHANGE, s);
                c.send(CALLOUT_INVITE_RESPONSE, Json.of("callId", callId, "rtpIp", srv.relayInfo().get("relayServer"), "rtpPort", srv.relayInfo().get("relayServerPort")));
                c.send(CALLOUT_USER_SIP_REPLY, Json.of("callId", callId, "code", 180));
                return true;
            }
            case CALLOUT_END_CALL:
                calls.remove(callId);
                return true;
            default:
                return false;
        }
    }

    boolean busy(int userId) {
        for (int[] k : calls.values()) if (k[0] == userId || k[1] == userId) return true;
        return false;
    }

    // ---- rooms ----

    Map<String, Object> member(Store.User u, long joined) {
        return Json.of("userId", u.id, "username", String.valueOf(u.id), "fullname", u.fullname, "joinTime", joined);
    }

    void roomLeft(Store.Room r, Store.User u) {
        for (int id : r.members.keySet()) live(st.user(id), LEAVE_ROOM, Json.of("room", r.id, "userId", u.id, "fullname", u.fullname, "username", String.valueOf(u.id)));
    }

    boolean rooms(Conn c, Store.User me, int code, Map<String, Object> j) {
        Store.Room r = st.rooms.get(Json.i(j, "room", 0));
        switch (code) {
            case LIST_ROOM: {
                List<Object> l = new ArrayList<>();
                for (Store.Room x : st.rooms.values())
                    l.add(Json.of("id", x.id, "name", x.name, "description", x.description, "count", x.members.size(), "avatar", ""));
                c.send(LIST_ROOM, Json.of("rooms", l));
                return true;
            }
            case JOIN_ROOM: {
                if (r == null) {
                    c.send(JOIN_ROOM_RESPONSE, Json.of("r", -1, "roomId", Json.i(j, "room", 0), "roomName", "", "description", "", "count", 0));
                    return true;
                }
                for (int id : r.members.keySet()) live(st.user(id), JOIN_ROOM, Json.of("room", r.id, "userId", me.id));
                r.members.put(me.id, Store.now());
                c.send(JOIN_ROOM_RESPONSE, Json.of("r", 1, "roomId", r.id, "roomName", r.name, "description", r.description, "count", r.members.size()));
                List<Object> l = new ArrayList<>();
                for (Map.Entry<Integer, Long> e : r.members.entrySet()) l.add(member(st.user(e.getKey()), e.getValue()));
                c.send(ROOM_MEMBERS, Json.of("room", r.id, "done", 1, "members", l));
                return true;
            }
            case LEAVE_ROOM: {
                boolean was = r != null && r.members.remove(me.id) != null;
                c.send(LEAVE_ROOM_RESPONSE, Json.of("r", was ? 1 : -1, "room", Json.i(j, "room", 0)));
                if (was) roomLeft(r, me);
                return true;
            }
            case MESSAGE_ROOM: {
                boolean in = r != null && r.members.containsKey(me.id);
                c.send(MESSAGE_ROOM, Json.of("r", in ? 1 : -1, "room", Json.i(j, "room", 0), "tmpId", Json.i(j, "tmpId", 0)));
                if (in) for (int id : r.members.keySet())
                    if (id != me.id) live(st.user(id), HAVE_MESSAGE_ROOM, Json.of("room", r.id, "userId", me.id, "fullname", me.fullname,
                            "username", String.valueOf(me.id), "message", j.get("message")));
                return true;
            }
            default:
                return false;
        }
    }
}
