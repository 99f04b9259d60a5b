/*
 * Holds the single in-memory state of the chat screen: the open room, a conversation record built
 * for it, the group's contacts and a list of rooms. startRoom must run before anything reads
 * conversation, because it builds that record from the room and also resets the screen's shared
 * message list. clearRoom drops the room and the conversation again. The fields are public, so
 * callers read and write them directly.
 */
package com.seldenia.cache;

import com.seldenia.activity.ChatRoomActivity;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.AzRoom;
import com.seldenia.database.model.Conversation;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChatState {
    // current opening room
    public Conversation conversation;
    public AzRoom room;
    /**
     * Counter that the constructor starts at 1.
     */
    public AtomicInteger nextId;

    // contacts in group chat
    private Map<Integer, AzContact> contactMap;
    public List<AzContact> contacts;
    public List<AzRoom> rooms;

    public final void startRoom(AzRoom chatRoom) {
        Date now = new Date();
        // The current time as fourteen digits (year, month, day, hours, minutes and seconds run
        // together), stored raw as lastMessage and passed through formatMessageDate for draft.
        String text = new SimpleDateFormat("yyyyMMddHHmmss").format(now);

        room = chatRoom;

        conversation = new Conversation();
        conversation.chatId = room.id;
        conversation.title = room.name;
        conversation.lastMessage = text;
        conversation.position = 1;
        conversation.visibility = 2;
        conversation.sendStatus = 1;
        conversation.draft = SeldeNiaUtils.formatMessageDate(text, AppState.appContext);
        // The constructor is private and only the holder creates an instance, so the singleton
        // read here is this same object and sees the room set above.
        conversation.avatarUrl = ChatState.ChatStateHolder.getInstance().room.avatar;
        conversation.extra = ChatState.ChatStateHolder.getInstance().room.extra;

        // Replaces the screen's shared static message list, so messages from an earlier room do
        // not carry over.
        ChatRoomActivity.messageList = new ArrayList<>();
    }

    public final void addContact(AzContact contact) {
        boolean found = false;
        // Duplicates are judged by getState alone: a contact whose state matches any stored
        // contact is not added.
        for (AzContact item : contacts) {
            if (item.getState() == contact.getState()) {
                found = true;
                break;
            }
        }
        if (!found) {
            contacts.add(contact);
        }
    }

    public final void clearRoom() {
        // Any exception while clearing the message list is swallowed, and room and conversation
        // are already null by then.
        try {
            // clear room
            room = null;
            conversation = null;

            // clean memory
            ChatRoomActivity.messageList.clear();
        } catch (Exception e) {
        }
    }

    public static final class ChatStateHolder {
        private static final ChatState INSTANCE = new ChatState();

        public static ChatState getInstance() {
            return INSTANCE;
        }
    }

    private ChatState() {
        nextId = new AtomicInteger(1);
        rooms = new ArrayList<AzRoom>();

        contactMap = new HashMap<>();
        contacts = new ArrayList<>();
    }
}
