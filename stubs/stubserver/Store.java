// Part of the stand-in server (stubs/stubserver): stands in for the app's account, chat and HTTP servers.
// This file: the state, kept in memory: users, passwords, phone codes, relations, groups, broadcast
// lists, rooms, offline messages, files, sticker packs, call-out balances.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {
    public static class User {
        public final int id;
        public final String phone;
        public String password = "";
        public String phoneToken = "";
        public String fullname = "";
        public int sex;
        public long birthday; // milliseconds as the app sends it; profile() answers seconds
        public String email = "";
        public String statusMessage = "";
        public String avatar = "";
        public String fbId = "";
        public long modified = now();
        public long lastVisit = now();
        public final Map<String, Integer> privacy = new LinkedHashMap<>();
        public final Map<String, Boolean> push = new LinkedHashMap<>();
        public final Set<Integer> friends = new LinkedHashSet<>();
        /** Friend requests this user received: requester id, in arrival order. */
        public final Set<Integer> requestsIn = new LinkedHashSet<>();
        public final Set<Integer> blocked = new LinkedHashSet<>();
        public final Set<Integer> favourites = new LinkedHashSet<>();
        public Double lat, lng;
        public int balance;
        /** When the app last answered a keep-alive PING on the account socket (ms), or 0. */
        public volatile long lastPing;
        public int sessionId;
        public String sessionToken = "";
        public String pushToken = "";
        public volatile Conn account, chat;
        /** Frames kept for the chat socket until the user connects: {code, payload}. */
        public final List<Object[]> offline = new ArrayList<>();
        public final List<Map<String, Object>> schedules = new ArrayList<>();
        /** Cloud copy of the messages of this user's conversations, key "type:chatId". */
        public final Map<String, List<Map<String, Object>>> cloud = new LinkedHashMap<>();

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
            for (String k : new String[] {"privacyReceiveMessage", "privacyViewProfile", "privacyComment",
                    "privacyPostProfile", "privacyVisitHomePage", "privacyViewCommentLike"})
                privacy.put(k, 0);
            privacy.put("privacyAllowFindWifi", 1);
            for (String k : new String[] {"pushNotiComment", "pushNotiCommentAfterMe", "pushNotiCommentWall",
                    "pushNotiFriendAccepted", "pushNotiFriendRejected", "pushNotiFriendRequest", "pushNotiLike", "pushNotiWall"})
                push.put(k, true);
        }

        public boolean online() {
            return (account != null && account.isOpen()) || (chat != null && chat.isOpen());
        }
    }

    public static class Group {
        public final int id;
        public String name;
        public int admin;
        public int type;
        public final Set<Integer> members = new LinkedHashSet<>();
        Group(int id) { this.id = id; }
    }

    public static class Room {
        public final int id;
        public final String name, description;
        public final Map<Integer, Long> members = new LinkedHashMap<>();
        Room(int id, String name, String description) { this.id = id; this.name = name; this.description = description; }
    }

    public static class Broadcast {
        public final int id;
        public final int owner;
        public String name;
        public final Set<Integer> members = new LinkedHashSet<>();
        Broadcast(int id, int owner) { this.id = id; this.owner = owner; }
    }

    public static class StickerPack {
        public final int id;
        public final String name;
        public final Map<String, byte[]> images;
        StickerPack(int id, String name, Map<String, byte[]> images) { this.id = id; this.name = name; this.images = images; }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, User> byPhone = new HashMap<>();
    /** Codes "sent" by SMS, by phone number (digits only). */
    public final Map<String, String> smsCodes = new HashMap<>();
    public final Map<Integer, Group> groups = new LinkedHashMap<>();
    public final Map<Integer, Room> rooms = new LinkedHashMap<>();
    public final Map<Integer, Broadcast> broadcasts = new LinkedHashMap<>();
    public final Map<Integer, StickerPack> stickers = new LinkedHashMap<>();
    /** Uploaded files by path under /files/. */
    public final Map<String, byte[]> files = new HashMap<>();
    private int nextUser = 1000, nextGroup = 5000, nextBroadcast = 7000, nextFile = 1;
    private final java.util.Random random = new java.util.Random();

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    public static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized User byPhone(String phone) {
        return byPhone.get(digits(phone));
    }

    public synchronized User createUser(String phone, String password, String fullname) {
        User u = new User(++nextUser, digits(phone));
        u.password = password == null ? "" : password;
        u.fullname = fullname == null ? "" : fullname;
        users.put(u.id, u);
        byPhone.put(u.phone, u);
        return u;
    }

    public synchronized String newCode(String phone) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(digits(phone), code);
        return code;
    }

    public synchronized String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    public synchronized Group newGroup(String name, int admin, int type) {
        Group g = new Group(++nextGroup);
        g.name = name;
        g.admin = admin;
        g.type = type;
        g.members.add(admin);
        groups.put(g.id, g);
        return g;
    }

    public synchronized Broadcast newBroadcast(int owner, String name) {
        Broadcast b = new Broadcast(++nextBroadcast, owner);
        b.name = name;
        broadcasts.put(b.id, b);
        return b;
    }

    public synchronized Room addRoom(int id, String name, String description) {
        Room r = new Room(id, name, description);
        rooms.put(id, r);
        return r;
    }

    public synchronized String putFile(String name, byte[] data) {
        String path = (nextFile++) + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, data);
        return path;
    }

    /** Relation of viewer to other: 0 none, 1 viewer sent a request, 2 friends, 3 other sent a request. */
    public synchronized int relation(User viewer, User other) {
        if (viewer.friends.contains(other.id)) return 2;
        if (other.requestsIn.contains(viewer.id)) return 1;
        if (viewer.requestsIn.contains(other.id)) return 3;
        return 0;
    }

    /** The profile of u as the app's friend and user-info handlers read it. */
    public synchronized Map<String, Object> profile(User u, User viewer) {
        Map<String, Object> m = Json.of("userId", u.id, "username", String.valueOf(u.id), "phoneNumber", u.phone,
                "fullname", u.fullname, "fullnameAscii", ascii(u.fullname), "sex", u.sex,
                "status", u.online() ? 1 : 0, "avatarSmall", u.avatar, "statusMessage", u.statusMessage,
                "modified", u.modified, "lastVisitDate", u.lastVisit, "birthday", u.birthday / 1000, "email", u.email,
                "aliasName", "", "aliasNameAscii", "", "type", 1,
                "relType", viewer == null ? 0 : relation(viewer, u),
                "blockType", viewer != null && viewer.blocked.contains(u.id) ? 1 : 0);
        for (String k : new String[] {"privacyReceiveMessage", "privacyViewProfile", "privacyComment", "privacyPostProfile"})
            m.put(k, u.privacy.get(k));
        return m;
    }

    public static String ascii(String s) {
        return java.text.Normalizer.normalize(s == null ? "" : s, java.text.Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /** The cloud log of one conversation of u, created on first use. */
    public synchronized List<Map<String, Object>> cloud(User u, int type, int chatId) {
        List<Map<String, Object>> l = u.cloud.get(type + ":" + chatId);
        if (l == null) {
            l = new ArrayList<>();
            u.cloud.put(type + ":" + chatId, l);
        }
        return l;
    }
}
