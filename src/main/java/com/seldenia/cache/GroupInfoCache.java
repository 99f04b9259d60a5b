/*
 * Gives cached ContactGroup records by group id, reading from the database helper's getGroup on a
 * miss and keeping each record found in one shared map.
 */
package com.seldenia.cache;

import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.AppState;

import java.util.HashMap;
import java.util.Map;

public final class GroupInfoCache {
    public Map<Integer, ContactGroup> groupInfos = new HashMap<>();

    /**
     * When neither the cache nor the database has the id, builds an empty record with that group
     * id and caches it in memory only, without saving it to the database.
     */
    public final ContactGroup getOrCreateGroupInfo(int groupId) {
        ContactGroup groupInfo;
        if (getGroupInfo(groupId) != null) {
            groupInfo = groupInfos.get(groupId);
        } else {
            groupInfo = new ContactGroup();
            groupInfo.setGroupId(groupId);
            groupInfos.put(groupId, groupInfo);
        }
        return groupInfo;
    }

    public final ContactGroup getGroupInfo(int groupId) {
        ContactGroup groupInfo = groupInfos.get(groupId);
        if (groupInfo == null) {
            // A null from getGroup is not cached, so each later miss for that id queries the
            // database again.
            groupInfo = AppState.daoHelper.getGroup(groupId);
            if (groupInfo != null) {
                groupInfos.put(groupId, groupInfo);
            }
        }
        return groupInfo;
    }

    public static final class GroupInfoCacheHolder {
        private static final GroupInfoCache INSTANCE = new GroupInfoCache();

        public static GroupInfoCache getInstance() {
            return INSTANCE;
        }
    }

    private GroupInfoCache() {
    }
}
