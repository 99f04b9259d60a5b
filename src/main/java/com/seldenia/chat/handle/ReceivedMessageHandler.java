/*
 * Turns an incoming group-chat packet into a stored message, an updated conversation row and a set
 * of notifications. handle checks the packet and parks it in the pending queues while a sender is
 * unknown. It then drops duplicates and dispatches on the numeric type field. Text, location and
 * sticker messages are built inline; photo, voice and file messages go through createMessage,
 * which also records an attachment row. Every path keeps the same order: insert the message to get
 * its id, then find or create the group's conversation and save it. Only then is the conversation
 * id written back onto the message before anything is broadcast.
 */
package com.seldenia.chat.handle;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.MediaInfo;
import com.seldenia.UserProfile;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * Holds no fields of its own; each handle call works only on its packet plus the shared AppState,
 * the cache singletons and the SDK singleton's listeners.
 */
public final class ReceivedMessageHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        // These stay 0 and empty unless msgSenderId resolves to a cached contact; createMessage
        // stores them in pageNum and linkUrl.
        int senderId = 0;
        String senderName = "";
        // A packet of 8 bytes or fewer is ignored outright, before any JSON parsing.
        if (packet.length <= 8)
            return;
        packet.parseJson();
        int msgId = 0;
        int fromId = 0;
        int groupId = 0;
        int type = 0;
        IMMessage imMessage;
        long millis = 0;
        // Width and height are kept as the raw strings from the packet and are only passed on to
        // createMessage.
        String width = "";
        String height = "";
        String imgName;
        // A JSONException here leaves every field not yet read at 0 or empty, and handling still
        // continues with those defaults.
        try {
            width = packet.optString("width", "");
            height = packet.optString("height", "");
            fromId = packet.getInteger("from");
            msgId = packet.getInteger("msgId");
            groupId = packet.getInteger("group");
            millis = (Long) packet.getValue("created");

            type = packet.getInteger("type");
            // A created value of 0 is replaced by the receive time; this value later becomes both
            // the displayed time and expireTime.
            if (millis == 0)
                millis = new Date().getTime();
            // Any received message counts as presence for fromId, so this broadcast is sent even
            // if the group checks below reject the packet.
            BroadcastSender.broadcastPresence(fromId, 1, 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // checkGroupState also gets the packet; a false result ends handling with nothing stored.
        if (!CreateGroupHandler.checkGroupState(groupId, packet))
            return;

        ContactGroup contactGroup = GroupInfoCache.GroupInfoCacheHolder.getInstance().getOrCreateGroupInfo(groupId);
        // An unknown fromId is added to the group's selected ids and the packet is queued for when
        // user info arrives, but handling does not stop here. A packet from a known sender removes
        // the id again.
        if (ContactCache2.SingletonHolder.getInstance().getContactById(fromId) == null) {
            contactGroup.addSelectedId(fromId);
            PendingPacketQueues.waitForUserInfo(fromId, packet);
        } else
            contactGroup.removeSelectedId(fromId);

        try {
            senderId = packet.getInteger("msgSenderId");
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);
            if (contact == null)
                contact = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);

            // Unlike fromId above, an unknown msgSenderId stops handling: the packet is parked
            // with waitForUserInfo and the method returns before any database write.
            if (contact == null) {
                PendingPacketQueues.waitForUserInfo(senderId, packet);
                return;
            } else
                senderName = contact.getName();
        } catch (Exception e) {
            // sender details are optional; keep whatever was read so far
        }
        // The owner check runs only after both contact checks, so a packet parked for user info
        // never reaches it on this call.
        if (!CreateGroupHandler.checkGroupOwner(groupId, packet))
            return;

        // Duplicates are detected by the packet's msgId together with groupId, both passed as
        // strings; a repeat stops here with nothing written.
        if (AppState.dbHelper.hasMessage(String.valueOf(msgId), String.valueOf(groupId)))
            return;

        ContactGroup groupInfo;
        Date date;
        String time;
        try {
            // Each case reads its required fields before any database write, so a missing one
            // throws JSONException and nothing is stored. Types 5, 6, 7 and any others fall to
            // default and are ignored.
            switch (type) {
                // Text
                case 0:
                    String msg = packet.getString("msg");
                    date = new Date(millis);
                    // The fixed-width yyyyMMddHHmmss digits make these strings sort in time order,
                    // which the newer check below relies on.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    time = format.format(date);
                    // The message is created with this device's user id; the real sender goes in
                    // width, the packet's msgId in chatType and the created time in expireTime.
                    imMessage = new IMMessage(groupId, AppState.myUserId, msg,
                            time, 2, 3);
                    imMessage.chatType = msgId;
                    imMessage.setSendState(0);
                    imMessage.title = DateUtils.formatTime(date);
                    imMessage.width = fromId;
                    imMessage.expireTime = millis;

                    // Inserted before the conversation is touched so that its row id exists;
                    // chatTarget is only known later, hence the second write with updateMessage.
                    int id = AppState.dbHelper.insertMessage(imMessage);
                    // register new message in database
                    // save message in database
                    imMessage.msgId = id;

                    // The conversation is looked up by group id and the constant 3, the same value
                    // written to visibility below.
                    Conversation conversation = AppState.dbHelper.findConversation(groupId, 3);

                    int conversationId = 0;
                    int msgCount = 0;
                    boolean convExists = false;
                    boolean newer;
                    if (conversation != null) {
                        // sessionType serves as the conversation's id and is what ends up in
                        // chatTarget.
                        conversationId = conversation.sessionType;
                        // an older message leaves the conversation preview untouched
                        newer = time.compareTo(conversation.lastMessage) >= 0;

                        convExists = true;
                        msgCount = conversation.getMessageCount();
                    } else {
                        newer = true;
                        conversation = new Conversation();
                    }
                    // For an older message the stored conversation is neither updated nor counted,
                    // but the message is still linked to the existing conversation id and
                    // broadcast. Equal timestamps count as newer, so two messages sent in the same
                    // second both update the preview.
                    if (newer) {
                        conversation.chatId = groupId;
                        AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(fromId);

                        // The preview is prefixed with the sender's cached name, so a contact
                        // named X sending hi gives "X: hi"; without a cached name it is the bare
                        // text.
                        if (contact != null && contact.getName() != null)
                            conversation.title = contact.getName() + ": " + msg;
                        else
                            conversation.title = msg;

                        conversation.lastMessage = time;
                        conversation.state = msgId;
                        // position takes the message type code: 2 here, 6 for location, 10 for
                        // sticker, and the passed type in createMessage.
                        conversation.topFlag = 2;
                        conversation.position = 2;
                        conversation.visibility = 3;
                        conversation.setMessageCount(msgCount + 1);
                        // visibility was just set to 3, so createTime is filled once, from the
                        // first message's created time. The exception is when 3 equals
                        // AppState.pendingFiles and the group id equals AppState.pendingMessages.
                        // Later messages never overwrite it.
                        if (conversation.createTime == 0 && !(conversation.visibility == AppState.pendingFiles && conversation.chatId == AppState.pendingMessages))
                        {
                            conversation.createTime = imMessage.expireTime;
                        }
                        // The group name and description are copied into avatarUrl and extra only
                        // when the local group row exists and has a name; otherwise the earlier
                        // values stay.
                        groupInfo = AppState.daoHelper.getGroup(groupId);
                        if (groupInfo != null && groupInfo.getName() != null) {
                            conversation.avatarUrl = groupInfo.getName();
                            conversation.extra = groupInfo.getDescription();
                        }
                        conversation.draft = SeldeNiaUtils.formatMessageDate(time,
                                AppState.appContext);

                        // An existing row keeps its id; a new row's id comes from the insert, and
                        // that is the id written to the message.
                        if (convExists)
                            AppState.dbHelper.updateConversation(conversation);
                        else
                            conversationId = AppState.dbHelper.insertConversation(conversation);
                    }

                    imMessage.chatTarget = conversationId;

                    // Second write of the same message row, now carrying chatTarget.
                    AppState.dbHelper.updateMessage(imMessage);
                    // The broadcast is sent only after chatTarget has been saved to the message
                    // row.
                    BroadcastSender.broadcastIncomingMessage(imMessage);
                    // Only the text case notifies the message and call-event listeners; every type
                    // notifies the user-list listener with the total unread count.
                    if (SeldeNiaSdk.getInstance().getMessageListener() != null) {
                        UserProfile profile = SeldeNiaUtils.toMessageItem(imMessage);
                        SeldeNiaSdk.getInstance().getMessageListener().onEntity(profile);
                    }
                    if (SeldeNiaSdk.getInstance().getCallEventListener() != null) {
                        MediaInfo mediaInfo = SeldeNiaUtils.toSessionItem(conversation);
                        SeldeNiaSdk.getInstance().getCallEventListener().onData(mediaInfo);
                    }
                    AppState.callManager.reportGroupMessage(imMessage);
                    if (SeldeNiaSdk.getInstance().getUserListListener() != null)
                        SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
                    break;
                // Photo: the url is stored as the media path, and createMessage does the storage,
                // conversation update and broadcasts, leaving only the call-manager report here.
                case 1:
                    imgName = packet.getString("url");
                    String title = AppState.appContext.getString(R.string.seldenia_photo_message);
                    imMessage = createMessage(imgName, groupId, fromId, title, 11,
                            title, 0.0, new Date(millis), msgId, 0, senderId, senderName, width, height);
                    AppState.callManager.reportGroupMessage(imMessage);
                    break;
                case 2:
                    imgName = packet.getString("url");
                    // The title is the duration in minutes and seconds. The cast applies before
                    // the multiply, so 3.7 becomes 3 and then 3000 ms. The unrounded 3.7 is kept
                    // as progress.
                    double progress = packet.optDouble("duration", Double.valueOf(0.0));
                    title = SeldeNiaUtils.formatMinutesSeconds((long) progress * 1000);

                    imMessage = createMessage(imgName, groupId, fromId, title, 12,
                            AppState.appContext.getString(R.string.seldenia_voice_msg), progress,
                            new Date(millis), msgId, 0, senderId, senderName, width, height);
                    AppState.callManager.reportGroupMessage(imMessage);
                    break;
                // Location: the address serves as both content and mimeType. Latitude and
                // longitude default to "0" when absent and are stored as strings in localFile and
                // remoteUrl.
                case 4:
                    String address = packet.optString("addr",
                            AppState.appContext.getString(R.string.seldenia_location));
                    String lat = packet.optString("lat", "0");
                    String lon = packet.optString("long", "0");

                    date = new Date(millis);
                    time = new SimpleDateFormat(
                            "yyyyMMddHHmmss")
                            .format(date);
                    imMessage = new IMMessage(groupId, AppState.myUserId, address,
                            time, 6, 3);
                    imMessage.chatType = msgId;
                    imMessage.localFile = lat;
                    imMessage.remoteUrl = lon;
                    imMessage.mimeType = address;
                    imMessage.thumbnail = "";
                    imMessage.setSendState(0);
                    imMessage.title = DateUtils.formatTime(date);
                    imMessage.width = fromId;
                    imMessage.expireTime = millis;
                    imMessage.msgId = AppState.dbHelper.insertMessage(imMessage);
                    conversation = AppState.dbHelper.findConversation(groupId,
                            3);

                    conversationId = 0;
                    msgCount = 0;
                    convExists = false;
                    // The braced block after this if/else always runs, so unlike text a location
                    // message always updates the conversation preview, even when it is older.
                    if (conversation != null) {
                        convExists = true;
                        conversationId = conversation.sessionType;
                        msgCount = conversation.getMessageCount();
                    } else
                        conversation = new Conversation();
                    {
                        title = imMessage.content;

                        AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(fromId);

                        if (contact != null && contact.getName() != null)
                            title = contact.getName() + ": " + title;
                        conversation.chatId = groupId;
                        conversation.title = title;
                        conversation.lastMessage = time;
                        conversation.state = msgId;
                        conversation.topFlag = 2;
                        conversation.position = 6;
                        conversation.visibility = 3;
                        conversation.setMessageCount(msgCount + 1);
                        if (conversation.createTime == 0 && !(conversation.visibility == AppState.pendingFiles && conversation.chatId == AppState.pendingMessages))
                        {
                            conversation.createTime = imMessage.expireTime;
                        }
                        if (AppState.appContext != null) {
                            conversation.draft = SeldeNiaUtils
                                    .formatMessageDate(time,
                                            AppState.appContext);
                        }
                        groupInfo = AppState.daoHelper.getGroup(groupId);
                        if (groupInfo != null && groupInfo.getName() != null) {
                            conversation.avatarUrl = groupInfo.getName();
                            conversation.extra = groupInfo.getDescription();
                        }
                        if (convExists)
                            AppState.dbHelper.updateConversation(conversation);
                        else
                            conversationId = AppState.dbHelper.insertConversation(conversation);
                    }
                    imMessage.chatTarget = conversationId;
                    AppState.dbHelper.updateMessage(imMessage);

                    BroadcastSender.broadcastIncomingMessage(imMessage);
                    AppState.callManager.reportGroupMessage(imMessage);
                    if (SeldeNiaSdk.getInstance().getUserListListener() != null)
                        SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
                    break;
                // Sticker: catId picks the source, with 1 meaning the built-in resource table and
                // any other value a category path.
                case 3:
                    imgName = packet.getString("imgName");
                    int catId = packet.getInteger("catId");
                    date = new Date(millis);
                    time = new SimpleDateFormat(
                            "yyyyMMddHHmmss")
                            .format(date);
                    title = AppState.appContext.getString(R.string.seldenia_emotion);

                    imMessage = new IMMessage(groupId, AppState.myUserId, title,
                            time,
                            10,
                            3);
                    imMessage.chatType = msgId;
                    imMessage.msgStatus = 3;
                    imMessage.setSendState(0);
                    imMessage.title = DateUtils.formatTime(date);
                    imMessage.extraType = catId;

                    imMessage.tag = imgName;
                    imMessage.width = fromId;
                    imMessage.expireTime = millis;

                    String path;
                    // A built-in name whose leading number can't be mapped ends handling here,
                    // before any row is written.
                    if (catId == 1) {
                        // built-in stickers are looked up by the number in the first three characters
                        int stickerIndex = builtInStickerIndex(imgName);
                        if (stickerIndex < 0)
                            return;
                        path = "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[stickerIndex];
                    } else {
                        // Other categories use a file under AppState.authToken/catId/imgName when
                        // it exists, and otherwise the remote sticker URL built from the same
                        // catId and name.
                        File destFile = new File(AppState.authToken + "/" + catId
                                + "/" + imgName);
                        if (destFile.exists())
                            path = "file://" + AppState.authToken + "/" + catId
                                    + "/" + imgName;
                        else
                            path = ApiUrls.stickerUrl + catId + "/"
                                    + imgName;
                    }
                    imMessage.thumbnail = path;
                    // As in the text case, the message row is inserted first and rewritten once
                    // the conversation id is known.
                    imMessage.msgId = AppState.dbHelper.insertMessage(imMessage);
                    conversation = AppState.dbHelper.findConversation(
                            groupId,
                            3);

                    if (conversation != null) {
                        convExists = true;
                        msgCount = conversation.getMessageCount();
                        conversationId = conversation.sessionType;
                    } else {
                        convExists = false;
                        conversationId = 0;
                        msgCount = 0;
                        conversation = new Conversation();
                    }
                    AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(fromId);

                    if (contact != null && contact.getName() != null)
                        title = contact.getName() + ": " + title;
                    conversation.chatId = groupId;
                    conversation.visibility = 3;
                    conversation.title = title;
                    conversation.lastMessage = imMessage.localPath;
                    conversation.position = 10;
                    conversation.state = msgId;
                    conversation.topFlag = 2;
                    conversation.draft = SeldeNiaUtils.formatMessageDate(imMessage.localPath, AppState.appContext);
                    conversation.visibility = 3;
                    conversation.setMessageCount(msgCount + 1);
                    if (conversation.createTime == 0 && !(conversation.visibility == AppState.pendingFiles && conversation.chatId == AppState.pendingMessages))
                    {
                        conversation.createTime = imMessage.expireTime;
                    }
                    groupInfo = AppState.daoHelper
                            .getGroup(groupId);
                    if (groupInfo != null && groupInfo.getName() != null) {
                        conversation.avatarUrl = groupInfo.getName();
                        conversation.extra = groupInfo.getDescription();
                    }
                    // A new conversation's id comes from the insert; an existing one keeps its
                    // sessionType.
                    if (convExists)
                        AppState.dbHelper.updateConversation(conversation);
                    else
                        conversationId = AppState.dbHelper.insertConversation(conversation);
                    imMessage.chatTarget = conversationId;
                    AppState.dbHelper.updateMessage(imMessage);
                    BroadcastSender.broadcastIncomingMessage(imMessage);
                    AppState.callManager.reportGroupMessage(imMessage);
                    if (SeldeNiaSdk.getInstance().getUserListListener() != null)
                        SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
                    break;
                // Types 8 and 9 are both stored as file messages of type 15; fileLength defaults
                // to 0 and the display name to the localized file label.
                case 8:
                case 9:
                    imgName = packet.getString("url");
                    int fileLength = packet.optInteger("fileLength", Integer.valueOf(0));
                    title = AppState.appContext.getString(R.string.seldenia_file_message);
                    String name = packet.optString("fileName", title);

                    imMessage = createMessage(imgName, groupId, fromId, name, 15,
                            name, 0.0,
                            new Date(millis), msgId, fileLength, senderId, senderName, width, height);
                    AppState.callManager.reportGroupMessage(imMessage);
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the first three characters of the name to a zero-based index into the built-in sticker
     * table, so 012xyz gives 11. It returns -1 for a null or short name, a non-numeric prefix,
     * 000, or a number past the table's end.
     */
    private static int builtInStickerIndex(String stickerName) {
        if (stickerName == null || stickerName.length() < 3)
            return -1;
        int index;
        try {
            index = Integer.parseInt(stickerName.substring(0, 3)) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
        if (index < 0 || index >= ApiUrls.Stickers.STICKER_RES_IDS.length)
            return -1;
        return index;
    }

    /**
     * Shared path for photo, voice and file messages. It stores an attachment and a message, then
     * updates or creates the group conversation. It also broadcasts both an incoming message and a
     * new file and notifies the unread-count listener. The stored message is returned so the
     * caller can report it.
     */
    private static IMMessage createMessage(String imageName, int groupId, int fromId,
                                           String title, int messageType, String name, double r,
                                           Date date, int msgId, int fileSize, int senderId,
                                           String senderName, String width, String height) {
        // The attachment is inserted first so its id can go in readState. Once the message has its
        // own id, that id is written into the attachment's size and saved, linking the two rows
        // both ways.
        MediaItem mediaItem = new MediaItem();
        mediaItem.height = 0;
        mediaItem.path = imageName;
        int mediaId = AppState.dbHelper.insertAttachment(mediaItem);

        String time;
        IMMessage imMessage;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        time = format.format(date);
        imMessage = new IMMessage(groupId, AppState.myUserId, title, time, messageType, 3);

        imMessage.readState = mediaId;
        imMessage.setSendState(0);
        imMessage.thumbnail = imageName;
        imMessage.title = DateUtils.formatTime(date);
        imMessage.progress = r;
        imMessage.chatType = msgId;
        imMessage.width = fromId;
        imMessage.offset = fileSize;
        // These fields carry packet data: pageNum and linkUrl hold the sender id and name, offset
        // the file size, jumpUrl the media path again, and localFile and remoteUrl the width and
        // height strings.
        imMessage.pageNum = senderId;
        imMessage.linkUrl = senderName;
        imMessage.jumpUrl = imageName;
        imMessage.expireTime = date.getTime();
        imMessage.localFile = width;
        imMessage.remoteUrl = height;

        imMessage.msgId = AppState.dbHelper.insertMessage(imMessage);
        mediaItem.size = imMessage.msgId;
        AppState.dbHelper.updateAttachmentMsg(mediaItem);
        int conversationId = 0;
        boolean isExistConversation = false;
        int msgCount = 0;
        Conversation conversation = AppState.dbHelper.findConversation(groupId,
                3);
        if (conversation != null) {
            isExistConversation = true;
            conversationId = conversation.sessionType;
            msgCount = conversation.getMessageCount();
        } else
            conversation = new Conversation();

        String name2 = name;

        AzContact contact = ContactCache2.SingletonHolder.getInstance()
                .getContactById(fromId);

        if (contact != null && contact.getName() != null)
            name2 = contact.getName() + ": "
                    + name;

        conversation.chatId = groupId;
        // state takes the packet's msgId through chatType, as the inline cases do directly.
        conversation.state = imMessage.chatType;
        conversation.title = name2;
        conversation.lastMessage = time;
        conversation.topFlag = 2;
        conversation.position = messageType;
        conversation.visibility = 3;
        conversation.setMessageCount(msgCount + 1);
        if (conversation.createTime == 0 && !(conversation.visibility == AppState.pendingFiles && conversation.chatId == AppState.pendingMessages))
        {
            conversation.createTime = imMessage.expireTime;
        }
        if (AppState.appContext != null)
            conversation.draft = SeldeNiaUtils.formatMessageDate(time,
                    AppState.appContext);

        ContactGroup groupInfo = AppState.daoHelper.getGroup(groupId);
        if (groupInfo != null && groupInfo.getName() != null) {
            conversation.avatarUrl = groupInfo.getName();
            conversation.extra = groupInfo.getDescription();
        }

        if (isExistConversation)
            AppState.dbHelper.updateConversation(conversation);
        else
            conversationId = AppState.dbHelper.insertConversation(conversation);
        imMessage.chatTarget = conversationId;
        AppState.dbHelper.updateMessage(imMessage);
        BroadcastSender.broadcastIncomingMessage(imMessage);
        // Only this path sends the new-file broadcast, so text, location and sticker messages
        // never trigger it.
        BroadcastSender.broadcastNewFileAdded(imMessage);
        if (SeldeNiaSdk.getInstance().getUserListListener() != null)
            SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
        return imMessage;
    }
}
