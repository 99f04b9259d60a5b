/*
 * Collects user ids from friend-list pages and, once the last page arrives, either asks the server
 * for the names still missing or hands the known names to the registered listener. putUserName
 * fills one shared map in which an id with a null name marks a user whose name is still unknown.
 * checkBlockListComplete splits that map into missing ids and known names. The map is emptied only
 * when no name is missing, so after a request goes out the ids stay for the next check.
 */
package com.seldenia.cache;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.SeldeNiaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class BlockListManager {
    /**
     * Keyed by user id, and a null value marks a name still to be fetched. Putting the same id
     * again replaces its name.
     */
    private Map<Integer, String> userNames = new HashMap<>();

    public final void putUserName(int userId, String userName) {
        this.userNames.put(userId, userName);
    }

    public final void checkBlockListComplete() {
        List<Integer> userIdList;
        List<String> userNameList = new ArrayList<>();
        userIdList = new ArrayList<>();

        for (Map.Entry<Integer, String> entry : userNames.entrySet()) {
            String userName = entry.getValue();
            if (userName == null) {
                userIdList.add(entry.getKey());
            } else {
                userNameList.add(userName);
            }
        }
        // If any name is missing, one request lists all missing ids and the names already known
        // are not reported this round. For example, id 4 with no name and id 9 named "Ann" sends
        // [4] and reports nothing.
        if (userIdList.size() > 0) {
            // request the names that are still missing
            Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERID);
            // field purpose
            packet.putValue("purpose", Integer.valueOf(11));
            // field appId
            packet.putValue("appId", SeldeNiaSdk.getAppId());
            JSONArray jsonArray = new JSONArray();
            for (Integer id : userIdList) {
                jsonArray.put(id);
            }
            // field userIdList
            packet.putValue("userIdList", jsonArray);

            PacketSenderThread.getInstance().enqueue(packet);

            SeldeNiaUtils.getInitials("BlockListManager checkGetListBlockComplete: jsonArray=" + jsonArray.toString());
        } else {
            userNames.clear();
            if (SeldeNiaSdk.getInstance().lockedUserListener != null) {
                SeldeNiaSdk.getInstance().lockedUserListener.onNames(userNameList);
            }
        }
    }

    public static final class BlockListManagerHolder {
        private static final BlockListManager INSTANCE = new BlockListManager();

        public static BlockListManager getInstance() {
            return INSTANCE;
        }
    }

    private BlockListManager() {
    }
}
