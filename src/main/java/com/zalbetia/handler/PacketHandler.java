/*
 * Maps packet type codes to the handler that processes each incoming packet. A static initializer
 * fills the shared map with one instance per type when the class is first initialized, before any
 * lookup through it. Callers find a handler by a packet's code and call handle on it, so each
 * instance is shared by every packet of its type. None of the handlers here keep fields, so they
 * hold no state between calls. The class names often differ from the packet type they serve, for
 * example BLOCK_USER maps to TargetStatusHandler, so check this table instead of guessing from
 * names.
 */
package com.zalbetia.handler;

import com.zalbetia.f.c.transfer.ConversationReadHandler;
import com.zalbetia.f.c.transfer.FileChunkHandler;
import com.zalbetia.f.c.transfer.FileDeleteHandler;
import com.zalbetia.f.c.transfer.FileFinishHandler;
import com.zalbetia.f.c.transfer.FileStartHandler;
import com.zalbetia.f.c.transfer.HistoryMessagesHandler;
import com.zalbetia.f.c.transfer.LocationMessageHandler;
import com.zalbetia.f.c.transfer.MediaMessageHandler;
import com.zalbetia.f.c.transfer.MessageDeleteHandler;
import com.zalbetia.f.c.transfer.MessageDeliveredAckHandler;
import com.zalbetia.f.c.transfer.MessageReadAckHandler;
import com.zalbetia.f.c.transfer.MessageStatusHandler;
import com.zalbetia.f.c.transfer.MessageStatusUpdateHandler;
import com.zalbetia.f.c.transfer.StickerMessageHandler;
import com.zalbetia.f.c.transfer.TextMessageHandler;
import com.zalbetia.f.c.transfer.TimedTextMessageHandler;
import com.zalbetia.f.c.friends.ActionResultHandler;
import com.zalbetia.f.c.friends.ContactAddedHandler;
import com.zalbetia.f.c.friends.ContactRelationHandler;
import com.zalbetia.f.c.friends.ContactReloadHandler;
import com.zalbetia.f.c.friends.ContactRemoveHandler;
import com.zalbetia.f.c.friends.ContactStatusHandler;
import com.zalbetia.f.c.friends.DeleteUserHandler;
import com.zalbetia.f.c.friends.FriendBatchHandler;
import com.zalbetia.f.c.friends.FriendListHandler;
import com.zalbetia.f.c.friends.FriendListHandler2;
import com.zalbetia.f.c.friends.FriendPageHandler;
import com.zalbetia.f.c.friends.FriendRemoveHandler;
import com.zalbetia.f.c.friends.FriendSaveHandler;
import com.zalbetia.f.c.friends.FriendSyncHandler;
import com.zalbetia.f.c.friends.FriendUpdateHandler;
import com.zalbetia.f.c.friends.SetBlockTypeHandler;
import com.zalbetia.f.c.friends.TargetStatusHandler;
import com.zalbetia.f.c.friends.UserInfoHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;

import java.util.HashMap;
import java.util.Map;

public abstract class PacketHandler {
	// Handlers keyed by packet type code
	public static final Map<Short, PacketHandler> handlers = new HashMap<Short, PacketHandler>();

	/**
	 * Receives the raw packet. Each subclass calls parseBody itself before reading fields, and
	 * some subclasses, such as the ping and other-channel handlers, never parse the body at all.
	 */
	public abstract void handle(Packet msg);
	
