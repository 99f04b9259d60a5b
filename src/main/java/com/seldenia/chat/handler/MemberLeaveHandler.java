/*
 * Handles another member leaving the room. An uncached member id parks the packet. Otherwise every
 * ChatState contact whose state equals the leaving contact's state is removed (RoomMembersHandler
 * stores the user id there), and a member-room broadcast with action 2 is sent. Then a leave
 * notice of type 13 is added to messageList, the shared Conversation is rewritten, a notify
 * broadcast is sent, and the contact goes out in a LEAVE_ROOM intent under "member".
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

import org.json.JSONException;

public final class MemberLeaveHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        packet.parseJson();
        try {
            int memberUserId = packet.getInteger("userId");
            int roomId = packet.getInteger("room");
            String fullname = packet.getString("fullname");
            // The username is read but not kept; only the fullname is used, as the notice's
            // address.
            packet.getString("username");

            AzContact contact = null;
            if (memberUserId > 0) {
                contact = ContactCache2.SingletonHolder.getInstance().getContactById(memberUserId);
                if (contact == null) {
                    PendingPacketQueues.waitForUserInfo(memberUserId, packet);
                    return;
                }
            }

            ChatState holder = ChatState.ChatStateHolder.getInstance();
            for (int index = 0; index < holder.contacts.size(); index++) {
                // Matching goes through getState because RoomMembersHandler calls setState with
                // the member's user id, so equal states mean the same user.
                if (holder.contacts.get(index).getState() == contact.getState()) {
                    holder.contacts.remove(holder.contacts.get(index));
                }
            }
            // Sent before the notice is built, so member-list listeners update before the chat
            // message appears.
            MemberRoomBroadcaster.broadcastMemberRoom(0, 2, roomId);

            String messgage = AppState.appContext.getString(
                    R.string.seldenia_member_leave_room, contact.getName());
            Date date = new Date();
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

            IMMessage msg = new IMMessage(roomId, AppState.myUserId, messgage,
                    time, 13, 2);
            msg.address = fullname;
            // chatType comes from the shared nextId counter, keeping it distinct from every chat
            // tmpId.
            msg.chatType = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();
            msg.setSendState(1);
            msg.title = DateUtils.formatTime(date);

            // Sets the sort key addToHistory uses to place the notice.
            msg.expireTime = date.getTime();//发送时间

            ChatMessageHandler.addToHistory(msg);

            Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
            conversation.chatId = msg.toId;
            // The resource text already names the member, and the conversation title adds the
            // cached name again as a prefix.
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


            Intent intent = new Intent(NotifyAction.LEAVE_ROOM.getKey());
            intent.putExtra("member", contact);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
        } catch (JSONException e) {
            // Only JSONException is caught, so other runtime exceptions from this method reach the
            // caller.
            e.printStackTrace();
        }

    }
}
