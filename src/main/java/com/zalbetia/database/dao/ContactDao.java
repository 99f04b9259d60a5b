/*
 * Stores and reads rows of the contacts table as Contact objects through one SQLiteDatabase
 * handle. Writes map Contact getters onto named columns, while reads copy columns back into
 * setters by position 0 to 15, so both sides rely on the table's column order matching the order
 * the put calls suggest. Rows are keyed by user_id for lookup, update and delete. listFriends
 * returns full contacts sorted by a display name, while listOthers returns contacts with only the
 * username filled. getInstance hands out one shared object, but the public constructor also lets
 * callers build separate ones.
 */
package com.zalbetia.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalbetia.database.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Contact database
 * 
 */
public class ContactDao {
	/** Instance */
	private static ContactDao instance;

	/** Context */
	private Context context;

	/** Database */
	private SQLiteDatabase database;

	/** Read database */
	private SQLiteDatabase readDatabase;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ContactDao(Context context, SQLiteDatabase source,
			SQLiteDatabase readDatabase) {
		super();
		this.context = context;
		this.database = source;
		this.readDatabase = readDatabase;
	}

	/**
	 * Singleton
	 * 
	 * @return
	 */
	public static ContactDao getInstance(Context context, SQLiteDatabase source,
			SQLiteDatabase destination) {
		// Double-checked creation means only the first call builds the object, so the context and
		// databases passed on later calls are ignored and the first ones stay in use.
		if (instance == null) {
			synchronized (ConversationDao.class) {
				if (instance == null) {
					instance = new ContactDao(context, source, destination);
				}
			}
		}
		return instance;
	}

	/**
	 * Insert contact
	 * 
	 * @param contact
	 */
	public void insert(Contact contact) {
		// Column modified receives the priority, user_type the unread count and phone_number the
		// username; the read methods take these back from positions 6, 14 and 15.
		ContentValues values = new ContentValues();
		values.put("user_id", contact.getUserId());
		values.put("alias_name", contact.getNickname());
		values.put("alias_name_ascii", contact.getRemark());
		values.put("fullname", contact.getName());
		values.put("fullname_ascii", contact.getAlias());
		values.put("modified", contact.getPriority());
		values.put("avatar_small", contact.getAvatarSmall());
		values.put("avatar", contact.getAvatarLarge());
		values.put("sex", contact.getGender());
		values.put("status_message", contact.getTitle());
		values.put("rel_type", contact.getRole());
		values.put("birthday", contact.getBirthday());
		values.put("is_new_friend", contact.getType());
		values.put("user_type", contact.getUnreadCount());
		values.put("phone_number", contact.getUsername());
		// No record id is put, so the table assigns the row id; the result of insert, which
		// SQLiteDatabase gives as -1 on failure, is discarded.
		database.insert("contacts", null, values);
	}

	/**
	 * Find object
	 * 
	 * @param userId
	 * @return
	 */
	public Contact findByUserId(int userId) {
		Contact contact = null;
		String selection = "user_id = ?";
		String[] selectionArgs = { String.valueOf(userId) };
		// A null projection selects every column, so the numeric indexes below depend on the
		// table's column order; if user_id repeats, only the first matching row is used.
		Cursor cursor = database.query("contacts", null,
				selection, selectionArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Index 0 is taken as the record id, and index 8 is read into the avatar path, a
				// column that insert fills from the large avatar.
				contact = new Contact();
				contact.setRecordId(cursor.getInt(0));
				contact.setUserId(cursor.getInt(1));
				contact.setNickname(cursor
						.getString(2));
				contact.setRemark(cursor
						.getString(3));
				contact.setName(cursor.getString(4));
				contact.setAlias(cursor
						.getString(5));
				contact.setPriority(cursor.getInt(6));
				contact.setAvatarSmall(cursor
						.getString(7));
				contact.setAvatarPath(cursor
						.getString(8));
				contact.setGender(cursor.getInt(9));
				contact.setTitle(cursor
						.getString(10));
				contact.setRole(cursor.getInt(11));
				contact.setBirthday(cursor
						.getInt(12));
				contact.setType(cursor.getInt(13));
				contact.setUnreadCount(cursor
						.getInt(14));
				contact.setUsername(cursor
						.getString(15));
			}
			// The cursor is closed whether or not a row matched; with no match the method returns
			// null.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return contact;
	}

	/**
	 * Update contact
	 * 
	 * @param contact
	 */
	public void update(Contact contact) {
		// All columns except user_id are replaced from the contact's current values, so any field
		// not loaded on it overwrites what was stored; a user id with no row changes nothing.
		String selection = "user_id = ?";
		String[] selectionArgs = { String.valueOf(contact.getUserId()) };
		ContentValues values = new ContentValues();
		values.put("alias_name", contact.getNickname());
		values.put("alias_name_ascii", contact.getRemark());
		values.put("fullname", contact.getName());
		values.put("fullname_ascii", contact.getAlias());
		values.put("modified", contact.getPriority());
		values.put("avatar_small", contact.getAvatarSmall());
		values.put("avatar", contact.getAvatarLarge());
		values.put("sex", contact.getGender());
		values.put("status_message", contact.getTitle());
		values.put("rel_type", contact.getRole());
		values.put("birthday", contact.getBirthday());
		values.put("is_new_friend", contact.getType());
		values.put("user_type", contact.getUnreadCount());
		values.put("phone_number", contact.getUsername());
		database.update("contacts", values, selection,
				selectionArgs);
	}

