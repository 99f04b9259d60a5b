/*
 * Lets the user pick up to 20 phone contacts from the device and send them an invite by SMS.
 * runWork reads the phone rows from the Contacts provider into deviceContacts, drops those whose
 * number matches a stored friend, and adds letter headers. onResult then binds a
 * SectionedContactAdapter, or opens the SMS composer and leaves when nothing is left. Taps toggle
 * checks in the adapter, and refreshSuggestions mirrors the checked set into a strip of avatar
 * chips tracked by selectedContacts, one add or remove per call. The right action-bar button sends
 * the SMS to every checked number.
 */
package com.zalbetia.activity.more;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetia.activity.BaseActivity;
import com.zalbetia.adapter.SectionedContactAdapter;
import com.zalbetia.database.model.Contact;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.ServerConfig;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.imchat.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChooseMultiContactDeviceActivity extends BaseActivity implements TaskCallback {

	/**
	 * Filled by runWork and only read afterwards; the adapter shows it whenever the search box is
	 * empty, and indexOfContact falls back to it.
	 */
	private List<Contact> deviceContacts = new ArrayList<Contact>(); // contact
																		// list
																		// ordered
																		// by
																		// first
																		// letter
																		// of
																		// displayName
	private List<Contact> searchResults = new ArrayList<Contact>();
	/**
	 * Replaced on each refreshSuggestions call by the adapter's checked contacts, keyed by userId;
	 * the SMS recipient list is built from it.
	 */
	private Map<Integer, Contact> suggestedContacts = new LinkedHashMap<Integer, Contact>(); // invited
																								// friends
																								// mode
	private Map<Integer, Contact> selectedContacts = new LinkedHashMap<Integer, Contact>();
	/**
	 * Read by the item-click and button-visibility rules: a contact keyed here cannot be toggled,
	 * and the send button stays hidden while this map's size equals the chip count.
	 */
	private Map<Integer, Contact> existingFriends = new LinkedHashMap<Integer, Contact>();

	// UI
	private ListView contactList;
	private TextView noResultView, selectedCountView;

	private EditText searchEdit;

	private HorizontalScrollView selectedScroll;
	private ActionBar actionBar;
	private SectionedContactAdapter contactAdapter;
	private View menuRightView;

	/**
	 * Holds one chip view per entry of selectedContacts, each tagged with the contact's userId as
	 * a String, which findChildByTag and indexOfContact depend on.
	 */
	private LinearLayout selectedContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_multi_contacts);

		initActionBar();

		initViews();
		setupListeners();

		loadContacts();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event is dispatched first, so taps still reach their views before the keyboard and
		// highlight handling below.
		boolean result = super.dispatchTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) { // unfocus EditText
															// when click
															// outside
			// check if click outside of edittext
			int[] coords = new int[2];
			searchEdit.getLocationOnScreen(coords);
			// The bounds test uses strict comparisons, so a touch exactly on an edge of searchEdit
			// counts as outside.
			if (!(event.getX() > coords[0]
					&& event.getX() < coords[0] + searchEdit.getWidth()
					&& event.getY() > coords[1] && event.getY() < coords[1]
					+ searchEdit.getHeight())) { 
				SeldeNiaUtils.hideKeyboard(this);
			}
		}
		// Runs for every event type, not only ACTION_DOWN, so any touch clears the highlight that
		// selectSuggestion sets.
		contactAdapter.clearHighlight();
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	private void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.select_contact);

		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// The send button starts hidden; refreshSuggestions shows it once a contact is checked.
		menuRightView = findViewById(R.id.btn_menu_right);
		menuRightView.setVisibility(View.GONE);
		menuRightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ConfirmDialog dialog = new ConfirmDialog(
						ChooseMultiContactDeviceActivity.this);
				dialog.setContent(getString(R.string.warning_sms));
				dialog.setNegativeButton(getString(R.string.cancel), null);
				dialog.setPositiveButton(getString(R.string.ok),
						new ConfirmDialog.OnMessageButtonListener() {
							@Override
							public void onConfirm() {
								// Builds a recipient string in which each checked contact's number
								// has its whitespace removed and is followed by a semicolon: "090
								// 123" and "+1 555" give "090123;+1555;".
								String to = "";
								Iterator<Integer> it = suggestedContacts
										.keySet().iterator();
								while(it.hasNext()) {
									to += suggestedContacts.get(it.next())
											.getUsername()
											.replaceAll("\\s+", "");
									to += ";";
								}

								Log.i("TAG", "sms to=" + to);
								// send sms
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setType("vnd.android-dir/mms-sms");
								// The recipients go into an sms: URI, and the invite text, filled
								// with the server host and an app link, goes into the sms_body
								// extra.
								i.setData(Uri.parse("sms:"
										+ to));
								i.putExtra(
										"sms_body",
										getString(
												R.string.text_share_sms,
												ServerConfig.serverHost,
												"https://play.google.com/store/apps/details?id=com.example.chat"));
								startActivity(i);
							}
						});
				dialog.show();
			}
		});

	}

	@SuppressLint("InflateParams")
	private void initViews() {
		contactList = (ListView) this.findViewById(R.id.contacts);
		noResultView = (TextView) findViewById(R.id.tv_no_result);
		selectedCountView = (TextView) findViewById(R.id.tv_num_selected);
		searchEdit = (EditText) findViewById(R.id.et_search);
		searchEdit.setHint(R.string.enter_phonenumber_or_name);
		// selected members
		selectedContainer = (LinearLayout) findViewById(R.id.v_list_select);
		selectedScroll = (HorizontalScrollView) findViewById(R.id.v_scroll_header);
		// The label reads chips/limit, starting at 0/20; 20 is the same cap the item-click
		// listener enforces.
		selectedCountView.setText(selectedContacts.size() + "/20");
	}

	private void setupListeners() {

		contactList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Contact contact = contactAdapter.getContact(position);
						// A tap on an unchecked row is refused with a toast once 20 chips exist,
						// while a checked row can still be unchecked. Rows whose userId is in
						// existingFriends are never toggled.
						if (!contactAdapter.isChecked(position)
								&& selectedContacts.size() >= 20) {
							SeldeNiaUtils.showCenteredToast(
									getBaseContext(),
									getString(R.string.max_phonenumber));
						} else if (!existingFriends.containsKey(contact
								.getUserId())) {
							contactAdapter.toggleChecked(position);
							// Each tap changes exactly one checked state, which is why
							// refreshSuggestions only adds or removes one chip per call.
							refreshSuggestions();
						}
					}
				});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					String searchText = searchEdit.getText().toString();

					// Clearing the box restores deviceContacts. Any other text is trimmed,
					// filtered, given its own letter headers and shown, and the no-result text is
					// visible only when nothing matches. searchResults is replaced by a new list
					// each time, so indexOfContact positions follow the latest filter.
					if (searchText.length() == 0) {
						searchResults.clear();
						contactAdapter.setContacts(deviceContacts);
						noResultView.setVisibility(View.GONE);
					} else {
						searchResults = Utils.filterContactsNormalized(
								deviceContacts, searchText.trim());
						Utils.addLetterHeaders(searchResults);
						contactAdapter.setContacts(searchResults);
						if (searchResults.size() != 0) {
							noResultView.setVisibility(View.GONE);
						} else {
							noResultView.setVisibility(View.VISIBLE);
						}
					}
				} catch (NullPointerException e) {

				}
			}
		});
	}

	@SuppressLint("InflateParams")
	private void refreshSuggestions() {
		// The chips below are reconciled against this checked set.
		suggestedContacts = contactAdapter.getCheckedContacts();
		// Chip width splits the screen evenly into as many row_size slots as fit: for a 1080 px
		// width and a 160 px row_size, cols is (int) 6.75 = 6 and colSize is 180 px.
		float itemSize = getResources().getDimension(R.dimen.row_size);
		int cols = (int) ((AppState.screenSize.x / itemSize));
		int colSize = AppState.screenSize.x / cols;

		if (suggestedContacts != null) {
			if (suggestedContacts.size() < cols) {
				int emptySpace = cols - suggestedContacts.size();
			}

			// Search to remove view
			voi_remove: for (Integer userId : selectedContacts.keySet()) {
				// The first chip whose contact is no longer checked is removed from both the strip
				// and selectedContacts. The method returns right after that removal, so the
				// for-each over selectedContacts never goes on over the changed map.
				Contact contact = selectedContacts.get(userId);
				View view = findChildByTag(selectedContainer,
						String.valueOf(contact.getUserId()));
				if (view != null) {
					if (suggestedContacts.containsKey(userId)) {
						continue voi_remove;
					}
					selectedContainer.removeView(view);
					selectedContacts.remove(userId);
					// An empty strip is hidden so it takes no space.
					if (selectedContacts.size() == 0) {
						selectedContainer.setVisibility(View.GONE);
					}
					selectedCountView.setText(selectedContacts.size() + "/20");
					// The send button shows only while something is checked and the chip count
					// differs from the size of existingFriends.
					if (suggestedContacts.size() == 0
							|| existingFriends.size() == selectedContacts.size()) {
						menuRightView.setVisibility(View.GONE);
					} else {
						menuRightView.setVisibility(View.VISIBLE);
					}
					return;
				}
			}
			// Add view
			voi_add: for (Integer userId : suggestedContacts.keySet()) {
				// skip contacts that are already shown
				if (selectedContacts.containsKey(userId)) {
					continue voi_add;
				}

				// Only the first checked contact without a chip gets one. With checked {5, 9} and
				// chips {5}, 5 is skipped, a chip is added for 9, and the method returns with the
				// label at 2/20.
				final Contact user = suggestedContacts.get(userId);
				final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.item_suggestion, null);
				view.setLayoutParams(new RelativeLayout.LayoutParams(colSize,
						ViewGroup.LayoutParams.MATCH_PARENT));
				// The tag is the userId as a String, matching the key that findChildByTag compares
				// with equals.
				view.setTag(String.valueOf(user.getUserId()));

				ImageView avatarImage = (ImageView) view
						.findViewById(R.id.imv_avatar);
				Utils.loadContactAvatar(getBaseContext(), user, avatarImage);

				TextView name = (TextView) view.findViewById(R.id.tv_name);
				String nickname = user.getNickname();
				// A non-empty nickname is shown in place of the contact's name.
				if (nickname == null || nickname.length() == 0) {
					name.setText(user.getName());
				} else {
					name.setText(nickname);
				}
				selectedContainer.addView(view);

				selectedContainer.setVisibility(View.VISIBLE);
				// scroll to far right
				selectedScroll.post(new Runnable() {
					public void run() {
						// The scroll is posted rather than done inline, so it runs after the
						// current call has returned.
						selectedScroll.smoothScrollTo(
								selectedScroll.getRight(), 0);
					}
				});
				selectedContacts.put(userId, user);

				// set click listener
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a chip scrolls the list to that contact and highlights it.
						selectSuggestion(view);
					}
				});
				selectedCountView.setText(selectedContacts.size() + "/20");
				if (suggestedContacts.size() == 0
						|| existingFriends.size() == selectedContacts.size()) {
					menuRightView.setVisibility(View.GONE);
				} else {
					menuRightView.setVisibility(View.VISIBLE);
				}
				return;
			}
		}

		// Reached when the chips already match the checked set; the label and the button state are
		// refreshed anyway.
		selectedCountView.setText(selectedContacts.size() + "/20");
		if (suggestedContacts.size() == 0
				|| existingFriends.size() == selectedContacts.size()) {
			menuRightView.setVisibility(View.GONE);
		} else {
			menuRightView.setVisibility(View.VISIBLE);
		}
	}

	private void selectSuggestion(View view) {
		try {
			// indexOfContact may reset the search, so the position it returns belongs to the list
			// shown after that; -1 means the contact was in neither list, and nothing happens.
			int position = this.indexOfContact(view);
			if (position != -1) {
				contactList.smoothScrollToPosition(position);
				contactAdapter.setHighlight(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int indexOfContact(View view) {
		// Looks in the current search results first. If the contact is not there, clears the
		// search box and results, rebinds deviceContacts and searches that list, so a found
		// position refers to the list now in the adapter.
		int userId = Integer.valueOf((String) view.getTag());
		if (searchResults != null && searchResults.size() > 0) {
			for (Contact c : searchResults) {
				if (c.getUserId() == userId) {
					return (searchResults.indexOf(c));
				}
			}
		}
		// Setting empty text also fires afterTextChanged, which does the same reset.
		searchEdit.setText("");
		searchResults.clear();
		contactAdapter.setContacts(deviceContacts);
		noResultView.setVisibility(View.GONE);
		if (deviceContacts != null) {
			for (Contact c : deviceContacts) {
				if (c.getUserId() == userId) {
					return (deviceContacts.indexOf(c));
				}
			}
		}
		return -1;
	}

	/**
	 * Linear scan of direct children only; tags are compared with equals, so only String tags can
	 * match key.
	 */
	private View findChildByTag(ViewGroup parent, String key) {
		int len = parent.getChildCount();
		for (int i = 0; i < len; i++) {
			View child = parent.getChildAt(i);
			Object tag;
			if ((tag = child.getTag()) != null && tag.equals(key)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		SeldeNiaUtils.hideKeyboard(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Leaving with chips on screen asks for confirmation first; confirming finishes without
		// setting a result.
		if (selectedContacts.size() > 0) {
			ConfirmDialog dialog = new ConfirmDialog(
					ChooseMultiContactDeviceActivity.this, null,
					getString(R.string.discard_change));
			dialog.setNegativeButton(getString(R.string.cancel), null);
			dialog.setPositiveButton(getString(R.string.ok),
					new ConfirmDialog.OnMessageButtonListener() {
						@Override
						public void onConfirm() {
							ChooseMultiContactDeviceActivity.this.finish();
						}
					});
			dialog.show();
		} else {
			super.onBackPressed();
		}
	}

	private void loadContacts() {
		// The progress view shown here is hidden at the end of onResult when contacts remain.
		showProgressById(R.string.loading);
		Object[] params = new Object[] {};
		new CallbackTask(this, this).execute(params);
	}

	@Override
	public void onTaskStart() {
	}

	@Override
	public void runWork(Object... params) {
		Log.i("ChooseMultiContactDevice",
				"Get contact start: time=" + System.currentTimeMillis());
		// get all contacts on device
		Cursor contacts_db = getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, null, null,
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
								+ " ASC");

		while (contacts_db.moveToNext()) {
			int id = contacts_db.getInt(contacts_db
					.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			String displayName = contacts_db
					.getString(contacts_db
							.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			String phoneNumber = contacts_db
					.getString(contacts_db
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			Contact c = new Contact();
			c.setUserId(id);
			c.setName(displayName);
			c.setUsername(phoneNumber);
			deviceContacts.add(c);
		}
		contacts_db.close();
		Log.i("ChooseMultiContactDevice",
				"Get contact in device: time=" + System.currentTimeMillis());
		
		// An extra entry for AppState.myUserId, with ServerConfig.serverHost as its
		// username, is matched as well.
		List<Contact> listFriend = AppState.dbHelper.listContacts(AppState.myUserId);
		Contact noti = new Contact();
		noti.setUserId(AppState.myUserId);
		noti.setUsername(ServerConfig.serverHost);
		listFriend.add(noti);
		
		// device contacts that are already friends are left out
		List<Contact> existingFriendsList = new ArrayList<Contact>();
		// Friends with no username are skipped. Every device contact that Utils.phoneNumbersMatch
		// pairs with a friend is collected, so this makes friends × device-numbers calls: 200 ×
		// 1000 = 200000.
		for (int i = 0; i < listFriend.size(); i++) {
			Contact existUser = listFriend.get(i);
			String fixedPhoneNumber = existUser.getUsername();
			
			if (fixedPhoneNumber == null || fixedPhoneNumber.length() <=0) {
				continue;
			}
			
			for (int j = 0; j < deviceContacts.size(); j++) {
				Contact c = deviceContacts.get(j);
				String phoneNumber = c.getUsername();
				if (Utils.phoneNumbersMatch(fixedPhoneNumber, phoneNumber)) {
					existingFriendsList.add(c);
					Log.i("TAG", "Phonenumber nay da la friend = " + c.getUsername());
				}
			}
		}
		// removeAll drops the collected entries, which are the same objects taken from
		// deviceContacts.
		deviceContacts.removeAll(existingFriendsList);

		// Headers are added last, over the list that remains after removal.
		Utils.addLetterHeaders(deviceContacts);
		Log.i("ChooseMultiContactDevice",
				"Get contact complete: time=" + System.currentTimeMillis());
	}

	@Override
	public void onResult(Object[] results) {
		// handle contact number
		if (deviceContacts.size() == 0) { // no contact, send sms
			// send sms
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setType("vnd.android-dir/mms-sms");
			i.putExtra(
					"sms_body",
					getString(
							R.string.text_share_sms,
							ServerConfig.serverHost,
							"https://play.google.com/store/apps/details?id=com.example.chat"));
			// With no contacts left to invite, the composer opens with only the invite text.
			// onBackPressed then finishes the activity directly, because selectedContacts is still
			// empty.
			startActivity(i);
			this.onBackPressed();
			return;
		}
		// contactAdapter is created only here, and the click, search and touch handlers all call
		// it.
		contactAdapter = new SectionedContactAdapter(this, deviceContacts);
		// device contacts mode
		contactAdapter.setMode(2);
		contactList.setAdapter(contactAdapter);

		// Runs refreshSuggestions once per entry of existingFriends; each call adds or removes at
		// most one chip.
		for (int i = 0; i < existingFriends.size(); i++) {
			refreshSuggestions();
		}

		this.hideProgress();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;

		default:
			break;
		}
		return true;
	}
}
