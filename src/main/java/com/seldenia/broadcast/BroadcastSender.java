/*
 * Turns chat, presence, call, sticker, settings and broadcast-list events into Intents and posts
 * them on the LocalBroadcastManager bound to AppState.appContext. Each method builds an Intent
 * whose action is a NotifyAction key and attaches extras under string names, which receivers must
 * read back under the same spellings. The incoming-message methods chain several posts:
 * MESSAGE_INCOME, sometimes UPDATE_NOTIFY, then broadcastConversationUpdated, and sometimes a
 * system notification through NotificationHelper. Every method reads AppState statics, so
 * AppState.appContext must be set before any call. startIncomingCall is the one method that starts
 * an activity instead of posting a broadcast.
 */
package com.seldenia.broadcast;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.activity.IncomingCallActivity;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.StickerSet;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and no instance state, and final prevents subclassing.
 */
public final class BroadcastSender {

	static String emptyString = "";

	/**
	 * Posts a PRESENCE event; lastVisitDate is stored as a long extra, so receivers must read it
	 * with a long getter.
	 */
	public static void broadcastPresence(int userId, int status, long lastVisitDate) {
		Intent intent = new Intent(NotifyAction.PRESENCE.getKey());
		intent.putExtra("userId", userId);
		intent.putExtra("status", status);
		intent.putExtra("lastVisitDate", lastVisitDate);

		// LocalBroadcastManager delivers only to receivers registered in this same process.
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Posts the message, then the badge refresh, then the conversation refresh, and finally a
	 * system notification unless a sync is running.
	 */
	public static void broadcastIncomingMessage(IMMessage msg) {

		Intent intent = new Intent(NotifyAction.MESSAGE_INCOME.getKey());
		intent.putExtra("im_message", msg);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

		// send broadcast update the number on notify screen
		Intent notifyIntent = new Intent(NotifyAction.UPDATE_NOTIFY.getKey());
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(notifyIntent);
		
		
		// Picks the other party as the conversation id: with myUserId 7, a message 7→12 gives 12
		// and a message 12→7 also gives 12. The message's msgStatus is passed as the chatType
		// argument.
		broadcastConversationUpdated((msg.fromId == AppState.myUserId ? msg.toId : msg.fromId), msg.msgStatus);

		// While AppState.isSyncing is true, messages are still broadcast to the UI but raise no
		// system notification.
		if (!AppState.isSyncing)
			NotificationHelper.notifyMessage(AppState.appContext, msg);
		
	}

	/**
	 * Same sequence as broadcastIncomingMessage, but the caller can also suppress the system
	 * notification with notify set to false.
	 */
	public static void broadcastIncomingMessageNotify(IMMessage msg, boolean notify) {

		Intent intent = new Intent(NotifyAction.MESSAGE_INCOME.getKey());
		intent.putExtra("im_message", msg);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

		// send broadcast update the number on notify screen
		Intent notifyIntent = new Intent(NotifyAction.UPDATE_NOTIFY.getKey());
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(notifyIntent);
		
		
		broadcastConversationUpdated((msg.fromId == AppState.myUserId ? msg.toId : msg.fromId), msg.msgStatus);

		// A notification is shown only when both conditions hold: not syncing and notify is true.
		if (!AppState.isSyncing && notify)
			NotificationHelper.notifyMessage(AppState.appContext, msg);
		
	}
	

	/**
	 * Posts MESSAGE_INCOME and the conversation refresh only, with no UPDATE_NOTIFY and no system
	 * notification.
	 */
	public static void broadcastIncomingMessageSilently(IMMessage msg) {

		Intent intent = new Intent(NotifyAction.MESSAGE_INCOME.getKey());
		intent.putExtra("im_message", msg);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

		broadcastConversationUpdated((msg.fromId == AppState.myUserId ? msg.toId : msg.fromId), msg.msgStatus);
		
	}

	/**
	 * Reuses the MESSAGE_SENT action with fixed result_code -4 and state -3 and no "message"
	 * extra, so MESSAGE_SENT receivers must handle that extra being absent.
	 */
	public static void broadcastSendFailed(int messageId, int userId) {

		Intent intent = new Intent(NotifyAction.MESSAGE_SENT.getKey());
		intent.putExtra("result_code", -4);
		intent.putExtra("message_id", messageId);
		intent.putExtra("userId", userId);
		intent.putExtra("state", -3);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Carries the caller's result code and state unchanged, together with the message object under
	 * "message".
	 */
	public static void broadcastMessageSent(int result, int messageId, int userId, int state, IMMessage msg) {

		Intent intent = new Intent(NotifyAction.MESSAGE_SENT.getKey());
		intent.putExtra("result_code", result);
		intent.putExtra("message_id", messageId);
		intent.putExtra("userId", userId);
		intent.putExtra("state", state);
		intent.putExtra("message", msg);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastMessageDelivered(int messageId, int userId) {

		Intent intent = new Intent(NotifyAction.MESSAGE_DELIVER.getKey());
		// Uses the key "message_id", not the "msgId" key used by the delete and download events.
		intent.putExtra("message_id", messageId); // mid
		intent.putExtra("userId", userId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Passes the raw result under the one-letter key "r".
	 */
	public static void broadcastRegister(int r) {

		Intent intent = new Intent(NotifyAction.REGISTER.getKey());
		intent.putExtra("r", r);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

	}

	public static void broadcastUserInfoUpdated(int result) {

		Intent intent = new Intent(NotifyAction.UPDATE_USER_INFO.getKey());
		intent.putExtra("result_code", result);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Carries no extras; the action alone signals the state change.
	 */
	public static void broadcastConnected() {

		Intent intent = new Intent(NotifyAction.CONNECTED.getKey());

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastDisconnected() {
		Intent intent = new Intent(NotifyAction.DICONNECTED.getKey());

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Sends the found user's id and full name; failure goes through broadcastSearchFriendFailed
	 * under a different action.
	 */
	public static void broadcastSearchFriendDone(int userId, String fullname) {

		Intent intent = new Intent(NotifyAction.SEARCH_FRIEND_DONE.getKey());
		intent.putExtra("userId", userId);
		intent.putExtra("fullname", fullname);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastSearchFriendFailed(int result) {

		Intent intent = new Intent(NotifyAction.SEARCH_FRIEND_FAIL.getKey());
		intent.putExtra("result_code", result);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

	}

	/**
	 * purpose is passed through unchanged next to the contact.
	 */
	public static void broadcastGetUserInfo(AzContact contact, int purpose) {

		Intent intent = new Intent(NotifyAction.GET_USER_INFO.getKey());
		intent.putExtra("contact", contact);
		intent.putExtra("purpose", purpose);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * The cast checks only that the list is an ArrayList at runtime; any other List implementation
	 * throws ClassCastException here, and the elements are not checked.
	 */
	public static void broadcastStickerList(List<StickerSet> listStickerSet) {

		Intent intent = new Intent(NotifyAction.LIST_STICKER.getKey());
		intent.putParcelableArrayListExtra("list_sticker", (ArrayList<? extends Parcelable>) listStickerSet);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Each of the eight flags goes into its own boolean extra, named after its parameter.
	 */
	public static void broadcastPushSettings(boolean pushNotiWall, boolean pushNotiComment, boolean pushNotiLike,
			boolean pushNotiCommentWall, boolean pushNotiFriendRequest, boolean pushNotiFriendAccepted,
			boolean pushNotiFriendRejected, boolean pushNotiCommentAfterMe) {
		Intent intent = new Intent(NotifyAction.GET_PUSH_SETTING.getKey());
		intent.putExtra("pushNotiWall", pushNotiWall);
		intent.putExtra("pushNotiComment", pushNotiComment);
		intent.putExtra("pushNotiLike", pushNotiLike);
		intent.putExtra("pushNotiCommentWall", pushNotiCommentWall);
		intent.putExtra("pushNotiFriendRequest", pushNotiFriendRequest);
		intent.putExtra("pushNotiFriendAccepted", pushNotiFriendAccepted);
		intent.putExtra("pushNotiFriendRejected", pushNotiFriendRejected);
		intent.putExtra("pushNotiCommentAfterMe", pushNotiCommentAfterMe);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastPrivacyChanged(int result) {
		Intent intent = new Intent(NotifyAction.CHANGE_PRIVACY.getKey());
		intent.putExtra("result_code", result);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Central refresh event; the incoming-message methods and broadcastMakeCallDone all end up
	 * here.
	 */
	public static void broadcastConversationUpdated(int chatId, int chatType) {
		Intent intent = new Intent(NotifyAction.UPDATE_CONVERSATION.getKey());
		intent.putExtra("chatId", chatId);
		intent.putExtra("chatType", chatType);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastMessageCancelled(int messageId, int userId) {
		Intent intent = new Intent(NotifyAction.CANCEL_MESSAGE.getKey());
		intent.putExtra("message_id", messageId); // mid
		intent.putExtra("userId", userId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastTyping(int userId) {
		Intent intent = new Intent(NotifyAction.TYPING.getKey());
		intent.putExtra("userId", userId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}
	
	/**
	 * Carries both the group and the typing user, while broadcastTyping carries only the user.
	 */
	public static void broadcastGroupTyping(int groupId, int userId) {
		Intent intent = new Intent(NotifyAction.GROUP_TYPING.getKey());
		intent.putExtra("userId", userId);
		intent.putExtra("groupId", groupId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Sets sendDelete to false explicitly.
	 */
	public static void broadcastMessageDeleted(int msgId) {

		Intent intent = new Intent(NotifyAction.DELETE_MESSAGE.getKey());
		intent.putExtra("msgId", msgId);
		intent.putExtra("sendDelete", false);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

	}

	/**
	 * Uses the same action as broadcastMessageDeleted but omits "sendDelete", so receivers get
	 * whatever default they pass to getBooleanExtra.
	 */
	public static void broadcastMessageDeletedLocally(int msgId) {

		Intent intent = new Intent(NotifyAction.DELETE_MESSAGE.getKey());
		intent.putExtra("msgId", msgId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

	}

	/**
	 * downloaded is passed as an int extra next to the message id.
	 */
	public static void broadcastDownloadComplete(int msgId, int downloaded) {
		Intent intent = new Intent(NotifyAction.DOWNLOAD_COMPLETE.getKey());
		intent.putExtra("msgId", msgId);
		intent.putExtra("downloaded", downloaded);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

	}

	/**
	 * Starts IncomingCallActivity directly instead of broadcasting; extra keys here ("call_id",
	 * "relayServerPort", "call_signature") differ from the call broadcasts' "callId".
	 */
	public static void startIncomingCall(int userId, int callId, String relayServer, int relayPort, String signature) {

		Intent intent = new Intent(AppState.appContext, IncomingCallActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("call_id", callId);
		intent.putExtra("relayServer", relayServer);
		intent.putExtra("relayServerPort", relayPort);
		intent.putExtra("call_signature", signature);

		// Needed because the activity is started from the application context, and Android rejects
		// startActivity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		AppState.appContext.startActivity(intent);

	}

	/**
	 * Status changes and timer ticks share the CHANGE_CALL_STATUS action; only the tick sets
	 * "isTimer".
	 */
	public static void broadcastCallStatusChanged(int callId, int status) {
		Intent intent = new Intent(NotifyAction.CHANGE_CALL_STATUS.getKey());
		intent.putExtra("callId", callId);
		intent.putExtra("status", status);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastCallTimerTick(int callId) {
		Intent intent = new Intent(NotifyAction.CHANGE_CALL_STATUS.getKey());
		intent.putExtra("callId", callId);
		// The tick always reports the fixed status 200, so receivers must check "isTimer" to tell
		// a tick from a real status change.
		intent.putExtra("status", 200);
		intent.putExtra("isTimer", true);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Same three posts as broadcastIncomingMessage, but it never raises a system notification,
	 * whatever the sync state.
	 */
	public static void broadcastIncomingMessageUpdated(IMMessage msg) {
		Intent intent = new Intent(NotifyAction.MESSAGE_INCOME.getKey());
		intent.putExtra("im_message", msg);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

		// send broadcast update the number on notify screen
		Intent notifyIntent = new Intent(NotifyAction.UPDATE_NOTIFY.getKey());
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(notifyIntent);
		
		broadcastConversationUpdated((msg.fromId == AppState.myUserId ? msg.toId : msg.fromId), msg.msgStatus);
	}
	
	public static void broadcastMakeCallDone(IMMessage msg) {
		// The conversation refresh is posted before DONE_MAKE_CALL, so receivers get the two
		// events in that order.
		broadcastConversationUpdated((msg.fromId == AppState.myUserId ? msg.toId : msg.fromId), msg.msgStatus);

		Intent intent = new Intent(NotifyAction.DONE_MAKE_CALL.getKey());
		intent.putExtra("im_message", msg);
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastUserIdsByUserName(ArrayList<AzContact> listContacts) {
		Intent intent = new Intent(NotifyAction.LIST_USER_ID_BY_USER_NAME.getKey());
		// ArrayList<AzContact> matches putParcelableArrayListExtra directly, so no cast is needed.
		intent.putParcelableArrayListExtra("contacts", listContacts);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Forwards the SIP reply code unchanged with the call id.
	 */
	public static void broadcastCalloutSipReply(int callId, int code) {
		Intent intent = new Intent(NotifyAction.CALLOUT_USER_SIP_REPLY.getKey());
		intent.putExtra("callId", callId);
		intent.putExtra("code", code);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastCalloutAnswered(int callId) {
		Intent intent = new Intent(NotifyAction.CALLOUT_USER_ANSWER.getKey());
		intent.putExtra("callId", callId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastCalloutEnded(int callId) {
		Intent intent = new Intent(NotifyAction.CALLOUT_END_CALL.getKey());
		intent.putExtra("callId", callId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Carries only the call id; the action alone identifies the event.
	 */
	public static void broadcastCalloutBalanceFree(int callId) {
		Intent intent = new Intent(NotifyAction.CALL_OUT_BALANCE_FREE.getKey());
		intent.putExtra("callId", callId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Like broadcastRegister, reports its result under the key "r".
	 */
	public static void broadcastAuthenticated(int r) {
		Intent intent = new Intent(NotifyAction.AUTHENDICATE.getKey());
		intent.putExtra("r", r);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}
	
	/**
	 * Carries no extras.
	 */
	public static void broadcastAppStatus() {
		Intent intent = new Intent(NotifyAction.APP_STATUS.getKey());
		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastConversationList(ArrayList<Conversation> conversations) {

		Intent intent = new Intent(NotifyAction.GET_LIST_CONVERSATION.getKey());
		// No Intent overload takes a list of Conversation, so this resolves to putExtra(String,
		// Serializable), and receivers must read it with getSerializableExtra.
		intent.putExtra("conversations", conversations);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Both lists go in as Serializable extras; maxCreated is a long and done is an int, so
	 * receivers must use the matching getters.
	 */
	public static void broadcastOnePageMessages(int conversationId, ArrayList<IMMessage> msgs,
			ArrayList<IMMessage> unReadMessages, long maxCreated, int done) {

		Intent intent = new Intent(NotifyAction.UPDATE_ONE_PAGE_MESSAGE.getKey());
		intent.putExtra("conversationId", conversationId);
		intent.putExtra("messages", msgs);
		intent.putExtra("unReadMessages", unReadMessages);
		intent.putExtra("maxCreated", maxCreated);
		intent.putExtra("done", done);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastOnePageFiles(ArrayList<IMMessage> msgs) {
		Intent intent = new Intent(NotifyAction.UPDATE_ONE_PAGE_FILE.getKey());
		intent.putExtra("messages", msgs);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Reuses UPDATE_CONVERSATION but stores the id under "userId" instead of "chatId" and sets
	 * "isDelete", so receivers must check "isDelete" to know which key holds the id.
	 */
	public static void broadcastConversationDeleted(int userId, int chatType) {
		Intent intent = new Intent(NotifyAction.UPDATE_CONVERSATION.getKey());
		intent.putExtra("userId", userId);
		intent.putExtra("chatType", chatType);
		intent.putExtra("isDelete", true);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

	}

	public static void broadcastNewFileAdded(IMMessage message) {

		Intent intent = new Intent(NotifyAction.ADD_NEW_FILE.getKey());
		intent.putExtra("message", message);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Sends the result "r" with the chat id, the add-or-remove value and the type, all as ints.
	 */
	public static void broadcastFavoriteRefreshed(int r, int chatId, int addOrRemove, int type) {

		Intent intent = new Intent(NotifyAction.REFESH_FAVORITE.getKey());
		intent.putExtra("chatId", chatId);
		intent.putExtra("addOrRemove", addOrRemove);
		intent.putExtra("type", type);
		intent.putExtra("r", r);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	

	/**
	 * Always reports "r" as 0 alongside the new broadcast id.
	 */
	public static void broadcastBroadcastCreated(int broadcastId) {
		Intent intent = new Intent(NotifyAction.CREATE_BROADCAST.getKey());
		intent.putExtra("broadcast_id", broadcastId);
		intent.putExtra("r", 0);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * No extras; receivers must reload the list themselves.
	 */
	public static void broadcastBroadcastList() {
		Intent intent = new Intent(NotifyAction.BROADCAST_LIST.getKey());

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastBroadcastInfoEdited(int r, int broadcastId, String name) {
		Intent intent = new Intent(NotifyAction.EDIT_INFO_BROADCAST.getKey());
		intent.putExtra("r", r);
		intent.putExtra("broadcast_id", broadcastId);
		intent.putExtra("name", name);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Builds the same MESSAGE_SENT intent with the same five extras as broadcastMessageSent.
	 */
	public static void broadcastMessageSentWithResult(int result, int messageId,
			int userId, int state, IMMessage msg) {
		Intent intent = new Intent(NotifyAction.MESSAGE_SENT.getKey());
		intent.putExtra("result_code", result);
		intent.putExtra("message_id", messageId);
		intent.putExtra("userId", userId);
		intent.putExtra("state", state);
		intent.putExtra("message", msg);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
		
	}

	/**
	 * The id is stored under "groupId", although the other broadcast-list events use
	 * "broadcast_id".
	 */
	public static void broadcastMemberRemoved(int groupId) {
		Intent intent = new Intent(NotifyAction.REMOVE_MEMBER_BROADCAST.getKey());
		intent.putExtra("groupId", groupId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	public static void broadcastMemberAdded(int r) {
		Intent intent = new Intent(NotifyAction.ADD_MEMBER_BROADCAST.getKey());
		intent.putExtra("r", r);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

	/**
	 * Reports result and id under the same keys as broadcastBroadcastInfoEdited.
	 */
	public static void broadcastBroadcastDeleted(int result, int broadcastId) {
		Intent intent = new Intent(NotifyAction.DELETE_BROADCAST.getKey());
		intent.putExtra("r", result);
		intent.putExtra("broadcast_id", broadcastId);

		LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
		
	}

	/**
	 * Reports the plug state as a boolean under "plugged".
	 */
	public static void broadcastHeadsetPlugged(boolean isHeadsetPlugged) {
		Intent intent = new Intent(NotifyAction.HEADSET.getKey());
		intent.putExtra("plugged", isHeadsetPlugged);

	    LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
	}

}
