package com.zalbetia.cache;

import com.zalbetia.database.model.Contact;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactCache {
    /**
     * The holder class is initialised on the first getInstance call. The JVM's class
     * initialisation creates INSTANCE exactly once.
     */
    private static class ContactCacheHolder {
        private static final ContactCache INSTANCE = new ContactCache();
    }

    private Map<Integer, Contact> contacts;

    private ContactCache() {
        contacts = new HashMap<Integer, Contact>();
    }

    public static ContactCache getInstance() {
        return ContactCacheHolder.INSTANCE;
    }

    /**
     * Only memory is checked here, never the database. On a miss with sync set, a USER_INFO
     * request with purpose 8 is queued and null is still returned, because the answer arrives
     * later.
     */
    public Contact getContactOrFetch(int userId, boolean sync) {
        Contact contact = contacts.get(userId);
        if (contact == null && sync) {
            Packet packet = new Packet(PacketType.USER_INFO);
            packet.putValue("userId", userId);
            packet.putValue("purpose", 8);
            PacketSender.getInstance().enqueue(packet);
        }
        return contact;
    }

    /**
     * A memory miss reads the database, and a hit there is stored in the map. An id in neither
     * returns null, and nothing is sent to the server.
     */
    public Contact getContact(int userId) {
        Contact contact = contacts.get(userId);
        if (contact == null) {
            contact = AppState.dbHelper.getContact(userId);
            if (contact != null) {
                putContact(contact);
            }
        }
        return contact;
    }

    /**
     * Contacts are keyed by getUserId, so putting a contact with an id already present replaces
     * the old entry.
     */
    public void putContact(Contact contact) {
        contacts.put(contact.getUserId(), contact);
    }

    /**
     * Removal is from memory only. A later getContact reloads the contact from the database if it
     * is still stored there.
     */
    public void removeContact(int userId) {
        contacts.remove(userId);
    }

    public List<Contact> getContactList() {
        List<Contact> contactList = new ArrayList<Contact>();
        if (contacts != null) {
            // Contacts with role 0 and the user's own entry are skipped. For example, with
            // myUserId 1 and cached ids 1, 2 (role 0) and 3 (role 2), the list is [3].
            for (Map.Entry<Integer, Contact> entry : contacts.entrySet()) {
                if (entry != null) {
                    Contact contact = entry.getValue();
                    if (contact != null && contact.getRole() != 0) {
                        if (contact.getUserId() != AppState.myUserId) {
                            contactList.add(contact);
                        }
                    }
                }
            }
            // The database listing replaces the list only when the filter leaves nothing, and that
            // listing is then sorted the same way.
            if (contactList.size() == 0) {
                contactList = AppState.dbHelper.listContacts(AppState.myUserId);
            }

            // sort by nickname, else name, else alias, ignoring case
            Collections.sort(contactList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareContacts((Contact) o1, (Contact) o2);
                }

                // The sort key is the trimmed nickname if it is not blank, else the trimmed name
                // if it is not blank, else the untrimmed alias. A null key becomes "" and the key
                // is lowercased. For example, a nickname of " Bo " gives "bo", and a blank
                // nickname with a null name and alias "Zed" gives "zed".
                public int compareContacts(Contact c1, Contact c2) {
                    String s1 = c1.getNickname();
                    String s2;
                    if (s1 != null && s1.trim().length() > 0) {
                        s1 = s1.trim();
                    } else {
                        s1 = c1.getName();
                        if (s1 != null && s1.trim().length() > 0) {
                            s1 = s1.trim();
                        } else {
                            s1 = c1.getAlias();
                        }
                    }
                    s1 = s1 == null ? "" : s1;
                    s1 = s1.toLowerCase();
                    s2 = c2.getNickname();
                    if (s2 != null && s2.trim().length() > 0) {
                        s2 = s2.trim();
                    } else {
                        s2 = c2.getName();
                        if (s2 != null && s2.trim().length() > 0) {
                            s2 = s2.trim();
                        } else {
                            s2 = c2.getAlias();
                        }
                    }
                    s2 = s2 == null ? "" : s2;
                    s2 = s2.toLowerCase();
                    return s1.compareTo(s2);
                }
            });
        }
        return contactList;
    }

    /**
     * Only the in-memory map is emptied. getContact refills entries from the database on demand.
     */
    public void clear() {
        contacts.clear();
    }
}
