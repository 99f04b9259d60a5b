/*
 * Holds the single table that maps each service-type code to the handler object for packets of
 * that type, and declares handle as the method every handler implements. The static initializer
 * fills the table once, when the class is first initialized. Each entry holds a single instance
 * rather than one per packet. The handlers in this document that read a packet's content call
 * packet.parseJson before reading values, then act through caches, the database, broadcasts or the
 * packet sender.
 */
package com.seldenia.chat.sync;

import com.seldenia.chat.message.AckHandler;
import com.seldenia.chat.message.BroadcastMembersHandler;
import com.seldenia.chat.message.BroadcastRequest;
import com.seldenia.chat.message.CreateBroadcastHandler;
import com.seldenia.chat.message.MessageReceiveHandler;
import com.seldenia.chat.message.SyncBroadcastListHandler;
import com.seldenia.chat.message.UpdateStatusHandler;
import com.seldenia.chat.handle.call.CallBusyHandler;
import com.seldenia.chat.handle.call.CallCancelHandler;
import com.seldenia.chat.handle.call.CallChargingErrorHandler;
import com.seldenia.chat.handle.call.CallDeclineHandler;
import com.seldenia.chat.handle.call.CallHangupHandler;
import com.seldenia.chat.handle.call.CallInviteHandler;
import com.seldenia.chat.handle.call.CallRestartHandler;
import com.seldenia.chat.handle.call.CallStatusHandler;
import com.seldenia.chat.handle.call.ContactCallInviteHandler;
import com.seldenia.chat.handle.call.RtpInfoHandler;
import com.seldenia.chat.handle.call.RtpInfoRetryHandler;
import com.seldenia.chat.handle.ChatMessageHandler;
import com.seldenia.chat.handle.CreateGroupHandler;
import com.seldenia.chat.handle.GroupCreatedHandler;
import com.seldenia.chat.handle.GroupInfoUpdateHandler;
import com.seldenia.chat.handle.GroupInviteHandler;
import com.seldenia.chat.handle.GroupInviteHandler2;
import com.seldenia.chat.handle.GroupJoinHandler;
import com.seldenia.chat.handle.GroupLeaveHandler;
import com.seldenia.chat.handle.GroupListSyncHandler;
import com.seldenia.chat.handle.GroupMemberLeaveHandler;
import com.seldenia.chat.handle.GroupMessageDeleteHandler;
import com.seldenia.chat.handle.GroupRenameHandler;
import com.seldenia.chat.handle.GroupSyncHandler;
import com.seldenia.chat.handle.MessageDeliverHandler;
import com.seldenia.chat.handle.MessageReadHandler;
import com.seldenia.chat.handle.NoOpHandler;
import com.seldenia.chat.handle.ReceivedMessageHandler;
import com.seldenia.chat.handle.SyncGroupListHandler;
import com.seldenia.chat.handler.JoinRoomResponseHandler;
import com.seldenia.chat.handler.LeaveRoomResponseHandler;
import com.seldenia.chat.handler.LoadRoomHandler;
import com.seldenia.chat.handler.MemberJoinHandler;
import com.seldenia.chat.handler.MemberLeaveHandler;
import com.seldenia.chat.handler.MessageSentHandler;
import com.seldenia.chat.handler.RoomMembersHandler;
import com.seldenia.chat.sync.call.CallErrorHandler;
import com.seldenia.chat.sync.call.CallIceHandler;
import com.seldenia.chat.sync.call.CallSignalHandler;
import com.seldenia.chat.sync.call.CallResponseHandler;
import com.seldenia.chat.sync.contact.UserBlockedHandler;
import com.seldenia.chat.sync.contact.FriendListHandler;
import com.seldenia.chat.sync.contact.BlockTypeHandler;
import com.seldenia.chat.sync.contact.UserUnblockedHandler;
import com.seldenia.chat.sync.contact.UserInfoUpdateHandler;
import com.seldenia.chat.sync.contact.UserInfoHandler;
import com.seldenia.message.handler.ChatReadHandler;
import com.seldenia.message.handler.ClearUnreadHandler;
import com.seldenia.message.handler.DeleteMessageHandler;
import com.seldenia.message.handler.EmotionMessageHandler;
import com.seldenia.message.handler.LocationMessageHandler;
import com.seldenia.message.handler.MediaMessageHandler;
import com.seldenia.message.handler.MessageAckHandler;
import com.seldenia.message.handler.MessageStatusHandler;
import com.seldenia.message.handler.MessageStatusHandler2;
import com.seldenia.message.handler.PeerMessageHandler;
import com.seldenia.message.handler.PushDispatchHandler;
import com.seldenia.message.handler.ReceiveMessageHandler;
import com.seldenia.message.handler.TextMessageHandler;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses are stored as single instances in the table, so any field they declare is shared
 * across packets of their type rather than reset per call.
 */
