/*
 * Defines a fixed enum of event identifiers whose only state is a dotted key string. Code picks a
 * constant and reads the string from getKey(). Nothing here turns a key back into a constant, so
 * such a lookup has to scan values() and compare keys with equals.
 */
package com.seldenia.util;

/**
 * Maps each event constant to a dotted string key, read through getKey(). The constant name and
 * the key are independent, so renaming a constant leaves its key unchanged, and only the key
 * string leaves this enum. Every key shown starts with "seldenia.", and new entries should keep
 * that prefix. ordinal() and values() follow declaration order, so inserting a constant shifts the
 * ordinal of every later one. If anything stores or compares ordinals, add new constants at the
 * end.
 */
public enum NotifyAction {
    /**
     * Each key is fixed when the class initializes and is matched as an exact string, so changing
     * even one character means it no longer equals any copy of the old string. Names and keys do
     * not follow one spelling rule, so copy a key from here rather than building it from the
     * constant name.
     */
    LOGIN_SUCESS("seldenia.notify.login.success"), LOGIN_FAIL("seldenia.notify.login.fail"),
    LOAD_FRIEND("seldenia.notify.load.friend"), LOAD_AREA("seldenia.notify.load.area"),
    /**
     * Segment order inside a key varies between groups, for example load.room.friend here against
     * room.friend.offline.load.done further down, so no single pattern splits every key into verb
     * and object.
     */
    LOAD_ROOM("seldenia.notify.load.room"), LOAD_ROOM_CONTACT("seldenia.notify.load.room.friend"),
    JOIN_ROOM_RESPONE("seldenia.notify.room.join.respone"), JOIN_ROOM("seldenia.notify.room.join"),
    LEAVE_ROOM("seldenia.notify.room.leave"), FRIEND_LEAVE_ROOM("seldenia.notify.room.friend.leave"),
    PRESENCE("seldenia.notify.presence"), MESSAGE_INCOME("seldenia.notify.message.income"),
    MESSAGE_SENT("seldenia.notify.message.sent"), MESSAGE_DELIVER("seldenia.notify.message.deliver"),
    MESSAGE_SEEN("seldenia.notify.message.seen"),
    MESSAGE_ROOM_INCOME("seldenia.notify.message.room.income"),
    MESSAGE_ROOM_SENT("seldenia.notify.message.room.sent"),
    MESSAGE_ROOM_DELIVER("seldenia.notify.message.room.deliver"),
    /**
     * From here on many keys drop the notify segment after seldenia., so a filter on the longer
     * prefix seldenia.notify. would not cover every constant; seldenia. is the only part common to
     * all shown keys.
     */
    UPDATE_CONTACT("seldenia.contact.update"), UPDATE_CONVERSATION("seldenia.conversation.update"),
    UPDATE_NOTIFY("seldenia.notify.update"), UN_REGISTER_GCM("seldenia.gcm.unregister"),
    LOG_OUT("seldenia.notify.logout"), OTHER_LOGIN("seldenia.notify.login.other"),
    LOAD_FEED_DONE("seldenia.notify.feed.load"), TAB_CHANGE("seldenia.notify.tab.change"),
    CONNECT_SERVER_FAIL("seldenia.notify.connect.server.fail"),
    DONE_LOAD_COMMENT("seldenia.notify.load.comment.done"),
    COMMENT_SUCCESS("seldenia.notify.comment.success"),
    DELETE_COMMENT_SUCCESS("seldenia.notify.comment.delete.success"),
    GET_CAPTCHA("seldenia.notify.signup.get.captcha"),
    IGNORE_CAPTCHA("seldenia.notify.signup.ignore.captcha"), REGISTER("seldenia.notify.signup"),
    LIKE_SUCCESS("seldenia.notify.like.success"),
    DONE_LOAD_LIKE("seldenia.notify.load.like.done"),
    UPDATE_USER_INFO("seldenia.notify.update.userinfo"),
    CHANGE_AVATAR("seldenia.notify.avatar.change"),
    CHANGE_PASSWORD("seldenia.notify.password.change"),
    RELOAD_FEED("seldenia.notify.feed.reload"),
    CHANGE_CALL_STATUS("seldenia.notify.call.change.status"),
    DONE_GET_NEARBY_USERS("seldenia.notify.nearby.done.get"),
    CONNECTED("seldenia.notify.connect.success"), DICONNECTED("seldenia.notify.diconnect"),
    WRITE_POST("seldenia.notify.post.write"), DONE_POST_MEDIA("seldenia.notify.post.media.done"),
    RINGTONE("seldenia.notify.ringtone"), DONE_MAKE_CALL("seldenia.call.done"),
    SEARCH_FRIEND_DONE("seldenia.search.friend.done"), MAKE_FRIEND_DONE("seldenia.make.friend.done"),
    /**
     * Success and failure of the same request are separate constants with separate keys, as in
     * these search and make friend pairs, so code that handles both outcomes has to check both
     * keys.
     */
    SEARCH_FRIEND_FAIL("seldenia.search.friend.fail"), MAKE_FRIEND_FAIL("seldenia.make.friend.fail"),
    LOAD_FRIEND_REQUEST("seldenia.friend.request.load"), UNFRIEND("seldenia.friend.unfriend"),
    MAKE_FRIEND_RESPONSE("seldenia.friend.make.response"), BLOCK_USER("seldenia.user.block"),
    UN_BLOCK_USER("seldenia.user.unblock"), VIEW_BLOCK_USER("seldenia.user.viewblock"),
    LIST_BLOCK_USER("seldenia.user.listblock"), GET_NOTIFICATION("seldenia.notification.get"),
    GET_USER_INFO("seldenia.user.info.get"),
    GET_NUMBER_NOTIFICATION("seldenia.user.notification.number.get"),
    CLEAR_LOCATION("seldenia.user.location.clear"), DELETE_POST("seldenia.post.delete"),
    REPORT_POST("seldenia.post.report"), WIFI_FRIEND("seldenia.wifi.friend"),
    WIFI_FRIEND_LEAVE("seldenia.wifi.friend.leave"),
    WIFI_FRIEND_JOIN("seldenia.wifi.friend.join"), DELETE_COMMENT("seldenia.comment.delete"),
    POST_COMMENT("seldenia.comment.post"), LIST_STICKER("seldenia.sticker.list"),
    DONE_LOAD_STICKER("seldenia.sticker.load.done"),
    DONE_LOAD_CATEGORIES("seldenia.categories.load.done"),
    DONE_LOAD_OFFLINE_ROOM("seldenia.room.offline.load.done"),
    DONE_LOAD_OFFLINE_ROOM_FRIEND("seldenia.room.friend.offline.load.done"),
    LEAVE_OFFLINE_ALL("seldenia.room.offline.leave.all"), LOAD_VIEW_FRIEND("seldenia.friend.view.load"),
    DONE_LOAD_MUSIC("seldenia.music.load.done"), DONE_ADD_RINGTONE("seldenia.ringtone.add.done"),
    LOAD_NEW_FEEDS("seldenia.notify.feed.new.load"), ACTION_FINISH("seldenia.action.finish"),
    DONE_LOAD_MY_RINGTONE("seldenia.ringtone.load.done"),
    LOAD_FEED_DETAIL_DONE("seldenia.notify.feed.detail.load"),
    DONE_DELETE_STICKER("seldenia.sticker.delete.done"),
    DONE_ADD_BG_MUSIC("seldenia.music.bg.add.done"),
    DONE_REMOVE_RINGTONE("seldenia.ringtone.remove.done"),
    GET_PUSH_SETTING("seldenia.setting.push"), CHANGE_PRIVACY("seldenia.privacy.change"),
    GET_SIGNATURE("seldenia.signature.get"),
    GET_SCHEDULE_MESSAGE("seldenia.schedule.message.get"),
    ADD_SCHEDULE_MESSAGE("seldenia.schedule.message.add"),
    DELETE_SCHEDULE_MESSAGE("seldenia.schedule.message.delete"),
    SUGGEST_FRIEND("seldenia.friend.suggest"), CANCEL_MESSAGE("seldenia.message.cancel"),
    GET_PRIVATE_SIGNATURE("seldenia.signature.private.get"),
    SET_PRIVATE_SIGNATURE("seldenia.signature.private.set"),
    LOGIN_OTHER_DEVICE("seldenia.login.otherdevice"),
    FRIEND_SUGGESTION("seldenia.friend.suggestion"),
    UNREGISTER_SERVER("seldenia.unregister.server"),
    UPDATE_CON_READ("seldenia.conversation.read"), UPDATE_INFO("seldenia.info.update"),
    CHANGE_CONVERSATION("seldenia.conversation.change"),
    DELETE_CONVERSATION("seldenia.conversation.delete"),
    UPDATE_PHONE_NUMBER("seldenia.phone.update"), NEW_FRIEND("seldenia.friend.new"),
    CHECK_PASSWORD("seldenia.password.check"), CREATE_PASSWORD("seldenia.password.create"),
    UPDATE_NEW_FRIEND("seldenia.friend.new.update"), CLEAR_FB("seldenia.fb.clear"),
    LOGINED_FB("seldenia.fb.logined"), TYPING("seldenia.new.typing"), 
    GROUP_TYPING("seldenia.new.grouptyping"),
    MAKE_NEW_GROUP("seldenia.make.newgroup"),
    MAKE_EXIST_GROUP("seldenia.make.existgroup"),
    MAKE_CHAT_GROUP_NOTIFICATION("seldenia.make.groupnotify"),
    HAVE_MESSAGE_CHAT_GROUP("seldenia.have.message.chatgroup"),
    MESSAGE_GROUP_DELIVER("seldenia.notify.messagegroup.deliver"), 
    INVITE_CHAT_GROUP("seldenia.invite.chatgroup"), 
    INVITE_CHAT_GROUP_NOTIFY("seldenia.invite.chatgroupnotify"),
    GROUP_INFO("seldenia.groupinfo"), 
    LEAVE_CHAT_GROUP("seldenia.leave.chatgroup"), GROUP_LIST("seldenia.grouplist"), 
    CHAT_GROUP_RENAME("seldenia.rename.group"),
    CHAT_GROUP_RENAME_NOTIFICATION("seldenia.rename.group.notification"), 
    /**
     * This key breaks the lowercase dotted pattern and contains capitals; because matching is by
     * exact string, its case must be kept as written.
     */
    RECEIVER_UP_DOWN_LOAD_FILE("seldenia.notifyReceverUpDownLoadFileFromServer"),
    DELETE_MESSAGE("seldenia.delete.message"), DOWNLOAD_COMPLETE("seldenia.download.complete"), 
    LIST_USER_ID_BY_USER_NAME("seldenia.userid.by.username"),
    SHOW_KEYBOARD("seldenia.show.keyboard"), 
    CALLOUT_USER_SIP_REPLY("seldenia.callout.usersip.reply"), 
    CALLOUT_USER_ANSWER("seldenia.callout.user.answer"), CALLOUT_END_CALL("seldenia.callout.endcall"), 
    CALL_OUT_BALANCE_FREE("seldenia.callout.balance.free"), AUTHENDICATE("seldenia.authendicate"),
    GET_LIST_CONVERSATION("seldenia.get.conversation"), APP_STATUS("seldenia.app.status"), 
    GET_READ_MESSAGE_COMPLETE("seldenia.get.getreadmessage"), 
    GET_UNREAD_MESSAGE_COMPLETE("seldenia.get.getunreadmessage"), 
    ADD_NEW_FILE("seldenia.add.new.file"), REFESH_FAVORITE("seldenia.refesh.favorite"), 
    GET_LIST_FRIEND_PAGE("seldenia.get.list.page"),
    SEARCH_LIST_FRIEND_PAGE("seldenia.search.list.page"), 
    UPDATE_ONE_PAGE_MESSAGE("seldenia.update.page.message"), 
    UPDATE_ONE_PAGE_FILE("seldenia.update.page.file"), 
    LEAVE_ROOM_RESPONSE("seldenia.leave.room.response"), JOIN_ROOM_INFO("seldenia.join.room.info"), 
    HAVE_MESSAGE_ROOM("seldenia.have.message.room"), UPDATE_MEMBER_ROOM("seldenia.update.member.room"), 
    /**
     * Every broadcast key contains the broadcast segment, but its position varies, as in
     * create.broadcast against broadcast.list.
     */
    CREATE_BROADCAST("seldenia.create.broadcast"), BROADCAST_LIST("seldenia.broadcast.list"),
	EDIT_INFO_BROADCAST("seldenia.edit.info.broadcast"), REMOVE_MEMBER_BROADCAST("seldenia.remove.member.broadcast"), 
	ADD_MEMBER_BROADCAST("seldenia.add.member.broadcast"), DELETE_BROADCAST("seldenia.delete.broadcast"), JOIN_GROUP("seldenia.join.group"), 
    /**
     * HEADSET closes the constant list, and the semicolon after it separates the constants from
     * the field and methods; new constants go after HEADSET, before that semicolon.
     */
    HEADSET("seldenia.headset");
    /**
     * Assigned only in the constructor and never changed afterwards, so each constant keeps the
     * same key for the life of the process. Enum constants are shared single instances, so every
     * caller gets the same key object.
     */
    private String key;

    /**
     * Enum constructors are implicitly private and run once per constant while the enum class
     * initializes; a null argument would be stored as is and returned by getKey().
     */
    NotifyAction(String key) {
        this.key = key;
    }

    /**
     * Declared final so no constant-specific class body can override it; it returns the stored key
     * without copying, which is fine because String is immutable.
     */
    public final String getKey() {
        return key;
    }

}
