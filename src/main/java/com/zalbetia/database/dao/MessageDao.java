/*
 * Stores and reads chat messages and their attachments in a SQLite database through one shared
 * instance. Writes copy IMMessage fields into ContentValues keyed by column name. Every reader
 * rebuilds an IMMessage from a SELECT * cursor by fixed column index, so reads depend on the
 * messages table's column order matching the pairing that insertMessage uses. All queries and
 * writes go through the first database handle passed in at construction. Rows are found either by
 * the local id column or by msg_id together with a sender or recipient user id.
 */
package com.zalbetia.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalbetia.database.model.Attachment;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.util.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for the messages and attachment tables, reached only through getInstance
 * because the constructor is private.
 */
public class MessageDao {

    private Context context;
    private SQLiteDatabase database;
    private SQLiteDatabase altDatabase;
    /**
     * Set once by the first getInstance call and returned unchanged afterward.
     */
    private static MessageDao instance = null;

    private MessageDao(Context context, SQLiteDatabase db0, SQLiteDatabase db1) {
        this.context = context;
        this.database = db0;
        this.altDatabase = db1;
    }

    /**
     * Creates the shared instance lazily with double-checked locking. The outer null test skips
     * the lock once the instance exists, and the inner test keeps two threads that both saw null
     * from building two instances. After the first call the arguments are ignored, so a later call
     * with a different database still gets the original handles.
     */
    public static MessageDao getInstance(Context context, SQLiteDatabase db0, SQLiteDatabase db1) {
        if (instance == null) {
            synchronized (MessageDao.class) {
                if (instance == null) {
                    instance = new MessageDao(context, db0, db1);
                }
            }
        }
        return instance;
    }

