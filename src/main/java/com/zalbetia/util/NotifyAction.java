/*
 * Names each notification action the app uses as an enum constant bound to a fixed string. The
 * constants cover login and logout, room and friend loading, message send and delivery, feeds,
 * comments and likes, friend requests and blocking, stickers, ringtones and music, privacy and
 * signatures, scheduled messages, conversations, group chat, file transfer and credit. A
 * constant's name and its action string are separate: most strings start with com.imchat. followed
 * by a dotted path, as com.imchat.notify.login.success does for LOGIN_SUCESS.
 * RECEIVER_UP_DOWN_LOAD_FILE carries a string without that prefix, and names and strings need not
 * match word for word.
 */
package com.zalbetia.util;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting a constant in the
 * middle shifts the ordinal of every later one, while adding at the end leaves existing ordinals
 * unchanged. Renaming a constant changes name() and valueOf lookups but not its action string, and
 * editing a string leaves the name alone. Two constants can be told apart by their strings only if
 * those strings differ, so a new constant needs a string no other constant uses.
 */
public enum NotifyAction {
	LOGIN_SUCESS("com.imchat.notify.login.success"), LOGIN_FAIL(
			"com.imchat.notify.login.fail"), LOAD_FRIEND(
			"com.imchat.notify.load.friend"), LOAD_AREA(
			"com.imchat.notify.load.area"), LOAD_ROOM(
			"com.imchat.notify.load.room"), LOAD_ROOM_CONTACT(
			"com.imchat.notify.load.room.friend"), JOIN_ROOM_RESPONE(
			"com.imchat.notify.room.join.respone"), JOIN_ROOM(
			"com.imchat.notify.room.join"), LEAVE_ROOM(
			"com.imchat.notify.room.leave"), FRIEND_LEAVE_ROOM(
			"com.imchat.notify.room.friend.leave"), PRESENCE(
			"com.imchat.notify.presence"), MESSAGE_INCOME(
			"com.imchat.notify.message.income"), MESSAGE_SENT(
			"com.imchat.notify.message.sent"), MESSAGE_DELIVER(
			"com.imchat.notify.message.deliver"), MESSAGE_ROOM_INCOME(
			"com.imchat.notify.message.room.income"), MESSAGE_ROOM_SENT(
			"com.imchat.notify.message.room.sent"), MESSAGE_ROOM_DELIVER(
			"com.imchat.notify.message.room.deliver"), UPDATE_CONTACT(
			"com.imchat.contact.update"), UPDATE_CONVERSATION(
			"com.imchat.conversation.update"), UPDATE_NOTIFY(
			"com.imchat.notify.update"), UN_REGISTER_GCM(
			"com.imchat.gcm.unregister"), LOG_OUT("com.imchat.notify.logout"), OTHER_LOGIN(
			"com.imchat.notify.login.other"), LOAD_FEED_DONE(
			"com.imchat.notify.feed.load"), TAB_CHANGE(
			"com.imchat.notify.tab.change"), CONNECT_SERVER_FAIL(
			"com.imchat.notify.connect.server.fail"), DONE_LOAD_COMMENT(
			"com.imchat.notify.load.comment.done"), COMMENT_SUCCESS(
			"com.imchat.notify.comment.success"), DELETE_COMMENT_SUCCESS(
			"com.imchat.notify.comment.delete.success"), GET_CAPTCHA(
			"com.imchat.notify.signup.get.captcha"), IGNORE_CAPTCHA(
			"com.imchat.notify.signup.ignore.captcha"), REGISTER(
			"com.imchat.notify.signup"), LIKE_SUCCESS(
			"com.imchat.notify.like.success"), DONE_LOAD_LIKE(
			"com.imchat.notify.load.like.done"), UPDATE_USER_INFO(
			"com.imchat.notify.update.userinfo"), CHANGE_AVATAR(
			"com.imchat.notify.avatar.change"), CHANGE_PASSWORD(
			"com.imchat.notify.password.change"), RELOAD_FEED(
			"com.imchat.notify.feed.reload"), CHANGE_CALL_STATUS(
			"com.imchat.notify.call.change.status"), DONE_GET_NEARBY_USERS(
			"com.imchat.notify.nearby.done.get"), CONNECTED(
			"com.imchat.notify.connect.success"), WRITE_POST(
			"com.imchat.notify.post.write"), DONE_POST_MEDIA(
			"com.imchat.notify.post.media.done"), RINGTONE(
			"com.imchat.notify.ringtone"), DONE_MAKE_CALL(
			"com.imchat.call.done"), SEARCH_FRIEND_DONE(
			"com.imchat.search.friend.done"), MAKE_FRIEND_DONE(
			"com.imchat.make.friend.done"), SEARCH_FRIEND_FAIL(
			"com.imchat.search.friend.fail"), MAKE_FRIEND_FAIL(
			"com.imchat.make.friend.fail"), LOAD_FRIEND_REQUEST(
			"com.imchat.friend.request.load"), UNFRIEND(
			"com.imchat.friend.unfriend"), MAKE_FRIEND_RESPONSE(
			"com.imchat.friend.make.response"), BLOCK_USER(
			"com.imchat.user.block"), UN_BLOCK_USER(
			"com.imchat.user.unblock"), VIEW_BLOCK_USER(
			"com.imchat.user.viewblock"), LIST_BLOCK_USER(
			"com.imchat.user.listblock"), GET_NOTIFICATION(
			"com.imchat.notification.get"), GET_USER_INFO(
			"com.imchat.user.info.get"), GET_NUMBER_NOTIFICATION(
			"com.imchat.user.notification.number.get"), CLEAR_LOCATION(
			"com.imchat.user.location.clear"), DELETE_POST(
			"com.imchat.post.delete"), REPORT_POST("com.imchat.post.report"), WIFI_FRIEND(
			"com.imchat.wifi.friend"), WIFI_FRIEND_LEAVE(
			"com.imchat.wifi.friend.leave"), WIFI_FRIEND_JOIN(
			"com.imchat.wifi.friend.join"), DELETE_COMMENT(
			"com.imchat.comment.delete"), POST_COMMENT("com.imchat.comment.post"), LIST_STICKER(
			"com.imchat.sticker.list"), DONE_LOAD_STICKER(
			"com.imchat.sticker.load.done"), DONE_LOAD_CATEGORIES(
			"com.imchat.categories.load.done"), DONE_LOAD_OFFLINE_ROOM(
			"com.imchat.room.offline.load.done"), DONE_LOAD_OFFLINE_ROOM_FRIEND(
			"com.imchat.room.friend.offline.load.done"), LEAVE_OFFLINE_ALL(
			"com.imchat.room.offline.leave.all"), LOAD_VIEW_FRIEND(
			"com.imchat.friend.view.load"), DONE_LOAD_MUSIC(
			"com.imchat.music.load.done"), DONE_ADD_RINGTONE(
			"com.imchat.ringtone.add.done"), LOAD_NEW_FEEDS(
			"com.imchat.notify.feed.new.load"), ACTION_FINISH(
			"com.imchat.action.finish"), DONE_LOAD_MY_RINGTONE(
			"com.imchat.ringtone.load.done"), LOAD_FEED_DETAIL_DONE(
			"com.imchat.notify.feed.detail.load"), DONE_DELETE_STICKER(
			"com.imchat.sticker.delete.done"), DONE_ADD_BG_MUSIC(
			"com.imchat.music.bg.add.done"), DONE_REMOVE_RINGTONE(
			"com.imchat.ringtone.remove.done"), GET_PUSH_SETTING(
			"com.imchat.setting.push"), CHANGE_PRIVACY(
			"com.imchat.privacy.change"), GET_SIGNATURE(
			"com.imchat.signature.get"), GET_SCHEDULE_MESSAGE(
			"com.imchat.schedule.message.get"), ADD_SCHEDULE_MESSAGE(
			"com.imchat.schedule.message.add"), DELETE_SCHEDULE_MESSAGE(
			"com.imchat.schedule.message.delete"), SUGGEST_FRIEND(
			"com.imchat.friend.suggest"), CANCEL_MESSAGE(
			"com.imchat.message.cancel"), GET_PRIVATE_SIGNATURE(
			"com.imchat.signature.private.get"), SET_PRIVATE_SIGNATURE(
			"com.imchat.signature.private.set"), LOGIN_OTHER_DEVICE(
			"com.imchat.login.otherdevice"), FRIEND_SUGGESTION(
			"com.imchat.friend.suggestion"), UNREGISTER_SERVER(
			"com.imchat.unregister.server"), UPDATE_CON_READ(
			"com.imchat.conversation.read"), UPDATE_INFO("com.imchat.info.update"), CHANGE_CONVERSATION(
			"com.imchat.conversation.change"), DELETE_CONVERSATION(
			"com.imchat.conversation.delete"), UPDATE_PHONE_NUMBER(
			"com.imchat.phone.update"), NEW_FRIEND("com.imchat.friend.new"), CHECK_PASSWORD(
			"com.imchat.password.check"), CREATE_PASSWORD(
			"com.imchat.password.create"), UPDATE_NEW_FRIEND(
			"com.imchat.friend.new.update"), CLEAR_FB("com.imchat.fb.clear"), LOGINED_FB(
			"com.imchat.fb.logined"), TYPING("com.imchat.new.typing"), GROUP_TYPING(
			"com.imchat.new.grouptyping"), MAKE_NEW_GROUP(
			"com.imchat.make.newgroup"), MAKE_EXIST_GROUP(
			"com.imchat.make.existgroup"), MAKE_CHAT_GROUP_NOTIFICATION(
			"com.imchat.make.groupnotify"), HAVE_MESSAGE_CHAT_GROUP(
			"com.imchat.have.message.chatgroup"), MESSAGE_GROUP_DELIVER(
			"com.imchat.notify.messagegroup.deliver"), INVITE_CHAT_GROUP(
			"com.imchat.invite.chatgroup"), INVITE_CHAT_GROUP_NOTIFY(
			"com.imchat.invite.chatgroupnotify"), GROUP_INFO("com.imchat.groupinfo"), LEAVE_CHAT_GROUP(
			"com.imchat.leave.chatgroup"), GROUP_LIST("com.imchat.grouplist"), CHAT_GROUP_RENAME(
			"com.imchat.rename.group"), CHAT_GROUP_RENAME_NOTIFICATION(
			"com.imchat.rename.group.notification"), RECEIVER_UP_DOWN_LOAD_FILE(
			"notifyReceverUpDownLoadFileFromServer"), DELETE_MESSAGE(
			"com.imchat.delete.message"), DOWNLOAD_COMPLETE(
			"com.imchat.download.complete"), UPDATE_CONTACT_DEVICE(
			"com.imchat.update.contactdevice"), BUY_CREDIT(
			"com.imchat.buy.credit"), GET_BALANCE("com.imchat.get.balance"), AUTHENDICATE(
			"com.imchat.authendicate"), UPDATE_COUNT_NOTIFY("com.imchat.update.count.notify");

	/**
	 * Set once by the constructor and never reassigned in this enum, so each constant keeps the
	 * string given in its declaration.
	 */
	private String actionName;

	/**
	 * Enum constructors are implicitly private, so the declared constants are the only instances;
	 * the explicit modifier changes nothing.
	 */
	private NotifyAction(String actionName) {
		this.actionName = actionName;
	}

	/**
	 * Returns the stored string unchanged, whereas name() returns the identifier, as with LOG_OUT
	 * versus com.imchat.notify.logout. valueOf takes the constant name, not the action string, so
	 * mapping a received string back to a constant means looping over values() and comparing
	 * getActionName.
	 */
	public String getActionName() {
		return actionName;
	}

}
