package com.zalbetia.cache;

import com.zalbetia.database.model.IMMessage;

import java.util.HashMap;
import java.util.Map;

public class MessageCache {
    private static class MessageCacheHolder {
        private static final MessageCache INSTANCE = new MessageCache();
    }

    /**
     * Both maps are keyed by integer id. clear() always empties them together.
     */
    public Map<Integer, IMMessage> messages;
    public Map<Integer, String> texts;

    private MessageCache() {
        messages = new HashMap<Integer, IMMessage>();
        texts = new HashMap<Integer, String>();
    }

    public static MessageCache getInstance() {
        return MessageCacheHolder.INSTANCE;
    }

    public void clear() {
        messages.clear();
        texts.clear();
    }
}
