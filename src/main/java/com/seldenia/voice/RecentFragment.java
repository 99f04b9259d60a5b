/*
 * Shows the user's recent calls as a list, with a dial pad that slides in and out. On each resume,
 * a CallbackTask tagged "get_recents" runs queryRecents. That method reads up to 100 call messages
 * from the local message database and folds them into one CallLog per user or phone number.
 * onFinish2 then runs refreshList, which puts recents, or the search-filtered copy, into one
 * reused ContactAdapter2. The dial pad's state lives in keyboardShown. setKeyboardVisible, a local
 * broadcast, or a touch on the list or empty view can change it. Dialed numbers start an outgoing
 * call through the SDK singleton.
 */
package com.seldenia.voice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.activity.RecentDetailActivity;
import com.seldenia.adapter.ContactAdapter2;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.CallLog;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.storage.MessageDatabase;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.TaskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentFragment extends BaseFragment implements TaskCallback {

	private ListView listView;
	private TextView emptyView;

	/**
	 * Merged calls, newest first. queryRecents replaces this list as a whole rather than changing
	 * it in place.
	 */
	private List<CallLog> recents = new ArrayList<>();
	/**
	 * Subset of recents that matches searchQuery. It is rebuilt on each non-empty filter.
	 */
	private List<CallLog> filteredRecents = new ArrayList<>();

	private ContactAdapter2 adapter;

	/**
	 * Last query passed to filterRecents. Null or empty means the full list is shown.
	 */
	private String searchQuery;

	private View keyboardView;
	private EditText phoneEditText;

	private Animation inAnimation;
	private Animation outAnimation;

	/**
	 * True while the dial pad should be visible. Touches on the list or empty view animate the pad
	 * away only while this is set.
	 */
	private boolean keyboardShown = false;

	/**
	 * Kept so that onDestroy can unregister the same instance that onCreateView registered.
	 */
	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.seldenia_fragment_recent, null);

		// The pad stays visible while it slides out and is removed from layout when the animation
		// ends. The in animation leaves it visible at both ends.
		outAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.seldenia_out_animation);
		outAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				keyboardView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				keyboardView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		inAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.seldenia_in_animation);
		inAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				keyboardView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				keyboardView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// The pad starts hidden until something asks to show it.
		keyboardView = v.findViewById(R.id.v_keyboard);
		keyboardView.setVisibility(View.GONE);
		phoneEditText = (EditText)v.findViewById(R.id.keyboard_et_phone);
		// Hides the soft keyboard so that digits come only from the on-screen pad. Returning false
		// still lets the EditText handle the touch.
		phoneEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				SeldeNiaUtils.hideKeyboard((Activity)getActivity());
				return false;
			}
		});

		v.findViewById(R.id.keyboard_num_0).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_1).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_2).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_3).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_4).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_5).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_6).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_7).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_8).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_9).setOnClickListener(this);
		v.findViewById(R.id.keyboard_num_plus).setOnClickListener(this);
		v.findViewById(R.id.keyboard_call).setOnClickListener(this);
		// A press deletes one character at once. While the key is held, a timer deletes more until
		// the key is released.
		v.findViewById(R.id.keyboard_backspace).setOnTouchListener(new View.OnTouchListener() {
			// Shared by the touch handler and the timer it starts. It also stops a second timer
			// from starting during the same press.
			private boolean repeating = false;

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if (!repeating) {
						String en = phoneEditText.getText().toString();
						if (en.length() > 0) {
							phoneEditText.setText(en.substring(0, en.length() - 1));
						}
						repeating = true;

						// The timer runs for 5 s and ticks every 100 ms. Ticks delete only after
						// the first second, when 4000 ms or less remain. Example: holding for 2 s
						// removes one character at once and about ten more from the ticks between
						// 4000 and 3000 ms left.
						new CountDownTimer(5000, 100) {
							@Override
							public void onTick(long millisUntilFinished) {
								if (repeating) {
									if (millisUntilFinished <= 4000) {
										String en = phoneEditText.getText().toString();
										if (en.length() > 0) {
											phoneEditText.setText(en.substring(0, en.length() - 1));
										}
									}
								} else {
									this.cancel();
								}
							}

							@Override
							public void onFinish() {
							}
						}.start();
					}
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					repeating = false;
				}
				// Returning false leaves the touch to the view's normal handling.
				return false;
			}
		});
		phoneEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Keeps the cursor at the end of the number whenever the text is about to change.
				phoneEditText.setSelection(phoneEditText.getText().length());;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		listView = (ListView)v.findViewById(R.id.lv_recent);
		emptyView = (TextView)v.findViewById(R.id.tv_no_recents);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the adapter shows the filtered list while a search query is set
				List<CallLog> shown = (searchQuery != null && searchQuery.length() > 0) ? filteredRecents : recents;
				CallLog log = shown.get(position);

				// The extras carry the number, ids, call type and name. Type 20 rows fill
				// phoneNumber, while contact-matched rows fill seldeNiaUserId instead.
				Intent intent = new Intent(getActivity(), RecentDetailActivity.class);
				intent.putExtra("phoneNumber", log.phoneNumber);
				intent.putExtra("userId", log.userId);
				intent.putExtra("type", log.type);
				intent.putExtra("name", log.name);
				intent.putExtra("seldeNiaUserId", log.seldeNiaUserId);
				startActivity(intent);
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only while the pad is open: it notifies the host through chatListener,
				// slides the pad out and clears the flag. Returning false keeps scrolling and item
				// clicks working.
				if (keyboardShown) {
					if(SeldeNiaSdk.getInstance().chatListener != null)
						SeldeNiaSdk.getInstance().chatListener.onToggle(false);
					keyboardView.startAnimation(outAnimation);
					keyboardShown = false;
				}
				return false;
			}
		});
		emptyView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same handling as the list, for when the empty view is shown instead.
				if (keyboardShown) {
					if(SeldeNiaSdk.getInstance().chatListener != null)
						SeldeNiaSdk.getInstance().chatListener.onToggle(false);
					keyboardView.startAnimation(outAnimation);
					keyboardShown = false;
				}
				return false;
			}
		});

		// Registered here and unregistered in onDestroy, so show and hide broadcasts reach the pad
		// from view creation until destroy.
		registerKeyboardReceiver();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume so that calls logged while away appear on return.
		loadRecents();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreateView.
		unregisterKeyboardReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Each digit or plus key appends one character by rebuilding the whole text with setText.
		int id = v.getId();
		if (id == R.id.keyboard_num_0) {
			phoneEditText.setText(phoneEditText.getText() + "0");
		}
		else if (id == R.id.keyboard_num_1) {
			phoneEditText.setText(phoneEditText.getText() + "1");
		}
		else if (id == R.id.keyboard_num_2) {
			phoneEditText.setText(phoneEditText.getText() + "2");
		}
		else if (id == R.id.keyboard_num_3) {
			phoneEditText.setText(phoneEditText.getText() + "3");
		}
		else if (id == R.id.keyboard_num_4) {
			phoneEditText.setText(phoneEditText.getText() + "4");
		}
		else if (id == R.id.keyboard_num_5) {
			phoneEditText.setText(phoneEditText.getText() + "5");
		}
		else if (id == R.id.keyboard_num_6) {
			phoneEditText.setText(phoneEditText.getText() + "6");
		}
		else if (id == R.id.keyboard_num_7) {
			phoneEditText.setText(phoneEditText.getText() + "7");
		}
		else if (id == R.id.keyboard_num_8) {
			phoneEditText.setText(phoneEditText.getText() + "8");
		}
		else if (id == R.id.keyboard_num_9) {
			phoneEditText.setText(phoneEditText.getText() + "9");
		}
		else if (id == R.id.keyboard_num_plus) {
			phoneEditText.setText(phoneEditText.getText() + "+");
		}
		else if (id == R.id.keyboard_call) {
			// The host's chatListener may map the number to a display name. A null or empty result
			// keeps the number as the name. Example: dialing 5551234 with no listener calls out
			// with the name 5551234.
			String number = phoneEditText.getText().toString();
			String name = number;

			if(SeldeNiaSdk.getInstance().chatListener != null) {
				String c = SeldeNiaSdk.getInstance().chatListener.transform(number);
				if (c != null && c.length() > 0)
					name = c;
			}

			// Empty input starts no call, and the field is cleared only after a call is started.
			if (number != null && number.length() > 0) {
				SeldeNiaSdk.getInstance().startCallOut(getActivity(), null, name, null, number);
				phoneEditText.setText("");
			}
		}

		// Puts the cursor after the last character after any key.
		phoneEditText.setSelection(phoneEditText.getText().toString().length());;
	}

	/**
	 * Does nothing while detached. Otherwise the "get_recents" id routes the work step to
	 * queryRecents and the finish step to refreshList.
	 */
	private void loadRecents() {
		if (getActivity() == null)
			return;

		CallbackTask task = new CallbackTask(this);
		task.execute("get_recents");
	}

	/**
	 * Converts each call message into a CallLog, merges the logs per key and orders the result
	 * newest first.
	 */
	private void queryRecents() {
		MessageDatabase dbHelper = AppState.dbHelper;
		List<IMMessage> tmpList = new ArrayList<>();
		// call message types: 17 outgoing, 16 incoming, 20 phone call
		Cursor cursor = dbHelper.writableDb.rawQuery("SELECT * FROM messages WHERE type = ? OR type = ? OR type = ? ORDER BY created DESC LIMIT 100",
				new String[]{"17", "16", "20"});
		// A null cursor or no rows leaves tmpList empty, so recents becomes an empty list.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					tmpList.add(MessageDatabase.cursorToMessage(cursor));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		Map<String, CallLog> callMap = new HashMap<>();
		for (IMMessage msg : tmpList) {
			CallLog log = new CallLog();
			log.messageId = msg.msgId;
			// Type 17 takes the recipient, so outgoing and incoming calls with the same user share
			// one userId key.
			if (msg.msgType == 17) {
				log.userId = msg.toId;
			} else {
				log.userId = msg.fromId;
			}
			log.avatar = msg.avatar;
			log.time = msg.expireTime;
			log.type = msg.msgType;
			log.callStatus = msg.duration;
			log.callCount = 1;

			// Type 20 rows, and users not found in ContactCache2, take their name and number from
			// the message's address and reserved fields.
			if (log.type == 20) {
				log.name = msg.address;
				log.number = msg.reserved;
				log.phoneNumber = msg.reserved;
			} else {
				AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(log.userId);
				if (contact != null) {
					log.name = contact.getName();
					log.username = contact.getRemark();
					log.avatar = contact.getSortName();
					log.seldeNiaUserId = contact.getRemark();
				} else {
					log.name = msg.address;
					log.number = msg.reserved;
					log.phoneNumber = msg.reserved;
				}
			}

			// The prefixes keep user-id keys and phone-number keys apart. Example: three messages
			// from user 7, newest first, give one entry keyed userId:7 with callCount 3 and the
			// first message's time.
			String key = "userId:" + log.userId;
			if (log.type == 20)
				key = "pn:" + log.number;

			// messages come newest first: keep the newest time, count the calls
			CallLog oldLog = callMap.get(key);
			if (oldLog == null) {
				callMap.put(key, log);
			} else {
				// The stored entry is the newest call of that key. Each older message only adds to
				// its count.
				oldLog.callCount = oldLog.callCount + 1;
				callMap.put(key, oldLog);
			}
		}

		// Sorted ascending by time and then reversed, which gives newest first. Example: times 5,
		// 9, 2 become 9, 5, 2.
		List<CallLog> finalList = new ArrayList<>(callMap.values());
		Collections.sort(finalList, new Comparator<CallLog>() {
			@Override
			public int compare(CallLog o1, CallLog o2) {
				if (o1.time < o2.time)
					return -1;
				else if (o1.time > o2.time)
					return 1;
				return 0;
			}
		});
		Collections.reverse(finalList);

		// A new list is swapped in here, and refreshList reads it afterwards.
		recents = finalList;
	}

	private void refreshList() {
		// List and empty-view visibility follow the full list's size. When a query is active,
		// filterRecents then sets emptyView again by the filtered size.
		if (getActivity() == null || recents == null)
			return;

		if (recents.size() == 0) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		if (searchQuery != null && searchQuery.length() > 0) {
			filterRecents(searchQuery);
		} else {
			// The adapter is created once and reused. Later loads only swap its contents.
			if (adapter == null) {
				adapter = new ContactAdapter2(getActivity(), recents);
				listView.setAdapter(adapter);
			} else {
				adapter.setContacts(recents);
			}
		}
	}

	/**
	 * string must be non-null. An empty string shows all recents. Otherwise
	 * SeldeNiaUtils.filterItems picks the matches, and emptyView shows when none match. listView's
	 * own visibility stays as refreshList set it.
	 */
	public void filterRecents(String string) {
		this.searchQuery = string;

		filteredRecents.clear();
		if (string.length() == 0) {
			if (adapter == null) {
				adapter = new ContactAdapter2(getActivity(), recents);
				listView.setAdapter(adapter);
			} else {
				adapter.setContacts(recents);
			}
			if (recents.size() > 0)
				emptyView.setVisibility(View.GONE);
			else
				emptyView.setVisibility(View.VISIBLE);
		} else {
			filteredRecents = SeldeNiaUtils.filterItems(recents, string);
			if (adapter == null) {
				adapter = new ContactAdapter2(getActivity(), filteredRecents);
				listView.setAdapter(adapter);
			} else {
				adapter.setContacts(filteredRecents);
			}
			if (filteredRecents.size() > 0)
				emptyView.setVisibility(View.GONE);
			else
				emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lets the host show or hide the pad, the same way the broadcast handler does. Hiding relies
	 * on outAnimation's listener to set GONE when it ends.
	 */
	public void setKeyboardVisible(boolean visible) {
		this.keyboardShown = visible;

		if (keyboardShown) {
			keyboardView.startAnimation(inAnimation);
			// Visibility is set right away too, so the pad is visible even before the animation
			// starts.
			keyboardView.setVisibility(View.VISIBLE);
		} else {
			keyboardView.startAnimation(outAnimation);
		}
	}

	// keyboard
	private void registerKeyboardReceiver() {
		// Listens only for the app-local NotifyAction.SHOW_KEYBOARD broadcast.
		IntentFilter filter = new IntentFilter(NotifyAction.SHOW_KEYBOARD.getKey());

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing "show" extra counts as a request to show.
				keyboardShown = intent.getBooleanExtra("show", true);

				if (keyboardShown) {
					keyboardView.startAnimation(inAnimation);
					keyboardView.setVisibility(View.VISIBLE);
				} else {
					keyboardView.startAnimation(outAnimation);
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
	}

	private void unregisterKeyboardReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	@Override
	public void onStart2() {
		// Nothing to do
	}

	@Override
	public void onWork(Object... params) {
		// params[0] is the task id given to execute, and only "get_recents" does any work.
		String taskId = (String) params[0];
		if (taskId.equals("get_recents")) {
			queryRecents();
		}
	}

	@Override
	public void onFinish2(Object[] params) {
		// Refreshes the views with the list that onWork built for the same id.
		String str = (String) params[0];
		if (str.equals("get_recents")) {
			refreshList();
		}
	}
}
