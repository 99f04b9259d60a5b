/*
 * Stores per-user settings, block records, users and groups in one local SQLite database and maps
 * rows to UserProfile, Contact and GroupInfo objects. getInstance hands out one shared helper.
 * SQLiteOpenHelper calls onCreate on a fresh database and onUpgrade when the stored version is
 * below 3, and both paths create the same users and groups schema. Each query and write method
 * opens the database through getWritableDatabase. saveBlock looks the user up with getBlock to
 * choose between insertBlock and updateBlock, and getBlockState reduces that lookup to one int,
 * with -1 for no row.
 */
package com.zalbetia.database.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.GroupInfo;
import com.zalbetia.database.model.UserProfile;

public class ContactDao extends SQLiteOpenHelper {
    /**
     * Held in a static field, so every call to getInstance after the first returns this same
     * object.
     */
    private static ContactDao instance;

    /**
     * Builds the helper from the given context on the first call only; later calls ignore their
     * context argument and return the stored instance.
     */
    public static ContactDao getInstance(Context context) {
        if (instance == null) {
            synchronized (ContactDao.class) {
                instance = new ContactDao(context);
            }
        }
        return instance;
    }

    public ContactDao(Context context) {
        // Opens profileDatabase.db at schema version 3, so a device that holds an older version
        // runs onUpgrade the next time the database is opened.
        super(context, "profileDatabase.db", null, 3);
    }

