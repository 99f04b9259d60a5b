/*
 * Persists ConversationConfig objects as rows of the conversations table through one
 * SQLiteDatabase handle. insert maps getters to named columns and returns the new row id. update,
 * updateState and markDeleted find a row by its id column, using the value from getRetryCount, so
 * a config must carry the id that findByUserId reads back before it can be changed. findByUserId
 * copies columns by position into setters, and deleteByUserId drops all rows for a user.
 */
package com.zalbetia.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.util.AppState;
import com.imchat.R;

/**
 * Conversation data access object
 * 
 */
public class ConversationDao {
	/** Instance */
	private static ConversationDao instance;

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
	private ConversationDao(Context context, SQLiteDatabase source,
			SQLiteDatabase destination) {
		super();
		this.context = context;
		this.database = source;
		this.readDatabase = destination;
	}

	/**
	 * Singleton
	 * 
	 * @return
	 */
	public static ConversationDao getInstance(Context context,
			SQLiteDatabase source, SQLiteDatabase destination) {
		// Only the first call's context and databases are kept; the arguments of later calls are
		// ignored.
		if (instance == null) {
			synchronized (ConversationDao.class) {
				if (instance == null) {
					instance = new ConversationDao(context, source, destination);
				}
			}
		}
		return instance;
	}

	/**
	 * New dialog record
	 * 
	 * @param dialog
	 */
	public int insert(ConversationConfig dialog) {
		// The id column is not set, so the table assigns it; user_id comes from getMaxRetries and
		// room_id from getTimeoutMs, which findByUserId reads back from positions 1 and 3.
		ContentValues values = new ContentValues();
		values.put("user_id", dialog.getMaxRetries());
		values.put("room_id", dialog.getTimeoutMs());
		values.put("group_id", dialog.getLimit());
		values.put("content", dialog.getHost());
		values.put("date_time", dialog.getToken());
		values.put("type", dialog.getPort());
		values.put("chat_type", dialog.getVersion());
		values.put("msg_type", dialog.getThreads());
		values.put("short_date", dialog.getEndpoint());
		values.put("total_unread", dialog.getPriority());
		values.put("conversation_name",
				dialog.getRegion());
		values.put("avatar", dialog.getLocale());
		values.put("state", dialog.getState());
		// The long row id is narrowed to int; the -1 that SQLiteDatabase.insert returns on failure
		// passes through unchanged.
		return (int) database.insert("conversations", null,
				values);
	}

	/**
	 * Update the given dialog
	 * 
	 * @param dialog
	 */
	public void update(ConversationConfig dialog) {
		// user_id, room_id, group_id and chat_type are left as stored; only the display, content
		// and state columns change.
		ContentValues values = new ContentValues();
		values.put("conversation_name",
				dialog.getRegion());
		values.put("avatar", dialog.getLocale());
		values.put("content", dialog.getHost());
		values.put("date_time", dialog.getToken());
		values.put("short_date", dialog.getEndpoint());
		values.put("type", dialog.getPort());
		values.put("msg_type", dialog.getThreads());
		values.put("total_unread", dialog.getPriority());
		values.put("state", dialog.getState());
		String selection = "id = ?";
		String[] whereArgs = new String[] { String.valueOf(dialog
				.getRetryCount()) };
		database.update("conversations", values, selection,
				whereArgs);
	}

	/**
	 * Update state
	 * 
	 * @param message
	 */
	public int updateState(ConversationConfig message) {
		ContentValues values = new ContentValues();
		values.put("state",
				message.getState());
		values.put("short_date", message.getEndpoint());
		String selection = "id = ?";
		// Returns the number of rows changed, 0 when no row has this id.
		String[] whereArgs = new String[] { String.valueOf(message.getRetryCount()) };
		return database.update("conversations", values, selection,
				whereArgs);
	}

	/**
	 * Mark conversation as deleted
	 * 
	 * @param message
	 * @return
	 */
	public int markDeleted(ConversationConfig message) {
		ContentValues values = new ContentValues();
		// A deleted conversation is recorded as state -2 together with the localized placeholder
		// text, which comes from the app-wide context in AppState rather than from the stored
		// context.
		values.put("state", -2);
		values.put("content", AppState.appContext.getString(R.string.msg_deleted_text));
		String selection = "id = ?";
		String[] whereArgs = new String[] { String.valueOf(message.getRetryCount()) };
		return database.update("conversations", values, selection,
				whereArgs);
	}

	/**
	 * Find the given dialog
	 * 
	 * @param userId
	 *            User id
	 * @return Dialog
	 */
	public ConversationConfig findByUserId(int userId) {
		ConversationConfig dialog = null;
		String selection = "user_id = ?";
		String[] selectionArgs = { String.valueOf(userId) };
		// A null projection reads all columns, so indexes 0 to 13 assume the table's column order;
		// only the first row for this user is returned, or null if there is none.
		Cursor cursor = database.query("conversations", null,
				selection, selectionArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				dialog = new ConversationConfig();
				// Column 0, the row id, goes into the retry count field, which the update methods
				// then use as their key.
				dialog.setRetryCount(cursor.getInt(0));
				dialog.setMaxRetries(cursor
						.getInt(1));
				dialog.setLimit(cursor
						.getInt(2));
				dialog.setTimeoutMs(cursor
						.getInt(3));
				dialog.setHost(cursor
						.getString(4));
				dialog.setToken(cursor
						.getString(5));
				dialog.setPort(cursor
						.getInt(6));
				dialog.setVersion(cursor
						.getInt(7));
				dialog.setThreads(cursor
						.getInt(8));
				dialog.setEndpoint(cursor
						.getString(9));
				dialog.setPriority(cursor
						.getInt(10));
				dialog.setRegion(cursor
						.getString(11));
				dialog.setLocale(cursor
						.getString(12));
				dialog.setState(cursor
						.getInt(13));
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return dialog;
	}

	/**
	 * Delete conversation
	 * 
	 * @param userId
	 *            User id
	 */
	public void deleteByUserId(int userId) {
		// execSQL binds the argument and returns nothing, so the number of removed rows is not
		// known.
		String[] selectionArgs = new String[] { String.valueOf(userId) };
		// Delete conversation
		database.execSQL("DELETE FROM conversations WHERE user_id = ?",
				selectionArgs);
	}

}
