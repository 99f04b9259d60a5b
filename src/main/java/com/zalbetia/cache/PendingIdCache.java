package com.zalbetia.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A single shared instance, created lazily by the holder class on the first getInstance call.
 */
public class PendingIdCache {
    private static class PendingIdCacheHolder {
        private static final PendingIdCache INSTANCE = new PendingIdCache();
    }

    public Map<Integer, Integer> pendingIds;

    private PendingIdCache() {
        pendingIds = new HashMap<Integer, Integer>();
    }

    public static PendingIdCache getInstance() {
        return PendingIdCacheHolder.INSTANCE;
    }

    public void clear() {
        pendingIds.clear();
    }
}
