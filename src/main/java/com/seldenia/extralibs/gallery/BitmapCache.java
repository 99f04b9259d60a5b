/*
 * Static LruCache that must be created by init before get or put do anything; sizes are counted in
 * kilobytes on both sides.
 */
package com.seldenia.extralibs.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of gallery thumbnails, an eighth of the process memory, shared by the pickers.
 */
public final class BitmapCache {
    private static LruCache<String, Bitmap> cache;

    private BitmapCache() {
    }

    public static synchronized void init(Context context) {
        if (cache == null) {
            // For a 256 MB heap this gives 262144 KB / 8 = 32768 KB of thumbnails before the least
            // recently used ones are evicted.
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            cache = new LruCache<String, Bitmap>(maxKb) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    public static synchronized Bitmap get(String key) {
        return cache == null || key == null ? null : cache.get(key);
    }

    public static synchronized void put(String key, Bitmap bitmap) {
        // Null keys and null bitmaps are skipped, because LruCache rejects them.
        if (cache != null && key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
