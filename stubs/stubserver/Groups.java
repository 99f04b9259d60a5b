// Part of the stand-in server (stubs/stubserver): stands in for the app's chat server. This file:
// groups (and public groups, "channels") and broadcast lists.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.ChatServer.*;

public class Groups {
    private final StubServer srv;
    private final Store st;

    Groups(StubServer srv) {
        this.srv = srv;
        this.st = srv.store;
    }

    private void all(Store.Group g, int code, Map<String, Object> j, int except) {
        for (int id : g.members) if (id != except && st.user(id) != null) srv.chat.deliver(st.user(id), code, j);
    }

    /** A group event: kept in every member's cloud copy of the group (as a system row) and sent to members but one. */
    private void note(Store.Group g, int code, Map<String, Object> j, int except) {
        long ms = System.currentTimeMillis();
        for (int id : g.members) {
            Map<String, Object> l = new LinkedHashMap<>(j);
            l.put("senderId", Json.i(j, "from", 0));
            l.put("serviceType", code);
            l.putIfAbsent("admin", g.admin);
            l.put("created", ms);
            l.put("modified", ms);
            l.put("status", 1);
            l.put("deleted", 0);
            if (st.user(id) != null) st.cloud(st.user(id), 3, g.id).add(l);
        }
        all(g, code, j, except);
    }

    private Map<String, Object> info(Store.Group g) {
        List<Object> l = new ArrayList<>();
        for (int id : g.members) {
            Store.User u = st.user(id);
            if (u != null) l.add(Json.of("userId", u.id, "username", String.valueOf(u.id), "fullname", u.fullname, "sex", u.sex,
                    "online", u.online() ? 1 : 0, "lastVisitDate", u.lastVisit));
        }
        // no "r": GroupSyncHandler stores the group and its members only for r 0 (r 1 just replays what waited)
        return Json.of("group", g.id, "name", g.name, "admin", g.admin, "type", g.type, "done", 1, "members", l);
    }

    /** Adds users (not the sender) to a group's or a broadcast list's members; the result per user as the invite reply lists it. */
    private List<Object> add(Set<Integer> members, int me, List<Integer> ids, List<Object> added) {
        List<Object> r = new ArrayList<>();
        for (int id : ids) {
            boolean ok = st.user(id) != null && id != me && members.add(id);
            if (ok) added.add(id);
            r.add(Json.of("user", id, "r", ok ? 0 : -1));
        }
        return r;
    }

