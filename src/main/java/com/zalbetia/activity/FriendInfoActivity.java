/*
 * Shows the profile of one user, picked by id or, when the id is 0, by a bare phone number, and
 * lets the viewer chat, call, call out, send or withdraw a friend request, unfriend, and block or
 * unblock. onCreate reads the inputs and wires the views. onResume registers local broadcast
 * receivers, loads the contact from the cache, then the database, then the server, binds it, and
 * asks the SDK for the block state. Friend and block results arrive as broadcasts or SDK callbacks
 * that update the contact's role, blockType and the views. A Timer refreshes the online text every
 * minute while the contact stays bound.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.callback.NameCountCallback;
import com.seldenia.callback.NameFlagCountCallback;
import com.zalbetia.activity.more.ViewPhotoActivity;
import com.zalbetia.cache.ChatGroupSync;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.view.CustomSwitch;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.imchat.R;

import java.util.Timer;
import java.util.TimerTask;

import net.appkraft.parallax.ParallaxScrollView;

public class FriendInfoActivity extends BaseActivity implements
		TaskCallback {
	/**
	 * Every receiver compares the broadcast's userId extra with this field and ignores other
	 * users. A value of 0 together with originalPhoneNumber makes onCreate show a number-only
	 * view.
	 */
	private int userId;
	private String userName;
	private String avatarUrl;
	private String phoneNumber;
	/**
	 * When non-empty, this is displayed and dialled as given and takes precedence over the
	 * contact's username, which bindContact prefixes with "+".
	 */
	private String originalPhoneNumber;

	private ParallaxScrollView parallaxScrollView;
	private ImageView avatarImage;
	private TextView mindText;
	private TextView nameText;
	private TextView genderText;
	private TextView statusText;
	private TextView phoneNumberText;
	private TextView calloutText;
	private TextView calloutPhoneText;

	private View messageButton;
	private View calloutButton;
	private View callButton;

	/**
	 * All nine receivers are rebuilt in every registerReceivers call from onResume and
	 * unregistered in onPause, so broadcasts that arrive while the screen is paused are not seen.
	 */
	private BroadcastReceiver getUserInfoReceiver;
	private BroadcastReceiver makeFriendDoneReceiver;
	private BroadcastReceiver makeFriendFailReceiver;
	private BroadcastReceiver unfriendReceiver;
	private BroadcastReceiver presenceReceiver;
	private BroadcastReceiver updateInfoReceiver;
	private BroadcastReceiver blockUserReceiver;
	private BroadcastReceiver unblockUserReceiver;
	private BroadcastReceiver viewBlockUserReceiver;

	/**
	 * Null until the cache, the database or a user-info broadcast supplies it; the click handlers
	 * check for null before using it.
	 */
	private Contact contact;

	private Button addFriendButton;
	private CustomSwitch blockSwitch;
	/**
	 * bindContact cancels the previous timer before it creates a new one, so repeated rebinds keep
	 * a single refresh loop.
	 */
	private Timer refreshTimer;
	private TimerTask refreshTask;
	/**
	 * Last known block code, taken from loadBlockState, the view-block broadcast, or a
	 * block/unblock result (3 after a successful block, 0 after an unblock). The switch handler
	 * reads it to skip requests that would not change anything.
	 */
	private int blockType;
	/**
	 * The state the user asked for with the last toggle: true when checking, false when
	 * unchecking.
	 */
	private boolean pendingBlock;

	/**
	 * Passed through CallbackTask so that runWork and onResult can tell the contact-loading task
	 * apart from the new-friend task.
	 */
	private final String userInfoTag = "get_user_incfo";
	/**
	 * Built during construction on the UI thread; timer ticks post through it because
	 * TimerTask.run executes on the Timer's own thread.
	 */
	private Handler handler = new Handler();
	/**
	 * The avatar click opens the photo viewer only when this is false.
	 */
	private boolean photoViewDisabled = true;
	/**
	 * bindContact copies the contact's role here, sets the button text from it, and then resets it
	 * to -1.
	 */
	private int friendStatus = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is added, so this must
		// precede super.onCreate and setContentView. The overlay lets the transparent action bar
		// float over the parallax avatar.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_info);
		setupActionBar();

		// Intent extras take precedence and saved state is read only when the intent has none; if
		// both are missing, userId stays 0 and the strings stay null.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			this.userId = bundle.getInt("userId");
			this.userName = bundle.getString("name");
			this.avatarUrl = bundle.getString("avatar");
			this.phoneNumber = bundle.getString("phoneNumber");
			this.originalPhoneNumber = bundle.getString("originalPhoneNumber");

		} else if (savedInstanceState != null) {
			this.userId = savedInstanceState.getInt("userId");
			this.userName = savedInstanceState.getString("name");
			this.avatarUrl = savedInstanceState.getString("avatar");
			this.phoneNumber = savedInstanceState.getString("phoneNumber");
			this.originalPhoneNumber = savedInstanceState
					.getString("originalPhoneNumber");

		}

		parallaxScrollView = (ParallaxScrollView) this
				.findViewById(R.id.v_parrallax);
		this.avatarImage = (ImageView) findViewById(R.id.im_avatar);
		// The scroll view moves the avatar at a different rate than the content as the user
		// scrolls.
		parallaxScrollView.setImageViewToParallax(avatarImage);
		this.avatarImage.setOnClickListener(this);
		this.mindText = (TextView) findViewById(R.id.tv_mind);
		this.messageButton = findViewById(R.id.btn_message);
		this.messageButton.setOnClickListener(this);
		this.genderText = (TextView) findViewById(R.id.tv_gender);

		this.nameText = (TextView) findViewById(R.id.tv_name);
		this.statusText = (TextView) findViewById(R.id.tv_status);
		this.statusText.setHintTextColor(Color.GRAY);

		this.phoneNumberText = (TextView) findViewById(R.id.tv_phonenumber);
		this.blockSwitch = (CustomSwitch) findViewById(R.id.btn_block);
		// The switch starts unchecked and disabled; onResume also hides it until a block state
		// arrives.
		blockSwitch.setCheck(false);
		blockSwitch.setEnable(false);

		this.addFriendButton = (Button) findViewById(R.id.btn_add_friend);
		addFriendButton.setOnClickListener(this);
		this.calloutButton = findViewById(R.id.btn_callout);
		calloutButton.setOnClickListener(this);

		this.calloutText = (TextView) findViewById(R.id.tv_callout);

		this.callButton = findViewById(R.id.btn_call);
		callButton.setOnClickListener(this);

		// Phone-only entry: no registered user, so the sections for calling out, profile info and
		// chat/call buttons are removed, along with the friend button and status, and only the
		// number is shown.
		if (userId == 0 && originalPhoneNumber != null) {
			findViewById(R.id.v_callout).setVisibility(View.GONE);
			findViewById(R.id.v_info).setVisibility(View.GONE);
			findViewById(R.id.v_button_chat_call).setVisibility(View.GONE);
			calloutPhoneText = (TextView) findViewById(R.id.tv_phonenumber_callout);
			this.calloutPhoneText.setText(originalPhoneNumber);
			this.addFriendButton.setVisibility(View.GONE);
			this.statusText.setVisibility(View.GONE);
		}
		// By the time this runs the switch has already flipped, so getIsCheck returns the new
		// state. Checking asks for confirmation first; unchecking sends the unblock at once.
		blockSwitch.setOnClickSwitch(new CustomSwitch.OnClickSwitchListener() {

			@Override
			public void onClickSwitch() {
				if (blockSwitch.getIsCheck()) {
					pendingBlock = true;
					ConfirmDialog dialog = new ConfirmDialog(
							FriendInfoActivity.this);
					dialog.setContent(getString(R.string.block_contact));
					dialog.setNegativeButton(getString(R.string.cancel),
							new ConfirmDialog.OnMessageButtonListener() {

								@Override
								public void onConfirm() {
									// Cancel only reverts the visual state; no request is sent and
									// blockType is unchanged.
									blockSwitch.setCheck(false);
								}
							});
					dialog.setPositiveButton(getString(R.string.ok),
							new ConfirmDialog.OnMessageButtonListener() {

								@Override
								public void onConfirm() {
									// true when the server state already matches the request
									boolean unchanged = false;
									// Example: blockType 3 with pendingBlock true leaves unchanged
									// true, so no block request is repeated; blockType 0 with
									// pendingBlock true calls blockUser.
									switch (blockType) {
									case 0:
										if (!pendingBlock) {
											unchanged = true;
										}
										break;
									case 3:
										if (pendingBlock) {
											unchanged = true;
										}
										break;
									default:
										break;
									}
									if (!unchanged) {
										if (pendingBlock) {
											blockUser(userId, 3);
										}else{
											unblockUser(userId);
										}
									}
								}
							});
					// Touching outside must not dismiss the dialog, because that would leave the
					// switch checked with no request sent.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

				} else {
					// With pendingBlock now false, blockType 0 counts as unchanged and sends
					// nothing, while 3, 4, 5 or any other code calls unblockUser.
					pendingBlock = false;
					boolean unchanged = false;
					switch (blockType) {
					case 0:
						if (!pendingBlock) {
							unchanged = true;
						}
						break;
					case 3:
						if (pendingBlock) {
							unchanged = true;
						}
						break;
					default:
						break;
					}
					if (!unchanged) {
						if (pendingBlock) {
							blockUser(userId, 3);
						}else{
							unblockUser(userId);
						}
					}
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys match the ones onCreate reads when the intent carries no extras.
		savedInstanceState.putInt("userId", this.userId);
		savedInstanceState.putString("name", this.userName);
		savedInstanceState.putString("avatar", this.avatarUrl);
		savedInstanceState.putString("phoneNumber", this.phoneNumber);
		savedInstanceState.putString("originalPhoneNumber",
				this.originalPhoneNumber);

	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
		// A fully transparent background, so only the back arrow is drawn over the avatar.
		actionBar.setBackgroundDrawable(new ColorDrawable(0x00000000));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Receivers are registered before any load starts, so a user-info or block-state broadcast
		// sent in response is not missed.
		registerReceivers();

		// The spinner stays visible and the switch stays hidden until loadBlockState or the
		// view-block broadcast reports a state.
		findViewById(R.id.pr_loading).setVisibility(View.VISIBLE);
		this.blockSwitch.setVisibility(View.GONE);
		this.contact = ContactCache.getInstance().getContactOrFetch(userId,
				false);
		// On a cache miss, a background database read starts; onUserInfoLoaded later falls back to
		// a server request if that read also finds nothing.
		if (contact == null) {
			showProgressById(R.string.loading);
			requestUserInfo();
		}
		// Runs even when contact is null: for userId 0 it builds the placeholder field, and then
		// returns early because the parameter itself is null.
		this.bindContact(this.contact);
		// Clears the new-friend marker for this user in the background each time the screen is
		// shown.
		sendUpdateNewFriend(this, this, userId);
		loadBlockState(userId);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.unregisterReceivers();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stops the status refresh so no more ticks are posted after leaving.
		if (refreshTimer != null)
			refreshTimer.cancel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshTimer != null)
			refreshTimer.cancel();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow goes through onBackPressed so the timer is cancelled on that path too;
		// every item reports as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(
				NotifyAction.GET_USER_INFO.getActionName());
		// Progress is hidden for any user-info broadcast. The contact is stored only when it
		// belongs to this user, and it is rebound only for purpose 10, the purpose
		// onUserInfoLoaded passes with its server request.
		getUserInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();
				Contact c = intent.getParcelableExtra("contact");
				if (c != null && c.getUserId() == userId) {
					contact = c;
					int purpose = intent.getIntExtra("purpose", -1);
					if (purpose == 10) {
						bindContact(contact);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				getUserInfoReceiver, filter);

		filter = new IntentFilter(
				NotifyAction.MAKE_FRIEND_DONE.getActionName());
		// The success toast shows for every result code. Code 1 sets role 1 with a cancel-request
		// button, code 2 sets role 2 with a delete button, and any other code leaves the role as
		// it is. LOAD_FRIEND is broadcast in every case so listeners can reload the friend list.
		makeFriendDoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();
				if (intent.getIntExtra("userId", 0) != userId) {
					return;
				}
				int result = intent.getIntExtra("result_code", 0);
				SeldeNiaUtils.showCenteredToast(FriendInfoActivity.this,
						getString(R.string.add_friend_success));
				if (result == 1) {
					contact.setRole(1);
					addFriendButton.setText(R.string.cancel_request);
				} else {
					if (result == 2) {
						contact.setRole(2);
						addFriendButton.setText(R.string.del_user);
					}

				}
				LocalBroadcastManager.getInstance(FriendInfoActivity.this)
						.sendBroadcast(
								new Intent(NotifyAction.LOAD_FRIEND
										.getActionName()));
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				makeFriendDoneReceiver, filter);

		filter = new IntentFilter(
				NotifyAction.MAKE_FRIEND_FAIL.getActionName());
		// Each failure code maps to a role and text. -2 means a request is already pending (role
		// 1), and -1 means already friends (role 2, named by nickname or else name). -3 and -4
		// only change the text. Any other code shows an empty toast.
		makeFriendFailReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();
				if (intent.getIntExtra("userId", 0) != userId) {
					return;
				}
				int result = intent.getIntExtra("result_code", 0);
				String text = "";
				if (result == -2) {
					contact.setRole(1);
					text = getString(R.string.friend_request_sent);
					addFriendButton.setText(R.string.cancel_request);
				}
				if (result == -1) {
					contact.setRole(2);
					String s = contact.getNickname();
					if (s == null || s.length() == 0) {
						s = contact.getName();
					}
					text = String.format(getString(R.string.is_friend), s);
					addFriendButton.setText(R.string.del_user);
				}
				if (result == -3) {
					text = getString(R.string.error_occured);
				}
				if (result == -4) {
					text = getString(R.string.too_many_friend);
				}
				SeldeNiaUtils.showCenteredToast(context, text);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				makeFriendFailReceiver, filter);

		filter = new IntentFilter(NotifyAction.UNFRIEND.getActionName());
		// Type 2 answers the delete-friend request and type 1 answers the cancel-request action,
		// matching the types onClick passes to sendUnfriendRequest. Result 1 resets the role to 0
		// and the button to add-friend; any other result only shows a failure toast.
		unfriendReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();
				int result = intent.getIntExtra("result_code", -1);
				int type = intent.getIntExtra("type", -1);
				int uid = intent.getIntExtra("userId", -1);
				if (type == 2 && uid == userId) {
					if (result == 1) {
						SeldeNiaUtils.showCenteredToast(context,
								getString(R.string.delete_friend_success));
						contact.setRole(0);
						addFriendButton.setText(R.string.add_friend);
					} else {
						SeldeNiaUtils.showCenteredToast(context,
								getString(R.string.delete_friend_fail));
					}
				}
				if (type == 1 && uid == userId) {
					if (result == 1) {
						SeldeNiaUtils.showCenteredToast(context,
								getString(R.string.cancel_friend_req_success));
						contact.setRole(0);
						addFriendButton.setText(R.string.add_friend);
					} else {
						SeldeNiaUtils.showCenteredToast(FriendInfoActivity.this,
								getString(R.string.cancel_request_fail));
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				unfriendReceiver, filter);

		filter = new IntentFilter(NotifyAction.PRESENCE.getActionName());

		// Status 1 shows online. Any other status shows the last-online time from the cached
		// contact, and only when that time is non-zero and userId is not 1.
		presenceReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int uid = intent.getIntExtra("userId", 0);
				int status = intent.getIntExtra("status", 0);
				if (uid == userId) {
					if (status == 1) {
						statusText.setText(R.string.online);
					} else {
						Contact contact = ContactCache.getInstance()
								.getContactOrFetch(uid, false);

						if (contact != null) {
							long time = contact.getUpdateTime();
							if (time != 0) {
								String temp = SeldeNiaUtils.formatTimeAgo(time,
										FriendInfoActivity.this);
								if (userId != 1)
									statusText.setText(getString(R.string.last_online)
											+ "  " + temp);
							}
						}

					}
				}

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				presenceReceiver, filter);

		filter = new IntentFilter(NotifyAction.UPDATE_INFO.getActionName());

		// Rebinds from the cache; a null cache result makes bindContact return without changing
		// the views.
		updateInfoReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int uid = intent.getIntExtra("userId", 0);
				if (uid == userId) {
					Contact contact = ContactCache.getInstance()
							.getContactOrFetch(uid, false);
					bindContact(contact);
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				updateInfoReceiver, filter);

		filter = new IntentFilter(NotifyAction.BLOCK_USER.getActionName());

		// On result 1, blockType becomes 3 and the switch is checked. The database is written only
		// when its stored state differs and a contact is loaded. Any other code shows the failure
		// toast and leaves the switch untouched.
		blockUserReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int code = intent.getIntExtra("result_code", -1);
				hideProgress();
				if (intent.getIntExtra("userId", 0) != userId) {
					return;
				}
				if (code == 1) {
					blockType = 3;
					SeldeNiaUtils.showCenteredToast(FriendInfoActivity.this,
							getString(R.string.block_msg_success));
					blockSwitch.setCheck(true);
					if (AppState.contactDao.getBlockState(userId) != blockType) {
						if (contact != null) {
							contact.setBlockState(blockType);
							AppState.contactDao.saveBlock(contact);
						}
					}

				} else {
					SeldeNiaUtils.showCenteredToast(FriendInfoActivity.this,
							getString(R.string.block_user_fail));
				}
			}

		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				blockUserReceiver, filter);

		filter = new IntentFilter(NotifyAction.UN_BLOCK_USER.getActionName());
		// Treated as a success whatever the extras hold. The database row is cleared only when its
		// stored state differs from 0 and a contact is loaded.
		unblockUserReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("userId", 0) != userId) {
					return;
				}
				blockType = 0;
				hideProgress();
				SeldeNiaUtils.showCenteredToast(FriendInfoActivity.this,
						getString(R.string.unblock_user_success));
				blockSwitch.setCheck(false);
				if (AppState.contactDao.getBlockState(userId) != blockType) {
					if (contact != null) {
						AppState.contactDao.unblock(contact);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				unblockUserReceiver, filter);
		filter = new IntentFilter(
				NotifyAction.VIEW_BLOCK_USER.getActionName());
		// Uses the same mapping as loadBlockState: codes 3 and 5 check the switch, codes 0 and 4
		// uncheck it, and any other code leaves it as it is. When the stored state differs, a bare
		// Contact holding only the id is created if none is loaded, so the block state can still
		// be saved.
		viewBlockUserReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other users are ignored.
				int id = intent.getIntExtra("userId", -1);
				if (id == userId) {
					blockType = intent.getIntExtra("type", 0);
					blockSwitch.setEnable(true);
					blockSwitch.setVisibility(View.VISIBLE);
					findViewById(R.id.pr_loading).setVisibility(View.GONE);
					switch (blockType) {
					case 0:
						blockSwitch.setCheck(false);
						break;
					case 3:
						blockSwitch.setCheck(true);
						break;
					case 4:
						blockSwitch.setCheck(false);
						break;
					case 5:
						blockSwitch.setCheck(true);
						break;
					}
					if (AppState.contactDao.getBlockState(userId) != blockType) {
						if (contact == null) {
							contact = new Contact();
							contact.setUserId(userId);
						}
						if (contact != null) {
							contact.setBlockState(blockType);
						}
						AppState.contactDao.saveBlock(contact);
					}

				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				viewBlockUserReceiver, filter);
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				getUserInfoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				makeFriendDoneReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				makeFriendFailReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				unfriendReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				presenceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				updateInfoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				blockUserReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				unblockUserReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				viewBlockUserReceiver);
	}

	private void requestUserInfo() {
		// The tag is the only parameter; CallbackTask hands it to runWork and then to onResult.
		Object params[] = { userInfoTag };
		new CallbackTask(FriendInfoActivity.this, FriendInfoActivity.this)
				.execute(params);
	}

	/**
	 * Called from runWork. It leaves contact as it was when userId is 0, since there is then no
	 * stored row to read.
	 */
	private void loadContactFromDb() {
		if (userId != 0) {
			contact = AppState.dbHelper.getContact(userId);
		}
	}

	/**
	 * On a database hit, progress ends here. On a miss, the server is asked with purpose 10, and
	 * progress stays until getUserInfoReceiver answers. Either way bindContact runs, and it does
	 * nothing while contact is still null.
	 */
	private void onUserInfoLoaded() {
		if (contact != null) {
			hideProgress();
		} else {
			ChatGroupSync.requestUserInfo(userId, 10);
		}
		this.bindContact(contact);
	}

	/**
	 * Static so that other screens can clear the flag with their own callback; the
	 * "update_new_friend" tag routes that callback's runWork to clearNewFriendFlag with params[1]
	 * as the id.
	 */
	public static void sendUpdateNewFriend(Context context,
			TaskCallback callback, int userId) {
		Object params[] = { "update_new_friend", userId };
		new CallbackTask(context, callback).execute(params);
	}

	/**
	 * Only a stored contact of type 1 is reset to type 0, and UPDATE_NEW_FRIEND is broadcast only
	 * then; missing contacts and other types are left alone with no broadcast.
	 */
	static public void clearNewFriendFlag(Context context, int userId) {
		Contact c = AppState.dbHelper.getContact(userId);
		if (c != null && c.getType() == 1) {
			AppState.dbHelper.updateType(userId, 0);
			Intent intent = new Intent(
					NotifyAction.UPDATE_NEW_FRIEND.getActionName());
			intent.putExtra("userId", userId);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Fills every view from the given contact and restarts the refresh timer. The null check tests
	 * the parameter, not the field.
	 */
	private void bindContact(Contact contact) {
		if (userId == 0) {
			this.contact = new Contact();
			this.contact.setUsername(phoneNumber);
			this.contact.setName(userName);
			this.contact.setAvatarSmall(avatarUrl);
		}
		if (contact == null)
			return;
		// The nickname is preferred over the name; the result is kept in userName for the chat and
		// call buttons.
		userName = contact.getNickname();
		if (userName == null || userName.length() == 0) {
			userName = contact.getName();
		}

		if (contact.getTitle() != null && contact.getTitle().length() > 0) {
			mindText.setText(contact.getTitle());
		}
		nameText.setText(userName);

		// Precedence: originalPhoneNumber as given, then the username with "+" prefixed, and
		// otherwise the call-out button is hidden.
		if (originalPhoneNumber != null && originalPhoneNumber.length() > 0) {
			phoneNumberText.setText(originalPhoneNumber);
			calloutText.setText(this.getString(R.string.call_out) + " "
					+ originalPhoneNumber);
		} else if (contact.getUsername() != null
				&& contact.getUsername().length() > 0) {
			phoneNumberText.setText("+" + contact.getUsername());
			calloutText.setText(this.getString(R.string.call_out) + " +"
					+ contact.getUsername());
		} else {
			calloutButton.setVisibility(View.GONE);
		}

		// The two service account names get no gender text. For everyone else, gender 1 shows
		// female and any other value shows male.
		if (!(userName.equals("IMService") || userName
				.equals("test.service"))) {
			if (contact.getGender() == 1) {
				this.genderText.setText(R.string.female);
			} else {
				this.genderText.setText(R.string.male);
			}
		}

		// Resets the avatar to the app color before loading the large avatar into it.
		avatarImage.setImageResource(R.color.app_color);
		Utils.loadContactAvatar(this.getBaseContext(),
				contact.getAvatarLarge(), avatarImage);

		// A getAge value of 1 is shown as online; otherwise a non-zero update time is shown as
		// last online, and never for userId 1.
		if (contact.getAge() == 1) {
			statusText.setText(R.string.online);
		} else {
			long time = contact.getUpdateTime();
			if (time != 0) {
				String temp = SeldeNiaUtils.formatTimeAgo(time, this);
				if (userId != 1)
					statusText.setText(getString(R.string.last_online) + "  "
							+ temp);
			}
		}

		// only one status refresh timer may run at a time
		if (refreshTimer != null)
			refreshTimer.cancel();
		// schedule with delay 0 and period 60000 runs the first tick at once and then one every 60
		// seconds. Each tick re-reads the cache so presence changes show up.
		refreshTimer = new Timer();
		refreshTask = new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						Contact contact = ContactCache.getInstance()
								.getContactOrFetch(userId, false);

						if (contact != null) {
							if (contact.getAge() == 1) {
								statusText.setText(R.string.online);
							} else {
								long time = contact.getUpdateTime();
								if (time != 0) {
									String temp = SeldeNiaUtils.formatTimeAgo(time,
											FriendInfoActivity.this);
									if (userId != 1)
										statusText
												.setText(getString(R.string.last_online)
														+ "  " + temp);
								}
							}
						}

					}
				});

			}
		};
		refreshTimer.schedule(refreshTask, 0, 60000);

		// Role 2 shows delete, role 1 shows cancel-request, and any other value except -1 shows
		// add-friend; -1 leaves the button text as it is.
		friendStatus = contact.getRole();
		if (friendStatus != -1) {
			if (friendStatus == 2) {
				addFriendButton.setText(R.string.del_user);
			} else {
				if (friendStatus == 1) {
					addFriendButton.setText(R.string.cancel_request);
				} else {
					addFriendButton.setText(R.string.add_friend);
				}
			}
			friendStatus = -1;
		}

	}

	@Override
	public void onClick(View view) {
		// Click dispatch; every action except the friend button needs a loaded contact and
		// otherwise does nothing.
		switch (view.getId()) {
		case R.id.btn_add_friend:
			if (this.contact != null) {

				// Role 2 asks for confirmation and then sends unfriend type 2; unfriendReceiver
				// handles the reply.
				if (this.contact.getRole() == 2) {
					ConfirmDialog dialog = new ConfirmDialog(this);
					dialog.setContent(getString(R.string.delete_contact));
					dialog.setNegativeButton(getString(R.string.cancel), null);
					dialog.setPositiveButton(getString(R.string.ok),
							new ConfirmDialog.OnMessageButtonListener() {

								@Override
								public void onConfirm() {
									showProgress(getString(R.string.loading));
									Utils.sendUnfriendRequest(
											contact.getUserId(), 2);
								}
							});
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();

					return;
				}

				// Role 0 enqueues a MAKE_FRIEND packet to this user with an empty username and
				// message. The make-friend done and fail receivers update the role and the button.
				if (this.contact.getRole() == 0) {
					showProgressById(R.string.loading);
					Packet request = new Packet(PacketType.MAKE_FRIEND);
					request.putValue("to", Integer.valueOf(this.userId));
					request.putValue("toUsername", "");
					request.putValue("content", "");
					PacketSender.getInstance().enqueue(request);
					return;
				}
				// Role 1 confirms withdrawing the pending request, naming the user by nickname or
				// else name, then sends unfriend type 1.
				if (this.contact.getRole() == 1) {
					String name = contact.getNickname();
					if (name == null || name.length() == 0) {
						name = contact.getName();
					}

					ConfirmDialog dialog = new ConfirmDialog(this);

					dialog.setContent(getString(R.string.cancel_friend_request,
							name));
					dialog.setNegativeButton(getString(R.string.cancel), null);
					dialog.setPositiveButton(getString(R.string.ok),
							new ConfirmDialog.OnMessageButtonListener() {

								@Override
								public void onConfirm() {
									showProgressById(R.string.loading);
									Utils.sendUnfriendRequest(userId, 1);
								}
							});
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
			break;
		case R.id.im_avatar:
			if (contact != null) {
				Intent intent = new Intent(this, ViewPhotoActivity.class);

				// The large avatar path is used in both branches; the literal ".1280.jpg" is never
				// opened.
				String avatar = contact.getAvatarLarge();
				if (contact.getAvatarSmall() != null)
					avatar = contact.getAvatarLarge();
				if (!(avatar.equals(".1280.jpg")) && photoViewDisabled == false) {
					intent.putExtra("photo_path", avatar);
					startActivity(intent);
				}
			}
			break;
		case R.id.btn_message:
			if (contact != null) {
				// The SDK takes user ids as strings, hence the "" + userId conversion.
				SeldeNiaSdk.getInstance().startChatActivity(this, "" + userId,
						userName, contact.getAvatarSmall());
			}
			break;
		case R.id.btn_call:
			if (contact != null) {
				SeldeNiaSdk.getInstance().startFreeCall(this, "" + userId,
						userName, contact.getAvatarSmall());

			}
			break;
		case R.id.btn_callout:
			if (contact == null) {
				break;
			}
			// The phone number comes from originalPhoneNumber or else the username, and is passed
			// through Utils.digitsOnly before dialling; no call starts when both are empty.
			String phone;
			if (originalPhoneNumber != null && originalPhoneNumber.length() > 0) {
				phone = originalPhoneNumber;
			} else {
				phone = contact.getUsername();
			}
			if (phone != null && phone.length() > 0) {
				phone = Utils.digitsOnly(phone);
				String name = contact.getNickname();
				if (name == null || name.length() == 0) {
					name = contact.getName();
				}
				SeldeNiaSdk.getInstance().startCallOut(this,
						"" + contact.getUserId(), name, contact.getAvatarSmall(), phone);
			}
			break;
		}

	}

	@Override
	public void onTaskStart() {
	}

	/**
	 * Work for both tags is dispatched here by the tag in params[0].
	 */
	@Override
	public void runWork(Object... params) {
		String tag = (String) params[0];
		if (tag.equals(userInfoTag)) {
			FriendInfoActivity.this.loadContactFromDb();
		} else if (tag.equals("update_new_friend")) {
			clearNewFriendFlag(this, (Integer) params[1]);
		}
	}

	/**
	 * Only the user-info tag has a follow-up; the new-friend task has nothing to show.
	 */
	@Override
	public void onResult(Object[] params) {
		String tag = (String) params[0];
		if (tag.equals(userInfoTag)) {
			FriendInfoActivity.this.onUserInfoLoaded();
		}
	}

	/**
	 * The SDK callback may arrive off the UI thread, so the view updates are posted with
	 * runOnUiThread. Result 1 sets blockType 3 and checks the switch; any other result shows the
	 * failure toast and leaves blockType as it was.
	 */
	private void blockUser(final int id, final int type) {
		showProgressById(R.string.loading);
		SeldeNiaSdk.getInstance().setUserBlocked("" + userId, true,
				new NameFlagCountCallback() {

					@Override
					public void onNameFlagCount(String name, boolean flag,
							final int result_code) {
						FriendInfoActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								hideProgress();
								if (result_code == 1) {
									blockType = 3;
									SeldeNiaUtils.showCenteredToast(FriendInfoActivity.this,
											getString(R.string.block_msg_success));
									blockSwitch.setCheck(true);
								} else {
									SeldeNiaUtils.showCenteredToast(FriendInfoActivity.this,
											getString(R.string.block_user_fail));
								}
							}
						});

					}
				});
	}

	/**
	 * Every result code is handled as a success: blockType becomes 0 and the switch is unchecked.
	 * BroadcastSender.sendUnblockUser then notifies other listeners.
	 */
	private void unblockUser(final int id) {
		showProgressById(R.string.loading);
		SeldeNiaSdk.getInstance().setUserBlocked("" + userId, false,
				new NameFlagCountCallback() {

					@Override
					public void onNameFlagCount(String name, boolean flag,
							final int result_code) {
						FriendInfoActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								hideProgress();
								blockType = 0;
								SeldeNiaUtils.showCenteredToast(FriendInfoActivity.this,
										getString(R.string.unblock_user_success));
								blockSwitch.setCheck(false);
								BroadcastSender.sendUnblockUser(userId);
							}
						});

					}
				});
	}

	/**
	 * The reply carries the user id as a decimal string in name and the block code in count. A
	 * non-numeric name makes Integer.valueOf throw NumberFormatException. Replies for other users
	 * are ignored.
	 */
	private void loadBlockState(final int id) {
		SeldeNiaSdk.getInstance().fetchRelationship("" + userId,
				new NameCountCallback() {

					@Override
					public void onNameCount(final String name, final int count) {
						FriendInfoActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (Integer.valueOf(name).intValue() == userId) {
									blockType = count;
									// Enabling and showing the switch and hiding the spinner
									// happen together, so the spinner from onResume ends once the
									// reply for this user arrives.
									blockSwitch.setEnable(true);
									blockSwitch.setVisibility(View.VISIBLE);
									findViewById(R.id.pr_loading)
											.setVisibility(View.GONE);

									switch (count) {
									case 0:
										blockSwitch.setCheck(false);
										break;
									case 3:
										blockSwitch.setCheck(true);
										break;
									case 4:
										blockSwitch.setCheck(false);
										break;
									case 5:
										blockSwitch.setCheck(true);
										break;
									default:
										break;
									}

								}
							}
						});
					}
				});
	}
}
