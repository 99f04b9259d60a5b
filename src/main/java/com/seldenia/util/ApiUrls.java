package com.seldenia.util;

import com.seldenia.AppResources;

/**
 * URL cho các API
 * Cung cấp các đường dẫn endpoint cho các API khác nhau
 */
public final class ApiUrls {
    // Base URLs
    public static String baseUrl = "http://node1.chatservice.example/";
    
    // API Authentication URLs
    public static String forgotPasswordUrl = baseUrl + "user/forgotpassword";
    public static String registerFacebookUrl = baseUrl + "registerviafacebook";
    public static String facebookCheckUrl = baseUrl + "registerviafacebook/check";
    public static String facebookAvatarUrl = baseUrl + "registerviafacebook/saveavatar";
    
    // Resource URLs
    public static String stickerUrl = baseUrl + "sticker/";
    public static String termsUrl = baseUrl + "dieukhoan/";
    
    // Phone registration URLs
    public static String registerPhoneUrl = baseUrl + "registerviaphone";
    public static String activePhoneUrl = baseUrl + "registerviaphone/active";
    public static String forgotPassPhoneUrl = baseUrl + "forgotpassviaphone";
    public static String changePassUrl = baseUrl + "forgotpassviaphone/changepass";
    
    // File upload URLs
    public static String uploadImageUrl = baseUrl + "api/uploadimg";
    public static String uploadMessageFileUrl = baseUrl + "api/uploadmessagefile";
    
    public static int retryCount = 3;
    public static int maxAttempts = 4;

    /**
     * Cập nhật lại các đường dẫn URL khi baseUrl thay đổi
     */
    public static void refreshUrls() {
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
        public static int[] resourceIds = new int[] {
                AppResources.DrawableRes.seldenia_bg_chat_0,
                AppResources.DrawableRes.seldenia_bg_chat_1,
                AppResources.DrawableRes.seldenia_bg_chat_2,
                AppResources.DrawableRes.seldenia_bg_chat_3,
                AppResources.DrawableRes.seldenia_bg_chat_4,
                AppResources.DrawableRes.seldenia_bg_chat_5
        };
    }
    
    /**
     * Lớp chứa các sticker
     */
    public static final class Stickers {
        public static int[] STK_RES_ID = {
                AppResources.DrawableRes.seldenia_st_01,
                AppResources.DrawableRes.seldenia_st_02,
                AppResources.DrawableRes.seldenia_st_03,
                AppResources.DrawableRes.seldenia_st_04,
                AppResources.DrawableRes.seldenia_st_05,
                AppResources.DrawableRes.seldenia_st_06,
                AppResources.DrawableRes.seldenia_st_07,
                AppResources.DrawableRes.seldenia_st_08,
                AppResources.DrawableRes.seldenia_st_09,
                AppResources.DrawableRes.seldenia_st_10,
                AppResources.DrawableRes.seldenia_st_11,
                AppResources.DrawableRes.seldenia_st_12,
                AppResources.DrawableRes.seldenia_st_13,
                AppResources.DrawableRes.seldenia_st_14,
                AppResources.DrawableRes.seldenia_st_15,
                AppResources.DrawableRes.seldenia_st_16,
                AppResources.DrawableRes.seldenia_st_17,
                AppResources.DrawableRes.seldenia_st_18,
                AppResources.DrawableRes.seldenia_st_19,
                AppResources.DrawableRes.seldenia_st_20,
                AppResources.DrawableRes.seldenia_st_21,
                AppResources.DrawableRes.seldenia_st_22,
                AppResources.DrawableRes.seldenia_st_23,
                AppResources.DrawableRes.seldenia_st_24,
                AppResources.DrawableRes.seldenia_st_25,
                AppResources.DrawableRes.seldenia_st_26,
                AppResources.DrawableRes.seldenia_st_27,
                AppResources.DrawableRes.seldenia_st_28,
                AppResources.DrawableRes.seldenia_st_29,
                AppResources.DrawableRes.seldenia_st_30,
                AppResources.DrawableRes.seldenia_st_31,
                AppResources.DrawableRes.seldenia_st_32,
                AppResources.DrawableRes.seldenia_st_33,
                AppResources.DrawableRes.seldenia_st_34,
                AppResources.DrawableRes.seldenia_st_35,
                AppResources.DrawableRes.seldenia_st_36,
                AppResources.DrawableRes.seldenia_st_37,
                AppResources.DrawableRes.seldenia_st_38,
                AppResources.DrawableRes.seldenia_st_39,
                AppResources.DrawableRes.seldenia_st_40,
                AppResources.DrawableRes.seldenia_st_41,
                AppResources.DrawableRes.seldenia_st_42,
                AppResources.DrawableRes.seldenia_st_43,
                AppResources.DrawableRes.seldenia_st_44,
                AppResources.DrawableRes.seldenia_st_45,
                AppResources.DrawableRes.seldenia_st_46,
                AppResources.DrawableRes.seldenia_st_47,
                AppResources.DrawableRes.seldenia_st_48,
                AppResources.DrawableRes.seldenia_st_49,
                AppResources.DrawableRes.seldenia_st_50
        };
        