public abstract class PacketHandler {

    /**
     * Keyed by the short code of each ServiceType. HashMap.get returns null for a code with no
     * entry, and a repeated key keeps only the handler put last.
     */
    public static final Map<Short, PacketHandler> handlers = new HashMap<>();

    static {
        // Handlers named without a package, such as PingHandler and LoginResponseHandler, come
        // from this same package because they are not imported. Creating them here initializes
        // their classes while PacketHandler's own initialization is still running, so a subclass
        // static initializer that read this map would see it only partly filled.
        handlers.put(ServiceType.PING.code, new PingHandler());
        handlers.put(ServiceType.AUTHENTICATION.code, new LoginResponseHandler());
        handlers.put(ServiceType.CALL_STATUS_CHANGE.code, new CallStatusHandler());
        handlers.put(ServiceType.CALL_INVITE.code, new CallInviteHandler());
        handlers.put(ServiceType.CALL_RINGBACK_TONE.code, new RtpInfoHandler());
        // Each put pairs a code with a new instance, so changing which class handles a code means
        // editing only these lines.
        handlers.put(ServiceType.MESSAGE.code, new MessageAckHandler());
        handlers.put(ServiceType.HAVE_MESSAGE.code, new ReceiveMessageHandler());
        handlers.put(ServiceType.MESSAGE_REPORT.code, new MessageStatusHandler2());
        handlers.put(ServiceType.REGISTER_PUSH_NOTIFICATION_RESPONSE.code, new RegisterPushNotificationResponseHandler());
        handlers.put(ServiceType.REGISTER_ACCOUNT.code, new RegisterAccountHandler());
        handlers.put(ServiceType.HAVE_OFFLINE_MESSAGE.code, new TextMessageHandler());
        handlers.put(ServiceType.UPDATE_USER_INFO.code, new UserInfoUpdateHandler());
        handlers.put(ServiceType.SEND_LOCATION.code, new LocationMessageHandler());
        handlers.put(ServiceType.BLOCK_USER.code, new UserBlockedHandler());
        handlers.put(ServiceType.UNBLOCK_USER.code, new UserUnblockedHandler());
        handlers.put(ServiceType.GET_RELATIONSHIP_WITH_USER.code, new BlockTypeHandler());
        handlers.put(ServiceType.MESSAGE_STICKER.code, new EmotionMessageHandler());
        handlers.put(ServiceType.LIST_STICKER_PACKET.code, new ListStickerPacketHandler());
        handlers.put(ServiceType.PUSH_NOTIFICATION_CURRENT_SETTING.code, new PushSettingsHandler());
        handlers.put(ServiceType.CHANGE_PRIVACY.code, new ResultCodeHandler());
        handlers.put(ServiceType.DELETE_MESSAGE.code, new DeleteMessageHandler());
        handlers.put(ServiceType.CHANGE_SERVER_TO.code, new ServerAddressHandler());
        handlers.put(ServiceType.MESSAGE_FILE_URL.code, new MediaMessageHandler());
        handlers.put(ServiceType.TYPING.code, new ClearUnreadHandler());
        // Both user-info lookups, by username and by user id, have their own handler, and each
        // reads a purpose code from the packet to decide what the reply updates.
        handlers.put(ServiceType.LIST_USERINFO_BY_USERNAME.code, new ListUserInfoByUsernameHandler());
        handlers.put(ServiceType.LIST_USERINFO_BY_USERID.code, new ListUserInfoByUserIdHandler());
        //GROUP
        handlers.put(ServiceType.MAKE_CHAT_GROUP.code, new GroupCreatedHandler());
        handlers.put(ServiceType.MAKE_CHAT_GROUP_NOTIFICATION.code, new CreateGroupHandler());
        handlers.put(ServiceType.HAVE_MESSAGE_CHAT_GROUP.code, new ReceivedMessageHandler());
        handlers.put(ServiceType.MESSAGE_CHAT_GROUP.code, new MessageReadHandler());
        handlers.put(ServiceType.MESSAGE_CHAT_GROUP_REPORT.code, new MessageDeliverHandler());
        handlers.put(ServiceType.INVITE_CHAT_GROUP.code, new GroupInviteHandler());
        handlers.put(ServiceType.INVITE_CHAT_GROUP_NOTIFICATION.code, new GroupInviteHandler2());
        // GroupSyncHandler serves this code and the next through two separate instances.
        handlers.put(ServiceType.CHAT_GROUP_INFO.code, new GroupSyncHandler());
        handlers.put(ServiceType.GROUP_INFO_2.code, new GroupSyncHandler());
        handlers.put(ServiceType.GET_LIST_CHAT_GROUP.code, new GroupListSyncHandler());
        // NoOpHandler is registered again for CHANGE_PASSWORD, as a separate instance.
        handlers.put(ServiceType.LEAVE_CHAT_GROUP.code, new NoOpHandler());
        handlers.put(ServiceType.LEAVE_CHAT_GROUP_NOTIFICATION.code, new GroupLeaveHandler());
        handlers.put(ServiceType.CHAT_GROUP_RENAME.code, new GroupInfoUpdateHandler());
        handlers.put(ServiceType.CHAT_GROUP_RENAME_NOTIFICATION.code, new GroupRenameHandler());
        handlers.put(ServiceType.CHAT_GROUP_CANCEL_MESSAGE.code, new GroupMessageDeleteHandler());
        handlers.put(ServiceType.CHAT_GROUP_TYPING.code, new GroupMemberLeaveHandler());

        // These two codes use handlers from the contact subpackage.
        handlers.put(ServiceType.USER_INFO.code, new UserInfoHandler());
        handlers.put(ServiceType.LIST_LOCKED_USER.code, new FriendListHandler());

        //CALL OUT
        handlers.put(ServiceType.CALLOUT_INVITE.code, new ContactCallInviteHandler());
        // The call-out codes map to handlers in the handle.call package; the WebRTC codes further
        // down use same-named classes from sync.call.
        handlers.put(ServiceType.CALLOUT_INVITE_RESPONSE.code, new RtpInfoRetryHandler());
        handlers.put(ServiceType.CALLOUT_USER_ANSWER.code, new CallDeclineHandler());
        handlers.put(ServiceType.CALLOUT_USER_SIP_REPLY.code, new CallHangupHandler());
        handlers.put(ServiceType.CALLOUT_USER_END_CALL.code, new CallBusyHandler());
        handlers.put(ServiceType.CALLOUT_BALANCE_FREE.code, new CallCancelHandler());
        handlers.put(ServiceType.CALL_STATUS_CHANGE_FROM_ME.code, new CallChargingErrorHandler());
        handlers.put(ServiceType.CALL_STREAM_CONTROL.code, new CallRestartHandler());

        //LIST_CONVERSATION
        handlers.put(ServiceType.LIST_MODIFIED_CONVERSATIONS.code, new ConversationListProcessor());
        // ConversationListProcessor, registered just above, is also used directly by handlers in
        // this document: ListUserInfoByUserIdHandler removes entries from its pendingChats and
        // SeenMessagesHandler calls its mapChatType.
        handlers.put(ServiceType.LIST_MODIFIED_FILES.code, new MessageListHandler());
        handlers.put(ServiceType.LIST_MODIFIED_MESSAGES.code, new MessageSyncHandler());
        handlers.put(ServiceType.LIST_UNREAD_MESSAGES.code, new ImmediateSyncHandler());

        //MESSAGE_FROM_ME,
        handlers.put(ServiceType.MESSAGE_FROM_ME.code, new PeerMessageHandler());
        handlers.put(ServiceType.MESSAGE_FROM_ME_JSON.code, new PushDispatchHandler());
        handlers.put(ServiceType.MESSAGE_GROUP_FROM_ME.code, new ChatMessageHandler());

        //DELIVERED_MESSAGES,
        handlers.put(ServiceType.DELIVERED_MESSAGES.code, new MessageStatusHandler());
        //SEEN_MESSAGES,
        handlers.put(ServiceType.SEEN_MESSAGES.code, new SeenMessagesHandler());
        //DELETE_CLOUD_MESSAGE,
        handlers.put(ServiceType.DELETE_CLOUD_MESSAGE.code, new MessageRemoveHandler());
        //DELETE_CLOUD_CONVERSATION,
        handlers.put(ServiceType.DELETE_CLOUD_CONVERSATION.code, new ChatRemoveHandler());
        //SEEN_MESSAGE,
        handlers.put(ServiceType.SEEN_MESSAGE.code, new ChatReadHandler());
        //EDIT_FAVORITE_CONVERSATION
        handlers.put(ServiceType.EDIT_FAVORITE_CONVERSATION.code, new ConversationUpdateHandler());

        //CHARGING_GET_BALANCE
        handlers.put(ServiceType.CHARGING_GET_BALANCE.code, new BalanceHandler());
        handlers.put(ServiceType.CHARGING_TOPUP.code, new UnreadCountHandler());
        handlers.put(ServiceType.CHANGE_PASSWORD.code, new NoOpHandler());

        //WEBRTC
        handlers.put(ServiceType.WEBRTC_CALL_INVITE.code, new com.seldenia.chat.sync.call.CallInviteHandler());
        // Where a WebRTC handler's simple name is already taken by an import from handle.call, the
        // class is written fully qualified, as for the invite, status and cancel handlers.
        handlers.put(ServiceType.WEBRTC_CALL_STATUS_CHANGE.code, new CallResponseHandler());
        handlers.put(ServiceType.WEBRTC_CALL_DATA.code, new CallSignalHandler());
        handlers.put(ServiceType.CALLOUT_WEBRTC_INFO.code, new CallIceHandler());
        handlers.put(ServiceType.CALLOUT_WEBRTC_STATUS_CHANGE.code, new com.seldenia.chat.sync.call.CallStatusHandler());
        handlers.put(ServiceType.CALLOUT_WEBRTC_ERROR.code, new CallErrorHandler());
        handlers.put(ServiceType.WEBRTC_CALL_STATUS_CHANGE_FROM_ME.code, new com.seldenia.chat.sync.call.CallCancelHandler());

        //ROOM
        handlers.put(ServiceType.LIST_ROOM.code, new LoadRoomHandler());
        // The room handlers all come from the chat.handler package.
        handlers.put(ServiceType.JOIN_ROOM_RESPONSE.code, new JoinRoomResponseHandler());
        handlers.put(ServiceType.ROOM_MEMBERS.code, new RoomMembersHandler());
        handlers.put(ServiceType.JOIN_ROOM.code, new MemberJoinHandler());
        handlers.put(ServiceType.LEAVE_ROOM_RESPONSE.code, new LeaveRoomResponseHandler());
        handlers.put(ServiceType.LEAVE_ROOM.code, new MemberLeaveHandler());

        handlers.put(ServiceType.MESSAGE_ROOM.code, new MessageSentHandler());
        // Fully qualified because the simple name ChatMessageHandler is already imported from
        // chat.handle for MESSAGE_GROUP_FROM_ME.
        handlers.put(ServiceType.HAVE_MESSAGE_ROOM.code, new com.seldenia.chat.handler.ChatMessageHandler());

        //BROADCAST
        handlers.put(ServiceType.CHAT_BROADCAST_CREATE_LIST.code, new CreateBroadcastHandler());
        // The broadcast-list handlers come from the chat.message package.
        handlers.put(ServiceType.CHAT_BROADCAST_GET_LIST.code, new SyncBroadcastListHandler());
        handlers.put(ServiceType.CHAT_BROADCAST_EDIT_LIST.code, new BroadcastMembersHandler());
        handlers.put(ServiceType.MESSAGE_BROADCAST.code, new AckHandler());
        handlers.put(ServiceType.HAVE_MESSAGE_BROADCAST.code, new MessageReceiveHandler());
        handlers.put(ServiceType.CHAT_BROADCAST_DELETE_LIST.code, new UpdateStatusHandler());
        handlers.put(ServiceType.CHAT_BROADCAST_GET_MESSAGES.code, new BroadcastRequest());


        //PUBLIC GROUP
        handlers.put(ServiceType.CHAT_GROUP_GET_LIST_PUBLIC.code, new SyncGroupListHandler());
        handlers.put(ServiceType.CHAT_GROUP_JOIN_PUBLIC.code, new GroupJoinHandler());

    }

    /**
     * Receives the packet whose service-type code selected this handler. Each handler here decides
     * itself whether to parse the JSON; PingHandler never does.
     */
    public abstract void handle(Packet packet);
}
