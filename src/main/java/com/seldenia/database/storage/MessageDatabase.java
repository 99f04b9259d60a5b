/*
 * Keeps the local SQLite store of chat messages, conversation rows, attachments and queued
 * outgoing packets behind one process-wide helper, built once by getInstance and opened for
 * writing and reading while the instance is constructed. Each model object is written through a
 * fixed field-to-column map in the insert and update methods and read back by column position in
 * loadConversations, findConversation and cursorToMessage, so the CREATE TABLE column order, the
 * ContentValues keys and the cursor indexes must change together. Row ids returned by the inserts
 * are the keys later updates use, held in Conversation.sessionType and IMMessage.msgId. Unread
 * state lives in two places, per-message is_read and per-conversation total_unread, and the
 * notification summaries read both. Packet rows form a queue that loadPackets reads back and
 * deletePacket or deleteStoredPackets clear.
 */
package com.seldenia.database.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.cache.ChatState;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.database.model.ShareRequest;
import com.seldenia.packet.Packet;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored schema version is
 * below the one passed to the constructor; every data method below runs its SQL directly on the
 * caller's thread.
 */
public class MessageDatabase extends SQLiteOpenHelper {

    /**
     * Set once by getInstance and never reset, so the Context from the first call is the one the
     * helper keeps; contexts passed to later calls are ignored.
     */
    private static MessageDatabase messageDatabase;
    /**
     * Field initializers run after the super constructor, so opening the database here triggers
     * onCreate or onUpgrade while the instance is still being built; nearly every method, reads
     * included, goes through this handle.
     */
    public SQLiteDatabase writableDb = getWritableDatabase();
    /**
     * Only totalUnreadCount queries through this handle.
     */
    private SQLiteDatabase readableDb = getReadableDatabase();

