/*
 * Builds the HTTP endpoint strings the app calls by appending fixed paths to one base URL, and
 * holds the chat background and sticker drawable id tables. The base URL goes through serverUrl
 * while the class initializes, so when the "imchat.server" system property is set, every derived
 * URL already points at that host and HTTP port. serverSetting, serverUrl and chatKey all read
 * that same property on each call. The derived fields are plain concatenations made once, in
 * declaration order, so changing baseUrl later leaves them stale until refreshUrls rebuilds them.
 * Every field is public and mutable.
 */
package com.seldenia.util;

import com.seldenia.R;

/**
 * URL cho các API
 * Cung cấp các đường dẫn endpoint cho các API khác nhau
 */
public final class ApiUrls {
    // Base URLs
    public static String baseUrl = serverUrl("http://node1.chatservice.example/");
    
    // API Authentication URLs
    public static String forgotPasswordUrl = baseUrl + "user/forgotpassword";
    public static String registerFacebookUrl = baseUrl + "registerviafacebook";
    public static String facebookCheckUrl = baseUrl + "registerviafacebook/check";
    public static String facebookAvatarUrl = baseUrl + "registerviafacebook/saveavatar";
    
    // Resource URLs
    public static String stickerUrl = baseUrl + "sticker/";
    /**
     * Unlike the other endpoints, the sticker and terms URLs end with a slash, so any name
     * appended to them becomes a path segment under that directory.
     */
    public static String termsUrl = baseUrl + "dieukhoan/";
    
    // Phone registration URLs
    public static String registerPhoneUrl = baseUrl + "registerviaphone";
    /**
     * Activation is a sub-path of the phone registration endpoint, so both move together if that
     * prefix changes.
     */
    public static String activePhoneUrl = baseUrl + "registerviaphone/active";
    public static String forgotPassPhoneUrl = baseUrl + "forgotpassviaphone";
    /**
     * Changing the password is a sub-path of the phone forgot-password endpoint.
     */
    public static String changePassUrl = baseUrl + "forgotpassviaphone/changepass";
    
    // File upload URLs
    public static String uploadImageUrl = baseUrl + "api/uploadimg";
    /**
     * Both upload endpoints share the "api/" segment under the base.
     */
    public static String uploadMessageFileUrl = baseUrl + "api/uploadmessagefile";
    
    /**
     * The one server setting: system property "imchat.server" =
     * "host:accountPort:chatPort:httpPort:chatKey". Unset (as shipped), the code's own hosts and key
     * are used; set, both sockets, every HTTP URL and the chat login key point at that server.
     */
    public static String[] serverSetting() {
        // The property is read fresh on every call and never cached. A value set after class load
        // affects later serverUrl and chatKey calls, but not URL fields that are already built. A
        // missing or empty property gives "", which turns into null below.
        String setting = System.getProperty("imchat.server", "");
        // The value is split on ":" without checking its length. With "h:1:2:3:k", setting[0] is
        // the host, setting[2] the chat port used by ServerConfig, setting[3] the HTTP port and
        // setting[4] the key. String.split drops trailing empty parts, so "h:1:2:3:" yields only
        // four elements.
        return setting.length() == 0 ? null : setting.split(":");
    }

    /** The url with its scheme and host replaced by the setting's HTTP server; as it is when unset. */
    public static String serverUrl(String url) {
        String[] setting = serverSetting();
        return setting == null ? url : url.replaceFirst("^https?://[^/]+", "http://" + setting[0] + ":" + setting[3]);
    }

    /** The setting's chat login key, or the code's own key when unset. */
    public static String chatKey(String key) {
        String[] setting = serverSetting();
        // This needs at least five parts. A shorter setting falls back to the key passed in
        // instead of throwing, unlike serverUrl.
        return setting == null || setting.length < 5 ? key : setting[4];
    }

    public static int retryCount = 3;
    public static int maxAttempts = 4;

    /**
     * Cập nhật lại các đường dẫn URL khi baseUrl thay đổi
     */
    public static void refreshUrls() {
        baseUrl = serverUrl(baseUrl);
        // Each suffix here must match its field's initializer above; an endpoint added to one list
        // but not the other keeps its old base after a refresh.
        forgotPasswordUrl = baseUrl + "user/forgotpassword";
        registerFacebookUrl = baseUrl + "registerviafacebook";
        facebookCheckUrl = baseUrl + "registerviafacebook/check";
        facebookAvatarUrl = baseUrl + "registerviafacebook/saveavatar";
        stickerUrl = baseUrl + "sticker/";
        termsUrl = baseUrl + "dieukhoan/";
        registerPhoneUrl = baseUrl + "registerviaphone";
        activePhoneUrl = baseUrl + "registerviaphone/active";
        forgotPassPhoneUrl = baseUrl + "forgotpassviaphone";
        changePassUrl = baseUrl + "forgotpassviaphone/changepass";
        uploadImageUrl = baseUrl + "api/uploadimg";
        uploadMessageFileUrl = baseUrl + "api/uploadmessagefile";
    }
    
    /**
     * Lớp chứa hình nền chat
     */
    public static final class ChatBackgrounds {
        /**
         * Six background drawables, indexed 0 to 5 in the order of their resource names. The array
         * is public and not final, so both the reference and its elements can be replaced at
         * runtime.
         */
        public static int[] resourceIds = new int[] {
                R.drawable.seldenia_bg_chat_0,
                R.drawable.seldenia_bg_chat_1,
                R.drawable.seldenia_bg_chat_2,
                R.drawable.seldenia_bg_chat_3,
                R.drawable.seldenia_bg_chat_4,
                R.drawable.seldenia_bg_chat_5
        };
    }
    