	/**
	 * Update type
	 * 
	 * @param userId
	 * @param type
	 */
	public int updateNewFriend(int userId, int type) {
		// Only is_new_friend is touched; the result is the number of rows changed, 0 when the user
		// id has no row.
		String selection = "user_id = ?";
		String[] selectionArgs = { String.valueOf(userId) };
		ContentValues values = new ContentValues();
		values.put("is_new_friend", type);
		return database.update("contacts", values, selection,
				selectionArgs);
	}

	/**
	 * List friends
	 * 
	 * @return
	 */
	public List<Contact> listFriends(int mySelf) {
		List<Contact> contacts = new ArrayList<Contact>();
		String selectionArgs[] = { String.valueOf(mySelf) };
		// Excludes the caller's own row and keeps only rows whose rel_type is positive, so a
		// relation type of 0 or below never appears.
		String query = "SELECT * FROM contacts WHERE user_id <> ? AND rel_type >0 ";
		Cursor cursor = database.rawQuery(query, selectionArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Contact contact = new Contact();
					contact.setRecordId(cursor.getInt(0));
					contact.setUserId(cursor.getInt(1));
					contact.setNickname(cursor
							.getString(2));
					contact.setRemark(cursor
							.getString(3));
					contact.setName(cursor
							.getString(4));
					contact.setAlias(cursor
							.getString(5));
					contact.setPriority(cursor
							.getInt(6));
					contact.setAvatarSmall(cursor
							.getString(7));
					contact.setAvatarPath(cursor
							.getString(8));
					contact.setGender(cursor.getInt(9));
					contact.setTitle(cursor
							.getString(10));
					contact.setRole(cursor
							.getInt(11));
					contact.setBirthday(cursor
							.getInt(12));
					contact.setType(cursor
							.getInt(13));
					contact.setUnreadCount(cursor
							.getInt(14));
					contact.setUsername(cursor
							.getString(15));
					contacts.add(contact);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Sorting happens in memory after the cursor is closed and compares a lowercased fallback
		// display name.
		Collections.sort(contacts, new Comparator() {
			public int compare(Object o1, Object o2) {
				return compareNames((Contact) o1, (Contact) o2);
			}

			// Sort key: nickname, then ascii full name, then full name
			public int compareNames(Contact n1, Contact n2) {
				// Takes the first non-blank value of nickname, then alias, trimmed; otherwise the
				// name untouched. For example, nickname "  Bob " gives "bob", and a blank nickname
				// with alias "Ann" gives "ann", so Ann sorts before Bob. A null name becomes an
				// empty string, which sorts first.
				String name1 = n1.getNickname();
				if (name1 != null && name1.trim().length() > 0) {
					name1 = name1.trim();
				} else {
					name1 = n1.getAlias();
					if (name1 != null && name1.trim().length() > 0) {
						name1 = name1.trim();
					} else {
						name1 = n1.getName();
					}
				}
				String string1 = (name1  == null)?"":name1.toLowerCase();
				String name2 = n2.getNickname();
				if (name2 != null && name2.trim().length() > 0) {
					name2 = name2.trim();
				} else {
					name2 = n2.getAlias();
					if (name2 != null && name2.trim().length() > 0) {
						name2 = name2.trim();
					} else {
						name2 = n2.getName();
					}
				}
				String string2 = (name2  == null)?"":name2.toLowerCase();
				// compareTo compares UTF-16 code units, so a name starting with an accented letter
				// such as "á" sorts after one starting with "z".
				return string1.compareTo(string2);
			}
		});
		return contacts;
	}

	/**
	 * List others
	 * 
	 * @param mySelf
	 * @return
	 */
	public List<Contact> listOthers(int mySelf) {
		List<Contact> contacts = new ArrayList<Contact>();
		String selectionArgs[] = { String.valueOf(mySelf) };
		// Unlike listFriends, rel_type is not filtered here and the list stays in query order.
		String query = "SELECT * FROM contacts WHERE user_id <> ? ";
		Cursor cursor = database.rawQuery(query, selectionArgs);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Only the username at index 15 is copied; every other field of these contacts
					// keeps its default.
					Contact contact = new Contact();
					contact.setUsername(cursor
							.getString(15));
					contacts.add(contact);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return contacts;
	}

	/**
	 * Delete friend
	 * 
	 * @param userId
	 */
	public void deleteByUserId(int userId) {
		String selection = "user_id = ?";
		String[] selectionArgs = { String.valueOf(userId) };
		// Removes every row with that user_id and reports nothing about how many existed.
		database.delete("contacts", selection, selectionArgs);
	}

}
