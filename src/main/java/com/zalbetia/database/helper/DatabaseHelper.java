/*
 * Stores the chat app's contacts, messages, attachments, conversations and phone-book entries in
 * one SQLite file, and creates or upgrades its schema. The constructor opens the database first,
 * so creation or upgrade runs before the three DAOs get their handles. Most contact, message and
 * conversation calls are passed straight to those DAOs. The contact_devices table, which maps
 * phone numbers to display names and user ids, is read and written here with direct SQL.
 * loadPhoneBook reads the device's address book through the contacts provider, and its map can
 * then be stored with the insert and update methods.
 */
package com.zalbetia.database.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;

import com.zalbetia.database.dao.ContactDao;
import com.zalbetia.database.dao.ConversationDao;
import com.zalbetia.database.dao.MessageDao;
import com.zalbetia.database.model.Attachment;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.util.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "onChat.db";
    /**
     * SQLiteOpenHelper compares this with the number stored in the file, calling onCreate for a
     * new file and onUpgrade when the stored number is lower.
     */
    private static final int DB_VERSION = 3;
    /**
     * The three DAO fields are set once in the constructor and used by every delegating method
     * below.
     */
    private ContactDao contactDao;
    private MessageDao messageDao;
    private ConversationDao conversationDao;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The first getWritableDatabase call opens or creates the file and runs onCreate or
        // onUpgrade, so the tables exist before any DAO receives a handle.
        messageDao = MessageDao.getInstance(context, getWritableDatabase(), getReadableDatabase());
        conversationDao = ConversationDao.getInstance(context, getWritableDatabase(), getReadableDatabase());
        contactDao = ContactDao.getInstance(context, getWritableDatabase(), getReadableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Runs only when the database file is new, because SQLiteOpenHelper calls onCreate
            // just once per file.
            createTables(db);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tables use IF NOT EXISTS but the indexes do not, so this must run only on a database
     * that has no indexes yet, or the first CREATE INDEX throws.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY,user_id INTEGER, alias_name TEXT,alias_name_ascii TEXT,fullname TEXT,fullname_ascii TEXT, modified INTEGER,avatar_small TEXT, avatar TEXT,sex INTEGER,status_message TEXT,rel_type INTEGER,birthday INTEGER,is_new_friend INTEGER,user_type INTEGER,phone_number TEXT)");

        // Column order matters: getContactByPhone and getDeviceContacts read this table by
        // position (1 phone_number, 2 display_name, 3 user_id, 4 original_phone_number).
        db.execSQL("CREATE TABLE IF NOT EXISTS contact_devices(id INTEGER PRIMARY KEY,phone_number TEXT,display_name TEXT, user_id INTEGER,original_phone_number TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY,msg_id INTEGER, conversation_id INTEGER,from_user_id INTEGER,to_user_id INTEGER,attachment INTEGER, date_time TEXT, state_date TEXT, content TEXT, state INTEGER,type INTEGER,is_read INTEGER,attach_path TEXT, short_date TEXT, latitude TEXT,longitude TEXT,address TEXT,duration INTEGER,sticker_category INTEGER,sticker_name NAME,schedule_time INTEGER, schedule_time_text TEXT,group_send_id TEXT,group_dilivery_users TEXT,group_from_id INTEGER,chat_type INTEGER,group_num_dilivery INTEGER,is_download_file INTEGER,file_size INTEGER,text_ascii TEXT,forward_from_id INTEGER,forward_from_name TEXT, file_url TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS attachment(id INTEGER PRIMARY KEY,range INTEGER,file_size INTEGER,msg_id INTEGER,duration INTEGER, type INTEGER, name TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS conversations(id INTEGER PRIMARY KEY,user_id INTEGER,group_id INTEGER,room_id INTEGER,content TEXT, date_time TEXT, type INTEGER,chat_type INTEGER,msg_type INTEGER,short_date TEXT,total_unread INTEGER,conversation_name TEXT,avatar TEXT,state INTEGER);");

        // Each index covers the column that the lookups by user or message id filter on.
        db.execSQL("CREATE INDEX contact_index ON contacts(user_id)");
        db.execSQL("CREATE INDEX msg_id_index ON messages(msg_id)");
        db.execSQL("CREATE INDEX con_user_index ON conversations(user_id)");
        db.execSQL("CREATE INDEX att_msg_index ON attachment(msg_id)");
    }

    // Tables whose columns changed are rebuilt and the old rows copied over.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A target version other than 2 or 3 returns here without changes; for 2 or 3 the second
        // switch below also runs. With DB_VERSION 3, an upgrade from 1 takes case 3 here and then
        // case 1 below.
        switch (newVersion) {
            case 2: {
                switch (oldVersion) {
                    case 1: {
                        // The table is renamed rather than dropped so its rows can be copied into
                        // the newly created table before the old one is removed.
                        db.execSQL("ALTER TABLE contacts RENAME TO old_contacts");
                        db.execSQL("CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY,user_id INTEGER, alias_name TEXT,alias_name_ascii TEXT,fullname TEXT,fullname_ascii TEXT, modified INTEGER,avatar_small TEXT, avatar TEXT,sex INTEGER,status_message TEXT,rel_type INTEGER,birthday INTEGER,is_new_friend INTEGER,user_type INTEGER,phone_number TEXT)");

                        // phone_number is left out of the column list, so every copied contact row
                        // gets NULL there.
                        db.execSQL("INSERT INTO contacts (id,user_id,alias_name,alias_name_ascii,fullname,fullname_ascii,modified,avatar_small,avatar,sex,status_message,rel_type,birthday,is_new_friend,user_type) SELECT id,user_id,alias_name,alias_name_ascii,fullname,fullname_ascii,modified,avatar_small,avatar,sex,status_message,rel_type,birthday,is_new_friend,user_type FROM old_contacts");
                        db.execSQL("DROP TABLE old_contacts");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 3: {
                break;
            }
            default: {
                return;
            }
        }

        // Picks the rebuild by the stored version: from 1 both contacts and messages are rebuilt,
        // from 2 only messages.
        switch (oldVersion) {
            case 1: {
                db.execSQL("ALTER TABLE contacts RENAME TO old_contacts");
                db.execSQL("CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY,user_id INTEGER, alias_name TEXT,alias_name_ascii TEXT,fullname TEXT,fullname_ascii TEXT, modified INTEGER,avatar_small TEXT, avatar TEXT,sex INTEGER,status_message TEXT,rel_type INTEGER,birthday INTEGER,is_new_friend INTEGER,user_type INTEGER,phone_number TEXT)");

                db.execSQL("INSERT INTO contacts (id,user_id,alias_name,alias_name_ascii,fullname,fullname_ascii,modified,avatar_small,avatar,sex,status_message,rel_type,birthday,is_new_friend,user_type) SELECT id,user_id,alias_name,alias_name_ascii,fullname,fullname_ascii,modified,avatar_small,avatar,sex,status_message,rel_type,birthday,is_new_friend,user_type FROM old_contacts");
                db.execSQL("DROP TABLE old_contacts");

                db.execSQL("ALTER TABLE messages RENAME TO old_messages");
                db.execSQL("CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY,msg_id INTEGER, conversation_id INTEGER,from_user_id INTEGER,to_user_id INTEGER,attachment INTEGER, date_time TEXT, state_date TEXT, content TEXT, state INTEGER,type INTEGER,is_read INTEGER,attach_path TEXT, short_date TEXT, latitude TEXT,longitude TEXT,address TEXT,duration INTEGER,sticker_category INTEGER,sticker_name NAME,schedule_time INTEGER, schedule_time_text TEXT,group_send_id TEXT,group_dilivery_users TEXT,group_from_id INTEGER,chat_type INTEGER,group_num_dilivery INTEGER,is_download_file INTEGER,file_size INTEGER,text_ascii TEXT,forward_from_id INTEGER,forward_from_name TEXT, file_url TEXT);");
                // Only the columns up to schedule_time_text are copied, so group_send_id through
                // file_url are NULL in every migrated message row.
                db.execSQL("INSERT INTO messages (id,msg_id,conversation_id,from_user_id,to_user_id,attachment,date_time,state_date,content,state,type,is_read,attach_path,short_date,latitude,longitude,address,duration,sticker_category,sticker_name,schedule_time,schedule_time_text) SELECT id,msg_id,conversation_id,from_user_id,to_user_id,attachment,date_time,state_date,content,state,type,is_read,attach_path,short_date,latitude,longitude,address,duration,sticker_category,sticker_name,schedule_time,schedule_time_text FROM old_messages");
                db.execSQL("DROP TABLE old_messages");
                break;
            }
            case 2: {
                // Same messages rebuild as in case 1, for files that already have the version-2
                // contacts table.
                db.execSQL("ALTER TABLE messages RENAME TO old_messages");
                db.execSQL("CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY,msg_id INTEGER, conversation_id INTEGER,from_user_id INTEGER,to_user_id INTEGER,attachment INTEGER, date_time TEXT, state_date TEXT, content TEXT, state INTEGER,type INTEGER,is_read INTEGER,attach_path TEXT, short_date TEXT, latitude TEXT,longitude TEXT,address TEXT,duration INTEGER,sticker_category INTEGER,sticker_name NAME,schedule_time INTEGER, schedule_time_text TEXT,group_send_id TEXT,group_dilivery_users TEXT,group_from_id INTEGER,chat_type INTEGER,group_num_dilivery INTEGER,is_download_file INTEGER,file_size INTEGER,text_ascii TEXT,forward_from_id INTEGER,forward_from_name TEXT, file_url TEXT);");

                db.execSQL("INSERT INTO messages (id,msg_id,conversation_id,from_user_id,to_user_id,attachment,date_time,state_date,content,state,type,is_read,attach_path,short_date,latitude,longitude,address,duration,sticker_category,sticker_name,schedule_time,schedule_time_text) SELECT id,msg_id,conversation_id,from_user_id,to_user_id,attachment,date_time,state_date,content,state,type,is_read,attach_path,short_date,latitude,longitude,address,duration,sticker_category,sticker_name,schedule_time,schedule_time_text FROM old_messages");
                db.execSQL("DROP TABLE old_messages");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Empties every table but keeps the schema and indexes, so the helper and DAOs stay usable
     * afterwards.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM contacts");
        db.execSQL("DELETE FROM contact_devices");
        db.execSQL("DELETE FROM messages");
        db.execSQL("DELETE FROM attachment");
        db.execSQL("DELETE FROM conversations");
    }

    //CONTACT
    public void insertContact(Contact contact) {
        contactDao.insert(contact);
    }

    /**
     * Returns whatever ContactDao.findByUserId gives for this user id, with no caching or extra
     * null handling here.
     */
    public Contact getContact(int userId) {
        return contactDao.findByUserId(userId);
    }

    public void updateContact(Contact contact) {
        contactDao.update(contact);
    }

    /**
     * The type value is passed as the second argument of ContactDao.updateNewFriend, and its
     * return value is passed back unchanged.
     */
    public int updateType(int userId, int type) {
        return contactDao.updateNewFriend(userId, type);
    }

    /**
     * listContacts uses ContactDao.listFriends and listNewFriends uses listOthers, both filtered
     * by the same status argument.
     */
    public List<Contact> listContacts(int status) {
        return contactDao.listFriends(status);
    }

    public List<Contact> listNewFriends(int status) {
        return contactDao.listOthers(status);
    }

    public void deleteContact(int userId) {
        contactDao.deleteByUserId(userId);
    }

    //MESSAGE
    public int insertMessage(IMMessage message) {
        return messageDao.insertMessage(message);
    }

    /**
     * Goes through MessageDao.updateConversation, not a message-specific update, and returns its
     * result.
     */
    public int updateMessage(IMMessage message) {
        return messageDao.updateConversation(message);
    }

    public List<IMMessage> getMessages(int conversationId) {
        return messageDao.getChatMessages(conversationId);
    }

    public boolean isMessageStored(String commandId, String startTime) {
        return messageDao.hasMessage(commandId, startTime);
    }

    /**
     * getMessage, findReceivedMessage and getNextMessage differ only in which MessageDao finder
     * they call with the chat type and conversation id.
     */
    public IMMessage getMessage(int chatType, int conversationId) {
        return messageDao.findMessageToUser(chatType, conversationId);
    }

    public IMMessage findReceivedMessage(int chatType, int conversationId) {
        return messageDao.findMessageFromUser(chatType, conversationId);
    }

    public IMMessage getNextMessage(int chatType, int conversationId) {
        return messageDao.findMessageFromUserAlt(chatType, conversationId);
    }

    public int getUnreadCount(int conversationId) {
        return messageDao.countUnreadMessages(conversationId);
    }

    public int updateMessageStatus(IMMessage message) {
        return messageDao.updateMessageState(message);
    }

    /**
     * Passes the message to MessageDao.updateMessageContent and returns its result unchanged.
     */
    public int updateDeletedMessage(IMMessage message) {
        return messageDao.updateMessageContent(message);
    }

    public int addAttachment(Attachment attach) {
        return messageDao.insertAttachment(attach);
    }

    /**
     * Goes through MessageDao.updateAttachmentMsgId, so whatever the attachment currently holds as
     * its message id is what gets written.
     */
    public int updateAttachment(Attachment attach) {
        return messageDao.updateAttachmentMsgId(attach);
    }

    public void deleteMessages(int chatType, int conversationId) {
        messageDao.deleteMessages(chatType, conversationId);
    }

    //CONVERSATION
    public int insertConversation(ConversationConfig config) {
        return conversationDao.insert(config);
    }

    public void updateConversation(ConversationConfig config) {
        conversationDao.update(config);
    }

    public int updateConversationStatus(ConversationConfig config) {
        return conversationDao.updateState(config);
    }

    /**
     * Calls ConversationDao.markDeleted and returns its result.
     */
    public int refreshConversation(ConversationConfig config) {
        return conversationDao.markDeleted(config);
    }

    public ConversationConfig getConversation(int conversationId) {
        // The conversation id is passed as the key of ConversationDao.findByUserId.
        return conversationDao.findByUserId(conversationId);
    }

    public void deleteConversation(int userId) {
        conversationDao.deleteByUserId(userId);
    }

    //DEVICE
    public Map<String, String> getDeviceNameMap() {
        // Keyed by phone_number; if two rows share a number, the row read later overwrites the
        // earlier one. An empty table gives an empty map.
        Map<String, String> deviceContactMap = new HashMap<String, String>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM contact_devices", null);
        if (cursor != null) {
            // moveToFirst is false for an empty result, so the loop body never reads a row that is
            // not there.
            if (cursor.moveToFirst()) {
                do {
                    String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                    deviceContactMap.put(phoneNumber, displayName);
                } while (cursor.moveToNext());
            }
            // The cursor is closed only after the last row has been read; the null check repeats
            // the enclosing one.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return deviceContactMap;
    }

    public Contact getContactByPhone(String phoneNumber) {
        Contact contact = null;
        // A null number returns null at once, before any query is run.
        if (phoneNumber == null) {
            return contact;
        }
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM contact_devices WHERE phone_number = ?";
        // The number is bound as a parameter, so it is matched as a literal string value.
        Cursor cursor = db.rawQuery(query, new String[]{phoneNumber});

        if (cursor != null) {
            // Only the first matching row is used, even when several rows share this phone number.
            if (cursor.moveToFirst()) {
                // Positions 2, 3 and 4 are display_name, user_id and original_phone_number,
                // following the column order in createTables.
                String nickName = cursor.getString(2);
                int userId = cursor.getInt(3);
                String phoneOriginalNumber = cursor.getString(4);

                // The row is mapped onto Contact fields: display name to nickname, phone number to
                // username, original number to real name.
                contact = new Contact();
                contact.setNickname(nickName);
                contact.setUsername(phoneNumber);
                contact.setUserId(userId);
                contact.setRealName(phoneOriginalNumber);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contact;
    }

    public List<Contact> getDeviceContacts() {
        List<Contact> contacts = new ArrayList<Contact>();
        SQLiteDatabase db = getWritableDatabase();
        // Rows whose user_id equals AppState.myUserId are left out. Rows with a NULL user_id
        // are also left out, because a comparison with NULL is never true in SQL. SQLite's default
        // ordering puts NULL names first and sorts capitals before lower case.
        String query = "SELECT * FROM contact_devices WHERE user_id <> " + AppState.myUserId
                + " ORDER BY display_name ASC";
        // AppState.myUserId is concatenated into the SQL in its string form; for example, a value
        // of 42 gives WHERE user_id <> 42.
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position, following the same table layout as
                    // getContactByPhone.
                    String phoneNumber = cursor.getString(1);
                    String nickName = cursor.getString(2);
                    int userId = cursor.getInt(3);
                    String phoneOriginalNumber = cursor.getString(4);

                    Contact contact = new Contact();
                    contact.setNickname(nickName);
                    contact.setUsername(phoneNumber);
                    contact.setUserId(userId);
                    contact.setRealName(phoneOriginalNumber);
                    // Contacts are added in the ORDER BY display_name order, so the list keeps
                    // that sort.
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
     * Reads only the device's contacts provider and writes nothing to this database; querying it
     * needs the READ_CONTACTS permission.
     */
    public Map<String, String> loadPhoneBook(Context context) {
        ContentResolver cr = context.getContentResolver();
        Map<String, String> contactsMap = new HashMap<String, String>();
        // All columns of all phone rows are requested with no filter or sort, so a person with two
        // numbers yields two entries.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                null, null, null);
        if (phones != null) {
            if (phones.moveToFirst()) {
                do {
                    String phoneNumber = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String name = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // Numbers are used as stored in the address book, without normalizing; when a
                    // number repeats, the name read last wins.
                    contactsMap.put(phoneNumber, name);
                } while (phones.moveToNext());
            }
            if (phones != null && !phones.isClosed()) {
                phones.close();
            }
        }
        return contactsMap;
    }

    public void updateDeviceUserId(Contact contact) {
        // The username holds the phone number and is the row key, so a null or empty value ends
        // the call without writing anything.
        if (contact.getUsername() == null || contact.getUsername().equals("")) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("phone_number", contact.getUsername());
        values.put("user_id", contact.getUserId());
        // Updates every row with this phone number; when no row matches, nothing is inserted and
        // the call has no effect.
        db.update("contact_devices", values, "phone_number = ?", new String[]{contact.getUsername()});
    }

    public void updateDeviceDisplayName(Contact contact) {
        if (contact.getUsername() == null || contact.getUsername().equals("")) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("phone_number", contact.getUsername());
        String displayName = contact.getDisplayName();
        // Falls back to getName when the display name is null or empty. For example, "" with name
        // "Ana" stores "Ana".
        if (displayName == null || displayName.length() == 0) {
            displayName = contact.getName();
        }
        values.put("display_name", displayName);
        db.update("contact_devices", values, "phone_number = ?", new String[]{contact.getUsername()});
    }

    public void updateDeviceContacts(List<Contact> contacts) {
        // Each contact goes through updateDeviceDisplayName, so entries with no phone number are
        // skipped. The list itself must not be null, since iterating a null list throws.
        for (Contact contact : contacts) {
            updateDeviceDisplayName(contact);
        }
    }

    public void insertDeviceContact(Contact contact) {
        // Unlike the update methods, there is no check on the phone number here, and a new row is
        // added on every call.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("phone_number", contact.getUsername());
        String displayName = contact.getDisplayName();
        if (displayName == null || displayName.length() == 0) {
            displayName = contact.getName();
        }
        values.put("display_name", displayName);
        // id is not supplied, so SQLite assigns it as the row id of the new row.
        values.put("user_id", contact.getUserId());
        values.put("original_phone_number", contact.getRealName());
        // phone_number has no unique constraint, so inserting the same number twice leaves two
        // rows; getDeviceNameMap then keeps one of them, and getContactByPhone reads the first.
        db.insert("contact_devices", null, values);
    }

    public void insertDeviceContacts(List<Contact> contacts) {
        // Each insert commits on its own, so if one fails partway, the rows already inserted stay
        // in the table.
        for (Contact contact : contacts) {
            insertDeviceContact(contact);
        }
    }
}