    /**
     * Lớp chứa các sticker
     */
    public static final class Stickers {
        /**
         * Fifty sticker drawables, where index 0 holds st_01 and index 49 holds st_50, so sticker
         * number n is found at n - 1.
         */
        public static int[] STK_RES_ID = {
                R.drawable.seldenia_st_01,
                R.drawable.seldenia_st_02,
                R.drawable.seldenia_st_03,
                R.drawable.seldenia_st_04,
                R.drawable.seldenia_st_05,
                R.drawable.seldenia_st_06,
                R.drawable.seldenia_st_07,
                R.drawable.seldenia_st_08,
                R.drawable.seldenia_st_09,
                R.drawable.seldenia_st_10,
                R.drawable.seldenia_st_11,
                R.drawable.seldenia_st_12,
                R.drawable.seldenia_st_13,
                R.drawable.seldenia_st_14,
                R.drawable.seldenia_st_15,
                R.drawable.seldenia_st_16,
                R.drawable.seldenia_st_17,
                R.drawable.seldenia_st_18,
                R.drawable.seldenia_st_19,
                R.drawable.seldenia_st_20,
                R.drawable.seldenia_st_21,
                R.drawable.seldenia_st_22,
                R.drawable.seldenia_st_23,
                R.drawable.seldenia_st_24,
                R.drawable.seldenia_st_25,
                R.drawable.seldenia_st_26,
                R.drawable.seldenia_st_27,
                R.drawable.seldenia_st_28,
                R.drawable.seldenia_st_29,
                R.drawable.seldenia_st_30,
                R.drawable.seldenia_st_31,
                R.drawable.seldenia_st_32,
                R.drawable.seldenia_st_33,
                R.drawable.seldenia_st_34,
                R.drawable.seldenia_st_35,
                R.drawable.seldenia_st_36,
                R.drawable.seldenia_st_37,
                R.drawable.seldenia_st_38,
                R.drawable.seldenia_st_39,
                R.drawable.seldenia_st_40,
                R.drawable.seldenia_st_41,
                R.drawable.seldenia_st_42,
                R.drawable.seldenia_st_43,
                R.drawable.seldenia_st_44,
                R.drawable.seldenia_st_45,
                R.drawable.seldenia_st_46,
                R.drawable.seldenia_st_47,
                R.drawable.seldenia_st_48,
                R.drawable.seldenia_st_49,
                R.drawable.seldenia_st_50
        };
        
        /**
         * Holds the same fifty ids in the same order as STK_RES_ID. The array reference is final,
         * but its elements can still be written.
         */
        public static final int[] STICKER_RES_IDS = {
                R.drawable.seldenia_st_01,
                R.drawable.seldenia_st_02,
                R.drawable.seldenia_st_03,
                R.drawable.seldenia_st_04,
                R.drawable.seldenia_st_05,
                R.drawable.seldenia_st_06,
                R.drawable.seldenia_st_07,
                R.drawable.seldenia_st_08,
                R.drawable.seldenia_st_09,
                R.drawable.seldenia_st_10,
                R.drawable.seldenia_st_11,
                R.drawable.seldenia_st_12,
                R.drawable.seldenia_st_13,
                R.drawable.seldenia_st_14,
                R.drawable.seldenia_st_15,
                R.drawable.seldenia_st_16,
                R.drawable.seldenia_st_17,
                R.drawable.seldenia_st_18,
                R.drawable.seldenia_st_19,
                R.drawable.seldenia_st_20,
                R.drawable.seldenia_st_21,
                R.drawable.seldenia_st_22,
                R.drawable.seldenia_st_23,
                R.drawable.seldenia_st_24,
                R.drawable.seldenia_st_25,
                R.drawable.seldenia_st_26,
                R.drawable.seldenia_st_27,
                R.drawable.seldenia_st_28,
                R.drawable.seldenia_st_29,
                R.drawable.seldenia_st_30,
                R.drawable.seldenia_st_31,
                R.drawable.seldenia_st_32,
                R.drawable.seldenia_st_33,
                R.drawable.seldenia_st_34,
                R.drawable.seldenia_st_35,
                R.drawable.seldenia_st_36,
                R.drawable.seldenia_st_37,
                R.drawable.seldenia_st_38,
                R.drawable.seldenia_st_39,
                R.drawable.seldenia_st_40,
                R.drawable.seldenia_st_41,
                R.drawable.seldenia_st_42,
                R.drawable.seldenia_st_43,
                R.drawable.seldenia_st_44,
                R.drawable.seldenia_st_45,
                R.drawable.seldenia_st_46,
                R.drawable.seldenia_st_47,
                R.drawable.seldenia_st_48,
                R.drawable.seldenia_st_49,
                R.drawable.seldenia_st_50
        };
        
        // Bộ sticker thứ hai
        public static final int[] EMMA_STICKER_RES_IDS = {
                R.drawable.emma_st_01,
                R.drawable.emma_st_02,
                R.drawable.emma_st_03,
                R.drawable.emma_st_04,
                R.drawable.emma_st_05,
                R.drawable.emma_st_06,
                R.drawable.emma_st_07,
                R.drawable.emma_st_08,
                R.drawable.emma_st_09,
                R.drawable.emma_st_10,
                R.drawable.emma_st_11,
                R.drawable.emma_st_12
        };
    }
}
