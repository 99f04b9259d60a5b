/*
 * Loads a photo file as a Bitmap scaled down by a power of two toward half the display width, and
 * can then correct its EXIF orientation. decodeSampled reads only the image bounds first, picks
 * the sample size, then decodes again from a fresh stream. loadOriented calls it and transforms
 * the result with a Matrix.
 */
package com.zalbetia.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageUtil {

	public static Bitmap decodeSampled(String mCurrentPhotoPath) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels; this
			// stream is then spent, so the second decode opens a new one.
			bounds.inJustDecodeBounds = true;
			File pictureFile = new File(mCurrentPhotoPath);
			FileInputStream boundsStream = new FileInputStream(pictureFile);
			BitmapFactory.decodeStream(boundsStream, null,
					bounds);
			boundsStream.close();
			WindowManager windowManager = (WindowManager) AppState.appContext
					.getSystemService(Activity.WINDOW_SERVICE);

			int deviceWidth = windowManager.getDefaultDisplay().getWidth();
			if (deviceWidth < 240)
				deviceWidth = 240;
			int compressRatio = 2;
			int size = deviceWidth / compressRatio;

			int inSampleSize = 1;
			int width = bounds.outWidth;
			int height = bounds.outHeight;

			// Halves while both halves still exceed the target: a display 1080 wide gives size
			// 540, and a 4000x3000 image halves twice to 1000x750, so inSampleSize is 4.
			while ((width / 2) > size && (height / 2) > size) {
				width /= 2;
				height /= 2;
				inSampleSize *= 2;
			}

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = inSampleSize;
			FileInputStream bitmapStream = new FileInputStream(pictureFile);
			Bitmap bitmap = BitmapFactory.decodeStream(bitmapStream,
					null, bitmapOptions);
			bitmapStream.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a file error; the caller gets null.
		return null;
	}

	public static Bitmap loadOriented(String mCurrentPhotoPath) {
		Bitmap bm = decodeSampled(mCurrentPhotoPath);
		try {
			ExifInterface exif = new ExifInterface(mCurrentPhotoPath);

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			Matrix m = new Matrix();
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				m.setRotate(90);
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				m.setRotate(180);
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				m.setRotate(-90);
				break;

			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				m.setScale(-1, 1);
				break;

			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				m.setRotate(180);
				m.postScale(-1, 1);
				break;

			case ExifInterface.ORIENTATION_TRANSPOSE:
				m.setRotate(90);
				m.postScale(-1, 1);
				break;

			case ExifInterface.ORIENTATION_TRANSVERSE:
				m.setRotate(-90);
				m.postScale(-1, 1);
				break;
			default:
				// Normal or undefined orientation returns the decoded bitmap untouched.
				return bm;
			}

			Bitmap bOut = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
			                                  bm.getHeight(), m, true);

			// The source is recycled once the transformed copy exists, so only the returned bitmap
			// may be used afterwards.
			bm.recycle();

			return bOut;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}
}
