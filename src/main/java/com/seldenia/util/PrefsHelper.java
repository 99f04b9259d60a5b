/*
 * Wraps AppState.prefs with static getters and setters. That field is read on every call, so it
 * must be assigned before the first call. Each put opens its own editor and calls commit, which
 * writes synchronously, so several puts mean several separate writes. getBoolean and getLong take
 * no default and return false and 0 for absent keys.
 */
package com.seldenia.util;

import android.content.SharedPreferences;

/**
 * Helper class để truy cập SharedPreferences
 * Cung cấp các phương thức tiện ích để lưu và đọc dữ liệu từ SharedPreferences
 */
public final class PrefsHelper {

    /**
     * Lấy giá trị Int từ SharedPreferences
     * @param key Khóa cần đọc
     * @param defValue Giá trị mặc định nếu không tìm thấy khóa
     * @return Giá trị Int đã lưu hoặc defValue
     */
    public static int getInt(String key, int defValue) {
        // Reading a key stored under a different type makes SharedPreferences throw
        // ClassCastException.
        return AppState.prefs.getInt(key, defValue);
    }

    /**
     * Lấy giá trị String từ SharedPreferences
     * @param key Khóa cần đọc
     * @param defValue Giá trị mặc định nếu không tìm thấy khóa
     * @return Giá trị String đã lưu hoặc defValue
     */
    public static String getString(String key, String defValue) {
        return AppState.prefs.getString(key, defValue);
    }

    /**
     * Lưu giá trị Int vào SharedPreferences
     * @param key Khóa cần lưu
     * @param value Giá trị Int cần lưu
     */
    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = AppState.prefs.edit();
        editor.putInt(key, value);
        // commit blocks the calling thread until the value is written, and its success flag is not
        // returned to the caller.
        editor.commit();
    }

    /**
     * Lưu giá trị String vào SharedPreferences
     * @param key Khóa cần lưu
     * @param value Giá trị String cần lưu
     */
    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = AppState.prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Lưu giá trị Boolean vào SharedPreferences
     * @param key Khóa cần lưu
     * @param value Giá trị Boolean cần lưu
     */
    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = AppState.prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Lấy giá trị Boolean từ SharedPreferences
     * @param key Khóa cần đọc
     * @return Giá trị Boolean đã lưu hoặc false nếu không tìm thấy khóa
     */
    public static boolean getBoolean(String key) {
        // An absent key and a stored false give the same result.
        return AppState.prefs.getBoolean(key, false);
    }

    /**
     * Lưu giá trị Long vào SharedPreferences
     * @param key Khóa cần lưu
     * @param value Giá trị Long cần lưu
     */
    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = AppState.prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Lấy giá trị Long từ SharedPreferences
     * @param key Khóa cần đọc
     * @return Giá trị Long đã lưu hoặc 0 nếu không tìm thấy khóa
     */
    public static long getLong(String key) {
        // An absent key and a stored 0 give the same result.
        return AppState.prefs.getLong(key, 0);
    }
}
