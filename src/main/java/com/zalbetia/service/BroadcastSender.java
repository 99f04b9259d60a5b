/*
 * Publishes app-internal events. Each static method puts one NotifyAction's action name, plus the
 * values passed in as named extras, into an Intent. It hands that Intent to the
 * LocalBroadcastManager tied to AppState.appContext, so receivers registered in this process for
 * that action get it. Every method returns void, and receivers run later when
 * LocalBroadcastManager delivers its queue, not inside the call. AppState.appContext must be set
 * before any method runs, since each send fetches the manager through it. An incoming message also
 * triggers a second, bare broadcast and possibly a system notification, and stopServices closes
 * the master connection before it announces the teardown.
 */
package com.zalbetia.service;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.StickerSet;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.net.SlaveServerHandler;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;

import java.util.ArrayList;
import java.util.List;

public class BroadcastSender {
	static String emptyString = "";
	
	/**
	 * Carries no extras, so a receiver learns only that the event happened.
	 */
	public static void sendLoginSuccess(){
		final Intent intent = new Intent(NotifyAction.LOGIN_SUCESS
				.getActionName());
		// getInstance returns the one process-wide manager for the application context, so
		// fetching it on every call yields the same instance each time.
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * The result code arrives as a String and is stored under "text", not under the int
	 * "result_code" key used elsewhere, so receivers must read it with getStringExtra("text").
	 */
	public static void sendLoginFail(String resultCode){
		final Intent intent = new Intent(NotifyAction.LOGIN_FAIL
				.getActionName());
		intent.putExtra("text", resultCode);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendLoadFriend(){
		final Intent intent = new Intent(NotifyAction.LOAD_FRIEND.getActionName());
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Receivers must read "userId" as an int and "rfgrouplist" as a boolean; a Bundle getter of
	 * the wrong type returns its default instead of the sent value.
	 */
	public static void sendUpdateInfo(int userId, boolean rfgrouplist){
		final Intent intent = new Intent(NotifyAction.UPDATE_INFO.getActionName());
		intent.putExtra("userId", userId);
		intent.putExtra("rfgrouplist", rfgrouplist);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * The status int is forwarded unchecked, so any range or meaning it has comes from the caller.
	 */
	public static void sendPresence(int userId, int status){
		final Intent intent = new Intent(NotifyAction.PRESENCE.getActionName());
		intent.putExtra("userId", userId);
		intent.putExtra("status", status);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Fans one incoming message out in three steps: the message under "im_message", then a bare
	 * UPDATE_NOTIFY broadcast, then a system notification only when AppState.isConnected is false.
	 */
	public static void sendMessageIncome(IMMessage im_message){
		final Intent intent = new Intent(NotifyAction.MESSAGE_INCOME.getActionName());
		intent.putExtra("im_message", im_message);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
		
		// Reuses the manager fetched above and carries no extras; it is queued after
		// MESSAGE_INCOME, so that broadcast is already pending when this one is added.
		final Intent intent2 = new Intent(NotifyAction.UPDATE_NOTIFY.getActionName());
		bm.sendBroadcast(intent2);
		
		// Both broadcasts go out whatever this flag is; the flag decides only whether
		// NotificationHelper also posts for the same message.
		if(!AppState.isConnected)
		{
			NotificationHelper
				.notifyMessage(AppState.appContext,im_message);
		}
	}
	
	/**
	 * All four values are ints; message_id together with userId names the message whose send
	 * result and state this reports.
	 */
	public static void sendMessageSent(int result_code, int message_id, int userId, int state){
		final Intent intent = new Intent(NotifyAction.MESSAGE_SENT.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("message_id", message_id);
		intent.putExtra("userId", userId);
		intent.putExtra("state", state);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Carries only the two identifiers, with no result code or state, unlike sendMessageSent.
	 */
	public static void sendMessageDeliver(int message_id, int userId){
		Intent intent=new Intent(NotifyAction.MESSAGE_DELIVER.getActionName());
		intent.putExtra("message_id", message_id);
		intent.putExtra("userId", userId);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * The result is stored under the one-letter key "r" exactly as given, with no mapping.
	 */
	public static void sendRegister(int r){
		final Intent intent = new Intent(NotifyAction.REGISTER.getActionName());
		intent.putExtra("r", r);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendUpdateUserInfo(int result_code){
		final Intent intent = new Intent(NotifyAction.UPDATE_USER_INFO.getActionName());
		intent.putExtra("result_code", result_code);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Same shape as sendUpdateUserInfo: one int under "result_code", so receivers tell the two
	 * apart only by action.
	 */
	public static void sendChangePassword(int result_code){
		final Intent intent = new Intent(NotifyAction.CHANGE_PASSWORD.getActionName());
		intent.putExtra("result_code", result_code);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendConnected(){
		final Intent intent = new Intent(NotifyAction.CONNECTED.getActionName());
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * fullname is stored as given; if it is null, getStringExtra("fullname") returns null on the
	 * receiving side.
	 */
	public static void sendSearchFriendDone(int userId, String fullname){
		final Intent intent = new Intent(NotifyAction.SEARCH_FRIEND_DONE.getActionName());
		intent.putExtra("userId", userId);
		intent.putExtra("fullname", fullname);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Success and failure of a friend request use separate actions with the same "result_code" and
	 * "userId" extras, so a receiver registered for both must branch on the intent's action.
	 */
	public static void sendMakeFriendDone(int result_code, int userId){
		final Intent intent = new Intent(NotifyAction.MAKE_FRIEND_DONE.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("userId", userId);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendSearchFriendFail(int result_code){
		final Intent intent = new Intent(NotifyAction.SEARCH_FRIEND_FAIL.getActionName());
		intent.putExtra("result_code", result_code);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendMakeFriendFail(int result_code, int userId){
		final Intent intent = new Intent(NotifyAction.MAKE_FRIEND_FAIL.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("userId", userId);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Precondition: users must be an ArrayList of Parcelable elements at runtime; another List
	 * type fails the cast below with ClassCastException before anything is sent.
	 */
	public static void sendLoadFriendRequest(int request_type, List<Contact> users, boolean is_nomore){
		final Intent intent = new Intent(NotifyAction.LOAD_FRIEND_REQUEST.getActionName());
		intent.putExtra("request_type", request_type);
		// A null list passes the cast, and the extra is then stored as null.
		intent.putParcelableArrayListExtra("users", (ArrayList<? extends Parcelable>) users);
		intent.putExtra("is_nomore", is_nomore);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Three int extras; "type" is forwarded untouched for receivers to branch on.
	 */
	public static void sendUnfriend(int result_code, int type, int userId){
		final Intent intent = new Intent(NotifyAction.UNFRIEND.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("type", type);
		intent.putExtra("userId", userId);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendMakeFriendResponse(int result_code, int userId, int type){
		final Intent intent = new Intent(NotifyAction.MAKE_FRIEND_RESPONSE.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("userId", userId);
		intent.putExtra("type", type);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * BLOCK_USER, VIEW_BLOCK_USER and MAKE_FRIEND_RESPONSE all use the keys "result_code",
	 * "userId" and "type", so only the action separates them.
	 */
	public static void sendBlockUser(int result_code, int userId, int type){
		final Intent intent = new Intent(NotifyAction.BLOCK_USER.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("userId", userId);
		intent.putExtra("type", type);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendViewBlockUser(int result_code, int userId, int type){
		final Intent intent = new Intent(NotifyAction.VIEW_BLOCK_USER.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("userId", userId);
		intent.putExtra("type", type);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Same ArrayList precondition as sendLoadFriendRequest; "is_nomore" travels beside the list in
	 * the same intent.
	 */
	public static void sendBlockedUserList(List<Contact> users, boolean is_nomore){
		final Intent intent = new Intent(NotifyAction.LIST_BLOCK_USER.getActionName());
		intent.putParcelableArrayListExtra("users", (ArrayList<? extends Parcelable>) users);
		intent.putExtra("is_nomore", is_nomore);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendUnblockUser(int userId){
		final Intent intent = new Intent(NotifyAction.UN_BLOCK_USER.getActionName());
		intent.putExtra("userId", userId);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * The whole Contact goes under "contact"; purpose is passed through untouched so receivers can
	 * choose what to do with it.
	 */
	public static void sendUserInfo(Contact contact, int purpose){
		final Intent intent = new Intent(NotifyAction.GET_USER_INFO.getActionName());
		intent.putExtra("contact", contact);
		intent.putExtra("purpose", purpose);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * list_sticker must be an ArrayList at runtime for the cast to succeed.
	 */
	public static void sendStickerList(List<StickerSet> list_sticker){
		final Intent intent = new Intent(NotifyAction.LIST_STICKER.getActionName());
		intent.putParcelableArrayListExtra("list_sticker", (ArrayList<? extends Parcelable>) list_sticker);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Each of the eight flags is stored under a key spelled the same as its parameter, so
	 * receivers read them by those names.
	 */
	public static void sendPushSetting(boolean pushNotiWall, boolean pushNotiComment, boolean pushNotiLike,
									   boolean pushNotiCommentWall, boolean pushNotiFriendRequest,
									   boolean pushNotiFriendAccepted, boolean pushNotiFriendRejected,
									   boolean pushNotiCommentAfterMe){
		final Intent intent = new Intent(NotifyAction.GET_PUSH_SETTING.getActionName());
		intent.putExtra("pushNotiWall", pushNotiWall);
		intent.putExtra("pushNotiComment", pushNotiComment);
		intent.putExtra("pushNotiLike", pushNotiLike);
		intent.putExtra("pushNotiCommentWall", pushNotiCommentWall);
		intent.putExtra("pushNotiFriendRequest", pushNotiFriendRequest);
		intent.putExtra("pushNotiFriendAccepted", pushNotiFriendAccepted);
		intent.putExtra("pushNotiFriendRejected", pushNotiFriendRejected);
		intent.putExtra("pushNotiCommentAfterMe", pushNotiCommentAfterMe);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendChangePrivacy(int result_code){
		final Intent intent = new Intent(NotifyAction.CHANGE_PRIVACY.getActionName());
		intent.putExtra("result_code", result_code);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * page and the message list go out together, so a receiver gets the page number in the same
	 * intent as that page's messages.
	 */
	public static void sendScheduleMessages(int result_code, int page, List<IMMessage> list_message){
		final Intent intent = new Intent(NotifyAction.GET_SCHEDULE_MESSAGE.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("page", page);
		intent.putParcelableArrayListExtra("list_message", (ArrayList<? extends Parcelable>) list_message);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendAddScheduleMessage(int result_code, int message_id){
		final Intent intent = new Intent(NotifyAction.ADD_SCHEDULE_MESSAGE.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("message_id", message_id);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Mirrors sendAddScheduleMessage with the same two keys under a different action.
	 */
	public static void sendDeleteScheduleMessage(int result_code, int message_id){
		final Intent intent = new Intent(NotifyAction.DELETE_SCHEDULE_MESSAGE.getActionName());
		intent.putExtra("result_code", result_code);
		intent.putExtra("message_id", message_id);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Uses the key "list_contact", like sendFriendSuggestion; only the action tells the two lists
	 * apart.
	 */
	public static void sendSuggestedFriends(List<Contact> list_contact){
		final Intent intent = new Intent(NotifyAction.SUGGEST_FRIEND.getActionName());
		intent.putParcelableArrayListExtra("list_contact", (ArrayList<? extends Parcelable>) list_contact);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendConversationUpdate(){
		final Intent intent = new Intent(NotifyAction.UPDATE_CONVERSATION.getActionName());
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Identifies the message by message_id and userId, as sendMessageDeliver does.
	 */
	public static void sendCancelMessage(int message_id, int userId){
		final Intent intent = new Intent(NotifyAction.CANCEL_MESSAGE.getActionName());
		intent.putExtra("message_id", message_id);
		intent.putExtra("userId", userId);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendLoginOtherDevice(){
		final Intent intent = new Intent(NotifyAction.LOGIN_OTHER_DEVICE.getActionName());
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendFriendSuggestion(List<Contact> list_contact){
		final Intent intent = new Intent(NotifyAction.FRIEND_SUGGESTION.getActionName());
		intent.putParcelableArrayListExtra("list_contact", (ArrayList<? extends Parcelable>) list_contact);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Sent by stopServices as its last step; calling it alone announces the same event without
	 * touching the connection.
	 */
	public static void sendUnregisterServer(){
		final Intent intent = new Intent(NotifyAction.UNREGISTER_SERVER.getActionName());
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}

	/**
	 * Logout: the account connection is closed and not reconnected, then UNREGISTER_SERVER lets
	 * HomeActivity wipe the local data and go back to the start.
	 */
	public static void stopServices() {
		// When no master connection exists the close steps are skipped, but the flag below is
		// still cleared and the broadcast still goes out.
		if (ConnectionManager.masterConnection != null) {
			((SlaveServerHandler) ConnectionManager.masterConnection.getListener()).setReconnectEnabled(false);
			ConnectionManager.masterConnection.close();
		}
		// Cleared whether or not a master connection existed, so the flag is false after every
		// call.
		ConnectionManager.slaveConnected = false;
		// Runs last, after the connection state is reset, so receivers handling the broadcast see
		// the connection already closed and the flag false.
		sendUnregisterServer();
	}
	
	/**
	 * total is forwarded as an int with no check, so zero or a negative count reaches receivers
	 * unchanged.
	 */
	public static void sendNewFriend(int total){
		final Intent intent = new Intent(NotifyAction.NEW_FRIEND.getActionName());
		intent.putExtra("total", total);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendCheckPassword(int result_code){
		final Intent intent = new Intent(NotifyAction.CHECK_PASSWORD.getActionName());
		intent.putExtra("result_code", result_code);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Same single "result_code" shape as sendCheckPassword; only the action differs.
	 */
	public static void sendCreatePassword(int result_code){
		final Intent intent = new Intent(NotifyAction.CREATE_PASSWORD.getActionName());
		intent.putExtra("result_code", result_code);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * friendSuggest is stored under "friend_suggest", not under its parameter name, so receivers
	 * must use that key; "requestMakeFriend" keeps its own name.
	 */
	public static void sendNumberNotification(int requestMakeFriend, int friendSuggest){
		final Intent intent = new Intent(NotifyAction.GET_NUMBER_NOTIFICATION.getActionName());
		intent.putExtra("requestMakeFriend", requestMakeFriend);
		intent.putExtra("friend_suggest", friendSuggest);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * The order in which extras are added does not matter; both sit in the same Bundle and are
	 * read by key.
	 */
	public static void sendNearbyUsers(List<Contact> users, boolean is_nomore){
		final Intent intent = new Intent(NotifyAction.DONE_GET_NEARBY_USERS.getActionName());
		intent.putExtra("is_nomore", is_nomore);
		intent.putParcelableArrayListExtra("users", (ArrayList<? extends Parcelable>) users);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Sends one Contact as it joins; sendWifiFriendLeave sends only the int userId, so a leave
	 * carries no Contact object.
	 */
	public static void sendWifiFriendJoin(Contact contact){
		final Intent intent = new Intent(NotifyAction.WIFI_FRIEND_JOIN.getActionName());
		intent.putExtra("contact", contact);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendWifiFriendLeave(int userId){
		final Intent intent = new Intent(NotifyAction.WIFI_FRIEND_LEAVE.getActionName());
		intent.putExtra("userId", userId);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * users must be an ArrayList at runtime, and it goes out with no "is_nomore" flag, unlike the
	 * other user-list broadcasts.
	 */
	public static void sendWifiFriends(List<Contact> users){
		final Intent intent = new Intent(NotifyAction.WIFI_FRIEND.getActionName());
		intent.putParcelableArrayListExtra("users", (ArrayList<? extends Parcelable>) users);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * The one int result code is the only payload.
	 */
	public static void sendClearLocation(int result_code){
		final Intent intent = new Intent(NotifyAction.CLEAR_LOCATION.getActionName());
		intent.putExtra("result_code", result_code);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Carries only the userId, as an int.
	 */
	public static void sendTyping(int userId){
		final Intent intent = new Intent(NotifyAction.TYPING.getActionName());
		intent.putExtra("userId", userId);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * No extras, so receivers must look up the updated device data themselves.
	 */
	public static void sendContactDeviceUpdate(){
		final Intent intent = new Intent(NotifyAction.UPDATE_CONTACT_DEVICE.getActionName());
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * "r" and "tmpId" are forwarded as given; sendBalance uses the same two keys and adds
	 * "balance".
	 */
	public static void sendBuyCredit(int r, int tmpId) {
		final Intent intent = new Intent(NotifyAction.BUY_CREDIT.getActionName());
		intent.putExtra("r", r);
		intent.putExtra("tmpId", tmpId);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	public static void sendBalance(int r, int tmpId, int balance) {
		final Intent intent = new Intent(NotifyAction.GET_BALANCE.getActionName());
		intent.putExtra("r", r);
		intent.putExtra("tmpId", tmpId);
		intent.putExtra("balance", balance);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * The NotifyAction constant is used as spelled, so receivers must register for the action name
	 * it returns.
	 */
	public static void sendAuthenticate() {
		final Intent intent = new Intent(NotifyAction.AUTHENDICATE.getActionName());
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
	
	/**
	 * countNotify is forwarded unchanged; this broadcast is separate from the bare UPDATE_NOTIFY
	 * sent by sendMessageIncome.
	 */
	public static void sendCountNotify(int countNotify){
		final Intent intent = new Intent(NotifyAction.UPDATE_COUNT_NOTIFY.getActionName());
		intent.putExtra("countNotify", countNotify);
		final LocalBroadcastManager bm = LocalBroadcastManager
				.getInstance(AppState.appContext);
		bm.sendBroadcast(intent);
	}
}
