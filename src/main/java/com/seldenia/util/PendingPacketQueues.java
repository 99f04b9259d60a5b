package com.seldenia.util;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.database.model.MenuEntry;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

/**
 * Centralised container for the queues of Packets and records that wait for
 * user or group info before they are handled.
 */
public final class PendingPacketQueues {

    // MenuEntry records awaiting group/user info resolution
    private static final Map<String, List<MenuEntry>> pendingRecords = new HashMap<>();

    // Packets waiting for a LIST_USERINFO_BY_USERID response
    private static final Map<Integer, Queue<Packet>> userInfoWaiters = new HashMap<>();

    // Packets waiting for a group info response
    private static final Map<Integer, Queue<Packet>> resolveWaiters = new HashMap<>();

    // Packets held per id until they are taken out
    private static final Map<Integer, Queue<Packet>> packetWaiters = new HashMap<>();

    // Pending queue used for batching LIST_USERINFO_BY_USERID requests
    private static final List<Integer> queuedUserIds = new ArrayList<>();
    /**
     * Parallel to queuedUserIds: the packet at index i belongs to the user id at index i, so both
     * lists must always grow and clear together.
     */
    private static final List<Packet>  queuedPackets  = new ArrayList<>();

    // ---- Cleanup ----

    /** Clears all in-flight queues. */
    public static void clearAll() {
        // Drops every waiting packet and record without dispatching them.
        userInfoWaiters.clear();
        resolveWaiters.clear();
        packetWaiters.clear();
        pendingRecords.clear();
    }

    // ---- Pending record management (MenuEntry) ----

    /** Enqueues a new record, triggering a group or user-info fetch if this is the first for its label. */
    public static void addRecord(MenuEntry record) {
        // Records are grouped by label. Only the first record for a label sends a request; later
        // ones wait on that same request.
        List<MenuEntry> list = pendingRecords.get(record.title);
        if (list == null) {
            list = new ArrayList<>();
            list.add(record);
            pendingRecords.put(record.title, list);
            // A count of 0 looks the label up by username, passing 50. Any other count is passed
            // to requestGroupInfo as the id to fetch.
            if (record.count == 0) {
                ChatPacketSender.listUserInfoByUsername(record.title, 50);
            } else {
                ChatPacketSender.requestGroupInfo(record.count);
            }
        } else {
            list.add(record);
            pendingRecords.put(record.title, list);
        }
    }

    /** Dispatches all pending records for the given key. */
    public static void updateRecords(String userId, int userID) {
        // The list is removed from pendingRecords on dispatch, so a later record for the same key
        // starts a new request.
        List<MenuEntry> list = pendingRecords.remove(userId);
        if (list != null) {
            for (MenuEntry q : list) {
                SeldeNiaUtils.sendPendingMessage(q, userID);
            }
        }
    }

    // ---- Queued-packet pending info batch ----

    /** Enqueues a packet, waiting for the userInfo of the sender to be known. */
    public static void queueConversationPacket(int userId, Packet packet) {
        SeldeNiaUtils.getInitials("addConversationPacket: userId=" + userId);
        // Appended together so the indexes of the two lists stay paired.
        queuedUserIds.add(userId);
        queuedPackets.add(packet);
    }

    /** Flushes queued packets, sending LIST_USERINFO batches as needed. */
    public static void flushQueuedPackets() {
        List<Integer> requestUserIds = new ArrayList<>();
        List<Packet>  requestPackets  = new ArrayList<>();

        JSONArray jsonArray = new JSONArray();

        // Each user id is requested at most once. The first packet for an id with no waiter queue
        // creates the queue and joins the batch. Later packets for that id only join the queue,
        // whether they come in this flush or were waiting from before.
        for (int i = 0; i < queuedUserIds.size(); i++) {
            Integer userId = queuedUserIds.get(i);
            Packet  p      = queuedPackets.get(i);

            Queue<Packet> queue = userInfoWaiters.get(userId);
            if (queue == null) {
                queue = new LinkedBlockingQueue<>();
                userInfoWaiters.put(userId, queue);
                queue.add(p);

                requestUserIds.add(userId);
                requestPackets.add(p);
                jsonArray.put(userId);

                // Flush the batch when it hits 50 userIds
                if (jsonArray.length() == 50) {
                    Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERID);
                    packet.putValue("purpose",    Integer.valueOf(3));
                    packet.putValue("appId",      SeldeNiaSdk.getAppId());
                    packet.putValue("userIdList", jsonArray);
                    PacketSenderThread.getInstance().enqueue(packet);

                    SeldeNiaUtils.getInitials("WaitForUserInfoPacket putConversationPacket: jsonArray=" + jsonArray.toString());
                    // A fresh array is started so ids that were already sent are not repeated in
                    // the next request.
                    jsonArray = new JSONArray();
                }
            } else {
                queue.add(p);
            }
        }