    boolean handle(Conn c, Store.User me, int code, Map<String, Object> j, long ms) {
        Store.Group g = st.groups.get(Json.i(j, "group", 0));
        int msgId = Json.i(j, "msgId", 0);
        boolean member = g != null && g.members.contains(me.id);
        switch (code) {
            case MAKE_CHAT_GROUP: {
                // every member is told, the creator too: the app's picker opens the new group on it
                g = st.newGroup(Json.str(j, "name", ""), me.id, Json.i(j, "type", 0));
                List<Object> added = new ArrayList<>();
                add(g.members, me.id, Json.ints(j, "members"), added);
                c.send(MAKE_CHAT_GROUP, Json.of("r", 1, "group", g.id, "name", g.name, "admin", me.id, "type", g.type, "msgId", msgId));
                note(g, MAKE_CHAT_GROUP_NOTIFICATION, Json.of("group", g.id, "name", g.name, "admin", me.id, "from", me.id,
                        "members", new ArrayList<Object>(g.members), "msgId", msgId, "type", g.type, "created", ms), 0);
                return true;
            }
            case INVITE_CHAT_GROUP: {
                Store.Broadcast b = g == null ? st.broadcasts.get(Json.i(j, "group", 0)) : null;
                if (b != null && b.owner == me.id) {
                    // a broadcast list's id (the app's add button opens the group invite picker for lists too):
                    // added to the list, and the app's list is told as an edit of the list
                    List<Object> added = new ArrayList<>();
                    List<Object> res = add(b.members, me.id, Json.ints(j, "members"), added);
                    c.send(INVITE_CHAT_GROUP, Json.of("r", 0, "group", b.id, "msgId", msgId, "inviteResult", res));
                    if (!added.isEmpty()) c.send(CHAT_BROADCAST_EDIT_LIST, Json.of("r", 0, "id", b.id, "addUsers", added, "msgId", msgId));
                    return true;
                }
                if (!member) {
                    c.send(INVITE_CHAT_GROUP, Json.of("r", -1, "group", Json.i(j, "group", 0), "msgId", msgId, "inviteResult", new ArrayList<Object>()));
                    return true;
                }
                List<Object> added = new ArrayList<>();
                List<Object> res = add(g.members, me.id, Json.ints(j, "members"), added);
                c.send(INVITE_CHAT_GROUP, Json.of("r", 0, "group", g.id, "msgId", msgId, "inviteResult", res));
                note(g, INVITE_CHAT_GROUP_NOTIFICATION, Json.of("r", 0, "from", me.id, "group", g.id, "admin", g.admin, "name", g.name,
                        "type", g.type, "members", new ArrayList<Object>(g.members), "invited", added, "msgId", msgId, "created", ms), me.id);
                return true;
            }
            case LEAVE_CHAT_GROUP: {
                int leaver = Json.i(j, "leaveUser", me.id);
                boolean ok = member && g.members.contains(leaver) && (leaver == me.id || g.admin == me.id);
                c.send(LEAVE_CHAT_GROUP, Json.of("r", ok ? 1 : -1, "group", Json.i(j, "group", 0), "msgId", msgId));
                if (!ok) return true;
                if (g.admin == leaver) g.admin = j.containsKey("newAdmin") ? Json.i(j, "newAdmin", 0)
                        : g.members.stream().filter(x -> x != leaver).findFirst().orElse(0);
                note(g, LEAVE_CHAT_GROUP_NOTIFICATION, Json.of("from", me.id, "group", g.id, "leaveUser", leaver, "newAdmin", g.admin, "admin", g.admin,
                        "msgId", msgId, "created", ms), 0);
                g.members.remove(leaver);
                return true;
            }
            case CHAT_GROUP_RENAME: {
                if (member) g.name = Json.str(j, "name", g.name);
                c.send(CHAT_GROUP_RENAME, Json.of("r", member ? 0 : -1, "group", Json.i(j, "group", 0), "name", Json.str(j, "name", ""), "msgId", msgId));
                if (member) note(g, CHAT_GROUP_RENAME_NOTIFICATION, Json.of("from", me.id, "group", g.id, "name", g.name, "msgId", msgId, "created", ms), me.id);
                return true;
            }
            case CHAT_GROUP_INFO:
                if (g != null) c.send(CHAT_GROUP_INFO, info(g));
                else c.send(CHAT_GROUP_INFO, Json.of("r", -1, "group", Json.i(j, "group", 0), "members", new ArrayList<Object>(), "done", 1));
                return true;
            case GET_LIST_CHAT_GROUP: {
                List<Object> l = new ArrayList<>();
                for (Store.Group x : st.groups.values())
                    if (x.members.contains(me.id)) l.add(Json.of("groupId", x.id, "name", x.name, "admin", x.admin, "type", x.type, "members", new ArrayList<Object>(x.members)));
                c.send(GET_LIST_CHAT_GROUP, Json.write(l).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return true;
            }
            case CHAT_GROUP_GET_LIST_PUBLIC: {
                List<Object> l = new ArrayList<>();
                for (Store.Group x : st.groups.values())
                    if (x.type == 1) l.add(Json.of("groupId", x.id, "name", x.name, "admin", x.admin, "count", x.members.size(),
                            "inGroup", x.members.contains(me.id) ? 1 : 0, "members", new ArrayList<Object>(x.members)));
                c.send(CHAT_GROUP_GET_LIST_PUBLIC, Json.of("list", l));
                return true;
            }
            case CHAT_GROUP_JOIN_PUBLIC: {
                boolean ok = g != null && g.type == 1;
                if (ok && !member) {
                    g.members.add(me.id);
                    note(g, INVITE_CHAT_GROUP_NOTIFICATION, Json.of("r", 0, "from", me.id, "group", g.id, "admin", g.admin, "name", g.name,
                            "type", g.type, "members", new ArrayList<Object>(g.members), "invited", List.of(me.id), "msgId", msgId, "created", ms), me.id);
                }
                c.send(CHAT_GROUP_JOIN_PUBLIC, Json.of("r", ok ? 0 : -1, "group", Json.i(j, "group", 0), "msgId", msgId, "from", me.id,
                        "members", ok ? new ArrayList<Object>(g.members) : new ArrayList<Object>(), "created", ms));
                return true;
            }
            case CHAT_GROUP_TYPING:
                if (member) for (int id : g.members) if (id != me.id) srv.chat.live(st.user(id), CHAT_GROUP_TYPING, Json.of("from", me.id, "group", g.id));
                return true;
            case MESSAGE_CHAT_GROUP: {
                c.send(MESSAGE_CHAT_GROUP, Json.of("r", member ? 1 : -1, "group", Json.i(j, "group", 0), "msgId", msgId, "created", ms));
                if (!member) return true;
                Map<String, Object> m = new LinkedHashMap<>(j);
                m.put("from", me.id);
                m.putIfAbsent("msgSenderId", me.id);
                m.putIfAbsent("type", 0);
                m.put("created", ms);
                for (int id : g.members) {
                    Map<String, Object> l = new LinkedHashMap<>(m);
                    l.put("senderId", me.id);
                    l.put("serviceType", HAVE_MESSAGE_CHAT_GROUP);
                    l.put("modified", ms);
                    l.put("status", 1);
                    l.put("deleted", 0);
                    st.cloud(st.user(id), 3, g.id).add(l);
                }
                all(g, HAVE_MESSAGE_CHAT_GROUP, m, me.id);
                return true;
            }
            case MESSAGE_CHAT_GROUP_REPORT: {
                Store.User s = st.user(Json.i(j, "msgSender", 0));
                if (member && s != null && s != me) srv.chat.deliver(s, MESSAGE_CHAT_GROUP_REPORT, Json.of("from", me.id, "group", g.id, "msgId", msgId));
                return true;
            }
            case CHAT_GROUP_CANCEL_MESSAGE: {
                if (!member) return true;
                for (int id : g.members)
                    for (Map<String, Object> m : st.cloud(st.user(id), 3, g.id))
                        if (Json.i(m, "msgId", -1) == msgId && Json.i(m, "senderId", -1) == me.id) {
                            m.put("deleted", 1);
                            m.put("modified", ms);
                        }
                all(g, CHAT_GROUP_CANCEL_MESSAGE, Json.of("from", me.id, "group", g.id, "msgId", msgId), me.id);
                return true;
            }
            default:
                return broadcasts(c, me, code, j, ms);
        }
    }

    private boolean broadcasts(Conn c, Store.User me, int code, Map<String, Object> j, long ms) {
        int msgId = Json.i(j, "msgId", 0);
        switch (code) {
            case CHAT_BROADCAST_CREATE_LIST: {
                Store.Broadcast b = st.newBroadcast(me.id, Json.str(j, "name", ""));
                for (int id : Json.ints(j, "members")) if (st.user(id) != null && id != me.id) b.members.add(id);
                c.send(code, Json.of("r", 0, "broadcastId", b.id, "name", b.name, "members", new ArrayList<Object>(b.members), "msgId", msgId));
                return true;
            }
            case CHAT_BROADCAST_EDIT_LIST: {
                Store.Broadcast b = st.broadcasts.get(Json.i(j, "id", 0));
                boolean ok = b != null && b.owner == me.id;
                List<Object> added = new ArrayList<>(), removed = new ArrayList<>();
                if (ok) {
                    if (j.containsKey("name")) b.name = Json.str(j, "name", b.name);
                    for (int id : Json.ints(j, "addUsers")) if (st.user(id) != null && b.members.add(id)) added.add(id);
                    for (int id : Json.ints(j, "removeUsers")) if (b.members.remove(id)) removed.add(id);
                }
                c.send(code, Json.of("r", ok ? 0 : -1, "id", Json.i(j, "id", 0), "name", ok ? b.name : "", "addUsers", added, "removeUsers", removed, "msgId", msgId));
                return true;
            }
            case CHAT_BROADCAST_GET_LIST: {
                List<Object> l = new ArrayList<>();
                for (Store.Broadcast b : st.broadcasts.values())
                    if (b.owner == me.id) l.add(Json.of("id", b.id, "name", b.name, "members", new ArrayList<Object>(b.members)));
                c.send(code, Json.of("broadcastList", l));
                return true;
            }
            case MESSAGE_BROADCAST: {
                Store.Broadcast b = st.broadcasts.get(Json.i(j, "broadcast", 0));
                boolean ok = b != null && b.owner == me.id;
                c.send(code, Json.of("r", ok ? 1 : -1, "broadcast", Json.i(j, "broadcast", 0), "msgId", msgId, "created", ms));
                if (!ok) return true;
                Map<String, Object> m = new LinkedHashMap<>(j);
                m.put("from", me.id);
                m.putIfAbsent("type", 0);
                m.put("created", ms);
                Map<String, Object> l = new LinkedHashMap<>(m);
                l.put("senderId", me.id);
                l.put("serviceType", HAVE_MESSAGE_BROADCAST);
                l.put("modified", ms);
                l.put("status", 1);
                l.put("deleted", 0);
                st.cloud(me, 4, b.id).add(l);
                for (int id : b.members) {
                    Store.User u = st.user(id);
                    if (u == null || u.blocked.contains(me.id)) continue;
                    Map<String, Object> x = new LinkedHashMap<>(m);
                    x.put("to", id);
                    srv.chat.deliver(u, HAVE_MESSAGE_BROADCAST, x);
                }
                return true;
            }
            case CHAT_BROADCAST_GET_MESSAGES: {
                int id = Json.i(j, "broadcastId", 0);
                long since = (long) Json.d(j, "lastUpdate", 0);
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> m : st.cloud(me, 4, id)) if ((long) Json.d(m, "modified", 0) > since) l.add(m);
                c.send(code, Json.of("broadcastId", id, "chatId", id, "type", Json.i(j, "type", 4), "done", 1, "list", l));
                return true;
            }
            default:
                return false;
        }
    }
}
