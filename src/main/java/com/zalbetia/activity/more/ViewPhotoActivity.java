/*
 * Shows one photo full screen with pinch zoom from the photo_path extra. Taps toggle the overlaid
 * action bar, and it hides after two seconds unless the user taps first. The download item checks
 * that the image loaded and the network is up, then builds a target name in the picture cache
 * directory. It then runs a CallbackTask that calls back into this activity: onTaskStart shows
 * progress, runWork downloads unless the file exists, and onResult hides progress, shows a toast
 * and has the media scanner index the file.
 */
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

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbetia.activity.BaseActivity;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.TaskCallback;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouch.OnImageViewTouchSingleTapListener;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType;

import java.io.File;

public class ViewPhotoActivity extends BaseActivity implements TaskCallback {

	private ImageViewTouch photoView;
	private ProgressBar loadingBar;
	
	// String path of photo
	private String photoPath = "";
	
	// Set once the user taps the photo
	private boolean tapped = false;
	/**
	 * Cleared when the image fails to load, which turns the download item into a no-op.
	 */
	private boolean canDownload = true;
	
	/**
	 * Two-byte RGB_565 pixels with memory and disk caching for the displayed photo.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must be requested before super.onCreate and setContentView; overlay mode draws the
		// action bar over the photo.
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
		ImageLoader.getInstance().displayImage(photoPath, photoView, displayOptions, new
				com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				canDownload = false;
				loadingBar.setVisibility(View.GONE);
				finish();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loadingBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				loadingBar.setVisibility(View.GONE);
			}
		});
		
		// Fires once after 2000 ms; the 1000 ms ticks do nothing.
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
				// Offline, a toast is shown and no task is started.
				if(!SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
					SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.no_connection));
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
	
	/**
	 * Target file chosen by downloadPhoto and read later by runWork and onResult.
	 */
	private String downloadPath = "";
	
	private void downloadPhoto() {
		if(photoPath == null || photoPath.length() == 0)
			return;
		
		// The timestamp name is the fallback when the path has no segments; for example "/" splits
		// to an empty array. Otherwise the last segment is used, so "img/p1" gives "p1.jpg" and
		// "img/p1.png" gives "p1.png.jpg".
		String name = System.currentTimeMillis() + ".jpg";
		String[] parts = photoPath.split("/");
		if(parts.length > 0)
			name = parts[parts.length - 1];
		
		if(!name.endsWith(".jpg"))
			name = name + ".jpg";
		
		downloadPath = SeldeNiaUtils.getCacheSubDir(this, "picture") + "/" + name;
		
		new CallbackTask(this, this).execute();
	}
	
	public static void downloadIfMissing(Context context, final String path, final String file) {
		// An existing file at the target skips the download, so a repeated request reuses the
		// earlier copy.
		if (!new File(file).exists())
            SeldeNiaUtils.downloadFile(file, path);
	}
	
	public static void onDownloadComplete(Context context, String path, String file) {
		SeldeNiaUtils.showCenteredToast(context,
				context.getString(R.string.done_download,
						context.getString(R.string.app_name) + "/picture"));
		
		// Scanning makes the saved file visible to the media store.
		SeldeNiaUtils.scanMediaFile(file, context);
	}

	@Override
	public void onTaskStart() {
		showProgressById(R.string.loading);
	}

	@Override
	public void runWork(Object... objects) {
		// Uses the source path and the target computed by downloadPhoto; the varargs are ignored.
		downloadIfMissing(this, photoPath, downloadPath);
	}

	@Override
	public void onResult(Object[] objects) {
		hideProgress();
		onDownloadComplete(this, photoPath, downloadPath);
	}
	
}