    /**
     * Runs only when the database file has no schema yet, and hands off to createTables so a fresh
     * install gets all four tables in one pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Each CREATE has its own try, so a failure on one table is printed and the remaining tables
     * are still created. IF NOT EXISTS lets a repeat call leave existing tables and their rows
     * untouched.
     */
    public void createTables(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "personals(user_id INTERGER PRIMARY KEY," +
                    "theme TEXT," +
                    "message_sound TEXT," +
                    "call_sound TEXT," +
                    "ringtone_sound TEXT," +
                    "notify_sound TEXT);");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "blocks(id INTEGER PRIMARY KEY," +
                    "user_id INTEGER," +
                    "name TEXT," +
                    "avatar_small TEXT," +
                    "is_block INTEGER);");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "users(id INTEGER PRIMARY KEY," +
                    "user_id INTEGER, " +
                    "full_name TEXT," +
                    "full_name_ascii TEXT," +
                    "avatar_small TEXT," +
                    "sex INTEGER);");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "groups(id INTEGER PRIMARY KEY," +
                    "group_id INTEGER," +
                    "name TEXT," +
                    "admin_id TEXT," +
                    "avatar_small TEXT," +
                    "str_users TEXT," +
                    "is_member_of_group INTEGER," +
                    "is_get_group_info INTEGER);");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A database stored at version 1 or 2 gains only the users and groups tables here, while
     * personals and blocks are kept as they are. IF NOT EXISTS stops a table that is already
     * present from failing the upgrade. Unlike createTables, these statements have no try, so an
     * exception here is not caught.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "users(id INTEGER PRIMARY KEY," +
                    "user_id INTEGER, " +
                    "full_name TEXT," +
                    "full_name_ascii TEXT," +
                    "avatar_small TEXT," +
                    "sex INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    "groups(id INTEGER PRIMARY KEY," +
                    "group_id INTEGER," +
                    "name TEXT," +
                    "admin_id TEXT," +
                    "avatar_small TEXT," +
                    "str_users TEXT," +
                    "is_member_of_group INTEGER," +
                    "is_get_group_info INTEGER);");
        }
    }

    /**
     * Empties all four tables but keeps their schema. The deletes are separate statements with no
     * enclosing transaction, so a failure partway leaves the earlier tables already cleared.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM personals");
        db.execSQL("DELETE FROM blocks");
        db.execSQL("DELETE FROM users");
        db.execSQL("DELETE FROM groups");
    }

    /**
     * Returns the first personals row whose user_id equals userId, bound as a string argument, or
     * null when no row matches.
     */
    public UserProfile getProfile(int userId) {
        UserProfile ProfileInfo = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("personals", null, "user_id=?", new String[]{String.valueOf(userId)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ProfileInfo = new UserProfile();
                ProfileInfo.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow("user_id")));
                ProfileInfo.setTheme(cursor.getString(cursor.getColumnIndexOrThrow("theme")));
                ProfileInfo.setMessageSound(cursor.getString(cursor.getColumnIndexOrThrow("message_sound")));
                ProfileInfo.setCallSound(cursor.getString(cursor.getColumnIndexOrThrow("call_sound")));
                ProfileInfo.setRingtoneSound(cursor.getString(cursor.getColumnIndexOrThrow("ringtone_sound")));
                ProfileInfo.setNotifySound(cursor.getString(cursor.getColumnIndexOrThrow("notify_sound")));
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return ProfileInfo;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, cast to int. This is -1 when the insert
     * fails, for example when a row with the same user_id already exists, because user_id is the
     * table's primary key.
     */
    public int insertProfile(UserProfile ProfileInfo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", ProfileInfo.getUserId());
        values.put("theme", ProfileInfo.getTheme());
        values.put("message_sound", ProfileInfo.getMessageSound());
        values.put("call_sound", ProfileInfo.getCallSound());
        values.put("ringtone_sound", ProfileInfo.getRingtoneSound());
        values.put("notify_sound", ProfileInfo.getNotifySound());
        return (int) db.insert("personals", null, values);
    }

    /**
     * Finds the row by getUserId() and rewrites every column. Nothing is inserted when no row
     * matches.
     */
    public void updateProfile(UserProfile ProfileInfo) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(ProfileInfo.getUserId())};
        ContentValues values = new ContentValues();
        // user_id is set to the same value used in the WHERE clause, so the key of the matched row
        // does not change.
        values.put("user_id", ProfileInfo.getUserId());
        values.put("theme", ProfileInfo.getTheme());
        values.put("message_sound", ProfileInfo.getMessageSound());
        values.put("call_sound", ProfileInfo.getCallSound());
        values.put("ringtone_sound", ProfileInfo.getRingtoneSound());
        values.put("notify_sound", ProfileInfo.getNotifySound());
        db.update("personals", values, "user_id=?", args);
    }

    /**
     * Acts as an upsert keyed by user id, with getBlock deciding whether a row exists. A
     * NullPointerException, such as one from a null user, is printed and swallowed, so the caller
     * sees no error.
     */
    public void saveBlock(Contact user) {
        try {
            if (getBlock(user.getUserId()) != null) {
                updateBlock(user);
            } else {
                insertBlock(user);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void insertBlock(Contact user) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("user_id", user.getUserId());
            // The nickname is stored as the name, and getName is used instead when the nickname is
            // null or empty. For example, nickname "" and name "x" store "x".
            String displayName = user.getNickname();
            if (displayName == null || displayName.equals("")) {
                displayName = user.getName();
            }
            values.put("name", displayName);
            // A null or empty avatar is left out of the values. On insert the column then stays
            // NULL; on update the stored avatar is kept.
            if (!(user.getAvatarSmall() == null || user.getAvatarSmall().equals(""))) {
                values.put("avatar_small", user.getAvatarSmall());
            }
            values.put("is_block", user.getBlockState());
            // No id is supplied, so SQLite assigns it. user_id is not unique in blocks, so two
            // inserts for one user give two rows; getBlock reads only the first one its query
            // returns.
            db.insert("blocks", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites every block row for this user with the current name and avatar and with is_block
     * set to 0. Nothing is written when no row matches. Exceptions are printed and swallowed.
     */
    public void unblock(Contact user) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String[] args = {String.valueOf(user.getUserId())};
            ContentValues values = new ContentValues();
            values.put("user_id", user.getUserId());
            String displayName = user.getNickname();
            if (displayName == null || displayName.equals("")) {
                displayName = user.getName();
            }
            values.put("name", displayName);
            if (!(user.getAvatarSmall() == null || user.getAvatarSmall().equals(""))) {
                values.put("avatar_small", user.getAvatarSmall());
            }
            values.put("is_block", Integer.valueOf(0));
            db.update("blocks", values, "user_id=?", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the same write as unblock but keeps the caller's block state. The update changes every
     * row with this user_id and inserts nothing when none match.
     */
    public void updateBlock(Contact user) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String[] args = {String.valueOf(user.getUserId())};
            ContentValues values = new ContentValues();
            values.put("user_id", user.getUserId());
            String displayName = user.getNickname();
            if (displayName == null || displayName.equals("")) {
                displayName = user.getName();
            }
            values.put("name", displayName);
            if (!(user.getAvatarSmall() == null || user.getAvatarSmall().equals(""))) {
                values.put("avatar_small", user.getAvatarSmall());
            }
            values.put("is_block", user.getBlockState());
            db.update("blocks", values, "user_id=?", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Contact from the first blocks row for userId, or returns null when no row matches.
     * Only the user id, name, avatar and block state are filled. The stored display name goes into
     * name, so getDisplayName on the result returns it when no nickname is set.
     */
    public Contact getBlock(int userId) {
        Contact user = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("blocks", null, "user_id=?", new String[]{String.valueOf(userId)}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String avatarSmall = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
                int isBlock = cursor.getInt(cursor.getColumnIndexOrThrow("is_block"));
                // Every column is copied into locals before the cursor is closed, so the Contact
                // below is built without touching the cursor.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                user = new Contact();
                user.setUserId(userId);
                user.setName(name);
                user.setAvatarSmall(avatarSmall);
                user.setBlockState(isBlock);
            }
        }
        return user;
    }

    /**
     * Returns -1 when no block row exists; otherwise returns the stored is_block value, for
     * example 0 after unblock.
     */
    public int getBlockState(int userId) {
        Contact user = getBlock(userId);
        return user != null ? user.getBlockState() : -1;
    }

    /**
     * Reads the first groups row for groupId into a GroupInfo. Returns null when no row matches or
     * when reading a column throws an Exception.
     */
    public GroupInfo getGroupInfo(int groupId) {
        GroupInfo group = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("groups", null, "group_id = ?", new String[]{String.valueOf(groupId)}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    group = new GroupInfo();
                    group.setMemberCount(cursor.getInt(cursor.getColumnIndexOrThrow("group_id")));
                    group.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    group.setMaxMembers(cursor.getInt(cursor.getColumnIndexOrThrow("admin_id")));
                    group.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("avatar_small")));
                    group.setAvatarUrl(cursor.getString(cursor.getColumnIndexOrThrow("str_users")));
                    group.setMuteState(cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_group")));
                    group.setJoinMode(cursor.getInt(cursor.getColumnIndexOrThrow("is_get_group_info")));
                    Log.i("TAG", "TESSSSSS   getGroupByGroupId: groupId=" + group.getMemberCount() + " isGetGroupInfo=" + group.getJoinMode());
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // a partly read row is not returned
                group = null;
            } catch (Throwable th) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                throw th;
            }
        }
        // Covers the paths where the cursor is still open at this point, including a query that
        // matched no row, where the close inside the try never ran.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return group;
    }
}
