/*
 * Shared map from an integer id to an integer value. FileDownloadTask uses it for download
 * progress keyed by message.chatType.
 */
package com.seldenia.cache;

import java.util.HashMap;
import java.util.Map;

public final class UnreadCountCache {
    public Map<Integer, Integer> counts = new HashMap<>();

    public final boolean hasCount(int id) {
        return counts.containsKey(id);
    }

    public final void putCount(int id, int count) {
        counts.put(id, count);
    }

    /**
     * An absent id reads as 0, the same as a stored 0, so getCount alone cannot tell the two
     * apart, while hasCount can.
     */
    public final int getCount(int id) {
        if (hasCount(id)) {
            return counts.get(id);
        }
        return 0;
    }

    public final void removeCount(int id) {
        counts.remove(id);
    }

    public static final class UnreadCountCacheHolder {
        private static final UnreadCountCache INSTANCE = new UnreadCountCache();

        public static UnreadCountCache getInstance() {
            return INSTANCE;
        }
    }

    private UnreadCountCache() {
    }
}
