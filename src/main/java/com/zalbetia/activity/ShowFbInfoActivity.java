/*
 * Shows a Facebook contact's name and avatar before continuing to FriendFacebookActivity, and
 * offers a menu action to log out of Facebook. The name and avatar URI come from the launching
 * intent, or from saved state when there are no extras. The avatar loads through Universal Image
 * Loader, with a progress bar shown while the request runs. Logging out clears the Facebook
 * session, tells other screens through a local CLEAR_FB broadcast, and replaces this screen with
 * ConnectFbActivity.
 */
package com.zalbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util2.CommonUtil;
import de.hdodenhof.circleimageview.CircleImageView;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.imchat.R;

public class ShowFbInfoActivity extends BaseActivity{

	/**
	 * One placeholder covers loading, an empty URI and failure, so the avatar view always shows a
	 * picture; loaded images are cached both in memory and on disk.
	 */
	private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_contact_picture).showImageForEmptyUri(R.drawable.ic_contact_picture)
			.showImageOnFail(R.drawable.ic_contact_picture).cacheInMemory(true).cacheOnDisk(true).build();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_fb_info);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.add_friend_by_fb);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
		Bundle bundle = getIntent().getExtras();
		String name = "";
		String avatarUri = "";
		// Intent extras take precedence over saved state; if extras exist but lack a key,
		// getString yields null rather than the empty default.
		if (bundle != null) {
			name = bundle.getString("name");
			avatarUri = bundle.getString("avatar");
		} 
		else if (savedInstanceState != null) {
			name = savedInstanceState.getString("name");
			avatarUri = savedInstanceState.getString("avatar");
		}
		
		// The listener is this activity, whose onClick below handles only the continue button.
		findViewById(R.id.btn_continue).setOnClickListener(this);
		
		CircleImageView avatarImage= (CircleImageView)findViewById(R.id.im_avatar);
		final ProgressBar loadingBar = (ProgressBar)findViewById(R.id.pr_loading);
		// The loading bar is hidden on both success and failure, so it never stays on screen after
		// the request ends.
		ImageLoader.getInstance().displayImage(avatarUri,avatarImage, avatarOptions, new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loadingBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loadingBar.setVisibility(View.GONE);
			}
			
			
		});
		
		TextView tvName = (TextView)findViewById(R.id.et_name);
		tvName.setText(name);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.btn_continue:
				Intent i = new Intent(ShowFbInfoActivity.this,FriendFacebookActivity.class);
				startActivity(i);
				// finish removes this screen, so going back from the friend list does not return
				// here.
				finish();
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_logout_fb, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up behaves like the system back key here.
			onBackPressed();
			result = true;
			break;
		case R.id.menu_logout:
			// The stored Facebook name defaults to an empty string and is inserted into the
			// confirm message.
			SharedPreferences prefs = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
			String fName = prefs.getString("com.bchat.fb_name", "");
			ConfirmDialog confirmDialog = new ConfirmDialog(ShowFbInfoActivity.this);
			confirmDialog.setContent(getString(R.string.logout_fb_confirm,fName));
			confirmDialog.setNegativeButton(getString(R.string.no),null);
			confirmDialog.setPositiveButton(getString(R.string.ok), new ConfirmDialog.OnMessageButtonListener() {
				
				@Override
				public void onConfirm() {
					CommonUtil.logoutFacebook(ShowFbInfoActivity.this);
					// Reaches only receivers registered for CLEAR_FB through LocalBroadcastManager
					// inside this app.
					LocalBroadcastManager.getInstance(ShowFbInfoActivity.this).sendBroadcast(new Intent(NotifyAction.CLEAR_FB.getActionName()));
					startActivity(new Intent(ShowFbInfoActivity.this, ConnectFbActivity.class));
					finish();
				}
			});
			// Tapping outside closes the dialog, with the same effect as choosing no.
			confirmDialog.setCanceledOnTouchOutside(true);
			confirmDialog.show();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
