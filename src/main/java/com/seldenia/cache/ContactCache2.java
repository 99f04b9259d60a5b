/*
 * Keeps contacts in memory, keyed by the value of getState(), and loads misses from
 * AppState.daoHelper so that later lookups can skip the database. Callers reach it only through
 * SingletonHolder, so they all share the same maps. Both getters cache what the database returns
 * by calling addContact.
 */
package com.seldenia.cache;

import com.seldenia.database.model.AzContact;
import com.seldenia.util.AppState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ContactCache2 {
	public Map<Integer, AzContact> contactsById = new HashMap<Integer, AzContact>();
	public Map<String, AzContact> contactsByKey = new HashMap<String, AzContact>();

	/**
	 * The instance is built when this holder class is first initialized, which the JVM does once,
	 * on the first call to getInstance.
	 */
	public static final class SingletonHolder
	{
		private static final ContactCache2 instance = new ContactCache2();
		public static ContactCache2 getInstance()
		{
			return instance;
		}
	}
	
	private ContactCache2() {
	}

	public AzContact getContactById(int uid) {
		AzContact o = contactsById.get(uid);
		if (o == null) {
			o = AppState.daoHelper.getContactByUserId(uid);
			if (o != null)
				addContact(o);
		}
		return o;
	}
	
	public AzContact getContactByKey(String key) {
		AzContact o = null;
		
		if (contactsById != null) {
			// This is a linear scan over every cached contact, and it returns the first one whose
			// remark equals key. A miss falls through to the database query below.
			Iterator<Map.Entry<Integer, AzContact>> iter = contactsById.entrySet().iterator();
			while (iter.hasNext()) {
				AzContact entry = iter.next().getValue();
				if (entry.getRemark() != null && entry.getRemark().equals(key))
					return entry;
			}
		}
		
		o = AppState.daoHelper.getContactByAppUserId(key);
		if (o != null)
			addContact(o);
		
		return o;
	}

	public void addContact(AzContact contact) {
		contactsById.put(contact.getState(), contact);
	}
	
	public void addContactByKey(AzContact contact) {
		contactsByKey.put(contact.getRemark(), contact);
	}
}
