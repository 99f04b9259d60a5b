/*
 * Lets the user set their profile picture from a gallery image or a camera shot, cropped in
 * CropImageActivity and then uploaded. Request code 1 is the gallery pick, 3 the camera shot and 2
 * the crop. Codes 1 and 3 both lead into 2, and a successful 2 uploads on a worker thread. It
 * writes the returned path into the database contact and the cached contact, then posts to the
 * main thread to show the new picture and send a CHANGE_AVATAR local broadcast.
 */
package com.zalbetia.activity.more;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbetia.activity.BaseActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.util2.AvatarUploader;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

import java.io.File;

public class SetAvatarActivity extends BaseActivity {
	
	private View optionsView;
	private ViewStub optionsStub;
	private ImageView avatarView;
	private ProgressBar loadingBar;
	
	// Path of new picture taken by camera
	private String filePath;
	
	/**
	 * Created along with the activity on the main thread, so runnables posted from the upload
	 * thread run where views may be touched.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Placeholders for loading, empty URI and failure; onCreate swaps in gender-specific icons
	 * when the stored contact's gender is 1 or 2.
	 */
	private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_contact_picture)
		.showImageForEmptyUri(R.drawable.ic_contact_picture)
		.showImageOnFail(R.drawable.ic_contact_picture).build();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_avatar);
		
		// Restores the camera output path, so a camera result arriving after recreation still
		// knows which file to crop.
		if(savedInstanceState != null) {
			filePath = savedInstanceState.getString("file_path");
		}
		
		avatarView = (ImageView) findViewById(R.id.im_avatar);
		Contact contact = AppState.dbHelper.getContact(AppState.myUserId);
		if (contact != null) {
			// Gender 2 shows ic_male and 1 shows ic_female; any other value keeps
			// ic_contact_picture.
			if(contact.getGender() == 2) {
				if (avatarView != null)
					avatarView.setImageResource(R.drawable.ic_male);
				
				avatarOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_male)
					.showImageForEmptyUri(R.drawable.ic_male)
					.showImageOnFail(R.drawable.ic_male).build();
			} else if(contact.getGender() == 1) {
				if (avatarView != null)
					avatarView.setImageResource(R.drawable.ic_female);
				
				avatarOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_female)
					.showImageForEmptyUri(R.drawable.ic_female)
					.showImageOnFail(R.drawable.ic_female).build();
			}
		}
		
		findViewById(R.id.v_avatar).setOnClickListener(this);
		
		loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
		
		optionsStub = (ViewStub) findViewById(R.id.v_stub);
		
		findViewById(R.id.btn_next).setOnClickListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		savedState.putString("file_path", filePath);
	}
	
	/**
	 * With an empty body the back key does not close this screen; btn_next is the way out.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				
				String path;
				Uri uri = data.getData();
				
				try {
					// Any exception while resolving the picked URI drops the result without a
					// message.
					path = Utils.getFilePathFromUri(this, uri);
				} catch (Exception ex) {
					return;
				}
				
				File file = new File(path);
				if (file.exists()) {
					
					// The bitmap is decoded only to check that the file is a readable image, and
					// is not kept. On OutOfMemoryError a retry uses RGB_565, and a second failure
					// shows the out-of-memory toast; the null check below then rejects it as well.
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory
								.decodeFile(file.getAbsolutePath());
					} catch (OutOfMemoryError e) {
						Options options;
						try {
							options = new Options();
							options.inJustDecodeBounds = false;
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inDither = true;
							bitmap = BitmapFactory.decodeFile(
									file.getAbsolutePath(), options);
						} catch (OutOfMemoryError err) {
							err.printStackTrace();
							bitmap = null;
							Toast.makeText(
									this,
									getResources().getString(
											R.string.out_of_memory),
									Toast.LENGTH_LONG).show();
						}
					}
					
					if (bitmap == null) {
						Toast.makeText(
								this,
								getResources().getString(
										R.string.invalid_file_format),
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("photo_path", path);
				startActivityForResult(intent, 2);
			} else if(requestCode == 2) {
				
				// Get information from crop image activity
				// and handle avatar uploading
				
				loadingBar.setVisibility(View.VISIBLE);
				
				final String photoPath = data.getStringExtra("photo_path");
				// Crop rectangle from the cropper; each missing extra defaults to 0.
				final int cropX = data.getIntExtra("crop_x", 0);
				final int cropY = data.getIntExtra("crop_y", 0);
				final int cropWidth = data.getIntExtra("crop_width", 0);
				final int cropHeight = data.getIntExtra("crop_height", 0);
				
				new Thread() {
					public void run() {
						// Blocking network call on this worker thread; a null result is treated
						// below as no upload, and stored data is left unchanged.
						final String uploadedPath = AvatarUploader.uploadAvatar(AppState.myUserId, photoPath, cropWidth, cropHeight, cropX, cropY);
						// The local crop source is deleted whether or not the upload succeeded.
						SeldeNiaUtils.deleteImageFile(SetAvatarActivity.this, photoPath);
						
						// Update the stored contact
						Contact contact = AppState.dbHelper.getContact(AppState.myUserId);
						if (contact != null && uploadedPath != null) {
			            contact.setAvatarSmall(uploadedPath);
			            // The large path is the uploaded path plus ".150.jpg", so "u/a1" gives
			            // "u/a1.150.jpg" while the small one stays "u/a1".
			            contact.setAvatarPath(uploadedPath + ".150.jpg");
						AppState.dbHelper.updateContact(contact);
						}
						
						// Update the cached contact
			            final Contact contact1 = ContactCache.getInstance().getContactOrFetch(AppState.myUserId, false);
			            if(contact1 != null && uploadedPath != null) {
			            	contact1.setAvatarSmall(uploadedPath);
			            	contact1.setAvatarPath(uploadedPath + ".150.jpg");
			            }
			            
			            // Show the new avatar and broadcast the change
			            handler.post(new Runnable() {
							@Override
							public void run() {
								loadingBar.setVisibility(View.GONE);
								// After a failed upload avt stays "", which ImageLoader treats as
								// an empty URI, so it shows the showImageForEmptyUri placeholder.
								String avt = "";
								if(uploadedPath != null) avt = uploadedPath + ".150.jpg";
								
								if(avatarView != null) {
									ImageLoader.getInstance().displayImage(avt, avatarView, avatarOptions);
									if (contact1 != null)
										Log.e("avatar", contact1.getAvatarLarge() + "\n" + contact1.getAvatarPath());
								}
								
								if (uploadedPath != null)
									SeldeNiaUtils.showCenteredToast(SetAvatarActivity.this, getString(R.string.avatar_uploaded));
								
								// The broadcast goes out even when the upload failed, and then
								// carries a null file_path.
								Intent intent = new Intent(NotifyAction.CHANGE_AVATAR.getActionName());
				    			intent.putExtra("file_path", uploadedPath);
				    			LocalBroadcastManager.getInstance(SetAvatarActivity.this).sendBroadcast(intent);
							}
						});
					}
				}.start();
			} else if (requestCode == 3) {
				
				// Handle avatar taken by camera:
				// crop the new picture
				
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("photo_path", filePath);
				startActivityForResult(intent, 2);
			}
		} else if (requestCode == 2) {
			// Any non-OK crop result deletes the file at filePath, the last camera output path.
			SeldeNiaUtils.deleteImageFile(this, filePath);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_next:
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			break;
		case R.id.v_avatar:
			
			// When offline, a tap shows a toast and never opens the options panel.
			if (!SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
				Toast.makeText(getBaseContext(), R.string.no_connection,
						Toast.LENGTH_LONG).show();
				break;
			}
			
			// The stub inflates only once; later taps show it again through setVisibility, which
			// ViewStub passes on to the inflated panel. The remove option stays hidden here.
			if (optionsView == null) {
				optionsView = optionsStub.inflate();
				optionsView.setOnClickListener(this);
				optionsView.findViewById(R.id.v_library).setOnClickListener(this);
				optionsView.findViewById(R.id.v_camera).setOnClickListener(this);
				optionsView.findViewById(R.id.v_remove).setVisibility(View.GONE);
				optionsView.findViewById(R.id.v_cancel).setOnClickListener(this);
			} else {
				optionsStub.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.v_cancel:
			optionsStub.setVisibility(View.GONE);
			break;
		case R.id.v_library:
			Intent photoIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoIntent, 1);
			optionsStub.setVisibility(View.GONE);
			break;
		case R.id.v_camera:
			final File file = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"),
					System.currentTimeMillis() + ".jpg");
			// The millisecond timestamp gives each camera shot its own file in the picture cache
			// directory, and filePath keeps it for the request code 3 result.
			filePath = file.getPath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, 3);
			optionsStub.setVisibility(View.GONE);
			break;
		}
	}

}
