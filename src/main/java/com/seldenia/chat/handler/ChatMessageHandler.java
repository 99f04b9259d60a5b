/*
 * Turns an incoming room chat packet into an IMMessage, places it in the shared
 * ChatRoomActivity.messageList by timestamp, rewrites the single Conversation held by ChatState
 * and broadcasts the message. handle reads the type from the nested message object: text (0),
 * sticker (3) and location (4) are built inline, while photo (1), voice (2) and file (8, 9) go
 * through createAndSendMessage. Every message gets a tmpId drawn from ChatState's nextId counter
 * and stored in chatType, which MessageSentHandler later matches against the server's
 * acknowledgement. addToHistory is public static and is also called by the join and leave
 * handlers.
 */
package com.seldenia.chat.handler;

import com.seldenia.R;
import com.seldenia.activity.ChatRoomActivity;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ChatState;
import com.seldenia.cache.ContactCache2;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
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

import org.json.JSONObject;

public final class ChatMessageHandler extends PacketHandler {

	@Override
    public final void handle(Packet packet) {
        try {
            packet.parseJson();
            // 消息唯一标识
            int tmpId = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();

            JSONObject jsonObj2 = (JSONObject) packet.getValue("message");
            int msgType = jsonObj2.getInt("type");//消息类型
            int memberUserId = packet.getInteger("userId");
            int roomId = packet.getInteger("room");
            String fullname = packet.getString("fullname");

            // A positive sender id missing from ContactCache2 parks the whole packet in
            // PendingPacketQueues and stops here. The tmpId above has already been drawn, so a
            // parked packet still advances the shared counter.
            if (memberUserId > 0
                    && ContactCache2.SingletonHolder.getInstance().getContactById(memberUserId) == null) {
                PendingPacketQueues.waitForUserInfo(memberUserId, packet);
                return;
            }
            // Types outside 0 to 4, 8 and 9 fall to default and are dropped without any message,
            // conversation change or broadcast.
            switch (msgType) {
                case 0:
                    String messgage = jsonObj2.getString("text");
                    Date date = new Date();
                    // Produces a 14-digit local-time stamp running from year down to seconds, so
                    // plain string order matches time order.
                    String time = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

                    IMMessage msg = new IMMessage(roomId, AppState.myUserId, messgage,
                            time, 2, 2);
                    // The sender's packet fullname goes into address and the sender id into width,
                    // because the message's own sender slot holds this user's id.
                    msg.address = fullname;
                    msg.chatType = tmpId;
                    msg.setSendState(1);
                    msg.duration = 3;
                    msg.title = DateUtils.formatTime(date);
                    msg.width = memberUserId;
                    // expireTime holds the receive time in milliseconds and is the sort key
                    // addToHistory uses to place the message.
                    msg.expireTime = date.getTime();//发送时间

                    // Must run before the separator check below, because that check reads the last
                    // two entries of the list after insertion.
                    addToHistory(msg);

                    // rebuild the date separators when the last two messages fall on different days
                    if (ChatRoomActivity.messageList.size() > 0) {
                        IMMessage lastMsg = ChatRoomActivity.messageList.get(ChatRoomActivity.messageList.size()
                                - 1);
                        IMMessage prevMsg = ChatRoomActivity.messageList.get(ChatRoomActivity.messageList.size()
                                - 2);
                        // Compares the date prefix of the last two entries' localPath strings; if
                        // they differ, the separators are rebuilt for the whole list.
                        if (!DateUtils.isSameDatePrefix(lastMsg.localPath, prevMsg.localPath)) {
                            // The returned list replaces the static field, so code reading
                            // messages must go through ChatRoomActivity.messageList again instead
                            // of keeping an earlier reference.
                            ChatRoomActivity.messageList = SeldeNiaUtils.insertTimeSeparators(
                                    ChatRoomActivity.messageList, 0L);
                        }
                    }

                    //修改会话列表状态
                    Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
                    // The same Conversation object is overwritten in place by every handler, so it
                    // always describes the most recent message; a field not set here keeps the
                    // value the previous message wrote.
                    conversation.chatId = msg.toId;
                    conversation.title = messgage;
                    conversation.lastMessage = time;
                    conversation.position = 2;
                    conversation.visibility = 2;
                    // state takes the tmpId so MessageSentHandler can tell whether an
                    // acknowledgement belongs to the message the conversation currently shows.
                    conversation.state = msg.chatType;
                    conversation.sendStatus = 1;
                    conversation.draft = SeldeNiaUtils.formatMessageDate(time, AppState.appContext);
                    conversation.avatarUrl = ChatState.ChatStateHolder.getInstance().room.name;
                    conversation.extra = ChatState.ChatStateHolder.getInstance().room.avatar;

                    // Broadcast last, so receivers find both the updated list and the updated
                    // conversation.
                    BroadcastSender.broadcastIncomingMessage(msg);
                    break;
                case 1:
                    String photoUrl = jsonObj2.getString("url");
                    // The localized photo label serves both as the message body and as the
                    // conversation title, since a photo has no text.
                    String title = AppState.appContext.getString(R.string.seldenia_photo_message);

                    createAndSendMessage(photoUrl, roomId, memberUserId, title,
                            11, title, 0.0,
                            new Date(), tmpId, 0, "");

                    break;
                case 2:
                    String soundUrl = jsonObj2.getString("url");
                    double duration = jsonObj2.getDouble("duration");
                    // The duration in seconds is truncated for display only: 75.6 becomes 75, then
                    // 75000 ms is passed to formatMinutesSeconds; the raw 75.6 still goes through
                    // as the duration argument.
                    long time2 = (long) duration;

                    createAndSendMessage(
                            soundUrl,
                            roomId,
                            memberUserId,
                            SeldeNiaUtils.formatMinutesSeconds(time2 * 1000L),
                            12,
                            AppState.appContext.getString(R.string.seldenia_voice_msg),
                            duration,
                            new Date(),
                            tmpId, 0, "");
                    break;
                case 3:
                    String imgName = jsonObj2.getString("imgName");
                    int catId = jsonObj2.getInt("catId");
                    Date date3 = new Date();
                    String time3 = new SimpleDateFormat("yyyyMMddHHmmss").format(date3);
                    String emationMsg = AppState.appContext.getString(R.string.seldenia_emotion);

                    IMMessage msg4 = new IMMessage(roomId, AppState.myUserId, emationMsg,
                            time3, 10, 2);
                    msg4.address = fullname;
                    msg4.chatType = tmpId;
                    msg4.duration = 3;
                    msg4.setSendState(1);
                    msg4.title = DateUtils.formatTime(date3);
                    msg4.extraType = catId;
                    msg4.tag = imgName;
                    msg4.width = memberUserId;
                    msg4.expireTime = date3.getTime();


                    String localPath2;
                    // Category 1 stickers are bundled drawables; the first three characters of
                    // imgName are read as a 1-based index, so a name starting with "007" selects
                    // STICKER_RES_IDS[6]. A name shorter than three characters or with non-digits
                    // there throws, and the catch below drops the message.
                    if (catId == 1) {
                        String prifixNum = imgName.substring(0, 3);
                        int resId2 = ApiUrls.Stickers.STICKER_RES_IDS[Integer.valueOf(
                                prifixNum).intValue() - 1];
                        localPath2 = "drawable://" + resId2;
                    } else {
                        // Other categories look for a local file under
                        // AppState.authToken/catId/imgName and fall back to the remote stickerUrl
                        // path built from the same catId and imgName.
                        File localFile2 = new File(AppState.authToken + "/" + catId + "/"
                                + imgName);
                        if (localFile2.exists()) {
                            localPath2 = "file://" + AppState.authToken + "/" + catId + "/"
                                    + imgName;
                        } else {
                            localPath2 = ApiUrls.stickerUrl + catId + "/" + imgName;
                        }
                    }
                    msg4.thumbnail = localPath2;

                    addToHistory(msg4);

                    //修改会话列表状态
                    Conversation conversation2 = ChatState.ChatStateHolder.getInstance().conversation;
                    // This branch writes chatId from roomId directly and leaves avatarUrl and
                    // extra as the previous message left them.
                    conversation2.chatId = roomId;
                    conversation2.visibility = 2;
                    conversation2.title = emationMsg;
                    conversation2.lastMessage = msg4.localPath;
                    conversation2.position = 10;
                    conversation2.state = msg4.chatType;
                    conversation2.sendStatus = 2;
                    conversation2.draft = SeldeNiaUtils.formatMessageDate(msg4.localPath, AppState.appContext);
                    conversation2.topFlag = 3;

                    BroadcastSender.broadcastIncomingMessage(msg4);
                    break;
                case 4:
                    String city = jsonObj2.getString("addr");
                    String latt = jsonObj2.getString("latt");
                    String longit = jsonObj2.getString("long");
                    Date date4 = new Date();
                    String time4 = new SimpleDateFormat("yyyyMMddHHmmss").format(date4);

                    IMMessage msg5 = new IMMessage(roomId, AppState.myUserId, city, time4,
                            6, 2);
                    msg5.address = fullname;
                    msg5.chatType = tmpId;
                    // Latitude is stored in localFile and longitude in remoteUrl; the address
                    // string serves as both body and mimeType.
                    msg5.localFile = latt;
                    msg5.remoteUrl = longit;
                    msg5.mimeType = city;
                    msg5.thumbnail = "";
                    msg5.setSendState(1);
                    msg5.duration = 3;
                    msg5.title = DateUtils.formatTime(date4);
                    msg5.width = memberUserId;
                    msg5.expireTime = date4.getTime();

                    addToHistory(msg5);

                    // Unlike the text branch, draft, avatarUrl and extra are not written here, so
                    // they keep their earlier values.
                    Conversation conversation3 = ChatState.ChatStateHolder.getInstance().conversation;
                    conversation3.chatId = roomId;
                    conversation3.title = city;
                    conversation3.lastMessage = time4;
                    conversation3.state = msg5.chatType;
                    conversation3.sendStatus = 2;
                    conversation3.position = 6;
                    conversation3.visibility = 2;


                    BroadcastSender.broadcastIncomingMessage(msg5);
                    break;
                case 8:
                // Both file types take the same path: fileName is used as body and conversation
                // title, and fileLength is passed as the offset argument.
                case 9:
                    String url2 = jsonObj2.getString("url");
                    int fileLength = jsonObj2.getInt("fileLength");
                    createAndSendMessage(url2, roomId, memberUserId,
                            jsonObj2.getString("fileName"), 15,
                            jsonObj2.getString("fileName"), 0.0, new Date(),
                            tmpId, fileLength, "");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure, such as a missing JSON key or a non-object message value, is printed
            // and the packet is dropped with no retry.
            e.printStackTrace();
        }
    }


    /**
     * Keeps messageList in ascending expireTime order. An empty list gets the message and then a
     * separator rebuild; a message not older than the last entry is appended, so ties go after
     * existing equal times; otherwise the scan walks back past larger times and inserts after the
     * first entry that is not larger. For times [100, 200, 300] and a new 250, i stops at index 1
     * and the message lands at index 2. Separators are rebuilt here only for an empty list.
     */
    public static void addToHistory(IMMessage msg) {
        if (ChatRoomActivity.messageList.size() == 0) {
            ChatRoomActivity.messageList.add(msg);
            ChatRoomActivity.messageList = SeldeNiaUtils.insertTimeSeparators(ChatRoomActivity.messageList,
                    0L);
        } else if (msg.expireTime >= ChatRoomActivity.messageList.get(ChatRoomActivity.messageList.size() - 1).expireTime) {
            ChatRoomActivity.messageList.add(msg);
        } else {
            int i = ChatRoomActivity.messageList.size() - 1;
            while (ChatRoomActivity.messageList.get(i).expireTime > msg.expireTime) {
                i--;
            }
            int insertPosition = i + 1;
            ChatRoomActivity.messageList.add(insertPosition, msg);
        }
    }

    /**
     * Builds and posts a media message for photo, voice and file types. url becomes thumbnail and
     * jumpUrl, localPath is the visible body text, title goes only to the conversation, duration
     * is stored in progress and offset carries the file length for files. It runs the same
     * addToHistory, conversation update and broadcast sequence as the inline branches, but without
     * the date-separator check and without setting draft, avatarUrl or extra.
     */
    private static IMMessage createAndSendMessage(String url, int threadId, int memberId,
                                                  String localPath, int msgType,
                                                  String title, double duration,
                                                  Date date, int tmpId, int offset,
                                                  String linkUrl) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.height = 0;
        mediaItem.path = url;

        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

        IMMessage msg = new IMMessage(threadId, AppState.myUserId, localPath, time,
                msgType, 2);
        msg.setSendState(1);
        msg.thumbnail = url;
        msg.title = DateUtils.formatTime(date);
        msg.progress = duration;
        msg.chatType = tmpId;
        msg.width = memberId;
        msg.offset = offset;
        msg.pageNum = 0;
        msg.linkUrl = linkUrl;
        msg.jumpUrl = url;
        // Sets the sort key addToHistory uses to order this message against the others.
        msg.expireTime = date.getTime();

        addToHistory(msg);

        Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
        conversation.chatId = threadId;
        conversation.state = msg.chatType;
        conversation.title = title;
        conversation.lastMessage = time;
        conversation.sendStatus = 2;
        conversation.position = msgType;
        conversation.visibility = 2;

        BroadcastSender.broadcastIncomingMessage(msg);

        return msg;
    }
}
