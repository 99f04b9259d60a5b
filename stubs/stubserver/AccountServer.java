// Part of the stand-in server (stubs/stubserver): stands in for the app's account server ("EM" frames,
// com.zalbetia.net). Answers the packets com.zalbetia sends with what its handlers read.
package stubserver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AccountServer implements Conn.Handler {
    static final int PING = 0x01, LOGIN = 0x02, PRESENCE_NOTIFY = 0x0c, FRIEND_LIST = 0x0d, USER_INFO = 0x18,
            GET_SERVER_ADDR = 0x1d, FRIEND_LIST_DONE = 0x25, ERROR_LOGGED_OTHER_CHANNEL = 0x31, SUGGEST_FRIEND = 0x32,
            MAKE_FRIEND = 0x3d, MAKE_FRIEND_RESPONSE = 0x3e, MAKE_FRIEND_RESPONSE_SERVER = 0x40,
            VIEW_PENDDING_FRIEND = 0x43, SEARCH_USER_BY_LOCATION = 0x44, DELETE_LOCATION = 0x45, UNFRIEND = 0x53,
            BLOCK_USER = 0x57, UNBLOCK_USER = 0x58, LIST_LOCKED_USER = 0x59, CHANGE_PRIVACY = 0x5a,
            UPDATE_USER_INFO = 0x5b, SCHEDULE_MESSAGE_ADD = 0x5e, SCHEDULE_MESSAGE_DELETE = 0x5f,
            SCHEDULE_MESSAGE_VIEW_LIST = 0x60, GET_RELATIONSHIP_WITH_USER = 0x61, CHANGE_PASSWORD = 0x62,
            NUMBER_NOTIFICATION = 0x63, CHANGE_SERVER_TO = 0x64, FRIEND_VIA_WIFI_JOIN = 0x6c, FRIEND_VIA_WIFI_LEAVE = 0x6d,
            LIST_STICKER_PACKET = 0x70, PUSH_NOTIFICATION_SETTING = 0x78, PUSH_NOTIFICATION_CURRENT_SETTING = 0x7a,
            FACEBOOK_CONTACT = 0x7c, FACEBOOK_CONTACT_DONE = 0x7d, UPDATE_MY_FACEBOOK_INFO = 0x7e, NOTIFICATION = 0x80,
            VIEW_FRIEND_SUGGESTION = 0x86, USER_CHANGE_INFO_NOTIFY = 0x88, CHECK_CAN_CREATE_PASSWORD = 0x8a,
            CREATE_PASSWORD = 0x8b, NEW_FRIEND = 0x8c, LIST_FRIEND_SAME_WIFI = 0x8d, LIST_EXIST_CONTACT = 0xa4,
            CHARGING_TOPUP = 0xa5, CHARGING_GET_BALANCE = 0xa6;
    static final int PAGE = 20;

    private final StubServer srv;
    private final Store st;

    AccountServer(StubServer srv) {
        this.srv = srv;
        this.st = srv.store;
    }

    @Override
    public void onClose(Conn c) {
        Store.User u = st.user(c.userId);
        if (u != null && u.account == c) {
            u.account = null;
            u.lastVisit = Store.now();
            presence(u);
            wifi(u, FRIEND_VIA_WIFI_LEAVE, c);
        }
    }

    @Override
    public void onFrame(Conn c, int code, byte[] p) throws Exception {
        Object parsed = Json.parse(new String(p, "UTF-8"));
        Map<String, Object> j = Json.obj(new String(p, "UTF-8"));
        if (parsed instanceof List) j.put("list", parsed); // a packet whose body is a JSON array
        if (code == GET_SERVER_ADDR) {
            // This server is also the one that logs users in: its own address, so the app keeps the socket.
            InetSocketAddress a = (InetSocketAddress) c.socket.getLocalSocketAddress();
            c.send(GET_SERVER_ADDR, Json.of("ip", a.getAddress().getHostAddress(), "port", a.getPort()));
            return;
        }
        if (code == LOGIN) {
            login(c, j);
            return;
        }
        Store.User me = st.user(c.userId);
        if (code == PING) { // the app's answer to the server's keep-alive PING
            if (me != null) me.lastPing = System.currentTimeMillis();
            return;
        }
        if (me == null) return; // not logged in
        synchronized (st) {
            handle(c, me, code, j);
        }
    }

    private void login(Conn c, Map<String, Object> j) {
        Store.User u = st.byPhone(Json.str(j, "username", ""));
        String token = Json.str(j, "phoneToken", ""), pass = Json.str(j, "password", "");
        boolean ok = u != null && (token.length() > 0 ? token.equals(u.phoneToken) : pass.length() > 0 && pass.equals(u.password));
        if (!ok) {
            c.send(LOGIN, Json.of("resultCode", 0, "msgVn", u == null ? "This phone number is not registered." : "Wrong phone number or password."));
            return;
        }
        Conn old;
        synchronized (st) {
            old = u.account;
            u.account = c;
            c.userId = u.id;
            u.lastVisit = Store.now();
        }
        if (old != null && old != c) {
            old.userId = 0;
            old.send(ERROR_LOGGED_OTHER_CHANNEL, new byte[0]);
            old.close();
        }
        Map<String, Object> r = st.profile(u, u);
        r.put("resultCode", 1);
        r.putAll(u.privacy);
        c.send(LOGIN, r);
        synchronized (st) {
            List<Object> fl = new ArrayList<>();
            for (int f : u.friends) if (st.user(f) != null) fl.add(st.profile(st.user(f), u));
            c.send(FRIEND_LIST, Json.of("friends", fl));
            c.send(FRIEND_LIST_DONE, Json.of());
            numbers(u, null, u.requestsIn.size());
            presence(u);
            wifi(u, FRIEND_VIA_WIFI_JOIN, c);
        }
    }

    /** Tells u's online friends about u's state and profile. */
    void presence(Store.User u) {
        synchronized (st) {
            for (int f : u.friends) {
                Store.User o = st.user(f);
                if (o != null && o.account != null) o.account.send(PRESENCE_NOTIFY, st.profile(u, o));
            }
        }
    }

    /** Friend-request counters; from = the user whose request is new, or null. The app adds the
     *  request counts to its own count (which its request screen resets): requests is the number
     *  it has not been told of yet (all pending ones at login). */
    void numbers(Store.User u, Store.User from, int requests) {
        if (u.account == null) return;
        Map<String, Object> m = Json.of("requestMakeFriend", requests, "newRequestMakeFriend", from == null ? 0 : 1,
                "friendSuggestion", suggestions(u).size(), "pushNotiFriendRequest", u.push.get("pushNotiFriendRequest"));
        if (from != null) {
            m.put("requestFriendFromUserId", from.id);
            m.put("requestFriendFromFullname", from.fullname);
        }
        u.account.send(NUMBER_NOTIFICATION, m);
    }

    private String ip(Conn c) {
        return c.socket.getInetAddress().getHostAddress();
    }

    /** Users on the same network as c (same address seen by the server), who allow it. */
    private List<Store.User> sameWifi(Store.User u, Conn c) {
        List<Store.User> r = new ArrayList<>();
        for (Store.User o : st.users.values())
            if (o != u && o.account != null && ip(o.account).equals(ip(c)) && o.privacy.get("privacyAllowFindWifi") == 1
                    && !o.blocked.contains(u.id) && !u.blocked.contains(o.id)) r.add(o);
        return r;
    }

    private void wifi(Store.User u, int code, Conn c) {
        if (u.privacy.get("privacyAllowFindWifi") != 1) return;
        synchronized (st) {
            for (Store.User o : sameWifi(u, c))
                o.account.send(code, code == FRIEND_VIA_WIFI_JOIN ? st.profile(u, o) : Json.of("userId", u.id));
        }
    }

    /** Users with a friend in common, not friends yet and not blocked. */
    List<Store.User> suggestions(Store.User u) {
        List<Store.User> r = new ArrayList<>();
        for (Store.User o : st.users.values()) {
            if (o == u || u.friends.contains(o.id) || u.blocked.contains(o.id) || o.blocked.contains(u.id)) continue;
            for (int f : o.friends) if (u.friends.contains(f)) { r.add(o); break; }
        }
        return r;
    }

    private List<Object> profiles(Iterable<Store.User> l, Store.User viewer) {
        List<Object> r = new ArrayList<>();
        for (Store.User o : l) r.add(st.profile(o, viewer));
        return r;
    }

    /** One page of a list; the app counts pages from 1. */
    private List<Store.User> page(List<Store.User> l, int page) {
        int from = Math.min(l.size(), Math.max(page - 1, 0) * PAGE);
        return l.subList(from, Math.min(l.size(), from + PAGE));
    }

    private List<Store.User> users(Iterable<Integer> ids) {
        List<Store.User> r = new ArrayList<>();
        for (int id : ids) if (st.user(id) != null) r.add(st.user(id));
        return r;
    }

    static int target(Map<String, Object> j) {
        for (String k : new String[] {"targetUser", "targetUserId", "userId", "to", "user"})
            if (j.containsKey(k)) return Json.i(j, k, 0);
        return 0;
    }

    /** Makes a and b friends and tells both. */
    void befriend(Store.User a, Store.User b) {
        a.requestsIn.remove(b.id);
        b.requestsIn.remove(a.id);
        a.friends.add(b.id);
        b.friends.add(a.id);
        for (Store.User[] x : new Store.User[][] {{a, b}, {b, a}}) {
            if (x[0].account == null) continue;
            Map<String, Object> f = st.profile(x[1], x[0]);
            x[0].account.send(NEW_FRIEND, Json.of("friends", Collections.singletonList(f)));
        }
        // the friend suggestions of both and of their friends change
        java.util.Set<Integer> told = new java.util.LinkedHashSet<>(a.friends);
        told.addAll(b.friends);
        for (int id : told) if (st.user(id) != null) numbers(st.user(id), null, 0);
    }

    private void handle(Conn c, Store.User me, int code, Map<String, Object> j) {
        switch (code) {
            case USER_INFO: {
                Store.User o = j.containsKey("username") ? st.byPhone(Json.str(j, "username", "")) : st.user(Json.i(j, "userId", 0));
                int purpose = Json.i(j, "purpose", 0);
                if (o == null || o.blocked.contains(me.id)) {
                    c.send(USER_INFO, Json.of("purpose", purpose, "error", 1, "userId", Json.i(j, "userId", 0)));
                } else {
                    Map<String, Object> m = st.profile(o, me);
                    m.put("purpose", purpose);
                    c.send(USER_INFO, m);
                }
                break;
            }
            case MAKE_FRIEND: {
                Store.User o = st.user(Json.i(j, "to", 0));
                // r: 1 request sent, 2 now friends, -1 already friends, -2 already asked, -3 error
                if (o == null || o == me || o.blocked.contains(me.id)) {
                    c.send(MAKE_FRIEND, Json.of("r", -3, "to", Json.i(j, "to", 0)));
                } else if (me.friends.contains(o.id)) {
                    c.send(MAKE_FRIEND, Json.of("r", -1, "to", o.id));
                } else if (o.requestsIn.contains(me.id)) {
                    c.send(MAKE_FRIEND, Json.of("r", -2, "to", o.id));
                } else if (me.requestsIn.contains(o.id)) {
                    c.send(MAKE_FRIEND, Json.of("r", 2, "to", o.id));
                    befriend(me, o);
                } else {
                    o.requestsIn.add(me.id);
                    c.send(MAKE_FRIEND, Json.of("r", 1, "to", o.id));
                    numbers(o, me, 0);
                }
                break;
            }
            case MAKE_FRIEND_RESPONSE: {
                Store.User o = st.user(Json.i(j, "userId", 0));
                if (o == null) o = st.byPhone(Json.str(j, "username", ""));
                if (o == null || !me.requestsIn.contains(o.id)) break;
                boolean accept = Json.i(j, "res", 0) == 1;
                if (accept) befriend(me, o);
                else me.requestsIn.remove(o.id);
                c.send(MAKE_FRIEND_RESPONSE_SERVER, Json.of("r", 1, "type", accept ? 1 : 0, "userId", o.id));
                if (accept && o.account != null)
                    o.account.send(NOTIFICATION, Json.of("type", 4, "user", me.id, "pushNotiFriendAccepted", o.push.get("pushNotiFriendAccepted")));
                numbers(me, null, 0);
                break;
            }
            case VIEW_PENDDING_FRIEND: {
                int type = Json.i(j, "requestType", 0), page = Json.i(j, "page", 0);
                List<Store.User> l = new ArrayList<>();
                if (type == 0) l.addAll(users(me.requestsIn));
                else for (Store.User o : st.users.values()) if (o.requestsIn.contains(me.id)) l.add(o);
                c.send(VIEW_PENDDING_FRIEND, Json.of("requestType", type, "noMore", Math.max(page, 1) * PAGE >= l.size(),
                        "friends", profiles(page(l, page), me)));
                break;
            }
            case UNFRIEND: {
                int type = Json.i(j, "type", 2);
                Store.User o = st.user(target(j));
                if (o == null) {
                    c.send(UNFRIEND, Json.of("r", -1, "type", type, "targetUserId", target(j)));
                    break;
                }
                if (type == 1) o.requestsIn.remove(me.id);
                else {
                    me.friends.remove(o.id);
                    o.friends.remove(me.id);
                    if (o.account != null) o.account.send(UNFRIEND, Json.of("r", 1, "type", type, "targetUserId", me.id));
                }
                c.send(UNFRIEND, Json.of("r", 1, "type", type, "targetUserId", o.id));
                break;
            }
            case BLOCK_USER:
            case UNBLOCK_USER:
            case GET_RELATIONSHIP_WITH_USER:
                c.send(code, srv.blocking(me, code, j));
                break;
            case LIST_LOCKED_USER: {
                int page = Json.i(j, "page", 0);
                List<Store.User> l = users(me.blocked);
                c.send(LIST_LOCKED_USER, Json.of("noMore", Math.max(page, 1) * PAGE >= l.size(), "friends", profiles(page(l, page), me)));
                break;
            }
            case CHANGE_PRIVACY: {
                for (Map.Entry<String, Object> e : j.entrySet())
                    if (me.privacy.containsKey(e.getKey())) me.privacy.put(e.getKey(), Json.i(j, e.getKey(), 0));
                c.send(CHANGE_PRIVACY, Json.of("r", 1));
                break;
            }
            case PUSH_NOTIFICATION_SETTING:
                for (Map.Entry<String, Object> e : j.entrySet())
                    if (me.push.containsKey(e.getKey())) me.push.put(e.getKey(), Json.i(j, e.getKey(), 1) != 0);
                break;
            case PUSH_NOTIFICATION_CURRENT_SETTING:
                c.send(PUSH_NOTIFICATION_CURRENT_SETTING, new java.util.LinkedHashMap<String, Object>(me.push));
                break;
            case UPDATE_USER_INFO: {
                if (j.containsKey("fullname")) me.fullname = Json.str(j, "fullname", "");
                if (j.containsKey("statusMessage")) me.statusMessage = Json.str(j, "statusMessage", "");
                if (j.containsKey("sex")) me.sex = Json.i(j, "sex", 0);
                if (j.containsKey("birthday")) me.birthday = (long) Json.d(j, "birthday", 0);
                if (j.containsKey("email")) me.email = Json.str(j, "email", "");
                if (Json.i(j, "deleteAvatar", 0) == 1) me.avatar = "";
                me.modified = Store.now();
                c.send(UPDATE_USER_INFO, Json.of("r", 1));
                presence(me);
                break;
            }
            case USER_CHANGE_INFO_NOTIFY:
                me.modified = Store.now();
                presence(me);
                break;
            case UPDATE_MY_FACEBOOK_INFO:
                me.fbId = Json.str(j, "id", "");
                break;
            case FACEBOOK_CONTACT: {
                // the list of the user's facebook friends (an array, or {list: [...]}); kept until DONE
                Object l = j.get("list");
                fbSeen.put(me.id, collectFbIds(l, fbSeen.get(me.id)));
                break;
            }
            case FACEBOOK_CONTACT_DONE: {
                List<Store.User> l = new ArrayList<>();
                List<String> ids = fbSeen.remove(me.id);
                if (ids != null) for (Store.User o : st.users.values())
                    if (o != me && o.fbId.length() > 0 && ids.contains(o.fbId) && !me.friends.contains(o.id)) l.add(o);
                c.send(SUGGEST_FRIEND, Json.of("friends", profiles(l, me)));
                break;
            }
            case VIEW_FRIEND_SUGGESTION: {
                List<Object> l = profiles(suggestions(me), me);
                for (Object o : l) ((Map<String, Object>) o).put("id", String.valueOf(((Map<?, ?>) o).get("userId"))); // suggestion id
                c.send(VIEW_FRIEND_SUGGESTION, Json.of("friends", l));
                break;
            }
            case SEARCH_USER_BY_LOCATION: {
                me.lat = Json.d(j, "lat", 0);
                me.lng = Json.d(j, "long", 0);
                List<Store.User> l = new ArrayList<>();
                for (Store.User o : st.users.values())
                    if (o != me && o.lat != null && !o.blocked.contains(me.id) && !me.blocked.contains(o.id)) l.add(o);
                final Store.User self = me;
                l.sort(Comparator.comparingDouble(o -> dist(self, o)));
                int page = Json.i(j, "page", 0);
                List<Object> fl = new ArrayList<>();
                for (Store.User o : page(l, page)) {
                    Map<String, Object> m = st.profile(o, me);
                    m.put("d", dist(me, o) * 1000); // metres
                    fl.add(m);
                }
                c.send(SEARCH_USER_BY_LOCATION, Json.of("noMore", Math.max(page, 1) * PAGE >= l.size(), "friends", fl));
                break;
            }
            case DELETE_LOCATION:
                me.lat = null;
                me.lng = null;
                c.send(DELETE_LOCATION, Json.of("r", 1));
                break;
            case LIST_FRIEND_SAME_WIFI:
                c.send(LIST_FRIEND_SAME_WIFI, Json.of("friends", profiles(sameWifi(me, c), me)));
                break;
            case LIST_EXIST_CONTACT: {
                // phone numbers from the phone book: {list: ["0912..", ...]} or {list: [{phoneNumber: ..}]}
                List<Object> found = new ArrayList<>();
                Object l = j.get("list");
                if (l instanceof List) for (Object e : (List<?>) l) {
                    String phone = e instanceof Map ? Json.str(Json.obj(Json.write(e)), "phoneNumber", "") : String.valueOf(e);
                    Store.User o = st.byPhone(phone);
                    if (o != null && o != me) found.add(Json.of("userId", o.id, "phoneNumber", phone));
                }
                c.send(LIST_EXIST_CONTACT, Json.of("list", found, "done", 1));
                break;
            }
            case CHANGE_PASSWORD: {
                boolean ok = Json.str(j, "oldPassword", "").equals(me.password);
                if (ok) me.password = Json.str(j, "newPassword", "");
                c.send(CHANGE_PASSWORD, Json.of("r", ok ? 1 : -1));
                break;
            }
            case CHECK_CAN_CREATE_PASSWORD:
                c.send(CHECK_CAN_CREATE_PASSWORD, Json.of("r", me.password.isEmpty() ? 1 : -1));
                break;
            case CREATE_PASSWORD: {
                boolean ok = me.password.isEmpty();
                if (ok) me.password = Json.str(j, "newPassword", "");
                c.send(CREATE_PASSWORD, Json.of("r", ok ? 1 : -1));
                break;
            }
            case SCHEDULE_MESSAGE_ADD: {
                Map<String, Object> m = Json.of("msgId", srv.nextMsgId(), "to", Json.i(j, "to", 0), "msg", Json.str(j, "msg", ""),
                        "time", (long) Json.d(j, "time", 0), "sent", false);
                me.schedules.add(m);
                c.send(SCHEDULE_MESSAGE_ADD, Json.of("r", 1, "msgId", m.get("msgId")));
                break;
            }
            case SCHEDULE_MESSAGE_DELETE: {
                int id = Json.i(j, "msgId", 0);
                boolean ok = me.schedules.removeIf(m -> Json.i(m, "msgId", -1) == id);
                c.send(SCHEDULE_MESSAGE_DELETE, Json.of("r", ok ? 1 : -1, "msgId", id));
                break;
            }
            case SCHEDULE_MESSAGE_VIEW_LIST: {
                int page = Json.i(j, "page", 1); // the app counts pages from 1
                List<Object> l = new ArrayList<>();
                int from = Math.max(page - 1, 0) * PAGE;
                for (int k = from; k < Math.min(me.schedules.size(), from + PAGE); k++) {
                    Map<String, Object> m = new java.util.LinkedHashMap<>(me.schedules.get(k));
                    Store.User to = st.user(Json.i(m, "to", 0));
                    m.put("username", to == null ? "" : String.valueOf(to.id));
                    m.put("fullname", to == null ? "" : to.fullname);
                    m.put("avatarSmall", to == null ? "" : to.avatar);
                    l.add(m);
                }
                c.send(SCHEDULE_MESSAGE_VIEW_LIST, Json.of("r", 1, "page", page, "list", l));
                break;
            }
            case LIST_STICKER_PACKET:
                c.send(LIST_STICKER_PACKET, srv.stickerList());
                break;
            case CHARGING_GET_BALANCE:
                c.send(CHARGING_GET_BALANCE, Json.of("r", 1, "tmpId", Json.i(j, "tmpId", 0), "balance", me.balance));
                break;
            case CHARGING_TOPUP:
                // no payment can be made here: a top-up is never paid
                c.send(CHARGING_TOPUP, Json.of("r", -1, "tmpId", Json.i(j, "tmpId", 0)));
                break;
            default:
                System.err.println("stubserver account: no answer for code 0x" + Integer.toHexString(code) + " " + j);
        }
    }

    private final Map<Integer, List<String>> fbSeen = new java.util.HashMap<>();

    private static List<String> collectFbIds(Object l, List<String> into) {
        List<String> r = into == null ? new ArrayList<String>() : into;
        if (l instanceof List) for (Object e : (List<?>) l)
            if (e instanceof Map) r.add(String.valueOf(((Map<?, ?>) e).get("id")));
        return r;
    }

    static double dist(Store.User a, Store.User b) {
        double r = 6371.0, la1 = Math.toRadians(a.lat), la2 = Math.toRadians(b.lat);
        double dla = la2 - la1, dlo = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }
}