	static {
		
		handlers.put(PacketType.LOGIN.getCode(), new LoginHandler());
		handlers.put(PacketType.PING.getCode(), new PingHandler());
		handlers.put(PacketType.MESSAGE.getCode(), new MessageStatusUpdateHandler());
		handlers.put(PacketType.HAVE_MESSAGE.getCode(), new TextMessageHandler());
		handlers.put(PacketType.ERROR_LOGGED_OTHER_CHANNEL.getCode(), new LoggedOtherChannelHandler());
		handlers.put(PacketType.MESSAGE_REPORT.getCode(), new MessageStatusHandler());
		handlers.put(PacketType.MESSAGE.getCode(), new MessageStatusUpdateHandler());

		handlers.put(PacketType.SEND_FILE_DATA.getCode(), new FileChunkHandler());
		handlers.put(PacketType.SEND_FILE_INFO.getCode(), new FileStartHandler());
		handlers.put(PacketType.FRIEND_LIST.getCode(), new FriendSyncHandler());
		handlers.put(PacketType.USER_INFO.getCode(), new UserInfoHandler());
		handlers.put(PacketType.FRIEND_LIST_DONE.getCode(), new ContactReloadHandler());
		handlers.put(PacketType.REGISTER_ACCOUNT.getCode(), new RegisterAccountHandler());
		handlers.put(PacketType.HAVE_OFFLINE_MESSAGE.getCode(), new TimedTextMessageHandler());
		handlers.put(PacketType.UPDATE_USER_INFO.getCode(), new ActionResultHandler());
		handlers.put(PacketType.CHANGE_PASSWORD.getCode(), new ChangePasswordHandler());
		handlers.put(PacketType.SEND_LOCATION.getCode(), new LocationMessageHandler());
		handlers.put(PacketType.MAKE_FRIEND.getCode(), new ContactRelationHandler());
		handlers.put(PacketType.SEND_FILE_OK.getCode(), new FileFinishHandler());
		handlers.put(PacketType.SEND_FILE_CANCEL.getCode(), new FileDeleteHandler());
		handlers.put(PacketType.VIEW_PENDDING_FRIEND.getCode(), new FriendListHandler2());
		handlers.put(PacketType.UNFRIEND.getCode(), new ContactRemoveHandler());
		handlers.put(PacketType.MAKE_FRIEND_RESPONSE_SERVER.getCode(), new ContactStatusHandler());
		handlers.put(PacketType.BLOCK_USER.getCode(), new TargetStatusHandler());
		handlers.put(PacketType.UNBLOCK_USER.getCode(), new DeleteUserHandler());
		handlers.put(PacketType.GET_RELATIONSHIP_WITH_USER.getCode(), new SetBlockTypeHandler());
		handlers.put(PacketType.LIST_LOCKED_USER.getCode(), new FriendPageHandler());
		handlers.put(PacketType.MESSAGE_STICKER.getCode(), new StickerMessageHandler());
		handlers.put(PacketType.LIST_STICKER_PACKET.getCode(), new StickerPacketHandler());
		handlers.put(PacketType.PUSH_NOTIFICATION_CURRENT_SETTING.getCode(), new PushSettingsHandler());
		handlers.put(PacketType.CHANGE_PRIVACY.getCode(), new ChangePrivacyHandler());
		handlers.put(PacketType.SCHEDULE_MESSAGE_VIEW_LIST.getCode(), new HistoryMessagesHandler());
		handlers.put(PacketType.SCHEDULE_MESSAGE_ADD.getCode(), new MessageReadAckHandler());
		handlers.put(PacketType.SCHEDULE_MESSAGE_DELETE.getCode(), new MessageDeliveredAckHandler());
		handlers.put(PacketType.SUGGEST_FRIEND.getCode(), new FriendBatchHandler());
		handlers.put(PacketType.PRESENCE_NOTIFY.getCode(), new PresenceHandler());
		handlers.put(PacketType.DELETE_MESSAGE.getCode(), new MessageDeleteHandler());
		handlers.put(PacketType.CHANGE_SERVER_TO.getCode(), new ChangeServerHandler());
		handlers.put(PacketType.VIEW_FRIEND_SUGGESTION.getCode(), new FriendUpdateHandler());
		handlers.put(PacketType.MESSAGE_FILE_URL.getCode(), new MediaMessageHandler());
		handlers.put(PacketType.CHECK_CAN_CREATE_PASSWORD.getCode(), new CheckCanCreatePasswordHandler());
		handlers.put(PacketType.CREATE_PASSWORD.getCode(), new CreatePasswordHandler());
		handlers.put(PacketType.NEW_FRIEND.getCode(), new FriendSaveHandler());
		handlers.put(PacketType.NUMBER_NOTIFICATION.getCode(), new FriendNumberHandler());
		// This entry names the FriendListHandler in this package by its full name. The single-type
		// import of com.zalbetia.f.c.friends.FriendListHandler takes precedence for the simple
		// name.
		handlers.put(PacketType.SEARCH_USER_BY_LOCATION.getCode(), new com.zalbetia.handler.FriendListHandler());
		handlers.put(PacketType.FRIEND_VIA_WIFI_LEAVE.getCode(), new FriendRemoveHandler());
		handlers.put(PacketType.FRIEND_VIA_WIFI_JOIN.getCode(), new ContactAddedHandler());
		// Here the simple name resolves to the imported
		// com.zalbetia.f.c.friends.FriendListHandler, not to the class registered for location
		// search above.
		handlers.put(PacketType.LIST_FRIEND_SAME_WIFI.getCode(), new FriendListHandler());	
		handlers.put(PacketType.DELETE_LOCATION.getCode(), new DeleteLocationHandler());
		handlers.put(PacketType.NOTIFICATION.getCode(), new NotificationHandler());
		handlers.put(PacketType.TYPING.getCode(), new ConversationReadHandler());
		handlers.put(PacketType.CHARGING_TOPUP.getCode(), new ChargingTopupHandler());
		handlers.put(PacketType.CHARGING_GET_BALANCE.getCode(), new ChargingBalanceHandler());
		handlers.put(PacketType.LIST_EXIST_CONTACT.getCode(), new ExistContactHandler());
		
	}
}
