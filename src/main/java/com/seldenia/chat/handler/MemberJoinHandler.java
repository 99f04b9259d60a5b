/*
 * Handles another member joining the room. An uncached member id parks the packet; otherwise the
 * contact is added to ChatState's member list, a join notice of type 13 is added to messageList,
 * and the shared Conversation is rewritten. Listeners then get a notify broadcast for the message,
 * a JOIN_ROOM_INFO intent with no extras and a member-room broadcast with result 0 and action 1.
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

public final class MemberJoinHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int memberUserId = packet.getInteger("userId");
            int roomId = packet.getInteger("room");
            AzContact contact = null;
            if (memberUserId > 0) {
                contact = ContactCache2.SingletonHolder.getInstance().getContactById(memberUserId);
                if (contact == null) {
                    PendingPacketQueues.waitForUserInfo(memberUserId, packet);
                    return;
                }
            }

            // Adds the member before building the notice, so listeners reacting to the broadcasts
            // below already see the member in ChatState.
            ChatState.ChatStateHolder.getInstance().addContact(contact);

            String messgage = AppState.appContext.getString(
                    R.string.seldenia_member_join_room, contact.getName());
            Date date = new Date();
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

            IMMessage msg = new IMMessage(roomId, AppState.myUserId, messgage,
                    time, 13, 2);
            // The notice's address uses the cached contact name, whereas MemberLeaveHandler uses
            // the fullname from the packet.
            msg.address = contact.getName();
            msg.chatType = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();
            msg.setSendState(1);
            msg.title = DateUtils.formatTime(date);

            // Gives the notice a sort key, so addToHistory places it by receive time among chat
            // messages.
            msg.expireTime = date.getTime();//发送时间

            ChatMessageHandler.addToHistory(msg);

            //修改会话列表状态
            Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
            conversation.chatId = msg.toId;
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

            Intent intent = new Intent(NotifyAction.JOIN_ROOM_INFO.getKey());
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

            // The result argument is fixed at 0, because this packet carries no result code.
            MemberRoomBroadcaster.broadcastMemberRoom(0, 1, roomId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
