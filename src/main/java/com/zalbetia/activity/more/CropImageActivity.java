/*
 * Shows a photo in a crop view and returns the chosen rectangle. onCreate loads the file named by
 * the photo_path extra through ImageUtil.loadOriented, writes that bitmap as a quality-100 JPEG
 * into the cache "picture" subfolder under a millisecond-timestamp name, and points photoPath at
 * that copy. The Done button returns RESULT_OK with crop_x, crop_y, crop_width and crop_height,
 * plus the copy's path under photo_path.
 */
package com.zalbetia.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.zalbetia.util.ImageUtil;
import com.seldenia.util.SeldeNiaUtils;
import com.edmodo.cropper.CropImageView;
import com.imchat.R;

import java.io.File;
import java.io.FileOutputStream;

public class CropImageActivity extends Activity{
	
	private CropImageView cropView;
	private String photoPath;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			photoPath = b.getString ("photo_path");
		}
		cropView = (CropImageView) findViewById(R.id.im_crop);
		Bitmap bitmap = ImageUtil.loadOriented(photoPath);
		
		try {
			File file = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis()+".jpg");
			photoPath = file.getPath();
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		cropView.setImageBitmap(bitmap);
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				android.graphics.RectF cropRect = cropView.getActualCropRect();
				// The float edges are cast to int, which truncates: left 12.7 and width 300.9 give
				// crop_x 12 and crop_width 300.
				int x = (int) cropRect.left;
				int y = (int) cropRect.top;
				int width = (int) cropRect.width();
				int height = (int) cropRect.height();
				
				Intent i = new Intent();
				
				i.putExtra("crop_x", x);
				i.putExtra("crop_y", y);
				i.putExtra("crop_width", width);
				i.putExtra("crop_height", height);
				
				i.putExtra("photo_path", photoPath);
				
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved under the same key that the intent extra uses.
		outState.putString ("photo_path", photoPath);
	}
}