    /**
     * Inserts one message row and returns the new row id from SQLiteDatabase.insert, which is -1
     * when the row cannot be written. Getters and columns are not paired by name (msg_id takes
     * getReadStatus, is_read takes getMsgType, and so on). The readers below apply the same
     * pairing in reverse by column position, so changing one side means changing the other to
     * match.
     */
    public int insertMessage(IMMessage message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.getReadStatus());
        values.put("conversation_id", message.getConversationId());
        values.put("from_user_id", message.getFromId());
        values.put("to_user_id", message.getToId());
        values.put("attachment", message.getSubType());
        values.put("date_time", message.getSenderName());
        values.put("content", message.getContent());
        values.put("state", message.getSeq());
        values.put("type", message.getSendStatus());
        values.put("is_read", message.getMsgType());
        values.put("attach_path", message.getThumbnail());
        values.put("short_date", message.getUrl());
        values.put("latitude", message.getRemotePath());
        values.put("longitude", message.getExtraInfo());
        values.put("address", message.getAddress());
        values.put("duration", message.getDuration());
        values.put("sticker_category", message.getHeight());
        values.put("sticker_name", message.getCaption());
        // schedule_time receives the long timestamp, which readers take back with getLong at index
        // 20.
        values.put("schedule_time", message.getTimestamp());
        values.put("schedule_time_text", message.getTimeText());
        values.put("group_send_id", message.getGroupName());
        values.put("group_dilivery_users", message.getGroupAvatar());
        values.put("group_from_id", message.getGroupType());
        values.put("chat_type", message.getDirection());
        values.put("group_num_dilivery", message.getPriority());
        values.put("is_download_file", message.getDeleteFlag());
        values.put("file_size", message.getRetries());
        values.put("text_ascii", message.getSearchKey());
        values.put("forward_from_id", message.getUnreadCount());
        values.put("forward_from_name", message.getQuoteAuthor());
        values.put("file_url", message.getLocalPath());
        // The long row id is narrowed to int, which keeps its value only for ids up to 2147483647.
        int insertId = (int) database.insert("messages", null, values);
        return insertId;
    }

    /**
     * Moves a stored message to the conversation id it now carries, matching the row by the
     * message's local id. It returns the number of rows changed, which is 0 when no row has that
     * id.
     */
    public int updateConversation(IMMessage m) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", m.getConversationId());
        int update = database.update("messages", values, "id = ?", new String[]{String.valueOf(m.getLocalId())});
        return update;
    }

    // Latest 100 messages exchanged between the current user and the partner.
    public List<IMMessage> getChatMessages(int partnerID) {
        List<IMMessage> list = new ArrayList<>();
        // Each direction needs its own pair of arguments, so the two ids appear twice in swapped
        // order: with myUserId 5 and partner 9 it matches 5→9 and 9→5. ORDER BY id DESC puts the
        // newest rows first, so a caller that wants chronological order must reverse the list.
        String query = "SELECT * FROM messages WHERE(from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?)  ORDER BY id DESC LIMIT 100";
        String[] argument = new String[]{String.valueOf(AppState.myUserId), String.valueOf(partnerID),
                String.valueOf(partnerID), String.valueOf(AppState.myUserId)};
        Cursor cursor = database.rawQuery(query, argument);
        IMMessage message;
        if (cursor != null) {
            // moveToFirst is false for an empty result, which leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    message = new IMMessage();
                    // Index 0 is the local id. Indices 1 onward reverse insertMessage's pairing,
                    // with state_date at 7 sitting between date_time at 6 and content at 8.
                    message.setLocalId(cursor.getInt(0));
                    message.setReadStatus(cursor.getInt(1));
                    message.setConversationId(cursor.getInt(2));
                    message.setFromId(cursor.getInt(3));
                    message.setToId(cursor.getInt(4));
                    message.setSubType(cursor.getInt(5));
                    message.setSenderName(cursor.getString(6));
                    message.setContent(cursor.getString(8));
                    // Column 7 (state_date) is read as extra text, but insertMessage never writes that column,
                    // so rows it inserts carry the table default here.
                    message.setQuoteText(cursor.getString(7));
                    message.setSeq(cursor.getInt(9));
                    message.setSendStatus(cursor.getInt(10));
                    message.setMsgType(cursor.getInt(11));
                    message.setThumbnail(cursor.getString(12));
                    message.setUrl(cursor.getString(13));
                    message.setRemotePath(cursor.getString(14));
                    message.setExtraInfo(cursor.getString(15));
                    message.setAddress(cursor.getString(16));
                    message.setDuration(cursor.getInt(17));
                    message.setHeight(cursor.getInt(18));
                    message.setCaption(cursor.getString(19));
                    message.setTimestamp(cursor.getLong(20));
                    message.setTimeText(cursor.getString(21));
                    message.setGroupName(cursor.getString(22));
                    message.setGroupAvatar(cursor.getString(23));
                    message.setGroupType(cursor.getInt(24));
                    message.setDirection(cursor.getInt(25));
                    message.setPriority(cursor.getInt(26));
                    message.setDeleteFlag(cursor.getInt(27));
                    message.setRetries(cursor.getInt(28));
                    message.setSearchKey(cursor.getString(29));
                    message.setUnreadCount(cursor.getInt(30));
                    message.setQuoteAuthor(cursor.getString(31));
                    message.setLocalPath(cursor.getString(32));
                    message.setLocalPath(cursor.getString(32));
                    list.add(message);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reports whether any row has this msg_id and from_user_id, checking only for a first row. The
     * cursor is closed on both the found and the not-found path.
     */
    public boolean hasMessage(String serverMessageId, String senderId) {
        String query = "SELECT * FROM messages WHERE msg_id = ? AND from_user_id = ?";
        String[] arguments = new String[]{serverMessageId, senderId};
        Cursor cursor = database.rawQuery(query, arguments);
        // An empty result makes moveToFirst false, which falls through to close the cursor and
        // return false.
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Returns the first row with this msg_id sent to toUser as an IMMessage, or null when none
     * matches. Columns map to fields the same way as in getChatMessages.
     */
    public IMMessage findMessageToUser(int msgId, int toUser) {
        IMMessage m = null;
        String query = "SELECT * FROM messages WHERE msg_id = ? AND to_user_id = ?";
        String[] arguments = new String[]{String.valueOf(msgId), String.valueOf(toUser)};
        Cursor cursor = database.rawQuery(query, arguments);
        // Only the first matching row is read, so duplicates with the same msg_id and recipient
        // are ignored.
        if (cursor != null && cursor.moveToFirst()) {
            m = new IMMessage();
            m.setLocalId(cursor.getInt(0));
            m.setReadStatus(cursor.getInt(1));
            m.setConversationId(cursor.getInt(2));
            m.setFromId(cursor.getInt(3));
            m.setToId(cursor.getInt(4));
            m.setSubType(cursor.getInt(5));
            m.setSenderName(cursor.getString(6));
            m.setContent(cursor.getString(8));
            m.setQuoteText(cursor.getString(7));
            m.setSeq(cursor.getInt(9));
            m.setSendStatus(cursor.getInt(10));
            m.setMsgType(cursor.getInt(11));
            m.setThumbnail(cursor.getString(12));
            m.setUrl(cursor.getString(13));
            m.setRemotePath(cursor.getString(14));
            m.setExtraInfo(cursor.getString(15));
            m.setAddress(cursor.getString(16));
            m.setDuration(cursor.getInt(17));
            m.setHeight(cursor.getInt(18));
            m.setCaption(cursor.getString(19));
            m.setTimestamp(cursor.getLong(20));
            m.setTimeText(cursor.getString(21));
            m.setGroupName(cursor.getString(22));
            m.setGroupAvatar(cursor.getString(23));
            m.setGroupType(cursor.getInt(24));
            m.setDirection(cursor.getInt(25));
            m.setPriority(cursor.getInt(26));
            m.setDeleteFlag(cursor.getInt(27));
            m.setRetries(cursor.getInt(28));
            m.setSearchKey(cursor.getString(29));
            m.setUnreadCount(cursor.getInt(30));
            m.setQuoteAuthor(cursor.getString(31));
            m.setLocalPath(cursor.getString(32));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return m;
    }

    /**
     * Same lookup as findMessageToUser but keyed on the sender, and it returns null when no row
     * matches.
     */
    public IMMessage findMessageFromUser(int msgId, int fromUser) {
        IMMessage m = null;
        String query = "SELECT * FROM messages WHERE msg_id = ? AND from_user_id = ?";
        String[] arguments = new String[]{String.valueOf(msgId), String.valueOf(fromUser)};
        Cursor cursor = database.rawQuery(query, arguments);
        if (cursor != null && cursor.moveToFirst()) {
            m = new IMMessage();
            m.setLocalId(cursor.getInt(0));
            m.setReadStatus(cursor.getInt(1));
            m.setConversationId(cursor.getInt(2));
            m.setFromId(cursor.getInt(3));
            m.setToId(cursor.getInt(4));
            m.setSubType(cursor.getInt(5));
            m.setSenderName(cursor.getString(6));
            m.setContent(cursor.getString(8));
            m.setQuoteText(cursor.getString(7));
            m.setSeq(cursor.getInt(9));
            m.setSendStatus(cursor.getInt(10));
            m.setMsgType(cursor.getInt(11));
            m.setThumbnail(cursor.getString(12));
            m.setUrl(cursor.getString(13));
            m.setRemotePath(cursor.getString(14));
            m.setExtraInfo(cursor.getString(15));
            m.setAddress(cursor.getString(16));
            m.setDuration(cursor.getInt(17));
            m.setHeight(cursor.getInt(18));
            m.setCaption(cursor.getString(19));
            m.setTimestamp(cursor.getLong(20));
            m.setTimeText(cursor.getString(21));
            m.setGroupName(cursor.getString(22));
            m.setGroupAvatar(cursor.getString(23));
            m.setGroupType(cursor.getInt(24));
            m.setDirection(cursor.getInt(25));
            m.setPriority(cursor.getInt(26));
            m.setDeleteFlag(cursor.getInt(27));
            m.setRetries(cursor.getInt(28));
            m.setSearchKey(cursor.getString(29));
            m.setUnreadCount(cursor.getInt(30));
            m.setQuoteAuthor(cursor.getString(31));
            m.setLocalPath(cursor.getString(32));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return m;
    }

    /**
     * Runs the same query against the same handle as findMessageFromUser, so both return the same
     * row for the same arguments.
     */
    public IMMessage findMessageFromUserAlt(int msgId, int fromUser) {
        IMMessage m = null;
        String query = "SELECT * FROM messages WHERE msg_id = ? AND from_user_id = ?";
        String[] arguments = new String[]{String.valueOf(msgId), String.valueOf(fromUser)};
        Cursor cursor = database.rawQuery(query, arguments);
        if (cursor != null && cursor.moveToFirst()) {
            m = new IMMessage();
            m.setLocalId(cursor.getInt(0));
            m.setReadStatus(cursor.getInt(1));
            m.setConversationId(cursor.getInt(2));
            m.setFromId(cursor.getInt(3));
            m.setToId(cursor.getInt(4));
            m.setSubType(cursor.getInt(5));
            m.setSenderName(cursor.getString(6));
            m.setContent(cursor.getString(8));
            m.setQuoteText(cursor.getString(7));
            m.setSeq(cursor.getInt(9));
            m.setSendStatus(cursor.getInt(10));
            m.setMsgType(cursor.getInt(11));
            m.setThumbnail(cursor.getString(12));
            m.setUrl(cursor.getString(13));
            m.setRemotePath(cursor.getString(14));
            m.setExtraInfo(cursor.getString(15));
            m.setAddress(cursor.getString(16));
            m.setDuration(cursor.getInt(17));
            m.setHeight(cursor.getInt(18));
            m.setCaption(cursor.getString(19));
            m.setTimestamp(cursor.getLong(20));
            m.setTimeText(cursor.getString(21));
            m.setGroupName(cursor.getString(22));
            m.setGroupAvatar(cursor.getString(23));
            m.setGroupType(cursor.getInt(24));
            m.setDirection(cursor.getInt(25));
            m.setPriority(cursor.getInt(26));
            m.setDeleteFlag(cursor.getInt(27));
            m.setRetries(cursor.getInt(28));
            m.setSearchKey(cursor.getString(29));
            m.setUnreadCount(cursor.getInt(30));
            m.setQuoteAuthor(cursor.getString(31));
            m.setLocalPath(cursor.getString(32));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return m;
    }

    /**
     * Counts rows sent by the partner to the current user whose is_read column is 0, using the
     * cursor's row count instead of COUNT(*). Because insertMessage fills is_read from getMsgType,
     * the value tested here is whatever that getter stored.
     */
    public int countUnreadMessages(int partnerID) {
        int count = 0;
        String query = "SELECT * FROM messages WHERE from_user_id = ? AND to_user_id = ? AND is_read = ?";
        String[] arguments = new String[]{String.valueOf(partnerID),
                String.valueOf(AppState.myUserId),
                String.valueOf(0)};

        // Any exception from the query is printed, and the method then returns 0, or the count if
        // it was already taken.
        try {
            Cursor cursor = database.rawQuery(query, arguments);
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    // getCount makes the query run through all matching rows to find how many
                    // there are.
                    count = cursor.getCount();
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Rewrites the delivery-related columns of the row with this local id, using the same getter
     * pairing as insertMessage, and keeps all other columns. It returns the number of rows
     * changed.
     */
    public int updateMessageState(IMMessage m) {
        ContentValues values = new ContentValues();
        values.put("state", m.getSeq());
        values.put("date_time", m.getSenderName());
        values.put("short_date", m.getUrl());
        values.put("group_num_dilivery", m.getPriority());
        values.put("group_dilivery_users", m.getGroupAvatar());

        int update = database.update("messages", values, "id = ?", new String[]{String.valueOf(m.getLocalId())});
        return update;

    }

    /**
     * Replaces content and type and sets state to the constant -2 instead of taking it from
     * getSeq. After this call, readers return seq -2 for the row.
     */
    public int updateMessageContent(IMMessage m) {
        ContentValues values = new ContentValues();
        values.put("content", m.getContent());
        values.put("state", -2);
        values.put("type", m.getSendStatus());
        int update = database.update("messages", values,
                "id = ?", new String[]{String.valueOf(m.getLocalId())});
        return update;
    }

    /**
     * Inserts into the separate attachment table and returns its row id, or -1 on failure. The
     * msg_id stored here can be changed later with updateAttachmentMsgId.
     */
    public int insertAttachment(Attachment attachment) {
        ContentValues values = new ContentValues();
        values.put("range", attachment.getRange());
        values.put("file_size", attachment.getFileSize());
        values.put("msg_id", attachment.getMsgId());
        values.put("duration", attachment.getDuration());
        values.put("type", attachment.getType());
        values.put("name", attachment.getName());
        int insertId = (int) database.insert("attachment", null, values);
        return insertId;

    }

    /**
     * Links an existing attachment row, found by its id, to the message id the Attachment now
     * holds. It returns the number of rows changed, which is 0 if the id is absent.
     */
    public int updateAttachmentMsgId(Attachment attachment) {

        ContentValues values = new ContentValues();
        values.put("msg_id", attachment.getMsgId());
        int update = database.update("attachment", values, "id = ?", new String[]{String.valueOf(attachment.getId())});
        return update;
    }

    /**
     * Deletes every row with this msg_id where the partner is either sender or receiver, so both
     * directions are removed and the current user id is not checked. With partner 9 and msgId 42,
     * a row 9→5 and a row 3→9 that both have msg_id 42 are deleted. The deleted-row count is
     * discarded.
     */
    public void deleteMessages(int partnerID, int msgId) {
        String[] args = new String[]{String.valueOf(partnerID), String.valueOf(partnerID), String.valueOf(msgId)};
        database.delete("messages",
                "( to_user_id = ? OR from_user_id = ? ) AND msg_id = ?", args);
    }
}
