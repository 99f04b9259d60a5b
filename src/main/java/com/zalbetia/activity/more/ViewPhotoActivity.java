package com.zalbetia.activity.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.b.a.b.a.b;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.zalbetia.activity.BaseActivity;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.imchat.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouch.OnImageViewTouchSingleTapListener;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType;

import java.io.File;

/**
 * Full-screen viewer that can save the shown photo into the app's "picture" storage folder through
 * a CallbackTask.
 */
public class ViewPhotoActivity extends BaseActivity implements TaskCallback {

	private ImageViewTouch photoView;
	private ProgressBar loadingBar;
	
	// String path of photo
	private String photoPath = "";
	
	// Set once the user taps the photo
	private boolean tapped = false;
	/**
	 * Cleared when loading fails, so the download item then does nothing.
	 */
	private boolean canDownload = true;
	
	private c_2 displayOptions = new c_2.a_2()
		.a(Bitmap.Config.RGB_565).b(true).c(true).a();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView; overlay keeps the image size fixed
		// while the action bar hides and shows.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_photo);

		loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
		
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			photoPath = bundle.getString("photo_path");
		} else if(savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photo_path");
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
		
		photoView = (ImageViewTouch) findViewById(R.id.im_photo);
		photoView.setDisplayType(DisplayType.FIT_TO_SCREEN);
		photoView.setSingleTapListener(new OnImageViewTouchSingleTapListener() {
			@Override
			public void onSingleTapConfirmed() {
				tapped = true;
				
				if(getSupportActionBar().isShowing()) {
					getSupportActionBar().hide();
				} else {
					getSupportActionBar().show();
				}
			}
		});
		d_2.b().a(photoPath, photoView, displayOptions, new
				com.b.a.b.f.a_2() {
			@Override
			public void a(String imageUri, View view) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void a(String imageUri, View view, b failReason) {
				canDownload = false;
				loadingBar.setVisibility(View.GONE);
				finish();
			}
			
			@Override
			public void a(String imageUri, View view, Bitmap loadedImage) {
				loadingBar.setVisibility(View.GONE);
			}
			
			@Override
			public void b(String imageUri, View view) {
				loadingBar.setVisibility(View.GONE);
			}
		});
		
		// Hides the action bar two seconds after opening unless a tap has already toggled it.
		new CountDownTimer(2000, 1000) {
			public void onTick(long millisUntilFinished) {}
			
			public void onFinish() {
				if(!tapped)
					getSupportActionBar().hide();
			}
		}.start();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("photo_path", photoPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_view_photo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_download:
			if(canDownload) {
				if(!Utils.isOnlineNotRoaming(getBaseContext())) {
					Utils.showCenteredToast(getBaseContext(), getString(R.string.no_connection));
					break;
				}
				
				downloadPhoto();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	private String downloadPath = "";
	
	/**
	 * Does nothing for a null or empty path. The name is the last "/" segment with ".jpg" appended
	 * when missing, e.g. "a/b/img12" gives "img12.jpg" and "a/b.png" gives "b.png.jpg". The
	 * timestamp name is used only when split yields no parts.
	 */
	private void downloadPhoto() {
		if(photoPath == null || photoPath.length() == 0)
			return;
		
		String name = System.currentTimeMillis() + ".jpg";
		String[] parts = photoPath.split("/");
		if(parts.length > 0)
			name = parts[parts.length - 1];
		
		if(!name.endsWith(".jpg"))
			name = name + ".jpg";
		
		downloadPath = Utils.getStorageSubDir(this, "picture") + "/" + name;
		
		new CallbackTask(this, this).execute();
	}
	
	/**
	 * An existing file is kept and not fetched again. Utils.downloadFile takes the target file
	 * first, then the source path.
	 */
	public static void downloadIfMissing(Context context, final String path, final String file) {
		if (!new File(file).exists())
            Utils.downloadFile(file, path);
	}
	
	public static void onDownloadComplete(Context context, String path, String file) {
		Utils.showCenteredToast(context,
				context.getString(R.string.done_download,
						context.getString(R.string.app_name) + "/picture"));
		
		Utils.scanMediaFile(file, context);
	}

	@Override
	public void onStart3() {
		showProgressById(R.string.loading);
	}

	/**
	 * onResult reports completion even when downloadIfMissing skipped an existing file.
	 */
	@Override
	public void runWork(Object... objects) {
		downloadIfMissing(this, photoPath, downloadPath);
	}

	@Override
	public void onResult(Object[] objects) {
		hideProgress();
		onDownloadComplete(this, photoPath, downloadPath);
	}
	
}