        // Sends the remainder. If every id already had a waiter queue, the array is empty and
        // nothing is sent.
        if (jsonArray.length() > 0) {
            Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERID);
            packet.putValue("purpose",    Integer.valueOf(3));
            packet.putValue("appId",      SeldeNiaSdk.getAppId());
            packet.putValue("userIdList", jsonArray);
            PacketSenderThread.getInstance().enqueue(packet);

            SeldeNiaUtils.getInitials("WaitForUserInfoPacket putConversationPacket: jsonArray=" + jsonArray.toString());
        }

        // The packets are now held in userInfoWaiters, so the batch lists can be emptied.
        queuedUserIds.clear();
        queuedPackets.clear();
    }

    // ---- userInfoWaiters ----

    /** Enqueues a packet waiting for a user-info lookup keyed by user ID. */
    public static void waitForUserInfo(int userId, Packet packet) {
        // Set on every packet, whether or not it triggers a request.
        packet.putValue("waitForInfo", Integer.valueOf(1));

        // A request goes out only when no queue exists for this user id. While the entry remains,
        // until removeUserInfoWaiters runs, more packets just queue up and no new request is sent.
        Queue<Packet> queue = userInfoWaiters.get(userId);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            userInfoWaiters.put(userId, queue);

            queue.add(packet);

            Packet p = new Packet(ServiceType.LIST_USERINFO_BY_USERID);
            p.putValue("purpose",    Integer.valueOf(3));
            p.putValue("appId",      SeldeNiaSdk.getAppId());

            JSONArray jsonArray1 = new JSONArray();
            jsonArray1.put(userId);

            p.putValue("userIdList", jsonArray1);
            PacketSenderThread.getInstance().enqueue(p);

            SeldeNiaUtils.getInitials("WaitForUserInfoPacket put: jsonArray=" + jsonArray1.toString());
        } else {
            queue.add(packet);
        }
    }

    // ---- packetWaiters ----

    /** Enqueues a packet to be taken out later for the given id. */
    public static void waitForPacket(int userId, Packet packet) {
        // Sends no request. The queue only empties when a caller drains it through
        // getPacketWaiters and removes it.
        Queue<Packet> queue = packetWaiters.get(userId);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            packetWaiters.put(userId, queue);
            queue.add(packet);
        } else {
            queue.add(packet);
        }
    }

    /**
     * Returns the live queue, or null if nothing waits for this id.
     */
    public static Queue<Packet> getPacketWaiters(int userId) {
        return packetWaiters.get(userId);
    }

    /** Removes the waiters entry for the given id. */
    public static void removePacketWaiters(int userId) {
        packetWaiters.remove(userId);
    }

    // ---- resolveWaiters ----

    /** Enqueues a packet waiting for a group info lookup. */
    public static void waitForResolve(int userId, Packet packet) {
        packet.putValue("waitForInfo", Integer.valueOf(1));

        // Only the first packet for an id triggers requestGroupInfo. Later ones share that
        // response until removeResolveWaiters runs.
        Queue<Packet> queue = resolveWaiters.get(userId);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            resolveWaiters.put(userId, queue);

            queue.add(packet);
            ChatPacketSender.requestGroupInfo(userId);
        } else {
            queue.add(packet);
        }
    }

    /**
     * Returns the live queue, or null if nothing waits for this user.
     */
    public static Queue<Packet> getUserInfoWaiters(int userId) {
        return userInfoWaiters.get(userId);
    }

    /** Removes the waiters entry for a user. */
    public static void removeUserInfoWaiters(int userId) {
        userInfoWaiters.remove(userId);
    }

    public static Queue<Packet> getResolveWaiters(int userId) {
        return resolveWaiters.get(userId);
    }

    public static void removeResolveWaiters(int userId) {
        resolveWaiters.remove(userId);
    }
}
