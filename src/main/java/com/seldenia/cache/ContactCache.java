/*
 * Keeps one shared map of contacts keyed by their remark string, and addContact puts each contact
 * under its remark, so a later contact with the same remark replaces the earlier one.
 */
package com.seldenia.cache;

import com.seldenia.database.model.AzContact;

import java.util.HashMap;
import java.util.Map;

public final class ContactCache {
    public Map<String, AzContact> contacts = new HashMap<>();

    public final void addContact(AzContact contact) {
        contacts.put(contact.getRemark(), contact);
    }

    public static final class ContactCacheHolder {
        private static final ContactCache INSTANCE = new ContactCache();

        public static ContactCache getInstance() {
            return INSTANCE;
        }
    }

    private ContactCache() {
    }
}
