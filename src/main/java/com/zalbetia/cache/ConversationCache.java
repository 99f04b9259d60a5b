package com.zalbetia.cache;

import com.zalbetia.database.model.GroupInfo;

import java.util.HashMap;
import java.util.Map;

public class ConversationCache {
    private static class ConversationCacheHolder {
        private static final ConversationCache INSTANCE = new ConversationCache();
    }

    /**
     * Conversations are keyed by integer id. clear() empties this single shared map for every
     * caller.
     */
    public Map<Integer, GroupInfo> conversations;

    private ConversationCache() {
        conversations = new HashMap<Integer, GroupInfo>();
    }

    public static ConversationCache getInstance() {
        return ConversationCacheHolder.INSTANCE;
    }

    public void clear() {
        conversations.clear();
    }
}
