/*
 * Displays one photo full screen with pinch zoom, loading it through the shared ImageLoader from
 * the path_ext extra while keeping the path extra to hand back. A single tap toggles the overlaid
 * action bar, and a two-second timer hides it unless the user has already tapped. Choosing the
 * download menu item returns RESULT_OK with the path extra on the launching intent, and a failed
 * image load closes the screen.
 */
package com.zalbetia.activity.more;

import android.app.Activity;
import android.content.Intent;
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
import com.imchat.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouch.OnImageViewTouchSingleTapListener;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType;

public class ReviewPhotoActivity extends BaseActivity {

	private ImageViewTouch imageView;
	private ProgressBar loadingBar;
	
	// String path of photo
	private String photoPath = "";
	/**
	 * Source handed to ImageLoader; photoPath, by contrast, is only echoed back in the result.
	 */
	private String pathExt = "";
	
	// Set once the user taps the photo
	private boolean tapped = false;
	
	/**
	 * RGB_565 uses two bytes per pixel, half of ARGB_8888, and caching in memory and on disk lets
	 * a reopened photo skip the reload.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView; overlay mode
		// lets the action bar sit on top of the photo instead of shrinking it.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_photo);

		loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
		
		Bundle bundle = getIntent().getExtras();

		// Intent extras take priority; saved state is read only when the intent carries none.
		if (bundle != null) {
			photoPath = bundle.getString("path");
			pathExt = bundle.getString("path_ext");
		} else if(savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photo_path");
			pathExt = savedInstanceState.getString("path_ext");
		}
		
		setupActionBar();
		
		imageView = (ImageViewTouch) findViewById(R.id.im_photo);
		imageView.setDisplayType(DisplayType.FIT_TO_SCREEN);
		imageView.setSingleTapListener(new OnImageViewTouchSingleTapListener() {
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
		ImageLoader.getInstance().displayImage(pathExt, imageView, displayOptions, new
				com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loadingBar.setVisibility(View.GONE);
				// The screen closes rather than leave an empty viewer open.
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
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_review_photo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_download:
			// The intent that started this screen is reused as the result, with its path extra set
			// to photoPath.
			Intent i = getIntent();
			i.putExtra("path", photoPath);
			
			setResult(Activity.RESULT_OK, i);
			onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("path", photoPath);
		bundle.putString("path_ext", pathExt);
	}

}
