/*
 * Keeps a local SQLite cache of four tables (blocks, groups, contacts and broadcasts) and maps
 * their rows to and from AzContact and ContactGroup objects. One shared instance comes from
 * getInstance, and its constructor asks for the writable database, which makes the platform run
 * onCreate on a fresh file or onUpgrade on an older one. Each table is looked up by an external id
 * column (user_id, group_id or broadcast_id), so callers read a row first and then choose an
 * insert or an update, as saveContact does for blocks. The methods on the contacts table use the
 * handle kept from the constructor, while the rest fetch it per call with getWritableDatabase. The
 * list readers sort their results by trimmed, lowercased name.
 */
package com.seldenia.database.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldenia.database.schema.DatabaseSchema;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AzUserDbHelper extends SQLiteOpenHelper {
    /**
     * Single shared helper, created lazily by getInstance and never reset by this class.
     */
    private static AzUserDbHelper instance;

    /**
     * Builds the helper on the first call; later calls return that same instance and ignore the
     * context passed in.
     */
    public static AzUserDbHelper getInstance(Context context){
        if (instance == null){
            synchronized (AzUserDbHelper.class){
                instance = new AzUserDbHelper(context);
            }
        }
        return instance;
    }
    /**
     * Declares the file name and schema version 2; calling getWritableDatabase here creates or
     * upgrades the file at construction time and keeps the handle in database for the contact
     * methods.
     */
    public AzUserDbHelper(Context context) {
        super(context, "azUserDb.db", null, 2);
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install goes straight to the version 2 layout, so the groups table already has
        // public_chat and count_member and no upgrade step runs.
        createTables(db);
    }

    /**
     * Each CREATE runs in its own try block, so a failure on one table is printed and the
     * remaining tables are still attempted; IF NOT EXISTS makes a repeated call leave existing
     * tables and rows untouched.
     */
    public void createTables(SQLiteDatabase db) {
        try {
            String BLOCK_SQL = "CREATE TABLE IF NOT EXISTS blocks(" +
                    "id INTEGER PRIMARY KEY," +
                    "user_id INTEGER," +
                    "name TEXT," +
                    "avatar_small TEXT," +
                    "is_block INTEGER" +
                    ");";
            db.execSQL(BLOCK_SQL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The groups DDL comes from DatabaseSchema so its column names match those used by the
            // ALTER statements in onUpgrade and by the group queries below.
            String createTablesql = DatabaseSchema.createGroupsTable;
            db.execSQL(createTablesql);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String CONTACT_SQL = "CREATE TABLE IF NOT EXISTS contacts(" +
                    "id INTEGER PRIMARY KEY," +
                    "user_id INTEGER, " +
                    "app_user_id TEXT," +
                    "name TEXT," +
                    "name_ascii TEXT," +
                    "avatar TEXT, " +
                    "block_type INTEGER" +
                    ");";
            db.execSQL(CONTACT_SQL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String BROADCAST_SQL = "CREATE TABLE IF NOT EXISTS broadcasts(" +
                    "id INTEGER PRIMARY KEY," +
                    "broadcast_id INTEGER," +
                    "name TEXT," +
                    "admin_id TEXT," +
                    "avatar_small TEXT," +
                    "str_users TEXT," +
                    "is_member_of_broadcast INTEGER," +
                    "is_get_broadcast_info INTEGER" +
                    ");";
            db.execSQL(BROADCAST_SQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled; any other pair of versions leaves the file
        // as it is.
        if (newVersion == 2 && oldVersion == 1) {

            // All three statements share one try block: if one throws, the statements after it are
            // skipped and the error is only printed, yet onUpgrade still returns normally.
            try {
                // Version 1 had no broadcasts table, so it is created here with the same layout as
                // in createTables.
                String BROADCAST_SQL = "CREATE TABLE IF NOT EXISTS broadcasts(" +
                        "id INTEGER PRIMARY KEY," +
                        "broadcast_id INTEGER," +
                        "name TEXT," +
                        "admin_id TEXT," +
                        "avatar_small TEXT," +
                        "str_users TEXT," +
                        "is_member_of_broadcast INTEGER," +
                        "is_get_broadcast_info INTEGER" +
                        ");";
                db.execSQL(BROADCAST_SQL);
                // DEFAULT 0 gives every existing group row a 0 in both new columns, so such rows
                // pass the public_chat = 0 filter in getMemberGroups.
                db.execSQL("ALTER TABLE " + "groups" + " ADD COLUMN " + DatabaseSchema.publicChatColumn + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + "groups" + " ADD COLUMN " + DatabaseSchema.countMemberColumn + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Empties all four tables but keeps their structure; unlike the other writers it has no try
     * block, so an SQL error reaches the caller.
     */
    public void clearAllTables(){
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL("DELETE FROM "+ "blocks");
        sqLiteDatabase.execSQL("DELETE FROM "+ "groups");
        sqLiteDatabase.execSQL("DELETE FROM "+ "contacts");
        sqLiteDatabase.execSQL("DELETE FROM "+ "broadcasts");
    }

    /**
     * Upserts a block row keyed by getState, which this class stores as user_id: an existing row
     * is updated, otherwise a new one is inserted. For example a contact whose state is 42 is
     * looked up with user_id = '42'.
     */
    public void saveContact(AzContact contact) {
        try {
            AzContact existedContact = getBlock(contact.getState());
            if (existedContact != null) {
                updateBlock(contact);
            } else {
                insertBlock(contact);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Maps getState to user_id, getName to name, getSortName to avatar_small and getSource to
     * is_block; updateBlock and unblockContact use the same mapping.
     */
    public void insertBlock(AzContact contact) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("user_id", contact.getState());
            values.put("name", contact.getName());
            // A null or empty sort name is left out of the values, so on insert avatar_small stays
            // NULL.
            if (contact.getSortName() != null) {
                String av = contact.getSortName();
                if (!av.equals(""))
                    values.put("avatar_small", contact.getSortName());
            }
            values.put("is_block", contact.getSource());
            db.insert("blocks", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the row for this user_id with is_block forced to 0 whatever getSource returns; when
     * no row matches, the update changes nothing and no row is added.
     */
    public void unblockContact(AzContact contact) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String condition = "user_id=?";
            String[] id = {String.valueOf(contact.getState())};
            ContentValues values = new ContentValues();
            values.put("user_id", contact.getState());
            values.put("name", contact.getName());
            if (contact.getSortName() != null) {
                String av = contact.getSortName();
                if (!av.equals(""))
                    values.put("avatar_small", contact.getSortName());
            }
            values.put("is_block", 0);
            db.update("blocks", values, condition, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates every row whose user_id equals getState; since avatar_small is only set when
     * non-empty, a blank sort name keeps the stored avatar rather than clearing it.
     */
    public void updateBlock(AzContact contact) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String condition = "user_id=?";
            String[] id = {String.valueOf(contact.getState())};
            ContentValues values = new ContentValues();
            values.put("user_id", contact.getState());
            values.put("name", contact.getName());
            if (contact.getSortName() != null) {
                String av = contact.getSortName();
                if (!av.equals(""))
                    values.put("avatar_small", contact.getSortName());
            }
            values.put("is_block", contact.getSource());
            db.update("blocks", values, condition, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first row matching userId and rebuilds an AzContact from it, carrying userId in
     * state, avatar_small in sortName and is_block in source; returns null when no row matches.
     */
    public AzContact getBlock(int userId){
        SQLiteDatabase db = getWritableDatabase();
        String selection = "user_id=?";
        String[] args = {String.valueOf(userId)};
        Cursor cursor = db.query("blocks", null, selection, args, null, null, null);
        AzContact contact = null;
        if (cursor != null && cursor.moveToFirst()){
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String avatar = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
            int isBlock = cursor.getInt(cursor.getColumnIndexOrThrow("is_block"));
            if (!cursor.isClosed()){
                cursor.close();
            }
            contact = new AzContact();
            contact.setState(userId);
            contact.setName(name);
            contact.setSortName(avatar);
            contact.setSource(isBlock);
        }
        return contact;
    }

    /**
     * Returns the stored is_block value, or -1 when the user has no row, so callers can tell an
     * absent row from a stored 0.
     */
    public int getBlockStatus(int userId){
        AzContact contact = getBlock(userId);
        return contact != null ? contact.getSource() : -1;
    }

    /**
     * Loads one group by its external group_id rather than by the row id; only the first matching
     * row is read.
     */
    public ContactGroup getGroup(int groupId) {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "groups";
        String selection = "group_id = ?";
        String selectionArg[] = {String.valueOf(groupId)};
        Cursor cursor = db.query(selectQuery, null, selection, selectionArg, null, null, null);
        ContactGroup group = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    group = new ContactGroup();
                    group.setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("group_id")));
                    group.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    // admin_id is declared TEXT but is written from getOwnerId and read back with
                    // getInt, leaving SQLite to convert the stored text.
                    group.setOwnerId(cursor.getInt(cursor.getColumnIndexOrThrow("admin_id")));
                    group.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("avatar_small")));
                    String userIdsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
                    group.setContactIdsJson(userIdsJson);
                    group.setType(cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_group")));
                    group.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("is_get_group_info")));

                    // The version 2 columns: public_chat goes into pendingCount and count_member
                    // into cachedCount, matching how insertGroup and updateGroup write them.
                    int publicChat = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseSchema.publicChatColumn));
                    int countMember = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseSchema.countMemberColumn));

                    group.setPendingCount(publicChat);
                    group.setCachedCount(countMember);
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // a partly read row is not returned
                group = null;
            } finally {
                // The finally block closes the cursor on every path through the try, including a
                // thrown exception.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
        return group;
    }

    /**
     * Adds a new row without checking for an existing group_id, so a caller wanting one row per
     * group must look it up with getGroup first and call updateGroup when it exists; inserting
     * twice leaves two rows, of which getGroup reads only one.
     */
    public void insertGroup(ContactGroup group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("group_id", group.getGroupId());
        values.put("name", group.getName());
        values.put("admin_id", group.getOwnerId());
        values.put("avatar_small", group.getDescription());
        values.put("avatar_small", group.getDescription());
        values.put("str_users", group.getContactIdsJson());
        values.put("is_member_of_group", group.getType());
        values.put("is_get_group_info", group.getStatus());
        values.put(DatabaseSchema.publicChatColumn, group.getPendingCount());
        values.put(DatabaseSchema.countMemberColumn, group.getCachedCount());

        db.insert("groups", null, values);
    }

    /**
     * group_id appears only in the WHERE clause and not in the values, so the key never changes;
     * when no row matches, nothing is updated or inserted.
     */
    public void updateGroup(ContactGroup group) {
        SQLiteDatabase db = this.getWritableDatabase();
        String condition = "group_id = ?";
        String[] groupId = {String.valueOf(group.getGroupId())};
        ContentValues values = new ContentValues();

        values.put("name", group.getName());
        values.put("admin_id", group.getOwnerId());
        values.put("avatar_small", group.getDescription());
        values.put("str_users", group.getContactIdsJson());
        values.put("is_member_of_group", group.getType());
        values.put("is_get_group_info", group.getStatus());
        values.put(DatabaseSchema.publicChatColumn, group.getPendingCount());
        values.put(DatabaseSchema.countMemberColumn, group.getCachedCount());
        db.update("groups", values, condition, groupId);
    }

    /**
     * Returns groups whose is_member_of_group equals ContactGroup.TYPE_OFF and whose public_chat
     * is 0, reading every matching row before sorting them by name.
     */
    public List<ContactGroup> getMemberGroups() {
        List<ContactGroup> groups = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "groups";
        String selection = "is_member_of_group = ? AND " +
                DatabaseSchema.publicChatColumn + " =0 ";
        String[] selectionArgs = {String.valueOf(ContactGroup.TYPE_OFF)};

        Cursor cursor = db.query(selectQuery, null, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    ContactGroup group = new ContactGroup();
                    group.setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("group_id")));
                    group.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    group.setOwnerId(cursor.getInt(cursor.getColumnIndexOrThrow("admin_id")));
                    group.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("avatar_small")));
                    String userIdsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
                    group.setContactIdsJson(userIdsJson);
                    group.setType(cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_group")));
                    group.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("is_get_group_info")));
                    int publicChat = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseSchema.publicChatColumn));
                    int countMember = cursor.getInt(cursor.getColumnIndexOrThrow(DatabaseSchema.countMemberColumn));

                    group.setPendingCount(publicChat);
                    group.setCachedCount(countMember);
                    groups.add(group);

                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Sorts by name ignoring case: null counts as empty, and surrounding spaces are trimmed
        // unless that would leave an empty string. For example ' Bob' and 'alice' compare as 'bob'
        // and 'alice', so alice comes first; a name of only spaces keeps its spaces and sorts
        // before any name starting with a letter or digit.
        Collections.sort(groups, new Comparator<ContactGroup>() {
            @Override
            public int compare(ContactGroup lhs, ContactGroup rhs) {
                String name1 = lhs.getName();
                if (name1 != null) {
                    if (name1.trim().length() > 0) {
                        name1 = name1.trim();
                    }
                } else {
                    name1 = "";
                }

                name1 = name1.toLowerCase();

                String name2 = rhs.getName();
                if (name2 != null) {
                    if (name2.trim().length() > 0) {
                        name2 = name2.trim();
                    }
                } else {
                    name2 = "";
                }
                name2 = name2.toLowerCase();

                return name1.compareTo(name2);
            }
        });
        return groups;
    }

    /**
     * Writable handle obtained in the constructor; the contacts-table methods use it directly
     * instead of calling getWritableDatabase.
     */
    private SQLiteDatabase database;

    /**
     * Inserts without checking for an existing user_id; getState fills user_id, getRemark fills
     * app_user_id and getSortName fills avatar, and the name is written to both name and
     * name_ascii.
     */
    public void insertContact(AzContact contact) {
        ContentValues values = new ContentValues();

        values.put("user_id", contact.getState());
        values.put("app_user_id", contact.getRemark());
        values.put("name", contact.getName());
        values.put("name_ascii", contact.getName());
        values.put("avatar", contact.getSortName());
        values.put("block_type", contact.getSource());

        database.insert("contacts", null, values);
    }


    /**
     * A null appUserId returns null without querying. With all columns selected, the indexes
     * follow the table's declared order: 0 id, 1 user_id, 2 app_user_id, 3 name, 4 name_ascii, 5
     * avatar, 6 block_type.
     */
    public AzContact getContactByAppUserId(String appUserId) {
        AzContact contact = null;
        if (appUserId != null) {
            String[] columns = null;
            String selection = "app_user_id = ?";
            String[] selectionArgs = {appUserId};
            Cursor cursor = database.query("contacts", columns, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contact = new AzContact();
                contact.setContactId(cursor.getInt(0));
                contact.setState(cursor.getInt(1));
                contact.setRemark(cursor.getString(2));
                contact.setName(cursor.getString(3));
                // name_ascii goes into phone; since insertContact and updateContact copy the name
                // into that column, phone ends up equal to the name.
                contact.setPhone(cursor.getString(4));
                contact.setSortName(cursor.getString(5));
                contact.setSource(cursor.getInt(6));

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return contact;
    }

    /**
     * Uses the same column-index mapping as getContactByAppUserId, looked up by user_id instead;
     * returns null when no row matches.
     */
    public AzContact getContactByUserId(int userId) {
        AzContact contact = null;
        String[] columns = null;
        String selection = "user_id = ?";
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = database.query("contacts", columns, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            contact = new AzContact();
            contact.setContactId(cursor.getInt(0));
            contact.setState(cursor.getInt(1));
            contact.setRemark(cursor.getString(2));
            contact.setName(cursor.getString(3));
            contact.setPhone(cursor.getString(4));
            contact.setSortName(cursor.getString(5));
            contact.setSource(cursor.getInt(6));

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Rewrites every contact row whose user_id equals getState, using the same mapping as
     * insertContact; no row is added when none matches.
     */
    public void updateContact(AzContact contact) {
        String condition = "user_id = ?";
        String[] userId = {String.valueOf(contact.getState())};
        ContentValues values = new ContentValues();

        values.put("user_id", contact.getState());
        values.put("app_user_id", contact.getRemark());
        values.put("name", contact.getName());
        values.put("name_ascii", contact.getName());
        values.put("avatar", contact.getSortName());
        values.put("block_type", contact.getSource());

        database.update("contacts", values, condition, userId);
    }

    /**
     * Mirrors getGroup for the broadcasts table, keyed by broadcast_id; broadcasts have no
     * public_chat or count_member columns, so pendingCount and cachedCount are not set.
     */
    public ContactGroup getBroadcast(int broadcastId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "broadcasts";
        String selection = "broadcast_id = ?";

        String broadcastIdStr = String.valueOf(broadcastId);

        String selectionArg[] = {broadcastIdStr};
        Cursor cursor = db.query(selectQuery, null, selection, selectionArg, null, null, null);
        ContactGroup group = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    group = new ContactGroup();
                    group.setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("broadcast_id")));
                    group.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    group.setOwnerId(cursor.getInt(cursor.getColumnIndexOrThrow("admin_id")));
                    group.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("avatar_small")));
                    String userIdsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
                    group.setContactIdsJson(userIdsJson);
                    group.setType(cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_broadcast")));
                    group.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("is_get_broadcast_info")));

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // a partly read row is not returned
                group = null;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
        return group;
    }

    /**
     * Returns broadcasts whose is_member_of_broadcast equals ContactGroup.TYPE_OFF, sorted with
     * the same name rule as getMemberGroups; there is no public_chat filter here.
     */
    public List<ContactGroup> getMemberBroadcasts() {

        List<ContactGroup> broadcasts = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "broadcasts";

        String selection = "is_member_of_broadcast = ?";

        String selectionArgs[] = { String.valueOf(ContactGroup.TYPE_OFF) };

        Cursor cursor = db.query(selectQuery, null, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ContactGroup group = new ContactGroup();
                    group.setGroupId(cursor.getInt(cursor.getColumnIndexOrThrow("broadcast_id")));
                    group.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    group.setOwnerId(cursor.getInt(cursor.getColumnIndexOrThrow("admin_id")));
                    group.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("avatar_small")));
                    String userIdsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
                    group.setContactIdsJson(userIdsJson);
                    group.setType(cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_broadcast")));
                    group.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("is_get_broadcast_info")));
                    broadcasts.add(group);

                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        Collections.sort(broadcasts, new Comparator<ContactGroup>() {
            @Override public int compare(ContactGroup lhs, ContactGroup rhs) {
                String name1 = lhs.getName();
                if (name1!=null) {
                    if (name1.trim().length() > 0) {
                        name1 = name1.trim();
                    }
                }else{
                    name1 = "";
                }

                name1 = name1.toLowerCase();

                String name2 = rhs.getName();
                if (name2!=null) {
                    if (name2.trim().length() > 0) {
                        name2 = name2.trim();
                    }
                }else{
                    name2 = "";
                }
                name2 = name2.toLowerCase();

                return name1.compareTo(name2);
            }
        });
        return broadcasts;
    }

    /**
     * Writes a new broadcast row without checking for an existing broadcast_id; the group's
     * groupId becomes broadcast_id.
     */
    public void insertBroadcast(ContactGroup group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("broadcast_id", group.getGroupId());
        values.put("name", group.getName());
        values.put("admin_id", group.getOwnerId());
        values.put("avatar_small", group.getDescription());
        values.put("avatar_small", group.getDescription());
        values.put("str_users", group.getContactIdsJson());
        values.put("is_get_broadcast_info", group.getStatus());
        values.put("is_member_of_broadcast", group.getType());

        db.insert("broadcasts", null, values);
    }

    /**
     * Updates by broadcast_id, which itself is not rewritten; the other fields follow the same
     * mapping as insertBroadcast.
     */
    public void updateBroadcast(ContactGroup group) {
        SQLiteDatabase db = this.getWritableDatabase();
        String condition = "broadcast_id = ?";
        String[] broadcastId = {String.valueOf(group.getGroupId())};
        ContentValues values = new ContentValues();

        values.put("name", group.getName());
        values.put("admin_id", group.getOwnerId());
        values.put("avatar_small", group.getDescription());
        values.put("str_users", group.getContactIdsJson());
        values.put("is_member_of_broadcast", group.getType());
        values.put("is_get_broadcast_info", group.getStatus());

        db.update("broadcasts", values, condition, broadcastId);
    }

    /**
     * Reads the broadcast and sorts the contacts returned by its getContacts with the same
     * trimmed, lowercased name rule; when the broadcast is missing, an empty list is returned.
     */
    public List<AzContact> getBroadcastContacts(int broadcastId) {
        ContactGroup group = getBroadcast(broadcastId);
        List<AzContact> contacts = new ArrayList<>();
        if (group != null) {
            contacts = group.getContacts();
        }
        Collections.sort(contacts, new Comparator<AzContact>() {
            @Override public int compare(AzContact lhs, AzContact rhs) {
                String name1 = lhs.getName();
                if (name1!=null) {
                    if (name1.trim().length() > 0) {
                        name1 = name1.trim();
                    }
                }else{
                    name1 = "";
                }

                name1 = name1.toLowerCase();

                String name2 = rhs.getName();
                if (name2!=null) {
                    if (name2.trim().length() > 0) {
                        name2 = name2.trim();
                    }
                }else{
                    name2 = "";
                }
                name2 = name2.toLowerCase();

                return name1.compareTo(name2);
            }
        });

        return contacts;
    }
}
