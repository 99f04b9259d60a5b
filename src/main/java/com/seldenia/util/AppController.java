/*
 * Gives the app one shared ImageLoader, created lazily on the first getInstance call and returned
 * on every later call. The null check runs once outside and once inside the lock, so threads that
 * see a built instance skip locking.
 */
package com.seldenia.util;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Instance dùng chung của ImageLoader
 * Triển khai mẫu Singleton để đảm bảo chỉ có một instance chia sẻ trong toàn bộ ứng dụng
 */
public final class AppController extends ImageLoader {
    /** Instance duy nhất của AppController (Singleton pattern) */
    private static AppController instance;

    /**
     * Phương thức Factory để lấy instance duy nhất của AppController
     * Sử dụng kiểm tra double-checked locking để đảm bảo an toàn trong môi trường đa luồng
     * @return Instance của AppController
     */
    public static AppController getInstance() {
        if (instance == null) {
            // The lock is ImageLoader.class, so any other code that synchronizes on that class
            // waits for this creation too.
            synchronized (ImageLoader.class) {
                if (instance == null) { // Kiểm tra lại trong synchronized để tránh tạo nhiều instance
                    instance = new AppController();
                }
            }
        }
        return instance;
    }
}
