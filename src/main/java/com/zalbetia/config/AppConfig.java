package com.zalbetia.config;

/**
 * Both values are passed to the SeldeNia setup in CusApplication.initSeldeNia.
 */
public class AppConfig {
    public static String senderId = "YOUR_SENDER_ID";
    public static String appKey = "YOUR_SELDENIA_APP_KEY";
}
