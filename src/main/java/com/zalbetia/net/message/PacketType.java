package com.zalbetia.net.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Service codes carried in the 2-byte header field of each frame. The code is sent, not the
 * ordinal, so constants can be reordered, but changing a value changes what is sent.
 */
public enum PacketType {

    /**
     * Packet's service defaults to 0, so a packet built with no type reports DEFAULT.
     */
    DEFAULT(0x0000),
    PING(0x0001),//Tin hieu PING
    LOGIN(0x0002),// Dang nhap
    LOGOUT(0x0003),//Tin hieu thoat
    MESSAGE(0x0004),//Tin nhan toi nguoi khac
    HAVE_MESSAGE(0x0005),//Co tin nhan toi
    MAKE_CONFERENCE(0x0006),//Tao nguoi tham gia hoi nghi
    MESSAGE_CONFERENCE(0x0007),//Tin nhan hoi nghi
    HAVE_MESSAGE_CONFERENCE(0x0008),//Co tin nhan hoi nghi toi
    INVITE_CONFERENCE(0x0009),//Moi tham gia hoi nghi
    INVITE_CONFERENCE_RESPONSE(0x000a),//Dap lai loi moi hoi nghi
    JOIN_CONFERENCE(0x000b), //Tham gia hoi nghi
    PRESENCE_NOTIFY(0x000c),//Thay doi trang thai NOTIFY
    FRIEND_LIST(0x000d),//Lay danh sach ban
    BROADCAST(0x000e),//Phat thong bao toi nguoi khac
    LEAVE_CONFERENCE(0x000f),//Roi khoi hoi nghi
    JOIN_ROOM(0x0010),//Tham gia vao room
    LEAVE_ROOM(0x0011),//Roi khoi room
    LIST_AREA(0x0012),//Danh sach cac khu vuc
    LIST_ROOM(0x0013),//Danh sach cac room trong khu vuc
    MESSAGE_ROOM(0x0014),//Tin nhan room
    HAVE_MESSAGE_ROOM(0x0015),//co tin nhan room toi
    JOIN_ROOM_RESPONSE(0x0016), //Dap lai loi moi tham gia vao room
    CONFERENCE_INFO(0x0017),//Thong tin hoi nghi
    USER_INFO(0x0018),//Thong tin user
    SEND_FILE_INFO(0x0019),//Gui thong tin ve file can trao doi
    SEND_FILE_INFO_RESPONSE(0x001A),//Hoi ve file can trao doi
    SEND_FILE_DATA(0x001B),// Gui noi dung file
    ROOM_FRIENDS(0x001C),//Danh sach bạn cua room
    GET_SERVER_ADDR(0x001D),
    MESSAGE_REPORT(0x001E),//Trang thai tin nhan
    CALL_INVITE(0x001F),//Yeu cau thuc hien cuoc goi
    CALL_INVITE_RESPONSE(0x0020),
    GAME_DATA(0x0021),//Mang du lieu game
    GAME_INVITE(0x0022),//Moi choi game
    GAME_INVITE_RESPONSE(0x0023), //Tra loi moi choi game
    SEND_FILE_DATA_DONE(0x0024),//Gui file xong
    FRIEND_LIST_DONE(0x0025),//Hoan tat danh sach ban
    REGISTER_PUSH_NOTIFICATION(0x0026),//Dang ky nhan push
    REGISTER_PUSH_NOTIFICATION_RESPONSE(0x0027),//Dap lai dang ky push
    UNREGISTER_PUSH_NOTIFICATION(0x0028), //Huy dang ky push
    UNREGISTER_PUSH_NOTIFICATION_RESPONSE(0x0029), //Dap lai huy dang ky push
    MAKE_CHAT_GROUP(0x002A),
    LEAVE_CHAT_GROUP(0x002B),
    INVITE_CHAT_GROUP(0x002C),
    MESSAGE_CHAT_GROUP(0x002D),
    SEARCH_USER(0x002E),
    USER_ADD_BOOK(0x002F), //Them ban
    USER_ADD_BOOK_DONE(0x0030), //Them ban hoan tat
    ERROR_LOGGED_OTHER_CHANNEL(0x0031), //Loi da dang nhap tren kenh khac
    SUGGEST_FRIEND(0x0032), //Moi ket ban
    OLA_ROBOT(0x0033),
    OLA_REGISTER(0x0034),
    LEAVE_ROOM_RESPONSE(0x0035),
    VIEW_HOME_PAGE(0x0036),// View home page
    VIEW_HOME_PAGE_POST(0x0037),
    VIEW_POST_LIKE(0x0038),
    VIEW_POST_COMMENT(0x0039),
    LIKE_POST(0x003A),
    COMMENT_POST(0x003B),
    CREATE_POST(0x003C),
    MAKE_FRIEND(0x003D),
    MAKE_FRIEND_RESPONSE(0x003E),
    MAKE_FRIEND_REQUEST(0x003F),
    MAKE_FRIEND_RESPONSE_SERVER(0x0040),
    DELETE_RELATIONSHIP(0X0041),
    USER_NOTIFICATION(0x0042),
    VIEW_PENDDING_FRIEND(0x0043),
    SEARCH_USER_BY_LOCATION(0x0044),
    DELETE_LOCATION(0x0045),
    OLA_ENCRYPT_PASSWORD(0x0046),
    NEWS_FEED(0x0047),
    MESSAGE2(0x0048),//Tin nhan toi nguoi khac
    HAVE_MESSAGE2(0x0049), // tin nhan toi nguoi khac, server tra ve
    MESSAGE_CHAT_GROUP_REPORT(0X004A),
    SEND_FILE_OK(0x004B), // Receiver accepts incoming file
    SEND_FILE_CANCEL(0x004C), // Cancel file send
    OFFLINE_ROOM_JOIN(0X004D),
    OFFLINE_ROOM_LEAVE(0X004E),
    OFFLINE_ROOM_LIST_FRIEND(0X004F),
    OFFLINE_ROOM_LIST_ROOM_CATEGORY(0X0050),
    OFFLINE_ROOM_LIST_ROOM(0X0051),
    REGISTER_ACCOUNT(0X0052),
    UNFRIEND(0X0053),
    DELETE_POST(0X0054),
    DELETE_COMMENT(0X0055),
    REPORT(0X0056),
    BLOCK_USER(0X0057),    // block user
    UNBLOCK_USER(0X0058), // unblock user
    LIST_LOCKED_USER(0X0059), // list locked users
    CHANGE_PRIVACY(0X005A), // change privacy
    UPDATE_USER_INFO(0X005B), // Update user information like user full name, username ... 
    CAPTCHA_FOR_REGISTER_ACCOUNT(0X005C), // Get captcha for register account
    VIEW_USER_VISIT_MY_HOMEPAGE(0X005D), // view people visit my homepage
    SCHEDULE_MESSAGE_ADD(0X005E),
    SCHEDULE_MESSAGE_DELETE(0X005F),
    SCHEDULE_MESSAGE_VIEW_LIST(0X0060),
    GET_RELATIONSHIP_WITH_USER(0X0061),
    CHANGE_PASSWORD(0X0062),
    NUMBER_NOTIFICATION(0X0063),
    CHANGE_SERVER_TO(0X0064),
    SYSTEM_MAINTENANCE(0X0065),
    ADMIN(0X0066),
    HAVE_OFFLINE_MESSAGE(0X0067),
    MESSAGE_STICKER(0X0068),
    APPLICATION_CHANGE_STATE(0X0069),
    /**
     * 0x006A is skipped. The same is true of 0x0083, 0x0084 and 0x0099 to 0x00A3, so fromCode
     * returns null for those codes.
     */
    FRIEND_VIA_WIFI(0X006B),
    FRIEND_VIA_WIFI_JOIN(0X006C),
    FRIEND_VIA_WIFI_LEAVE(0X006D),
    CALL_STATUS_CHANGE(0X006E),
    CALL_UPDATE(0X006F),
    LIST_STICKER_PACKET(0X0070),
    SEND_LOCATION(0X0071),
    CALL_RINGBACK_TONE(0X0072),
    GET_CURRENT_CALL_SIGN(0X0073),
    GET_LIST_MUSIC(0X0074),
    MY_RINGBACK_TONE_LIST(0X0075),
    MY_RINGBACK_TONE_ADD(0X0076),
    MY_RINGBACK_TONE_DELETE(0X0077),
    PUSH_NOTIFICATION_SETTING(0X0078),
    MESSAGE_FILE_URL(0X0079),
    PUSH_NOTIFICATION_CURRENT_SETTING(0x007A),
    FORGOT_PASSWORD(0x007B),
    FACEBOOK_CONTACT(0x007C),
    FACEBOOK_CONTACT_DONE(0x007D),
    UPDATE_MY_FACEBOOK_INFO(0x007E),
    DELETE_MESSAGE(0x007F),
    NOTIFICATION(0x0080),
    CURRENT_CALL_SIGN_WITH_FRIEND(0x0081),
    SET_CALL_SIGN_WITH_FRIEND(0x0082),
    UPDATE_VIEW_NOTIFICATION(0x0085),
    VIEW_FRIEND_SUGGESTION(0x0086),
    DELETE_FRIEND_SUGGESTION(0x0087),
    USER_CHANGE_INFO_NOTIFY(0x0088),
    UPDATE_PHONE_NUMBER(0x0089),
    CHECK_CAN_CREATE_PASSWORD(0x008A),
    CREATE_PASSWORD(0x008B),
    NEW_FRIEND(0x008C),
    LIST_FRIEND_SAME_WIFI(0x008D),
    TYPING(0x008E),
    MAKE_CHAT_GROUP_NOTIFICATION(0x008F),
    INVITE_CHAT_GROUP_NOTIFICATION(0x0090),
    LEAVE_CHAT_GROUP_NOTIFICATION(0x0091),
    HAVE_MESSAGE_CHAT_GROUP(0x0092),
    GET_LIST_CHAT_GROUP(0x0093),
    CHAT_GROUP_INFO(0x0094),
    CHAT_GROUP_TYPING(0x0095),
    CHAT_GROUP_RENAME(0x0096),
    CHAT_GROUP_CANCEL_MESSAGE(0x0097),
    CHAT_GROUP_RENAME_NOTIFICATION(0x0098),
    LIST_EXIST_CONTACT(0x00A4),
    CHARGING_TOPUP(0x00A5),
    CHARGING_GET_BALANCE(0x00A6),
    /**
     * The lone semicolon lets new constants be appended after the last comma.
     */
    ;

    /**
     * Filled once in the static block below, after every constant exists.
     */
    static final Map<Integer, PacketType> byCode = new HashMap<>();

    static {
        for (PacketType v : values()) {
            // Codes must be unique. A duplicate overwrites the earlier entry, and fromCode then
            // returns the later constant.
            byCode.put((int)v.getCode(), v);
        }
    }

    /**
     * Returns null for any unlisted code. Packet.toString then prints the number with
     * UNKNOW_PACKET.
     */
    public static PacketType fromCode(short code) {
        return byCode.get((int)code);
    }
    private final short code;

    PacketType(int code) {
        // Narrows to 16 bits. Values from 0x8000 to 0xFFFF become negative, but fromCode widens
        // the same way, so lookups still match. Bits above 0xFFFF are lost.
        this.code = (short) code;
    }

    public short getCode() {
        return code;
    }
}
