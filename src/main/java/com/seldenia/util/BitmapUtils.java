/*
 * Decodes image files into downscaled Bitmaps in two passes: the first reads only the image
 * bounds, and the second decodes pixels with a power-of-two inSampleSize. loadSampledBitmap aims
 * at about 100 px per side, while loadDisplayBitmap aims at half the screen width.
 * loadRotatedBitmap then applies the EXIF orientation to the display-sized result. Any I/O failure
 * is printed and gives null, so callers must handle a null Bitmap.
 */
package com.seldenia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class BitmapUtils {

	public static Bitmap loadSampledBitmap(File file) {
		BitmapFactory.Options options;
		FileInputStream fis;
		try {
			// Get the dimensions of the bitmap
			options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
			// memory is allocated. The stream is closed and reopened below because this pass has
			// consumed it.
			options.inJustDecodeBounds = true;
			fis = new FileInputStream(file);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			// Determine how much to scale down the image
			int maxSize = 100;
			int w = options.outWidth;
			int h = options.outHeight;
			int scale = 1;
			// The loop halves the size while both halves stay at least 100. For 1000x800 it goes
			// to 500x400 (scale 2), then 250x200 (4), then 125x100 (8), and stops because 62 <
			// 100, so the scale is 8. An undecodable file reports -1, so the loop never runs and
			// the scale stays 1.
			while (w / 2 >= maxSize && h / 2 >= maxSize) {
				w /= 2;
				h /= 2;
				scale *= 2;
			}

			// Decode the image file with the computed sample size
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			
			fis = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Bitmap loadDisplayBitmap(String path) {
		try {
			// Get the dimensions of the bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			// The screen width comes through AppState.appContext, which must be set before this
			// runs. Widths below 240 are raised to 240, so maxSize is never below 120.
			WindowManager wm = (WindowManager) AppState.appContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screenWidth = display.getWidth();
			if (screenWidth < 240) {
				screenWidth = 240;
			}
			int maxSize = screenWidth / 2;

			// Determine how much to scale down the image
			int w = options.outWidth;
			int h = options.outHeight;
			int scale = 1;
			// The comparison is strict, unlike the loop above. On a 720-wide screen, maxSize is
			// 360, and a 3000x2000 image goes to 1500x1000 (scale 2), then 750x500 (4), and stops
			// because 250 is not > 360, so it decodes at about 750x500.
			while (w / 2 > maxSize && h / 2 > maxSize) {
				w /= 2;
				h /= 2;
				scale *= 2;
			}

			// Decode the image file with the computed sample size
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;

			fis = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap loadRotatedBitmap(String path) {
		// If loading failed, bitmap is null. Any orientation that needs a transform then throws
		// inside the try, which the catch absorbs, and null is returned.
		Bitmap bitmap = loadDisplayBitmap(path);

		try {
			// A missing orientation tag gives ORIENTATION_UNDEFINED, which falls to the default
			// branch and returns the bitmap unchanged.
			ExifInterface exif = new ExifInterface(path);
			int rotateAngle = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			Matrix matrix = new Matrix();

			switch (rotateAngle) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.setRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.setRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					// A rotation of -90 degrees equals 270 degrees clockwise.
					matrix.setRotate(-90);
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.setScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					// A vertical flip is built as a 180-degree turn followed by a horizontal
					// mirror.
					matrix.setRotate(180);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix.setRotate(90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.setRotate(-90);
					matrix.postScale(-1, 1);
					break;
				default:
					// The default covers ORIENTATION_NORMAL and UNDEFINED, where the decoded
					// bitmap is already upright.
					return bitmap;
			}

			// With filtering on, the copy is smoothed. The original is recycled only after the
			// transformed copy exists, and it is not used again.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			bitmap = rotated;

		} catch (Exception e) {
			// Any failure, including an unreadable EXIF block, leaves the bitmap as decoded,
			// unrotated or null.
			e.printStackTrace();
		}

		return bitmap;
	}
}