        public static final int[] STICKER_RES_IDS = {
                AppResources.DrawableRes.seldenia_st_01,
                AppResources.DrawableRes.seldenia_st_02,
                AppResources.DrawableRes.seldenia_st_03,
                AppResources.DrawableRes.seldenia_st_04,
                AppResources.DrawableRes.seldenia_st_05,
                AppResources.DrawableRes.seldenia_st_06,
                AppResources.DrawableRes.seldenia_st_07,
                AppResources.DrawableRes.seldenia_st_08,
                AppResources.DrawableRes.seldenia_st_09,
                AppResources.DrawableRes.seldenia_st_10,
                AppResources.DrawableRes.seldenia_st_11,
                AppResources.DrawableRes.seldenia_st_12,
                AppResources.DrawableRes.seldenia_st_13,
                AppResources.DrawableRes.seldenia_st_14,
                AppResources.DrawableRes.seldenia_st_15,
                AppResources.DrawableRes.seldenia_st_16,
                AppResources.DrawableRes.seldenia_st_17,
                AppResources.DrawableRes.seldenia_st_18,
                AppResources.DrawableRes.seldenia_st_19,
                AppResources.DrawableRes.seldenia_st_20,
                AppResources.DrawableRes.seldenia_st_21,
                AppResources.DrawableRes.seldenia_st_22,
                AppResources.DrawableRes.seldenia_st_23,
                AppResources.DrawableRes.seldenia_st_24,
                AppResources.DrawableRes.seldenia_st_25,
                AppResources.DrawableRes.seldenia_st_26,
                AppResources.DrawableRes.seldenia_st_27,
                AppResources.DrawableRes.seldenia_st_28,
                AppResources.DrawableRes.seldenia_st_29,
                AppResources.DrawableRes.seldenia_st_30,
                AppResources.DrawableRes.seldenia_st_31,
                AppResources.DrawableRes.seldenia_st_32,
                AppResources.DrawableRes.seldenia_st_33,
                AppResources.DrawableRes.seldenia_st_34,
                AppResources.DrawableRes.seldenia_st_35,
                AppResources.DrawableRes.seldenia_st_36,
                AppResources.DrawableRes.seldenia_st_37,
                AppResources.DrawableRes.seldenia_st_38,
                AppResources.DrawableRes.seldenia_st_39,
                AppResources.DrawableRes.seldenia_st_40,
                AppResources.DrawableRes.seldenia_st_41,
                AppResources.DrawableRes.seldenia_st_42,
                AppResources.DrawableRes.seldenia_st_43,
                AppResources.DrawableRes.seldenia_st_44,
                AppResources.DrawableRes.seldenia_st_45,
                AppResources.DrawableRes.seldenia_st_46,
                AppResources.DrawableRes.seldenia_st_47,
                AppResources.DrawableRes.seldenia_st_48,
                AppResources.DrawableRes.seldenia_st_49,
                AppResources.DrawableRes.seldenia_st_50
        };
        
        // Bộ sticker thứ hai
        public static final int[] EMMA_STICKER_RES_IDS = {
                AppResources.DrawableRes.emma_st_01,
                AppResources.DrawableRes.emma_st_02,
                AppResources.DrawableRes.emma_st_03,
                AppResources.DrawableRes.emma_st_04,
                AppResources.DrawableRes.emma_st_05,
                AppResources.DrawableRes.emma_st_06,
                AppResources.DrawableRes.emma_st_07,
                AppResources.DrawableRes.emma_st_08,
                AppResources.DrawableRes.emma_st_09,
                AppResources.DrawableRes.emma_st_10,
                AppResources.DrawableRes.emma_st_11,
                AppResources.DrawableRes.emma_st_12
        };
    }
}
