/*
 * Handles the server's answer to this user's own join request. If this user's own contact is not
 * cached yet, the packet is parked and nothing is sent. A result of 0 posts a join notice of type
 * 13 under this user's name, rewrites the shared Conversation and sends a member-room broadcast.
 * Any result, zero or not, is then forwarded in a JOIN_ROOM_RESPONE local broadcast together with
 * roomId.
 */
package com.seldenia.chat.handler;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.broadcast.MemberRoomBroadcaster;
import com.seldenia.cache.ChatState;
import com.seldenia.cache.ContactCache2;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.PendingPacketQueues;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class JoinRoomResponseHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        new AzContact();
        try {
            int result = packet.getInteger("r");
            packet.getInteger("count").intValue();
            packet.getString("description");
            int roomId = packet.getInteger("roomId");
            packet.getString("roomName");

            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(
                    AppState.myUserId);
            // The wait here is on this user's own id, because the join notice names the user who
            // joined.
            if (contact == null) {
                PendingPacketQueues.waitForUserInfo(AppState.myUserId, packet);
                return;
            }

            // Only a zero result produces a chat message and a member-room broadcast; other codes
            // reach listeners only through the intent below.
            if (result == 0) {
                String messgage = AppState.appContext.getString(
                        R.string.seldenia_member_join_room, contact.getName());
                Date date = new Date();
                String time = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

                IMMessage msg = new IMMessage(roomId, AppState.myUserId, messgage,
                        time, 13, 2);
                // Draws from the same nextId counter as chat tmpIds, so chatType values stay
                // unique across chat messages and notices.
                msg.chatType = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();
                msg.setSendState(1);
                msg.title = DateUtils.formatTime(date);

                ChatMessageHandler.addToHistory(msg);

                //修改会话列表状态
                Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
                conversation.chatId = msg.toId;
                // The notice text already contains the name through the string resource, and the
                // conversation title prefixes it once more.
                conversation.title = contact.getName() + ": " + messgage;
                conversation.lastMessage = time;
                conversation.position = 13;
                conversation.visibility = 2;
                conversation.state = msg.chatType;
                conversation.sendStatus = 3;
                conversation.draft = SeldeNiaUtils.formatMessageDate(time, AppState.appContext);
                conversation.avatarUrl = ChatState.ChatStateHolder.getInstance().room.name;
                conversation.extra = ChatState.ChatStateHolder.getInstance().room.avatar;

                BroadcastSender.broadcastIncomingMessageNotify(msg, false);

                // The second argument is 1 on both join paths, 2 when another member leaves and 3
                // when this user leaves.
                MemberRoomBroadcaster.broadcastMemberRoom(result, 1,
                        roomId);
            }

            //进入聊天室成功／失败
            Intent intent = new Intent(NotifyAction.JOIN_ROOM_RESPONE.getKey());
            intent.putExtra("r", result);
            intent.putExtra("roomId", roomId);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);


        } catch (Exception e) {
            // A missing key or a failed lookup is printed and swallowed, so no JOIN_ROOM_RESPONE
            // intent is sent in that case.
            e.printStackTrace();
        }

    }
}
