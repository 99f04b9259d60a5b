/*
 * The constructor tags the view with the loader. doInBackground returns a cached bitmap or decodes
 * a downsampled one, and onPostExecute sets it only if the view still carries this loader's tag.
 */
package com.seldenia.extralibs.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes a small thumbnail of the picture at the given path in the background and shows it in
 * the image view; the result is kept in BitmapCache under that path unless forceReload is set for
 * a cached one.
 */
public class ThumbnailLoader extends AsyncTask<String, Void, Bitmap> {
    private static final int THUMB_SIZE = 200;

    /**
     * Held weakly so that a pending load does not keep a closed screen's view alive.
     */
    private final WeakReference<ImageView> imageViewRef;
    private final Context context;
    public boolean forceReload;

    public ThumbnailLoader(Context context, ImageView imageView) {
        this.context = context;
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        imageView.setTag(this);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String path = params[0];
        if (path == null) {
            return null;
        }
        BitmapCache.init(context);
        // forceReload only skips this read; the fresh decode below still replaces the cached
        // entry.
        if (!forceReload) {
            Bitmap cached = BitmapCache.get(path);
            if (cached != null) {
                return cached;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the picture's size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while both halved sides stay at least 200. A 1600 x 1200 picture gets
        // 4 and decodes at 400 x 300, since 8 would leave only 150 in height.
        while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // An unreadable file decodes to null, which put skips and onPostExecute ignores.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        BitmapCache.put(path, bitmap);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        // A recycled cell may already show another picture's loader.
        if (imageView != null && bitmap != null && imageView.getTag() == this) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