    private MessageDatabase(Context context) {
        // File name and schema version 5; raising the version needs a matching step in onUpgrade
        // and the same change in onCreate, because a new install runs only onCreate and never the
        // upgrade steps.
        super(context, "azMessageDb.db", null, 5);
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops two threads that both saw null from each building a helper.
     */
    public static MessageDatabase getInstance(Context context) {
        if (messageDatabase == null) {
            synchronized (MessageDatabase.class) {
                if (messageDatabase == null) {
                    messageDatabase = new MessageDatabase(context);
                }
            }
        }

        return messageDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // All statements share one try, so if any fails the tables and indexes after it are not
        // created and the error is only printed; onCreate still returns normally, so
        // SQLiteOpenHelper records version 5 for the file.
        try {
            // This column order fixes the cursor indexes that cursorToMessage and the summary
            // builders use, from id at 0 through broadcast_id at 37, with the column added next at
            // 38.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY,msg_id INTEGER, conversation_id INTEGER,from_user_id INTEGER,to_user_id INTEGER,attachment INTEGER, date_time TEXT, state_date TEXT, content TEXT, state INTEGER,type INTEGER,is_read INTEGER,attach_path TEXT, short_date TEXT, latitude TEXT,longitude TEXT,address TEXT,duration INTEGER,sticker_category INTEGER,sticker_name NAME,schedule_time INTEGER, schedule_time_text TEXT,group_send_id TEXT,group_dilivery_users TEXT,group_from_id INTEGER,chat_type INTEGER,group_num_dilivery INTEGER,is_download_file INTEGER,file_size INTEGER,text_ascii TEXT,forward_from_id INTEGER,forward_from_name TEXT, file_url TEXT,view_type INTEGER, phone_number TEXT, full_name TEXT, created INTEGER, broadcast_id INTEGER)");
            // the column the version 5 step adds: the video thumbnail URL ThumbUploadTask stores
            sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN file_thumb_video TEXT");

            // Column names here do not match the MediaItem fields stored in them; insertAttachment
            // holds the mapping.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS attachment(id INTEGER PRIMARY KEY,range INTEGER,file_size INTEGER,msg_id INTEGER,duration INTEGER, type INTEGER, name TEXT);");

            // This column order maps to indexes 0 to 18 read by loadConversations and
            // findConversation, with total_unread at 10 and conversation_name at 11, the two the
            // summaries read directly.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS conversations_v2(id INTEGER PRIMARY KEY,user_id INTEGER,group_id INTEGER,room_id INTEGER,content TEXT, date_time TEXT, type INTEGER,chat_type INTEGER,msg_type INTEGER,short_date TEXT,total_unread INTEGER,conversation_name TEXT,avatar TEXT,state INTEGER,first_msg_unread_id INTEGER, first_msg_unread_created INTEGER, modified INTEGER, last_msg_id INTEGER, last_msg_unread INTEGER);");

            // One row per queued packet: its service code and its JSON as text; the generated id
            // becomes Packet.sequence when loadPackets rebuilds the packet.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS packets(id INTEGER PRIMARY KEY,service_type INTEGER,data TEXT);");

            // msg_id is the lookup key of findMessageByMsgId, hasMessage, markMessageDeleted and
            // the other msg_id-based finders and deletes.
            sqLiteDatabase.execSQL("CREATE INDEX msg_id_index ON messages(msg_id)");
            // Serves findConversation, resetUnreadCounts and deleteConversations, which all filter
            // on user_id.
            sqLiteDatabase.execSQL("CREATE INDEX con_user_index ON conversations_v2(user_id)");
            sqLiteDatabase.execSQL("CREATE INDEX att_msg_index ON attachment(msg_id)");
            sqLiteDatabase.execSQL("CREATE INDEX packet_index ON packets(id)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // Steps are cumulative: each runs when the stored version is below the version that
            // introduced it, so going from 1 to 4 runs steps 2 and 3 in order; step 4 is skipped
            // because step 2 already creates last_msg_unread. One failing step skips
            // the rest and is only printed.
            if (newVersion >= 2 && oldVersion == 1) {
                // IF NOT EXISTS leaves an existing conversations_v2 as it is, so a version 1 file
                // that already has this table keeps the columns it had.
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS conversations_v2(id INTEGER PRIMARY KEY,user_id INTEGER,group_id INTEGER,room_id INTEGER,content TEXT, date_time TEXT, type INTEGER,chat_type INTEGER,msg_type INTEGER,short_date TEXT,total_unread INTEGER,conversation_name TEXT,avatar TEXT,state INTEGER,first_msg_unread_id INTEGER, first_msg_unread_created INTEGER, modified INTEGER, last_msg_id INTEGER, last_msg_unread INTEGER);");
            }

            // Existing message rows read 0 through the column default.
            if (newVersion >= 3 && oldVersion < 3) {
                sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN broadcast_id INTEGER DEFAULT 0");
            }

            if (newVersion >= 4 && oldVersion >= 2 && oldVersion < 4) {
                sqLiteDatabase.execSQL("ALTER TABLE conversations_v2 ADD COLUMN last_msg_unread INTEGER DEFAULT 0");
            }

            // No default is given, so existing message rows read NULL for the new column.
            if (newVersion >= 5 && oldVersion < 5) {
                // the video thumbnail URL ThumbUploadTask stores
                sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN file_thumb_video TEXT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the new row id narrowed to int, or -1 when SQLiteDatabase.insert fails; that id is
     * what deletePacket later needs to remove the packet.
     */
    public final int savePacket(Packet packet) {
        ContentValues values = new ContentValues();

        values.put("service_type", packet.service);
        // The JSON is stored as its text form and parsed back with new JSONObject in loadPackets.
        values.put("data", packet.json.toString());

        return (int) writableDb.insert("packets", null, values);
    }

    /**
     * Reads the whole packets table with no ORDER BY, so the order is whatever SQLite returns; an
     * empty table gives an empty list.
     */
    public final List<Packet> loadPackets() {
        List<Packet> packets = new ArrayList<>();

        Cursor cursor = writableDb.rawQuery("SELECT * FROM packets", null);

        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    // A row whose JSON fails to parse is skipped with a printed trace but stays in
                    // the table, so it is met again on every later load.
                    try {
                        Packet packet = new Packet();
                        // The row id becomes sequence, the key deletePacket and
                        // deleteStoredPackets pass back to remove this row.
                        packet.sequence = cursor.getInt(0);
                        // service_type is narrowed to short, matching the type savePacket read it
                        // from.
                        packet.service = (short) cursor.getInt(1);
                        packet.json = new JSONObject(cursor.getString(2));

                        packets.add(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return packets;
    }

    /**
     * An id that matches no row deletes nothing and raises no error.
     */
    public final void deletePacket(int id) {
        writableDb.execSQL("DELETE FROM packets WHERE id = ?"
                , new String[]{String.valueOf(id)});
    }

    /**
     * Removes the stored requests of this service type for chatId whose JSON field key holds
     * value: the server has answered them.
     */
    public final void deleteStoredPackets(short service, int chatId, String key, int value) {
        // Loads and parses every stored packet on each call, so the cost grows with the queue.
        // optInt yields 0 for a missing or non-numeric field, so a chatId or value of 0 also
        // matches packets that lack that field: with value 0, a packet of this service whose JSON
        // has no key field is deleted.
        for (Packet stored : loadPackets()) {
            if (stored.service == service && stored.json.optInt("chatId") == chatId && stored.json.optInt(key) == value) {
                deletePacket(stored.sequence);
            }
        }
    }

    /**
     * Field names do not match column names: chatId goes to user_id, contactType to room_id,
     * priority to group_id, title to content and so on; loadConversations and findConversation
     * read the same columns back into the same fields, so all three must change together. Returns
     * the new row id, which the loaders place in sessionType.
     */
    public final int insertConversation(Conversation conversation) {
        ContentValues values = new ContentValues();

        values.put("user_id", conversation.chatId);
        values.put("room_id", conversation.contactType);
        values.put("group_id", conversation.priority);
        values.put("content", conversation.title);
        values.put("date_time", conversation.lastMessage);
        values.put("type", conversation.position);
        values.put("chat_type", conversation.visibility);
        values.put("msg_type", conversation.sendStatus);
        values.put("short_date", conversation.draft);
        // total_unread stores getMessageCount(), the value totalUnreadCount sums and
        // buildNotificationSummary reads at index 10.
        values.put("total_unread", conversation.getMessageCount());
        values.put("conversation_name", conversation.avatarUrl);
        values.put("avatar", conversation.extra);
        values.put("state", conversation.topFlag);
        values.put("first_msg_unread_id", conversation.lastTime);
        values.put("first_msg_unread_created", conversation.createTime);
        values.put("modified", conversation.version);
        values.put("last_msg_id", conversation.state);
        values.put("last_msg_unread", conversation.syncTime);

        return (int) writableDb.insert("conversations_v2", null, values);
    }

    /**
     * Rewrites every column except id for the row whose id equals sessionType; a sessionType that
     * matches no row changes nothing and raises no error.
     */
    public final void updateConversation(Conversation conversation) {
        ContentValues values = new ContentValues();

        values.put("user_id", conversation.chatId);
        values.put("room_id", conversation.contactType);
        values.put("group_id", conversation.priority);
        values.put("content", conversation.title);
        values.put("date_time", conversation.lastMessage);
        values.put("type", conversation.position);
        values.put("chat_type", conversation.visibility);
        values.put("msg_type", conversation.sendStatus);
        values.put("short_date", conversation.draft);
        values.put("total_unread", conversation.getMessageCount());
        values.put("conversation_name", conversation.avatarUrl);
        values.put("avatar", conversation.extra);
        values.put("state", conversation.topFlag);
        values.put("first_msg_unread_id", conversation.lastTime);
        values.put("first_msg_unread_created", conversation.createTime);
        values.put("modified", conversation.version);
        values.put("last_msg_id", conversation.state);
        values.put("last_msg_unread", conversation.syncTime);

        writableDb.update("conversations_v2", values, "id = ?",
                new String[]{String.valueOf(conversation.sessionType)});
    }

    /**
     * Partial update of the modified column only; returns the number of rows changed, 0 when
     * sessionType matches no row.
     */
    public final int updateConversationModified(Conversation conversation) {
        ContentValues values = new ContentValues();

        values.put("modified", conversation.version);

        return (int) writableDb.update("conversations_v2", values, "id = ?",
                new String[]{String.valueOf(conversation.sessionType)});
    }

    /**
     * Writes topFlag into state and draft into short_date, leaving every other column as stored,
     * and returns the rows changed.
     */
    public final int updateConversationState(Conversation conversation) {
        ContentValues values = new ContentValues();

        values.put("state", conversation.topFlag);
        values.put("short_date", conversation.draft);
        return (int) writableDb.update("conversations_v2", values, "id = ?",
                new String[]{String.valueOf(conversation.sessionType)});
    }

    /**
     * Clears both counters for the row matched by user_id and chat_type; messages.is_read is not
     * touched here, markChatRead sets it.
     */
    public final void resetUnreadCounts(int userId, int type) {
        writableDb.execSQL("UPDATE conversations_v2 SET total_unread = 0, last_msg_unread = 0 WHERE user_id = ? AND chat_type = ?",
                new String[]{String.valueOf(userId), String.valueOf(type)});
    }

    /**
     * Keeps the row but sets state to -2 and replaces content with the localized deleted-message
     * text, so loadConversations still returns it.
     */
    public final int markConversationDeleted(Conversation conversation) {
        ContentValues values = new ContentValues();

        values.put("state", -2);
        values.put("content", AppState.appContext.getString(R.string.seldenia_msg_deleted_text));

        return (int) writableDb.update("conversations_v2", values, "id = ?",
                new String[]{String.valueOf(conversation.sessionType)});
    }

    /**
     * Returns at most 15 stored rows whose date_time is below the argument, newest first, skipping
     * chat_type 4. date_time is TEXT, so the comparison and the ordering are by characters;
     * passing the date_time of the last row returned fetches the next older ones.
     */
    public final List<Conversation> loadConversations(String datetime) {
        // A null or empty argument is replaced by a fixed bound so the first call still binds a
        // value to the comparison.
        if (datetime == null || datetime.equals(""))
            datetime = "99999999999999";

        List<Conversation> conversations = new ArrayList<>();

        String sql = "SELECT * FROM conversations_v2 WHERE date_time < ?"
                + " AND chat_type <> 4 ORDER BY date_time DESC LIMIT 15";

        Cursor cursor = writableDb.rawQuery(sql, new String[]{datetime});

        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    Conversation conversation = new Conversation();
                    // Indexes follow the conversations_v2 CREATE TABLE order; sessionType receives
                    // the row id that the update methods use as their key.
                    conversation.sessionType = cursor.getInt(0);
                    conversation.chatId = cursor.getInt(1);
                    conversation.priority = cursor.getInt(2);
                    conversation.contactType = cursor.getInt(3);
                    conversation.title = cursor.getString(4);
                    conversation.lastMessage = cursor.getString(5);
                    conversation.position = cursor.getInt(6);
                    conversation.visibility = cursor.getInt(7);
                    conversation.sendStatus = cursor.getInt(8);
                    conversation.draft = cursor.getString(9);
                    conversation.setMessageCount(cursor.getInt(10));
                    conversation.avatarUrl = cursor.getString(11);
                    conversation.extra = cursor.getString(12);
                    conversation.topFlag = cursor.getInt(13);
                    conversation.lastTime = cursor.getLong(14);
                    conversation.createTime = cursor.getLong(15);
                    conversation.version = cursor.getInt(16);
                    conversation.state = cursor.getInt(17);
                    conversation.syncTime = cursor.getLong(18);


                    conversations.add(conversation);

                } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // The conversation held in the chat state goes first
        if (ChatState.ChatStateHolder.getInstance().conversation != null)
            conversations.add(0, ChatState.ChatStateHolder.getInstance().conversation);

        // With a held conversation the list can hold up to 16 entries, and the held one may also
        // appear among the loaded rows.
        return conversations;
    }

    /**
     * Returns the first row matching user_id and chat_type, or null when none does; the LIMIT 1
     * sits inside the selection string, which query places in the WHERE clause, so the statement
     * still ends with it.
     */
    public final Conversation findConversation(int id, int type) {
        Conversation conversation = null;

        Cursor cursor = writableDb.query("conversations_v2", null,
                "user_id = ? AND chat_type = ? LIMIT 1",
                new String[]{String.valueOf(id), String.valueOf(type)}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            conversation = new Conversation();
            conversation.sessionType = cursor.getInt(0);
            conversation.chatId = cursor.getInt(1);
            conversation.priority = cursor.getInt(2);
            conversation.contactType = cursor.getInt(3);
            conversation.title = cursor.getString(4);
            conversation.lastMessage = cursor.getString(5);
            conversation.position = cursor.getInt(6);
            conversation.visibility = cursor.getInt(7);
            conversation.sendStatus = cursor.getInt(8);
            conversation.draft = cursor.getString(9);
            conversation.setMessageCount(cursor.getInt(10));
            conversation.avatarUrl = cursor.getString(11);
            conversation.extra = cursor.getString(12);
            conversation.topFlag = cursor.getInt(13);
            conversation.lastTime = cursor.getLong(14);
            conversation.createTime = cursor.getLong(15);
            conversation.version = cursor.getInt(16);
            conversation.state = cursor.getInt(17);
            conversation.syncTime = cursor.getLong(18);
        }

        return conversation;
    }

    /**
     * Deletes every conversation row for this user_id whatever its chat_type; the messages table
     * is not touched.
     */
    public final void deleteConversations(int id) {
        writableDb.execSQL("DELETE FROM conversations_v2 WHERE user_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Shares its field-to-column map with updateMessage, and cursorToMessage reads it back by
     * position; for example chatType goes to msg_id and localPath to date_time. Returns the new
     * row id as int, or -1 on failure, which becomes msgId when the row is reloaded.
     */
    public final int insertMessage(IMMessage message) {
        ContentValues values = new ContentValues();

        values.put("msg_id", message.chatType);
        values.put("conversation_id", message.chatTarget);
        values.put("from_user_id", message.fromId);
        values.put("to_user_id", message.toId);
        values.put("attachment", message.readState);
        values.put("date_time", message.localPath);
        values.put("content", message.content);
        values.put("state", message.duration);
        values.put("type", message.msgType);
        values.put("is_read", message.sendState);
        values.put("attach_path", message.thumbnail);
        values.put("short_date", message.title);
        values.put("latitude", message.localFile);
        values.put("longitude", message.remoteUrl);
        values.put("address", message.mimeType);
        values.put("duration", message.progress);
        values.put("sticker_category", message.extraType);
        values.put("sticker_name", message.tag);
        values.put("schedule_time", message.createTime);
        values.put("schedule_time_text", message.rawJson);
        values.put("group_send_id", message.summary);
        values.put("group_dilivery_users", message.signature);
        values.put("group_from_id", message.width);
        values.put("chat_type", message.msgStatus);
        values.put("group_num_dilivery", message.height);
        values.put("is_download_file", message.retryCount);
        values.put("file_size", message.offset);
        // text_ascii takes getDisplayContent(), the text findMessageByText matches with LIKE;
        // cursorToMessage reads it back into displayContent.
        values.put("text_ascii", message.getDisplayContent());
        values.put("forward_from_id", message.pageNum);
        values.put("forward_from_name", message.linkUrl);
        values.put("file_url", message.jumpUrl);
        values.put("phone_number", message.reserved);
        values.put("full_name", message.address);
        values.put("created", message.expireTime);
        values.put("broadcast_id", message.priorityLevel);

        return (int) writableDb.insert("messages", null, values);
    }

    /**
     * Batch insert in one transaction. Any exception skips setTransactionSuccessful, so the whole
     * batch is rolled back and only printed, never rethrown. A null text field is stored as NULL,
     * as insertMessage does. An empty list commits nothing.
     */
    public final void insertMessages(List<IMMessage> messages) {
        try {
            writableDb.beginTransaction();

            // Compiled once and reused for every message. Only 26 columns are bound, so
            // attachment, schedule_time, schedule_time_text, group_send_id, group_dilivery_users,
            // group_num_dilivery, forward_from_id, forward_from_name and phone_number stay NULL
            // for rows inserted here, unlike rows from insertMessage.
            SQLiteStatement statement = writableDb.compileStatement("INSERT INTO messages (msg_id,conversation_id,from_user_id,to_user_id,date_time,content,state,type,is_read,attach_path,short_date,latitude,longitude,address,duration,sticker_category,sticker_name,group_from_id,chat_type,is_download_file,file_size,text_ascii,file_url,full_name,created,broadcast_id) VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            for (IMMessage message : messages) {
                statement.bindLong(1, message.chatType);
                statement.bindLong(2, message.chatTarget);
                statement.bindLong(3, message.fromId);
                statement.bindLong(4, message.toId);
                DatabaseUtils.bindObjectToProgram(statement, 5, message.localPath);
                DatabaseUtils.bindObjectToProgram(statement, 6, message.content);
                statement.bindLong(7, message.duration);
                statement.bindLong(8, message.msgType);
                statement.bindLong(9, message.sendState);
                DatabaseUtils.bindObjectToProgram(statement, 10, message.thumbnail);
                DatabaseUtils.bindObjectToProgram(statement, 11, message.title);
                DatabaseUtils.bindObjectToProgram(statement, 12, message.localFile);
                DatabaseUtils.bindObjectToProgram(statement, 13, message.remoteUrl);
                DatabaseUtils.bindObjectToProgram(statement, 14, message.mimeType);
                statement.bindDouble(15, message.progress);
                statement.bindLong(16, message.extraType);
                DatabaseUtils.bindObjectToProgram(statement, 17, message.tag);
                statement.bindLong(18, message.width);
                statement.bindLong(19, message.msgStatus);
                statement.bindLong(20, message.retryCount);
                statement.bindLong(21, message.offset);
                DatabaseUtils.bindObjectToProgram(statement, 22, message.getDisplayContent());
                DatabaseUtils.bindObjectToProgram(statement, 23, message.jumpUrl);
                DatabaseUtils.bindObjectToProgram(statement, 24, message.address);
                statement.bindLong(25, message.expireTime);
                statement.bindLong(26, message.priorityLevel);

                statement.executeInsert();
                // Resets every placeholder before the next message binds its own values.
                statement.clearBindings();
            }

            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writableDb.endTransaction();
        }
    }

    /**
     * Overwrites every mapped column of the row whose id equals msgId, using the same map as
     * insertMessage; returns rows changed, 0 when msgId matches none.
     */
    public final int updateMessage(IMMessage message) {
        ContentValues values = new ContentValues();

        values.put("msg_id", message.chatType);
        values.put("conversation_id", message.chatTarget);
        values.put("from_user_id", message.fromId);
        values.put("to_user_id", message.toId);
        values.put("attachment", message.readState);
        values.put("date_time", message.localPath);
        values.put("content", message.content);
        values.put("state", message.duration);
        values.put("type", message.msgType);
        values.put("is_read", message.sendState);
        values.put("attach_path", message.thumbnail);
        values.put("short_date", message.title);
        values.put("latitude", message.localFile);
        values.put("longitude", message.remoteUrl);
        values.put("address", message.mimeType);
        values.put("duration", message.progress);
        values.put("sticker_category", message.extraType);
        values.put("sticker_name", message.tag);
        values.put("schedule_time", message.createTime);
        values.put("schedule_time_text", message.rawJson);
        values.put("group_send_id", message.summary);
        values.put("group_dilivery_users", message.signature);
        values.put("group_from_id", message.width);
        values.put("chat_type", message.msgStatus);
        values.put("group_num_dilivery", message.height);
        values.put("is_download_file", message.retryCount);
        values.put("file_size", message.offset);
        values.put("text_ascii", message.getDisplayContent());
        values.put("forward_from_id", message.pageNum);
        values.put("forward_from_name", message.linkUrl);
        values.put("file_url", message.jumpUrl);
        values.put("phone_number", message.reserved);
        values.put("full_name", message.address);
        values.put("created", message.expireTime);
        values.put("broadcast_id", message.priorityLevel);

        return (int) writableDb.update("messages", values, "id = ?",
                new String[]{String.valueOf(message.msgId)});
    }

    /**
     * Moves one message to another conversation_id without touching its other columns.
     */
    public final int updateMessageConversation(IMMessage message) {
        ContentValues values = new ContentValues();

        values.put("conversation_id", message.chatTarget);

        return (int) writableDb.update("messages", values, "id = ?",
                new String[]{String.valueOf(message.msgId)});
    }

    /**
     * Looks for the newest row by id where userId is sender or recipient and text_ascii contains
     * txtAscii; with LIMIT 1 the loop runs at most once, so total is 0 or 1 and the method returns
     * null when nothing matches.
     */
    public final IMMessage findMessageByText(String txtAscii, int userId) {
        IMMessage message = new IMMessage();
        int total = 0;

        String sql = "SELECT * FROM messages WHERE (from_user_id=? OR to_user_id=? ) AND text_ascii LIKE? ORDER BY id DESC LIMIT 1";
        Cursor cursor = writableDb.rawQuery(sql,
                new String[]{String.valueOf(userId), String.valueOf(userId), "%" + txtAscii + "%"});

        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    total++;
                    message = cursorToMessage(cursor);
                } while (cursor.moveToNext());
            else
                total = 0;

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (total != 1)
            return null;

        return message;
    }

    /**
     * Takes the row id as text and never returns null: with no matching row it returns a fresh
     * IMMessage, so callers have to test a field of the result rather than compare it with null.
     */
    public final IMMessage findMessageById(String mid) {
        IMMessage message;

        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE id = ? ", new String[]{mid});

        if (cursor != null && cursor.moveToFirst()) {
            message = cursorToMessage(cursor);

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } else {
            message = new IMMessage();
        }

        return message;
    }

    /**
     * True when at least one row has this msg_id from this sender; it answers existence without
     * building an IMMessage.
     */
    public final boolean hasMessage(String msgId, String senderId) {
        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE msg_id = ? AND from_user_id = ?",
                new String[]{msgId, senderId});

        return cursor != null && cursor.moveToFirst();
    }

    /**
     * Up to 100 rows of one conversation_id whose date_time sorts below dateTime as text, returned
     * newest first by created.
     */
    public final List<IMMessage> loadConversationMessages(int chatTarget, String dateTime) {
        List<IMMessage> messages = new ArrayList<>();

        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND date_time < ? ORDER BY created DESC LIMIT 100",
                new String[]{String.valueOf(chatTarget), String.valueOf(dateTime)});

        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    messages.add(cursorToMessage(cursor));
                } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Every message from senderId to AppState.myUserId still marked is_read 0, newest first by
     * created, with no row limit.
     */
    public final List<IMMessage> loadUnreadMessages(int senderId) {
        List<IMMessage> messages = new ArrayList<>();

        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE from_user_id = ? AND to_user_id = ?  AND is_read =?  ORDER BY created DESC",
                new String[]{String.valueOf(senderId), String.valueOf(AppState.myUserId), "0"});

        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    messages.add(cursorToMessage(cursor));
                } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        SeldeNiaUtils.getInitials("+++++++++++++++++++++++++size message unread" + messages.size() + "-" + senderId);
        return messages;
    }

    /**
     * Up to 100 rows between AppState.myUserId and senderId, newest first by created.
     */
    public final List<IMMessage> loadChatMessages(int senderId, int type) {
        List<IMMessage> messages = new ArrayList<>();

        String sql = "SELECT * FROM messages WHERE(from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?) AND chat_type =? ORDER BY created DESC LIMIT 100";

        Cursor cursor = writableDb.rawQuery(sql,
                new String[]{String.valueOf(AppState.myUserId), String.valueOf(senderId),
                        String.valueOf(senderId), String.valueOf(AppState.myUserId), String.valueOf(type)});

        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    messages.add(cursorToMessage(cursor));
                } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Returns the first row with this msg_id sent to receiverId, or null when there is none.
     */
    public final IMMessage findMessageByMsgAndRecipient(int msgId, int receiverId) {
        IMMessage message = null;

        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE msg_id = ? AND to_user_id = ?",
                new String[]{String.valueOf(msgId), String.valueOf(receiverId)});

        if (cursor != null && cursor.moveToFirst()) {
            message = cursorToMessage(cursor);

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return message;
    }

    /**
     * Matches msg_id alone, so when several senders used the same msg_id the row returned is
     * whichever SQLite yields first. The finally block closes the cursor on every path, including
     * when cursorToMessage throws.
     */
    public final IMMessage findMessageByMsgId(int msgId) {
        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE msg_id = ? LIMIT 1",
                new String[]{String.valueOf(msgId)});

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    IMMessage message = cursorToMessage(cursor);

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return message;
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * All messages of types 4, 3 or 11 with senderId on either side and the given chat_type,
     * oldest first by created, with no row limit.
     */
    public final List<IMMessage> loadMediaMessages(int senderId, int type) {
        List<IMMessage> messages = new ArrayList<>();

        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE(from_user_id = ? OR to_user_id = ?) AND chat_type =? AND (type = ? OR type = ? OR type =?) ORDER BY created",
                new String[]{String.valueOf(senderId), String.valueOf(senderId), String.valueOf(type), "4", "3", "11"});

        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    messages.add(cursorToMessage(cursor));
                } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Returns the first row with this msg_id from senderId, or null when there is none.
     */
    public final IMMessage findMessageByMsgAndSender(int msgId, int senderId) {
        IMMessage message = null;
        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE msg_id = ? AND from_user_id = ?",
                new String[]{String.valueOf(msgId), String.valueOf(senderId)});

        if (cursor != null && cursor.moveToFirst()) {
            message = cursorToMessage(cursor);

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return message;
    }

    /**
     * Runs the same query as findMessageByMsgAndSender and gives the same result.
     */
    public final IMMessage findSentMessageByMsg(int msgId, int senderId) {
        IMMessage message = null;
        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE msg_id = ? AND from_user_id = ?",
                new String[]{String.valueOf(msgId), String.valueOf(senderId)});

        if (cursor != null && cursor.moveToFirst()) {
            message = cursorToMessage(cursor);

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return message;
    }

    /**
     * Removes the whole history with senderId in both directions; the conversation row stays until
     * deleteConversations removes it.
     */
    public final void deleteMessagesBetween(int senderId) {
        String sql = "DELETE FROM messages WHERE(from_user_id = ? AND to_user_id = ?) OR (from_user_id = ? AND to_user_id = ?)";

        writableDb.execSQL(sql, new String[]{String.valueOf(senderId), String.valueOf(AppState.myUserId),
                String.valueOf(AppState.myUserId), String.valueOf(senderId)});
    }

    /**
     * Counts unread rows from senderId to AppState.myUserId by running the query and reading
     * getCount; any exception is printed and 0 is returned instead.
     */
    public final int countUnreadMessages(int senderId) {
        int total = 0;
        try {
            String sql = "SELECT * FROM messages WHERE from_user_id = ? AND to_user_id = ? AND is_read = ?";

            Cursor cursor = writableDb.rawQuery(sql, new String[]{String.valueOf(senderId),
                    String.valueOf(AppState.myUserId), "0"});

            if (cursor != null && !cursor.isClosed()) {
                total = (int) cursor.getCount();

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * Sums total_unread at index 10 over conversations with a positive count, so it reflects the
     * per-conversation counters rather than messages.is_read; rows holding 3, 0 and 2 give 5. On
     * an exception the sum reached so far is returned.
     */
    public final int totalUnreadCount() {
        int total = 0;

        try {

            String sql = "SELECT * FROM conversations_v2 WHERE total_unread >0 ";

            Cursor cursor = readableDb.rawQuery(sql, null);

            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst())
                    do {
                        total = total + cursor.getInt(10);
                    } while (cursor.moveToNext());

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * Builds the new-message notification in three passes: unread conversations set the counts and
     * fallback lines, the chat count picks title and intent, and up to five recent unread messages
     * fill the line list. requestCode gains the unread message count and total holds the number of
     * chats; two unread conversations with 3 and 2 messages plus a notifyMsg from a third chat
     * raise requestCode by 5 and give total 3.
     */
    public final ShareRequest buildNotificationSummary(Context context, IMMessage notifyMsg, boolean willNotify) {
        ShareRequest mNotifySummary = new ShareRequest();
        int total = 0;
        boolean isCurrentConversation = false;
        Conversation fc = new Conversation();
        List<String> fromChatNames = new ArrayList<>();

        try {
            String sql = "SELECT * FROM conversations_v2 WHERE total_unread >0 ";

            Cursor cursor = writableDb.rawQuery(sql, null);

            if (cursor != null && !cursor.isClosed()) {

                // total starts as the number of conversations with unread messages.
                total = cursor.getCount();

                // With exactly one unread conversation fc keeps its values for the title and
                // intent choice further down.
                if (total == 1) {
                    cursor.moveToFirst();
                    fc.chatId = cursor.getInt(1);
                    fc.priority = cursor.getInt(2);
                    fc.visibility = cursor.getInt(7);
                    fc.setMessageCount(cursor.getInt(10));
                    mNotifySummary.requestCode = mNotifySummary.requestCode + fc.getMessageCount();

                    String msgText = cursor.getString(4);
                    // chat_type 1 lines use conversation_name; other rows expect content shaped as
                    // sender:text and add nothing when splitting on ':' gives other than two
                    // parts, for example a text that itself contains a colon.
                    if (cursor.getInt(7) == 1) {
                        fromChatNames.add(cursor.getString(11) + ": " + msgText);
                    } else {
                        String[] arr = msgText.split("\\:");
                        if (arr.length == 2) {
                            String contactName = arr[0];
                            String messageText = arr[1];
                            String groupName = cursor.getString(11);
                            int groupId = cursor.getInt(2);
                            ContactGroup groupInfo = AppState.daoHelper.getGroup(groupId);
                            // A group whose getPendingCount is 1 is joined with '#', any other
                            // with '@'; the message lines built later follow the same rule.
                            if (groupInfo != null && groupInfo.getPendingCount() == 1)
                                fromChatNames.add(
                                        contactName + " # " + groupName + ": "
                                                + messageText);
                            else
                                fromChatNames.add(
                                        contactName + " @ " + groupName + ": "
                                                + messageText);
                        }
                    }

                    // notifyMsg belongs to this conversation when its chat_type and sender equal
                    // the row's chat_type and user_id.
                    if (notifyMsg != null) {
                        if (fc.visibility == notifyMsg.msgStatus
                                && fc.chatId == notifyMsg.fromId) {
                            isCurrentConversation = true;
                        }
                    }
                } else {
                    // With zero or several rows fc is overwritten on each pass; its final values
                    // are only used when notifyMsg raises total to 1, and then they are replaced
                    // from notifyMsg right after this block.
                    if (cursor.moveToFirst())
                        do {
                            fc.chatId = cursor.getInt(1);
                            fc.priority = cursor.getInt(2);
                            fc.visibility = cursor.getInt(7);
                            fc.setMessageCount(cursor.getInt(10));
                            if (notifyMsg != null && !isCurrentConversation) {
                                if (fc.visibility == notifyMsg.msgStatus
                                        && fc.chatId == notifyMsg.fromId) {
                                    isCurrentConversation = true;
                                }
                            }

                            mNotifySummary.requestCode = mNotifySummary.requestCode
                                    + cursor.getInt(10);
                            String msgText = cursor.getString(4);
                            if (cursor.getInt(7) == 1) {
                                fromChatNames.add(cursor.getString(11) + ": "
                                        + msgText);
                            } else {
                                String[] arr = msgText.split("\\:");
                                if (arr.length == 2) {
                                    String contactName = arr[0];
                                    String messageText = arr[1];
                                    String groupName = cursor.getString(11);
                                    int groupId = cursor.getInt(2);
                                    ContactGroup groupInfo = AppState.daoHelper.getGroup(groupId);
                                    if (groupInfo != null
                                            && groupInfo.getPendingCount() == 1)
                                        fromChatNames.add(
                                                contactName + " # " + groupName + ": "
                                                        + messageText);
                                    else
                                        fromChatNames.add(contactName
                                                + " @ " + groupName + ": "
                                                + messageText);
                                }
                            }
                        } while (cursor.moveToNext());
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A message from a chat with no unread conversation row counts as one more chat, and fc
        // then points at its sender; zero unread conversations plus notifyMsg gives total 1 and a
        // title for that single chat.
        if (!isCurrentConversation && notifyMsg != null) {
            total = total + 1;
            fc.chatId = notifyMsg.fromId;
            fc.priority = notifyMsg.fromId;
            fc.visibility = notifyMsg.msgStatus;
        }

        // Several chats get the SDK's generic title and intent; a single chat gets an intent for
        // that chat and, when the cache holds it, the contact or group name as title.
        if (total > 1) {
            mNotifySummary.title = SeldeNiaSdk.getInstance().getPendingName();
            mNotifySummary.intent = SeldeNiaSdk.getInstance()
                    .getPendingIntent();
        } else if (total == 1) {
            int cid = fc.chatId;

            // visibility carries chat_type: 1 opens a single chat, 3 a group chat with its pending
            // count, any other value a single-chat intent with no title set.
            if (fc.visibility == 1) {
                AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(cid);
                if (contact != null) {
                    mNotifySummary.title = contact.getName();
                }

                mNotifySummary.intent = SeldeNiaUtils
                        .chatIntent(AppState.appContext, cid);
            } else if (fc.visibility == 3) {
                ContactGroup gi = GroupInfoCache.GroupInfoCacheHolder.getInstance().getGroupInfo(cid);
                int unreadCount = 0;
                if (gi != null) {
                    mNotifySummary.title = "" + gi.getName();
                    unreadCount = gi.getPendingCount();
                }
                mNotifySummary.intent = SeldeNiaUtils.chatGroupIntent(
                        AppState.appContext, cid, unreadCount);
            } else {
                mNotifySummary.intent = SeldeNiaUtils
                        .chatIntent(AppState.appContext, cid);
            }
        }

        // Several chats show both the message and chat counts; one chat picks between two strings
        // by whether more than one message is unread.
        if (total > 1) {
            mNotifySummary.text = context.getString(
                    R.string.seldenia_sum_new_msg_notification,
                    mNotifySummary.requestCode, total);
        } else if (total == 1) {
            if (mNotifySummary.requestCode > 1) {
                mNotifySummary.text = context.getString(
                        R.string.seldenia_sum_new_msg_notification_2,
                        mNotifySummary.requestCode);
            } else {
                mNotifySummary.text = context.getString(
                        R.string.seldenia_sum_new_msg_notification_3,
                        mNotifySummary.requestCode);
            }
        }

        try {
            // The five newest unread messages, skipping types 20, 17 and 16, provide the line
            // list.
            String sql = "SELECT * FROM messages WHERE is_read =?  AND (type <> ?  AND type <> ?  AND type <> ? ) ORDER BY created DESC LIMIT 5";
            Cursor cursor = writableDb.rawQuery(sql, new String[]{"0", "20", "17", "16"});

            if (cursor != null) {
                mNotifySummary.imagePaths = new ArrayList<>();

                // When willNotify is set the incoming message goes first, before the stored rows,
                // and only when the cache knows its contact, and its group for non-single chats.
                if (willNotify && notifyMsg != null) {
                    if (notifyMsg.msgStatus == 1) {//singlechat
                        AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(notifyMsg.fromId);

                        if (contact != null) {
                            mNotifySummary.imagePaths.add(contact.getName() + ": "
                                    + notifyMsg.content);
                        }
                    } else {
                        ContactGroup groupInfo = GroupInfoCache.GroupInfoCacheHolder.getInstance().getGroupInfo(notifyMsg.fromId);
                        AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(notifyMsg.width);

                        if (contact != null && groupInfo != null) {
                            if (groupInfo.getPendingCount() == 1)
                                mNotifySummary.imagePaths.add(contact.getName() + " # "
                                        + groupInfo.getName() + ": " + notifyMsg.content);
                            else
                                mNotifySummary.imagePaths.add(contact.getName() + " @ "
                                        + groupInfo.getName() + ": " + notifyMsg.content);
                        }
                    }
                }

                if (cursor.moveToFirst()) {
                    // Index 36 is created; the newest row's time becomes the subject.
                    long time = cursor.getLong(36);
                    Date date = new Date(time);

                    mNotifySummary.subject = DateUtils.formatTime(date);

                    do {
                        // Indexes follow the messages table: 8 content, 25 chat_type, 3
                        // from_user_id, 24 group_from_id; in group rows from_user_id is looked up
                        // as the group and group_from_id as the contact.
                        String content = cursor.getString(8);
                        if (cursor.getInt(25) == 1) {
                            int fromUserId = cursor.getInt(3);
                            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(fromUserId);

                            if (contact != null) {
                                content = contact.getName() + ": " + content;
                            }
                        } else {
                            int fromUserId = cursor.getInt(3);
                            int groupFromId = cursor.getInt(24);
                            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(groupFromId);
                            ContactGroup contactGroup = GroupInfoCache.GroupInfoCacheHolder.getInstance().getGroupInfo(fromUserId);

                            if (contact != null && contactGroup != null) {
                                if (contactGroup.getPendingCount() == 1)
                                    content = contact.getName() + " # "
                                            + contactGroup.getName() + ": " + content;
                                else
                                    content = contact.getName() + " @ "
                                            + contactGroup.getName() + ": " + content;
                            }
                        }

                        // A row whose contact or group is not cached is added as bare content.
                        mNotifySummary.imagePaths.add(content);
                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When no message line was built, the conversation lines from the first pass are shown
        // instead.
        if (mNotifySummary.imagePaths.size() == 0) {
            mNotifySummary.imagePaths.addAll(fromChatNames);
        }

        // url carries the first line, the incoming message when willNotify placed it there.
        if (mNotifySummary.imagePaths.size() > 0) {
            mNotifySummary.url = mNotifySummary.imagePaths.get(0);
        }

        // A trailing '...' marks that more messages are unread than lines shown; requestCode 8
        // with 5 lines adds it.
        if (mNotifySummary.requestCode > mNotifySummary.imagePaths.size()) {
            mNotifySummary.imagePaths.add("...");
        }

        return mNotifySummary;
    }

    /**
     * Summarises the three newest unread type 16 messages: requestCode counts those rows, flags
     * counts distinct senders, text lists the names of distinct cached senders, and contact ends
     * as the last such sender reached in newest-first order. Rows from senders 7, 7 and 9 give
     * requestCode 3 and flags 2.
     */
    public final ShareRequest buildRecentSummary() {
        ShareRequest mNotifySummary = new ShareRequest();

        try {
            String sql = "SELECT * FROM messages WHERE is_read =?  AND type = ?  ORDER BY created DESC LIMIT 3";
            Cursor cursor = writableDb.rawQuery(sql, new String[]{"0", "16"});

            if (cursor != null) {
                mNotifySummary.imagePaths = new ArrayList<>();
                mNotifySummary.text = "";
                mNotifySummary.flags = 0;
                mNotifySummary.requestCode = 0;
                // Only records which sender ids were already seen; key and value are the same id.
                Map<Integer, Integer> fromMap = new HashMap<>();

                if (cursor.moveToFirst()) {
                    // Index 36 is created, so the subject shows the time of the newest matching
                    // message.
                    long time = cursor.getLong(36);
                    Date date = new Date(time);

                    mNotifySummary.subject = DateUtils.formatTime(date);

                    do {
                        int cid = cursor.getInt(3);
                        mNotifySummary.requestCode = mNotifySummary.requestCode + 1;
                        if (!fromMap.containsKey(cid)) {
                            mNotifySummary.flags = mNotifySummary.flags + 1;
                            fromMap.put(cid, cid);
                            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(cid);
                            if (contact != null) {
                                mNotifySummary.text = mNotifySummary.text +
                                        contact.getName() + ", ";
                                mNotifySummary.contact = contact;
                            }
                        }

                    } while (cursor.moveToNext());
                }
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drop the trailing ", " after the last name
        if (mNotifySummary.text != null && mNotifySummary.text.length() > 0)
            if (mNotifySummary.text.charAt(mNotifySummary.text.length() - 2) == ',')
                mNotifySummary.text = mNotifySummary.text.substring(0,
                        mNotifySummary.text.length() - 2);

        // A text such as 'A, B, ' comes back as 'A, B'; with rows but no cached sender the text
        // stays the empty string.
        return mNotifySummary;
    }

    /**
     * Marks one row, found by its row id msgId, as read; conversation counters are not changed.
     */
    public final int markMessageRead(IMMessage message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", 1);

        return (int) writableDb.update("messages", contentValues, "id = ?",
                new String[]{String.valueOf(message.msgId)});
    }

    /**
     * Writes retryCount into is_download_file and thumbnail into attach_path for one row id,
     * leaving its other columns untouched.
     */
    public final int updateMessageAttachment(IMMessage message) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("is_download_file", message.retryCount);
        contentValues.put("attach_path", message.thumbnail);

        return (int) writableDb.update("messages", contentValues, "id = ?",
                new String[]{String.valueOf(message.msgId)});
    }

    /**
     * Writes only six columns, from the same fields insertMessage maps to them; because created
     * changes, the row can move within the lists ordered by created.
     */
    public final int updateMessageDelivery(IMMessage message) {
        ContentValues values = new ContentValues();
        values.put("state", message.duration);
        values.put("date_time", message.localPath);
        values.put("short_date", message.title);
        values.put("group_num_dilivery", message.height);
        values.put("group_dilivery_users", message.signature);
        values.put("created", message.expireTime);

        return (int) writableDb.update("messages", values, "id = ?",
                new String[]{String.valueOf(message.msgId)});
    }

    /**
     * Matches by msg_id rather than row id, so every row with this msg_id, from any sender, gets
     * state -2 and the localized deleted text.
     */
    public final int markMessageDeleted(int msgId) {
        ContentValues values = new ContentValues();
        values.put("state", -2);
        values.put("content", AppState.appContext.getString(R.string.seldenia_msg_deleted_text));

        return (int) writableDb.update("messages", values, "msg_id = ?",
                new String[]{String.valueOf(msgId)});
    }

    /**
     * Rewrites content, state and is_read for one row id and returns the rows changed.
     */
    public final int updateMessageContent(IMMessage message) {
        ContentValues values = new ContentValues();
        values.put("content", message.content);
        values.put("state", message.duration);
        values.put("is_read", message.sendState);

        return (int) writableDb.update("messages", values, "id = ?",
                new String[]{String.valueOf(message.msgId)});
    }

    /**
     * Marks the whole history with senderId as read in both directions, including the messages
     * AppState.myUserId sent.
     */
    public final void markChatRead(int senderId) {
        String sql = "UPDATE messages SET is_read = 1 WHERE  ((from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?))";

        writableDb.execSQL(sql, new String[]
                {String.valueOf(AppState.myUserId), String.valueOf(senderId),
                        String.valueOf(senderId), String.valueOf(AppState.myUserId)});
    }

    /**
     * Sets state to -2, the value markMessageDeleted also writes, while storing the caller's
     * content and type.
     */
    public final int markMessageFailed(IMMessage message) {
        ContentValues values = new ContentValues();
        values.put("content", message.content);
        values.put("state", -2);
        values.put("type", message.msgType);

        return (int) writableDb.update("messages", values, "id = ?",
                new String[]{String.valueOf(message.msgId)});
    }

    /**
     * Field names differ from columns: duration goes to range, position to file_size, width to
     * msg_id, height to duration and path to name. Returns the row id, which updateAttachmentMsg
     * expects in state.
     */
    public final int insertAttachment(MediaItem attachment) {
        ContentValues values = new ContentValues();

        values.put("range", attachment.duration);
        values.put("file_size", attachment.position);
        values.put("msg_id", attachment.width);
        values.put("duration", attachment.height);
        values.put("type", attachment.type);
        values.put("name", attachment.path);

        return (int) writableDb.insert("attachment", null, values);
    }

    public final void deleteAttachment(int attachId) {
        writableDb.delete("attachment", "id = ?", new String[]{String.valueOf(attachId)});
    }

    /**
     * Re-links an attachment to a message: width supplies the new msg_id and state holds the
     * attachment's row id.
     */
    public final int updateAttachmentMsg(MediaItem att) {
        ContentValues values = new ContentValues();

        values.put("msg_id", att.width);

        return (int) writableDb.update("attachment", values, "id = ?",
                new String[]{String.valueOf(att.state)});
    }

    /**
     * Deletes by row id, the value IMMessage.msgId holds.
     */
    public final void deleteMessage(int id) {
        writableDb.delete("messages", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes rows with this msg_id where senderId is either the sender or the recipient.
     */
    public final void deleteMessagesByMsg(int senderId, int msgId) {
        writableDb.delete("messages", "( to_user_id = ? OR from_user_id = ? ) AND msg_id = ?",
                new String[]{String.valueOf(senderId), String.valueOf(senderId), String.valueOf(msgId)});
    }

    /**
     * Up to 100 messages of types 17 or 16 involving senderId, newest first by row id rather than
     * by created.
     */
    public final List<IMMessage> loadRecentMessages(int senderId) {
        List<IMMessage> messages = new ArrayList<>();

        String sql = "SELECT * FROM messages WHERE (to_user_id =? OR from_user_id = ?) AND (type = ? OR type = ?) ORDER BY id DESC LIMIT 100";

        Cursor cursor = writableDb.rawQuery(sql, new String[]{String.valueOf(senderId), String.valueOf(senderId),
                "17", "16"});

        if (cursor != null) {
            if (cursor.moveToFirst())
                do {
                    messages.add(cursorToMessage(cursor));
                } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Maps a SELECT * row of messages by column index, so it needs a cursor over the full messages
     * table in CREATE TABLE order; index 7 (state_date) fills url and index 29 (text_ascii) fills
     * displayContent. Being static, it needs no helper instance.
     */
    public static IMMessage cursorToMessage(Cursor cursor) {
        IMMessage message = new IMMessage();
        message.msgId = cursor.getInt(0);
        message.chatType = cursor.getInt(1);
        message.chatTarget = cursor.getInt(2);
        message.fromId = cursor.getInt(3);
        message.toId = cursor.getInt(4);
        message.readState = cursor.getInt(5);
        message.localPath = cursor.getString(6);
        message.url = cursor.getString(7);
        message.content = cursor.getString(8);
        message.duration = cursor.getInt(9);
        message.msgType = cursor.getInt(10);
        // The read flag goes through setSendState rather than a direct field write.
        message.setSendState(cursor.getInt(11));
        message.thumbnail = cursor.getString(12);
        message.title = cursor.getString(13);
        message.localFile = cursor.getString(14);
        message.remoteUrl = cursor.getString(15);
        message.mimeType = cursor.getString(16);
        message.progress = cursor.getInt(17);
        message.extraType = cursor.getInt(18);
        message.tag = cursor.getString(19);
        message.createTime = cursor.getLong(20);
        message.rawJson = cursor.getString(21);
        message.summary = cursor.getString(22);
        message.signature = cursor.getString(23);
        message.width = cursor.getInt(24);
        message.msgStatus = cursor.getInt(25);
        message.height = cursor.getInt(26);
        message.retryCount = cursor.getInt(27);
        message.offset = cursor.getInt(28);
        message.displayContent = cursor.getString(29);
        message.pageNum = cursor.getInt(30);
        message.linkUrl = cursor.getString(31);
        message.jumpUrl = cursor.getString(32);
        message.reserved = cursor.getString(34);
        message.address = cursor.getString(35);
        message.expireTime = cursor.getLong(36);
        message.priorityLevel = cursor.getInt(37);

        // Content longer than 24 characters switches type 1 to 18 and type 2 to 19
        if (message.content.length() > 24) {
            // A type 1 row with 30 characters of content is returned as type 18; only the returned
            // object changes, the stored type stays as it was.
            if (message.msgType == 1) {
                message.msgType = 18;
            } else if (message.msgType == 2) {
                message.msgType = 19;
            }
        }

        return message;
    }
}
