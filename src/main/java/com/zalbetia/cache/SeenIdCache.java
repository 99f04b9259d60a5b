package com.zalbetia.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of ids stored as a map. Key and value are the same id.
 */
public class SeenIdCache {
    private static class SeenIdCacheHolder {
        private static final SeenIdCache INSTANCE = new SeenIdCache();
    }

    public Map<Integer, Integer> ids;

    private SeenIdCache() {
        ids = new HashMap<Integer, Integer>();
    }

    public static SeenIdCache getInstance() {
        return SeenIdCacheHolder.INSTANCE;
    }

    public boolean containsId(int id) {
        return ids.containsKey(id);
    }

    public void addId(int id) {
        // Adding a duplicate id just overwrites the same entry.
        ids.put(id, id);
    }

    public void clear() {
        ids.clear();
    }
}
