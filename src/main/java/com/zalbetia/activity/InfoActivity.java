/*
 * Screen where the signed-in user views and edits their own profile: name, status text, gender,
 * birthday and avatar. onCreate loads the user's contact from the cache or the database, fills the
 * views and registers two local broadcast receivers; edits raise editState so the back key can
 * revert them. The done item enqueues an UPDATE_USER_INFO packet, and the profile fields are
 * written into the contact, database and cache only when the UPDATE_USER_INFO broadcast reports
 * result code 1. Avatar changes run from gallery or camera through the crop screen to a background
 * upload, while avatar removal reuses the same update broadcast with editState 2.
 */
package com.zalbetia.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalbetia.activity.more.CropImageActivity;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.net.PacketSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.util2.AvatarUploader;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.zalbetia.view.dialog.NameInputDialog;
import com.imchat.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class InfoActivity extends BaseActivity implements TextWatcher, View.OnClickListener, DatePickerDialog.OnDateSetListener {

	private TextView birthdayText, phoneText, nameText;
	private EditText statusEdit;

	private ViewStub avatarOptionsStub;
	private View avatarOptionsView;

	private ProgressBar loadingBar;

	private RadioGroup genderGroup;
	private RadioButton maleButton, femaleButton;

	private ImageView editNameButton;
	private ImageView avatarImage;

	/**
	 * The user's own record. onCreate dereferences it after the database fallback without a null
	 * check, so one of the two lookups must return it.
	 */
	private Contact contact;

	private BroadcastReceiver passwordReceiver,userInfoReceiver;

	/**
	 * Target file of a camera capture. It is saved in the instance state so the path survives
	 * recreation of the activity while the camera app is in front, and request code 3 reads it
	 * back.
	 */
	private String photoPath;
	/**
	 * Pending values that submitUserInfo sends; the update receiver later copies them into the
	 * contact once the server confirms.
	 */
	private String statusMessage;
	private String fullName;
	private int gender;
	/**
	 * Kept in milliseconds, while the contact stores seconds; the two are converted in onCreate
	 * and in the update receiver.
	 */
	private long birthdayMillis;

	private DisplayImageOptions avatarDisplayOptions;

	/**
	 * Created on the thread that builds the activity, so the upload thread can post its view
	 * updates back to the UI thread.
	 */
	private Handler handler = new Handler();

	// 0 = nothing pending, 1 = unsaved changes, 2 = avatar removal pending
	private int editState = 0;
	/**
	 * Start date for the picker when no birthday is shown; onDateSet moves it to the chosen date.
	 */
	private Calendar calendar;

	/**
	 * Stay -1 until a birthday is known; the month is zero-based, as Calendar.MONTH is.
	 */
	private int birthYear = -1;
	private int birthMonth = -1;
	private int birthDay = -1;

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info);

		calendar = Calendar.getInstance();
		photoPath = "";

		initActionBar(); 
		bindViews();

		setupGenderListener();

		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("file_path");
		}

		// Tries the contact cache first and falls back to the database.
		contact = ContactCache.getInstance().getContactOrFetch(AppState.myUserId, false);
		if (contact == null) {
			contact = AppState.dbHelper.getContact(AppState.myUserId);
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
		String phone = sharedPreferences.getString("com.bchat.phone_number_extra", "");
		// With the empty default, a missing number shows only a plus sign.
		if (phone != null) {
			phoneText.setText("+" + phone);
		}
		fullName = contact.getName();
		nameText.setText(fullName);

		gender = contact.getGender();
		// Gender code 1 means female and anything else is shown as male, which matches the mapping
		// used when the done item is pressed.
		if (gender  == 1) {
			avatarDisplayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_female)
			.showImageOnFail(R.drawable.ic_female)
			.cacheInMemory(true).cacheOnDisk(true).build();
			femaleButton.setChecked(true);
			maleButton.setChecked(false);
		} else {
			avatarDisplayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_male)
			.showImageOnFail(R.drawable.ic_male)
			.cacheInMemory(true).cacheOnDisk(true).build();
			femaleButton.setChecked(false);
			maleButton.setChecked(true);
		}


		statusMessage = contact.getTitle();
		if (statusMessage != null) {
			statusEdit.setText(statusMessage);
		}
		statusEdit.requestFocus();
		// Puts the cursor after the existing status text.
		statusEdit.setSelection(statusEdit.getText().length());

		loadAvatar();
		// the birthday is stored in seconds
		birthdayMillis = contact.getBirthday() * 1000L;
		if (birthdayMillis > 0) {
			Date birthday = new Date(birthdayMillis);

			// Formatted in the device's default time zone, as is the Calendar split below.
			String birthDateStr = new SimpleDateFormat("dd/MM/yyyy").format(birthday);
			birthdayText.setTextColor(Color.BLACK);
			birthdayText.setText(birthDateStr);

			Calendar myCal = Calendar.getInstance();
			myCal.setTime(birthday);

			birthYear = myCal.get(Calendar.YEAR);
			birthMonth = myCal.get(Calendar.MONTH);
			birthDay = myCal.get(Calendar.DAY_OF_MONTH);

		}
		registerReceivers();

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home: {
			onBackPressed();
			return super.onOptionsItemSelected(item);
		}
		case R.id.action_done: {
			// When offline, a toast is shown and true is returned without reading any field.
			if (SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {  
				SeldeNiaUtils.hideKeyboard(this);

				// The male button gives 2; any other state, including no checked button, gives 1.
				// The contact's gender is set here, before the name check below can reject the
				// submit.
				int checkedId = genderGroup.getCheckedRadioButtonId();
				if (checkedId == R.id.rdb_male) {
					gender = 2;
					contact.setGender(2);
				} else {
					gender = 1;
					contact.setGender(1);
				}
				fullName = nameText.getText().toString().trim();
				statusMessage = statusEdit.getText().toString().trim();

				// The length is checked after trimming, so " A " becomes "A" with length 1 and is
				// rejected.
				if(fullName.length() < 2){		
					SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.name_too_short));
					return false;
				}	 
				// Only enqueues the packet; name, status and birthday reach the contact in the
				// update receiver.
				submitUserInfo();
				loadAvatar();
			} else {
				Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.account_info);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}

	private void bindViews() {
		phoneText = (TextView) findViewById(R.id.tv_phone);
		nameText = (TextView) findViewById(R.id.et_name);
		genderGroup = (RadioGroup) findViewById(R.id.rg_gender);
		maleButton = (RadioButton) findViewById(R.id.rdb_male);
		femaleButton = (RadioButton) findViewById(R.id.rdb_female);
		statusEdit = (EditText) findViewById(R.id.et_status);
		// Every change to the status text, including programmatic setText calls, goes through
		// afterTextChanged and marks the screen as edited.
		statusEdit.addTextChangedListener(this);
		avatarImage = (ImageView) findViewById(R.id.im_avatar);
		findViewById(R.id.v_avatar).setOnClickListener(this);
		birthdayText = (TextView) findViewById(R.id.tv_birthday);
		birthdayText.setOnClickListener(this);
		findViewById(R.id.btn_change_pass).setOnClickListener(this);
		avatarOptionsStub = (ViewStub) findViewById(R.id.v_stub);
		editNameButton = (ImageView) findViewById(R.id.btn_ed_name);
		editNameButton.setOnClickListener(this);
		loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
	}

	private void setupGenderListener() {
		genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				editState = 1;
				invalidateOptionsMenu();
			}
		});
	}


	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		// A picker restored by the fragment manager after recreation is given this instance as its
		// listener again, so a chosen date still reaches onDateSet.
		DatePickerDialog datePickerDialog = (DatePickerDialog) getFragmentManager().findFragmentByTag("Datepickerdialog");
		if(datePickerDialog != null){
			datePickerDialog.setOnDateSetListener(InfoActivity.this);
		}

	}  
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also called from onBackPressed; LocalBroadcastManager ignores a receiver that is no
		// longer registered.
		unregisterReceivers();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads back.
		outState.putString("file_path", photoPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 gallery pick, 2 crop result, 3 camera capture, 50 and 51 reload the
		// contact from the database.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				Uri selectedImage = data.getData();
				String path = null;
				try {
					// A path that cannot be resolved ends the flow silently.
					path = Utils.getFilePathFromUri(InfoActivity.this, selectedImage);
				} catch (Exception e) {
					return;
				}

				File file = new File(path);
				// The decode only checks that the file is a readable image; the bitmap is not
				// kept. A file that does not exist skips the check and goes straight to cropping.
				if (file.exists()) {
					Bitmap bm = null;
					try {
						bm = BitmapFactory.decodeFile(file.getAbsolutePath());
					} catch (OutOfMemoryError e1) {
						try {
							// The retry decodes as RGB_565, two bytes per pixel instead of four,
							// so it needs half the memory of the first attempt.
							final BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = false;
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inDither = true;
							bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						} catch (OutOfMemoryError e2) {
							e2.printStackTrace();
							Toast.makeText(InfoActivity.this, getResources().getString(R.string.out_of_memory), Toast.LENGTH_LONG).show();
						}
					}
					if (bm == null) {
						Toast.makeText(InfoActivity.this, getResources().getString(R.string.invalid_file_format), Toast.LENGTH_LONG).show();
						return;
					}
				}
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("photo_path", path);
				startActivityForResult(intent, 2);
			} else if (requestCode == 2) {
				loadingBar.setVisibility(View.VISIBLE);

				// This local shadows the photoPath field and holds the file that the crop screen
				// returned.
				final String photoPath = data.getStringExtra("photo_path");
				final int cropX = data.getIntExtra("crop_x", 0);
				final int cropY = data.getIntExtra("crop_y", 0);
				final int cropWidth = data.getIntExtra("crop_width", 0);
				final int cropHeight = data.getIntExtra("crop_height", 0);

				// The upload runs off the UI thread; every view change goes through the handler.
				new Thread() {
					@Override
					public void run() {
						final String uploadedPath = AvatarUploader.uploadAvatar(AppState.myUserId, photoPath, cropWidth, cropHeight, cropX, cropY);
						// The cropped temporary file is deleted whether or not the upload
						// succeeded.
						SeldeNiaUtils.deleteImageFile(InfoActivity.this, photoPath);

						if (uploadedPath != null) {
							Packet packet = new Packet(PacketType.USER_CHANGE_INFO_NOTIFY);
							PacketSender.getInstance().enqueue(packet);

							// An upload path p is stored as the avatar path p.150.jpg, while the
							// small avatar keeps p itself.
							String largePath =  uploadedPath + ".150.jpg";
							if (contact != null) {
								contact.setAvatarPath(largePath);
								contact.setAvatarSmall(uploadedPath);

								AppState.dbHelper.updateContact(contact);
								ContactCache.getInstance().putContact(contact);
							}
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadingBar.setVisibility(View.GONE);
								// The broadcast goes out even when the upload failed, and then
								// carries a null file_path.
								ImageLoader.getInstance().displayImage(contact.getAvatarLarge(), avatarImage, avatarDisplayOptions);

								Intent intent = new Intent(NotifyAction.CHANGE_AVATAR.getActionName());
								intent.putExtra("file_path", uploadedPath);
								LocalBroadcastManager.getInstance(InfoActivity.this).sendBroadcast(intent);

							}
						});
					}
				}.start();

			} else if (requestCode == 3) {
				// The camera wrote to the photoPath field chosen in onClick, and that file is
				// handed to the crop screen.
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("photo_path", photoPath);
				startActivityForResult(intent, 2);
			} else if (requestCode == 50 || requestCode == 51) {
				// Rereads the contact so the name and status shown match the database.
				contact = AppState.dbHelper.getContact(AppState.myUserId);
				if (contact != null) {
					nameText.setText(contact.getName());
					String newStatus = contact.getTitle();
					if (newStatus != null) {
						statusEdit.setText(newStatus);
					}
				}
			}
		} else if (requestCode == 2) {
			// A cancelled crop deletes the file at the photoPath field, which holds the camera
			// capture path when the photo came from the camera.
			SeldeNiaUtils.deleteImageFile(this, photoPath);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret = super.dispatchTouchEvent(event);

		// a tap outside the focused view hides the keyboard and drops the pending edit state
		View view = getCurrentFocus();
		if (view != null) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// Converts screen coordinates into the parent's space of the focused view. For a view
			// with left 20 sitting at screen x 100, a tap at raw x 90 gives 90 + 20 - 100 = 10,
			// which is below 20 and counts as outside.
			float x = event.getRawX() + view.getLeft() - location[0];
			float y = event.getRawY() + view.getTop() - location[1];

			if (event.getAction() == MotionEvent.ACTION_UP && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom())) {
				SeldeNiaUtils.hideKeyboard(this);
				resetEditState();
				invalidateOptionsMenu();
			}
		} 

		return ret;
	}

	@Override
	public void onBackPressed() {
		// The first back press with pending edits restores name and status from the contact and
		// stays on the screen; only a press with editState 0 leaves.
		if (editState > 0) {
			// restore
			statusEdit.setText(contact.getTitle());
			nameText.setText(contact.getName());
			resetEditState();
			invalidateOptionsMenu();
		} else {
			// back to other screen
			super.onBackPressed();
			unregisterReceivers();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.v_avatar: {
			// The stub is inflated once. Later calls to setVisibility on the stub are forwarded by
			// ViewStub to the inflated view.
			if (avatarOptionsView == null) {
				avatarOptionsView = avatarOptionsStub.inflate();
				avatarOptionsView.setOnClickListener(this);
				avatarOptionsView.findViewById(R.id.v_library).setOnClickListener(this);
				avatarOptionsView.findViewById(R.id.v_camera).setOnClickListener(this);
				avatarOptionsView.findViewById(R.id.v_remove).setOnClickListener(this);
				avatarOptionsView.findViewById(R.id.v_cancel).setOnClickListener(this);

			} else {
				avatarOptionsStub.setVisibility(View.VISIBLE);
			}

		}
		break;
		case R.id.v_library: {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 1);
			avatarOptionsStub.setVisibility(View.GONE);
		}
		break;
		case R.id.v_camera: {
			// The capture file is named by the current time in milliseconds inside the "picture"
			// cache subfolder.
			File captureFile = new File(SeldeNiaUtils.getCacheSubDir(InfoActivity.this, "picture"), System.currentTimeMillis() + ".jpg");
			photoPath = captureFile.getPath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
			startActivityForResult(intent, 3);
			avatarOptionsStub.setVisibility(View.GONE);
		}
		break;
		case R.id.v_remove: {
			avatarOptionsStub.setVisibility(View.GONE);
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setContent(getString(R.string.remove_avatar));
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.setPositiveButton(getString(R.string.ok),
					new ConfirmDialog.OnMessageButtonListener() {
						@Override
						public void onConfirm() {
							// The removal request is sent only after the user confirms.
							deleteAvatar();                         
						}
					});
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		break;
		case R.id.v_cancel: {
			avatarOptionsStub.setVisibility(View.GONE);
		}
		break;
		case R.id.btn_ed_name:{

			final NameInputDialog nameInputDialog = new NameInputDialog(this);
			nameInputDialog.setTitle(R.string.edit_name);
			nameInputDialog.setHint(R.string.enter_name);
			nameInputDialog.setName(nameText.getText().toString());
			nameInputDialog.setNegativeButton(getString(R.string.seldenia_cancel), new NameInputDialog.OnNameButtonListener() {
				@Override
				public void onNameConfirm() {
					SeldeNiaUtils.hideKeyboard(nameInputDialog);
				}
			});
			nameInputDialog.setPositiveButton(getString(R.string.seldenia_ok),new NameInputDialog.OnNameButtonListener() {
				@Override
				public void onNameConfirm() {
					String name = nameInputDialog.getName();
					nameText.setText(name);
					SeldeNiaUtils.hideKeyboard(nameInputDialog);
				}
			});
			nameInputDialog.setCanceledOnTouchOutside(false);
			nameInputDialog.show();
		}
		break;
		case R.id.tv_birthday:{
			// A birthday already shown opens the picker on the stored fields; otherwise it opens
			// on the calendar's date.
			if(birthdayText.getText().toString().length()>0){

				DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(InfoActivity.this, birthYear, birthMonth, birthDay);
				datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
				Log.e("old time", "old time");
			}
			else{
				DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(InfoActivity.this,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
				Log.e("current time", "current time");
			}
		}
		break;
		case R.id.btn_change_pass:{
			// Marks that this screen asked; the password receiver acts only while the value is 1.
			AppState.volumeLevel = 1;
			showProgressById(R.string.loading);
			Packet pk = new Packet(PacketType.CHECK_CAN_CREATE_PASSWORD);
			PacketSender.getInstance().enqueue(pk);
		}
		break;
		default:
			break;
		}
	}
	private void deleteAvatar() {
		// Value 2 tells the update receiver to clear the avatar on success. The packet carries
		// only the deleteAvatar flag.
		editState = 2;
		avatarOptionsStub.setVisibility(View.GONE);

		loadingBar.setVisibility(View.VISIBLE);

		Packet packet = new Packet(PacketType.UPDATE_USER_INFO);
		packet.putValue("deleteAvatar", Integer.valueOf(1));
		PacketSender.getInstance().enqueue(packet);
	}


	private void registerReceivers() {
		// request update user info
		IntentFilter filter = new IntentFilter(NotifyAction.UPDATE_USER_INFO.getActionName());
		userInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing code defaults to 0 and is treated as failure.
				final int resultCode = intent.getIntExtra("result_code", 0);

				hideProgress();
				if (resultCode == 1) {

					SeldeNiaUtils.showCenteredToast(InfoActivity.this, getString(R.string.update_userinfo_success));
					statusEdit.clearFocus();
					nameText.clearFocus();

					contact.setUserId(AppState.myUserId);
					// Turns milliseconds back into the seconds the contact stores, so 86400000
					// becomes 86400. After an avatar removal, the values copied here are the ones
					// loaded in onCreate or last submitted.
					contact.setBirthday(birthdayMillis / 1000);
					contact.setGender(gender);
					contact.setName(fullName);
					contact.setNickname(fullName);
					contact.setTitle(statusMessage);
					AppState.dbHelper.updateContact(contact);
					// On a confirmed removal the gender placeholder is shown, both avatar paths
					// are cleared, and listeners get an empty file_path.
					if (editState == 2) {
						if (contact.getGender() == 1) {
							avatarImage.setImageResource(R.drawable.ic_female);
						} else {
							avatarImage.setImageResource(R.drawable.ic_male);
						}
						loadingBar.setVisibility(View.GONE);
						if (contact != null) {
							contact.setAvatarPath("");
							contact.setAvatarSmall("");

							AppState.dbHelper.updateContact(contact);
							Intent i = new Intent(NotifyAction.CHANGE_AVATAR.getActionName());
							i.putExtra("file_path", "");
							LocalBroadcastManager.getInstance(InfoActivity.this).sendBroadcast(i);
						}
					}

					statusEdit.requestFocus();
					statusEdit.setSelection(statusEdit.getText().length());

					ContactCache.getInstance().putContact(contact);
				} else {
					SeldeNiaUtils.showCenteredToast(InfoActivity.this, getString(R.string.update_userinfo_fail));
				}

				// The edit state is cleared whether the update succeeded or failed.
				editState = 0;
				invalidateOptionsMenu();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(userInfoReceiver, filter);
		
		
		IntentFilter iFilter = new IntentFilter(NotifyAction.CHECK_PASSWORD.getActionName());
		passwordReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(AppState.volumeLevel == 1){
					hideProgress();
					final int resultCode = intent.getIntExtra("result_code", 0);                        
						// Code 1 opens the create-password screen and -1 the change-password
						// screen; any other code only hides the progress.
						if(resultCode == 1){
							startActivity(new Intent(InfoActivity.this,CreatePasswordActivity.class));
						}else if(resultCode == -1){
							startActivity(new Intent(InfoActivity.this,ChangePassWordActivity.class));

						}
					
				}	
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(passwordReceiver, iFilter);
	}


	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userInfoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(passwordReceiver);
	}

	private void submitUserInfo() {
		showProgress(getString(R.string.loading));


		Packet packet = new Packet(PacketType.UPDATE_USER_INFO);
		packet.putValue("fullname", fullName);
		packet.putValue("statusMessage", statusMessage);
		
		packet.putValue("sex", Integer.valueOf(gender));
		// Sent in milliseconds, while the contact itself stores seconds.
		packet.putValue("birthday", Long.valueOf(birthdayMillis));
		
		PacketSender.getInstance().enqueue(packet);


	}

	/**
	 * Written only by the loading listener below.
	 */
	boolean avatarLoaded = false;

	private void loadAvatar() {
		if (contact != null) {
			DisplayImageOptions options = null;
			if (contact.getGender() == 1) {
				options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).showImageForEmptyUri(R.drawable.ic_female)
				.showImageOnFail(R.drawable.ic_female)
				.showImageOnLoading(R.drawable.ic_female).resetViewBeforeLoading(true).build();
			} else {
				options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).showImageForEmptyUri(R.drawable.ic_male)
				.showImageOnFail(R.drawable.ic_male)
				.showImageOnLoading(R.drawable.ic_male).resetViewBeforeLoading(true).build();
			}

			// A null small path shows the gender placeholder for an empty URI and sets
			// avatarLoaded to false in the else branch.
			ImageLoader.getInstance().displayImage(contact.getAvatarSmall(), avatarImage, options);
			if (contact.getAvatarSmall() != null) {
				ImageLoader.getInstance().displayImage(contact.getAvatarSmall(), avatarImage, options, new ImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}

					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						avatarLoaded = false;
					}

					@Override
					public void onLoadingStarted(String arg0, View arg1) {

					}

					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						if (arg2 != null) {
							avatarLoaded = true;
						} else {
							avatarLoaded = false;
						}
					}

				});
			} else {
				avatarLoaded = false;
			}
		}
	}
	@Override
	public void afterTextChanged(Editable arg0) {
		editState = 1;
		invalidateOptionsMenu();
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

	/**
	 * Unlike onBackPressed, this clears the state without restoring any text.
	 */
	private void resetEditState() {
		editState = 0;
		nameText.clearFocus();
		statusEdit.clearFocus();
	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {


		calendar.set(year, month, day);


		birthYear = year;
		birthMonth = month;
		birthDay = day;

		Calendar datePicker = Calendar.getInstance();
		datePicker.set(year, month, day);
		// The set keeps the current time of day, so the comparison below is against that time on
		// the chosen date.
		long birthdayMil = datePicker.getTimeInMillis();
		long currentMil = System.currentTimeMillis();

		month += 1;
		String d = String.valueOf(day);
		String m = String.valueOf(month);

		String birthDate = (day < 10 ? ("0" + d) : d)
				+ "/"
				+ (month < 10 ? ("0" + m) : m)
				+ "/"
				+ year;
		// A date after today is rejected with a toast and leaves birthdayMillis and the shown text
		// unchanged.
		if (currentMil > birthdayMil) {
			birthdayMillis = birthdayMil;
			birthdayText.setText(birthDate);
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.invalid), Toast.LENGTH_SHORT).show();
		}

	}
}
