/*
 * Writes a bitmap as a full-quality JPEG to the file held in DrawStorage and registers that file
 * with the device's image MediaStore. The target comes from the static DrawStorage.savedFile and
 * savedPath, so both must be set before saveBitmap is called. The metadata row is inserted first,
 * and the pixels are written afterwards.
 */
package com.seldenia.extralibs.draw;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapSaver {
    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        // savedFile must have a parent directory because its parent is read below; a bare file
        // name would make getParentFile return null.
        File file = DrawStorage.savedFile;
        String path = DrawStorage.savedPath;
        long currentTime = System.currentTimeMillis();
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", path);
        contentValues.put("date_added", currentTime);
        contentValues.put("datetaken", currentTime);
        contentValues.put("date_modified", currentTime);
        contentValues.put("mime_type", "image/jpeg");
        // Android 10 and later refuse a _data set by the app ("Mutation of _data is not allowed")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            contentValues.put("_data", file.getAbsolutePath());
        }
        File parentFile = file.getParentFile();
        String bucketPath = parentFile.getPath().toLowerCase();
        String bucketName = parentFile.getName().toLowerCase();
        // The bucket id is the hash of the lower-cased folder path, so images in one folder share
        // an id. For example, files under a folder named Drawings all get bucket_display_name
        // drawings.
        contentValues.put("bucket_id", Integer.valueOf(bucketPath.hashCode()));
        contentValues.put("bucket_display_name", bucketName);
        contentValues.put("_size", Long.valueOf(file.length()));
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        String savedPath = DrawStorage.savedFile.getPath();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(savedPath);
            // Quality 100 is the top of the compress range of 0 to 100. Any exception while
            // opening or writing returns false, but a failing insert above is outside the try and
            // reaches the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // This close covers a throw that happens before the explicit close; closing a
            // FileOutputStream that is already closed has no effect.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
