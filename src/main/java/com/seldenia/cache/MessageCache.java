/*
 * Two shared maps keyed by message id, one of IMMessage objects and one of strings, each with has,
 * put and get methods that pass straight to the map. Putting under an existing id overwrites the
 * entry, get returns null for an unknown id, and no method here removes entries.
 */
package com.seldenia.cache;

import com.seldenia.database.model.IMMessage;

import java.util.HashMap;
import java.util.Map;

public final class MessageCache {
    public Map<Integer, IMMessage> messages = new HashMap<>();
    public Map<Integer, String> messageTexts = new HashMap<>();

    public final boolean hasMessage(int messageId) {
        return messages.containsKey(messageId);
    }

    public final void putMessage(int messageId, IMMessage message) {
        messages.put(messageId, message);
    }

    public final IMMessage getMessage(int messageId) {
        return messages.get(messageId);
    }

    public final boolean hasMessageText(int messageId) {
        return messageTexts.containsKey(messageId);
    }

    public final void putMessageText(int messageId, String messageText) {
        messageTexts.put(messageId, messageText);
    }

    public final String getMessageText(int messageId) {
        return messageTexts.get(messageId);
    }

    public static final class MessageCacheHolder {
        private static final MessageCache INSTANCE = new MessageCache();

        public static MessageCache getInstance() {
            return INSTANCE;
        }
    }

    private MessageCache() {
    }
}
