/*
 * Gives cached ContactGroup records by user id, loading one from the database helper on a miss and
 * keeping what it finds in one shared map.
 */
package com.seldenia.cache;

import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.AppState;

import java.util.HashMap;
import java.util.Map;

public final class ContactInfoCache {
    public Map<Integer, ContactGroup> userInfos = new HashMap<>();

    /**
     * Returns the cached or stored record when one exists. Otherwise it creates an empty record
     * with its group id set to userId and caches it in memory only, without writing anything to
     * the database.
     */
    public final ContactGroup getOrCreateUserInfo(int userId) {
        ContactGroup userInfo;
        if (getUserInfo(userId) != null) {
            userInfo = userInfos.get(userId);
        } else {
            userInfo = new ContactGroup();
            userInfo.setGroupId(userId);
            userInfos.put(userId, userInfo);
        }
        return userInfo;
    }

    public final ContactGroup getUserInfo(int userId) {
        ContactGroup userInfo = userInfos.get(userId);
        if (userInfo == null) {
            // A null from getBroadcast is not cached, so the next call for that id queries the
            // database again.
            userInfo = AppState.daoHelper.getBroadcast(userId);
            if (userInfo != null) {
                userInfos.put(userId, userInfo);
            }
        }
        return userInfo;
    }

    public static final class ContactInfoCacheHolder {
        private static final ContactInfoCache INSTANCE = new ContactInfoCache();

        public static ContactInfoCache getInstance() {
            return INSTANCE;
        }
    }

    private ContactInfoCache() {
    }
}
