/*
 * Handles an incoming group chat packet. It reads the JSON fields, checks the group, and parks the
 * packet in PendingPacketQueues while either sender contact is not cached. It skips a message
 * already stored for the same msgId and group, then stores it according to its type. Every stored
 * type follows the same order: insert the IMMessage to get its id, insert or update the group's
 * conversation (kind 3) to get its id, write that id back into the message, then broadcast. Photo,
 * voice and file messages go through buildMessage, which also stores a MediaItem attachment before
 * handing the result to AppState.callManager.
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
import com.seldenia.packet.ServiceType;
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
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public final class ChatMessageHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        // Packets whose length is 8 or less are dropped without parsing or storing anything.
        if (packet.length > 8) {
            packet.parseJson();
            // These defaults stay when parsing fails partway. All reads share one try, so a
            // missing required key stops every read after it. For example, a missing "group"
            // leaves groupId, type, serviceType and createTime at 0.
            int chatId = 0;
            int groupId = 0, fromId = 0, type = 0;
            String w = "", h = "";
            int msgSenderId = 0;
            long createTime = 0;
            int serviceType = 0;
            try {

                w = packet.optString("width", "");
                h = packet.optString("height", "");
                fromId = packet.getInteger("from");
                chatId = packet.getInteger("msgId");
                groupId = packet.getInteger("group");
                type = packet.optInteger("type", 0);
                serviceType = packet.optInteger("serviceType", 0);

                // "created" is read as a Long and passed to new Date, so it is taken as epoch
                // milliseconds. It is the source of every timestamp and expireTime written below.
                createTime = (Long) packet.getValue("created");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Processing goes on only when CreateGroupHandler.checkGroupState returns true for
            // this group id and packet.
            if (CreateGroupHandler.checkGroupState(groupId, packet)) {
                // getOrCreateGroupInfo always returns a group object, so the selected-id
                // bookkeeping below has somewhere to record ids.
                ContactGroup group = GroupInfoCache.GroupInfoCacheHolder.getInstance().getOrCreateGroupInfo(groupId);
                // When the "from" contact is not cached, its id is marked on the group and the
                // whole packet is parked under fromId. Nothing is stored on this pass.
                if (ContactCache2.SingletonHolder.getInstance().getContactById(fromId) == null) {
                    group.addSelectedId(fromId);
                    PendingPacketQueues.waitForUserInfo(fromId, packet);
                } else {
                    // The contact is known now, so any earlier deferral mark for fromId is removed
                    // from the group.
                    group.removeSelectedId(fromId);
                    String senderName = "";
                    // Any failure in this block is swallowed, including a missing msgSenderId key.
                    // In that case msgSenderId stays 0, senderName stays empty and processing
                    // continues.
                    try {
                        msgSenderId = packet.getInteger("msgSenderId");
                        AzContact sender = ContactCache2.SingletonHolder.getInstance().getContactById(msgSenderId);
                        if (sender == null) {
                            sender = ContactCache2.SingletonHolder.getInstance().getContactById(msgSenderId);
                        }
                        if (sender == null) {
                            // An unknown msgSenderId parks the packet under that id and ends
                            // handling, so no message is stored until the contact is available.
                            PendingPacketQueues.waitForUserInfo(msgSenderId, packet);
                            return;
                        } else {

                            senderName = sender.getName();
                        }
                    } catch (Exception ignore) {
                    }

                    // Stores only when checkGroupOwner passes and hasMessage finds no row for this
                    // msgId and group pair. A redelivered packet is therefore not written twice.
                    if (CreateGroupHandler.checkGroupOwner(groupId, packet) && !AppState.dbHelper.hasMessage(String.valueOf(chatId), String.valueOf(groupId))) {
                        try {
                            // Only the HAVE_MESSAGE_CHAT_GROUP service type reaches the switch.
                            // Other service types store nothing but still reach the
                            // resetUnreadCounts call below.
                            if (serviceType == ServiceType.HAVE_MESSAGE_CHAT_GROUP.code) {
                                String url, file_name, imgName;
                                double duration;
                                int fileLength = 0;
                                String timestamp;
                                Date date;
                                IMMessage item;
                                Conversation sess;
                                // The type selects the payload: 0 reads "msg", 1 a "url" with the
                                // photo string, 2 a "url" and "duration", 8 and 9 a file url, name
                                // and length, 4 "addr", "lat" and "long", and 3 a sticker. Any
                                // other type value stores nothing.
                                switch (type) {
                                    case 0:
                                        String content = packet.getString("msg");
                                        date = new Date(createTime);
                                        // The 14-digit yyyyMMddHHmmss form, in the device's
                                        // default time zone, orders correctly as plain text. It is
                                        // used as the conversation's lastMessage and as input to
                                        // formatMessageDate.
                                        timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                                        item = new IMMessage(AppState.myUserId, groupId, content, timestamp, 1, 3);
                                        item.chatType = chatId;
                                        item.setSendState(1);
                                        item.title = DateUtils.formatTime(date);
                                        item.width = fromId;
                                        item.duration = 2;
                                        item.expireTime = createTime;
                                        // The message is inserted first because its returned id is
                                        // needed, and the conversation id it must point to is not
                                        // known yet.
                                        item.msgId = AppState.dbHelper.insertMessage(item);
                                        AzContact settings;
                                        int chatIdR = 0;
                                        boolean isUpdate;
                                        // Conversations are found by group id and kind 3. An
                                        // existing row provides its id through sessionType, while
                                        // a new row gets its id from insertConversation below.
                                        sess = AppState.dbHelper.findConversation(groupId, 3);
                                        if (sess == null) {
                                            sess = new Conversation();
                                            isUpdate = false;
                                        } else {
                                            chatIdR = sess.sessionType;
                                            isUpdate = true;
                                        }
                                        sess.chatId = groupId;
                                        settings = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
                                        sess.title = settings == null ? "" : settings.getName() + ": " + item.content;
                                        sess.lastMessage = timestamp;
                                        sess.state = chatId;
                                        sess.sendStatus = 1;
                                        sess.position = 1;
                                        sess.visibility = 3;
                                        // The text path sets the message count to 0. The location,
                                        // sticker and media paths instead carry over the existing
                                        // count.
                                        sess.setMessageCount(0);
                                        sess.topFlag = 2;
                                        sess.syncTime = 0;
                                        // The group's name and description are copied only when
                                        // the locally stored group exists and has a non-null name.
                                        // Otherwise the conversation keeps its previous values.
                                        ContactGroup contactGroup = AppState.daoHelper.getGroup(groupId);
                                        if (contactGroup != null) {
                                            if (contactGroup.getName() != null) {
                                                sess.avatarUrl = contactGroup.getName();
                                                sess.extra = contactGroup.getDescription();
                                            }
                                        }
                                        sess.draft = SeldeNiaUtils.formatMessageDate(timestamp, AppState.appContext);
                                        if (isUpdate) {
                                            AppState.dbHelper.updateConversation(sess);
                                        } else {
                                            chatIdR = AppState.dbHelper.insertConversation(sess);
                                        }
                                        // This links the message to the conversation id obtained
                                        // above and persists the link with updateMessage.
                                        item.chatTarget = chatIdR;
                                        AppState.dbHelper.updateMessage(item);
                                        BroadcastSender.broadcastIncomingMessageSilently(item);

                                        // Only text messages notify the SDK listeners. The message
                                        // listener gets a UserProfile converted from the item, and
                                        // the call event listener gets a MediaInfo converted from
                                        // the conversation, each only when registered.
                                        if (SeldeNiaSdk.getInstance().getMessageListener() != null) {
                                            UserProfile userProfile = SeldeNiaUtils.toMessageItem(item);
                                            SeldeNiaSdk.getInstance().getMessageListener().onEntity(userProfile);
                                        }
                                        if (SeldeNiaSdk.getInstance().getCallEventListener() != null) {
                                            MediaInfo mediaInfo = SeldeNiaUtils.toSessionItem(sess);
                                            SeldeNiaSdk.getInstance().getCallEventListener().onData(mediaInfo);
                                        }

                                        break;
                                    case 1:
                                        url = packet.getString("url");
                                        // The localized photo label is passed as both content and
                                        // preview, so the conversation title becomes the sender's
                                        // name followed by that label.
                                        String image = AppState.appContext.getString(R.string.seldenia_photo_message);

                                        item = buildMessage(url, groupId, fromId,
                                                image,
                                                11,
                                                image,
                                                0,
                                                new Date(createTime),
                                                chatId, 0, msgSenderId, senderName, w, h);
                                        // buildMessage has already stored and broadcast the
                                        // message. The returned item is then handed to
                                        // callManager.handleIncomingMessage.
                                        AppState.callManager.handleIncomingMessage(item);
                                        break;
                                    case 2:
                                        url = packet.getString("url");
                                        // A missing duration defaults to 0.0. Below, the cast to
                                        // long applies to duration before multiplying, so
                                        // fractions are dropped: 3.7 seconds becomes 3, then 3000
                                        // ms.
                                        duration = packet.optDouble("duration", 0.0);
                                        String voice = AppState.appContext.getString(R.string.seldenia_voice_msg);
                                        item = buildMessage(url, groupId, fromId,
                                                SeldeNiaUtils.formatMinutesSeconds((long) duration * 1000L),
                                                12,
                                                (voice),
                                                duration,
                                                new Date(createTime),
                                                chatId, 0, msgSenderId, senderName, w, h);
                                        AppState.callManager.handleIncomingMessage(item);
                                        break;
                                    // Types 8 and 9 take the same path, stored with message type
                                    // 14 and the file name as both content and preview.
                                    case 8:
                                    case 9:
                                        url = packet.getString("url");
                                        // fileLength is required here. Its absence throws
                                        // JSONException, which skips the rest of the packet,
                                        // including the unread reset.
                                        fileLength = packet.getInteger("fileLength");
                                        file_name = packet.getString("fileName");
                                        item = buildMessage(url, groupId, fromId,
                                                file_name, 14,
                                                file_name,
                                                0,
                                                new Date(createTime),
                                                chatId, fileLength, msgSenderId, senderName, w, h);
                                        AppState.callManager.handleIncomingMessage(item);
                                        break;
                                    case 4:
                                        String addr = packet.getString("addr");
                                        String latitude = packet.getString("lat");
                                        String longitude = packet.getString("long");
                                        date = new Date(createTime);
                                        timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                                        // For a location, the address becomes the message content.
                                        // The "lat" and "long" strings are kept in localFile and
                                        // remoteUrl.
                                        item = new IMMessage(AppState.myUserId, groupId, addr, timestamp, 5, 3);
                                        item.chatType = chatId;
                                        item.localFile = latitude;
                                        item.remoteUrl = longitude;
                                        item.address = addr;
                                        item.thumbnail = "";
                                        item.setSendState(1);
                                        item.title = DateUtils.formatTime(date);
                                        item.width = AppState.myUserId;
                                        item.msgId = AppState.dbHelper.insertMessage(item);
                                        item.expireTime = createTime;
                                        item.width = AppState.myUserId;
                                        isUpdate = false;
                                        int unReadTotal = 0;

                                        // An existing conversation keeps its message count, and a
                                        // new one starts from 0.
                                        sess = AppState.dbHelper.findConversation(groupId, 3);
                                        if (sess != null) {
                                            chatIdR = sess.sessionType;
                                            unReadTotal = sess.getMessageCount();
                                            isUpdate = true;
                                        } else {
                                            chatIdR = 0;
                                            sess = new Conversation();
                                        }

                                        sess.chatId = groupId;
                                        settings = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
                                        sess.title = settings == null ? "" : settings.getName() + ": " + item.content;
                                        sess.lastMessage = timestamp;
                                        sess.state = chatId;
                                        sess.sendStatus = 1;
                                        sess.position = 5;
                                        sess.visibility = 3;
                                        sess.setMessageCount(unReadTotal);
                                        sess.syncTime = 0;
                                        // formatMessageDate runs only with an application context,
                                        // so the draft stays unset when none is available.
                                        if (AppState.appContext != null) {
                                            sess.draft = SeldeNiaUtils.formatMessageDate(timestamp, AppState.appContext);
                                        }
                                        ContactGroup temp2 = AppState.daoHelper.getGroup(groupId);
                                        if (temp2 != null) {
                                            if (temp2.getName() != null) {
                                                sess.avatarUrl = temp2.getName();
                                                sess.extra = temp2.getDescription();
                                            }
                                        }
                                        if (isUpdate) {
                                            AppState.dbHelper.updateConversation(sess);
                                        } else {
                                            chatIdR = AppState.dbHelper.insertConversation(sess);
                                        }
                                        item.chatTarget = chatIdR;
                                        AppState.dbHelper.updateMessage(item);
                                        BroadcastSender.broadcastIncomingMessageSilently(item);
                                        break;
                                    case 3:
                                        // A sticker needs both imgName and catId. Either one
                                        // missing ends handling through the JSONException catch.
                                        imgName = packet.getString("imgName");
                                        int catId = packet.getInteger("catId");
                                        date = new Date(createTime);
                                        timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                                        String emoji = AppState.appContext.getString(R.string.seldenia_emotion);
                                        item = new IMMessage(AppState.myUserId, groupId, emoji, timestamp, 9, 3);

                                        item.chatType = chatId;
                                        item.duration = 1;
                                        item.setSendState(1);
                                        item.title = DateUtils.formatTime(date);
                                        // Category 1 stickers are bundled drawables; others come from the local cache or the sticker server
                                        File stickerDir = new File(AppState.authToken + "/" + catId);
                                        File stickerFile = new File(AppState.authToken + "/" + catId + "/" + imgName);
                                        // For catId 1, the first three characters of imgName are
                                        // parsed as a 1-based index into STICKER_RES_IDS, so
                                        // "005.png" selects element 4. Otherwise the local file is
                                        // used only when it resolves inside the category directory
                                        // and exists, else the URL is stickerUrl + catId + "/" +
                                        // imgName.
                                        url = catId == 1 ? "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[Integer.valueOf(imgName.substring(0, 3)) - 1] : (isInsideDir(stickerDir, stickerFile) && stickerFile.exists() ?
                                                "file://" + AppState.authToken + "/" + catId + "/" + imgName : ApiUrls.stickerUrl + catId + "/" + imgName);
                                        item.extraType = catId;
                                        item.tag = imgName;
                                        item.width = AppState.myUserId;
                                        item.thumbnail = url;
                                        item.expireTime = createTime;

                                        // The message is inserted after the url and sticker fields
                                        // are set. The conversation id is still written in by the
                                        // update further down.
                                        item.msgId = AppState.dbHelper.insertMessage(item);
                                        isUpdate = false;
                                        int unReadTotalx = 0;
                                        sess = AppState.dbHelper.findConversation(groupId, 3);
                                        if (sess != null) {
                                            chatIdR = sess.sessionType;
                                            unReadTotalx = sess.getMessageCount();
                                            isUpdate = true;
                                        } else {
                                            chatIdR = 0;
                                            sess = new Conversation();
                                        }

                                        settings = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
                                        // As in the text path, the conversation title uses the
                                        // current user's own contact name rather than the
                                        // sender's.
                                        String title4 = settings == null ? "" : settings.getName() + ": " + item.content;

                                        sess.chatId = groupId;
                                        sess.visibility = 3;
                                        sess.title = title4;
                                        sess.lastMessage = item.localPath;
                                        sess.position = 9;
                                        sess.state = chatId;
                                        sess.sendStatus = 1;
                                        sess.draft = SeldeNiaUtils.formatMessageDate(item.localPath, AppState.appContext);
                                        sess.setMessageCount(unReadTotalx);
                                        sess.syncTime = 0;
                                        ContactGroup temp23 = AppState.daoHelper.getGroup(groupId);
                                        if (temp23 != null) {
                                            if (temp23.getName() != null) {
                                                sess.avatarUrl = temp23.getName();
                                                sess.extra = temp23.getDescription();
                                            }
                                        }

                                        if (isUpdate) {
                                            AppState.dbHelper.updateConversation(sess);
                                        } else {
                                            chatIdR = AppState.dbHelper.insertConversation(sess);
                                        }
                                        item.chatTarget = chatIdR;
                                        AppState.dbHelper.updateMessage(item);
                                        BroadcastSender.broadcastIncomingMessageSilently(item);
                                        break;
                                }
                            }
                            // This runs for every serviceType once storing completes without
                            // JSONException, including when the switch matched no type.
                            AppState.dbHelper.resetUnreadCounts(groupId, 3);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        }
    }

    /**
     * Canonical paths resolve ".." segments and links before comparing. Appending the separator
     * stops a sibling prefix from matching, such as a file under "/s/123" when the directory is
     * "/s/12". An IOException returns false, which makes the sticker path fall back to the server
     * URL.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores a media message and its attachment, updates the group conversation, and returns the
     * stored item. The attachment is inserted first so its id can go into readState. The message
     * id is then copied back into media.size before the attachment is updated, and only after that
     * are the conversation insert or update, the link and the broadcasts done.
     */
    private static IMMessage buildMessage(String url, int groupId, int fromId, String content, int imageType, String preview, double duration, Date date, int chatId, int fileLength, int msgSenderId, String senderName, String w, String h) {
        IMMessage item;
        Conversation session;

        String timestamp;


        MediaItem media = new MediaItem();
        media.height = 0;
        media.path = url;

        // The attachment's id is needed before the message exists, so the two rows can reference
        // each other.
        int chatIdR2 = AppState.dbHelper.insertAttachment(media);
        int chatIdR = 0;

        timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        item = new IMMessage(AppState.myUserId, groupId, content, timestamp, imageType, 3);
        item.readState = chatIdR2;
        item.setSendState(1);
        item.thumbnail = url;
        item.title = DateUtils.formatTime(date);
        item.progress = duration;
        item.chatType = chatId;
        item.width = fromId;
        item.offset = fileLength;
        item.pageNum = msgSenderId;
        item.linkUrl = senderName;
        item.jumpUrl = url;
        item.expireTime = date.getTime();
        item.width = AppState.myUserId;
        item.localFile = w;
        item.remoteUrl = h;
        // The chained assignment gives both the message and the attachment the new message id.
        // updateAttachmentMsg then persists it on the attachment.
        media.size = item.msgId = AppState.dbHelper.insertMessage(item);
        AppState.dbHelper.updateAttachmentMsg(media);

        AzContact settings;
        boolean isUpdate = false;
        int unReadTotal = 0;

        session = AppState.dbHelper.findConversation(groupId, 3);
        if (session != null) {
            isUpdate = true;
            chatIdR = session.sessionType;
            unReadTotal = session.getMessageCount();
        } else {
            session = new Conversation();
        }

        String title3;
        // The title is "name: preview" when the from contact is cached and named, for example
        // "Ana: Photo". Otherwise it is the preview alone.
        settings = ContactCache2.SingletonHolder.getInstance().getContactById(fromId);
        if (settings != null && settings.getName() != null) {
            title3 = settings.getName() + ": " + preview;
        } else {
            title3 = preview;
        }
        session.chatId = groupId;
        session.state = item.chatType;
        session.title = title3;
        session.lastMessage = timestamp;
        session.sendStatus = 1;
        // The conversation's position takes the message type: 11 for photo, 12 for voice and 14
        // for file.
        session.position = imageType;
        session.visibility = 3;
        // An existing conversation keeps its count, and a new one starts at 0.
        session.setMessageCount(unReadTotal);
        session.syncTime = 0;
        if (AppState.appContext != null) {
            session.draft = SeldeNiaUtils.formatMessageDate(timestamp, AppState.appContext);
        }
        ContactGroup contactGroup = AppState.daoHelper.getGroup(groupId);
        if (contactGroup != null) {

            if (contactGroup.getName() != null) {
                session.avatarUrl = contactGroup.getName();
                session.extra = contactGroup.getDescription();
            }
        }

        if (isUpdate) {
            AppState.dbHelper.updateConversation(session);
        } else {
            chatIdR = AppState.dbHelper.insertConversation(session);
        }
        item.chatTarget = chatIdR;
        AppState.dbHelper.updateMessage(item);
        BroadcastSender.broadcastIncomingMessageSilently(item);
        // Only media messages get this extra broadcastNewFileAdded after the regular
        // incoming-message broadcast.
        BroadcastSender.broadcastNewFileAdded(item);
        return item;
    }
}
