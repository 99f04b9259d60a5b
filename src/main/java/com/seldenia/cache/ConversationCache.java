/*
 * Holds two shared maps keyed by integer id, one of conversation records and one of integer
 * counts. It has no methods, so callers read and write the public maps directly.
 */
package com.seldenia.cache;

import com.seldenia.database.model.Conversation;

import java.util.HashMap;
import java.util.Map;

public final class ConversationCache {
    public Map<Integer, Conversation> conversations = new HashMap<>();
    public Map<Integer, Integer> unreadCounts = new HashMap<>();

    public static final class ConversationCacheHolder {
        private static final ConversationCache INSTANCE = new ConversationCache();

        public static ConversationCache getInstance() {
            return INSTANCE;
        }
    }

    private ConversationCache() {
    }
}
