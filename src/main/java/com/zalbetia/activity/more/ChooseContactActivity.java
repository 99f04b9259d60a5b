/*
 * Shows a searchable list of the user's contacts and passes the tapped one to onContactSelected,
 * which does nothing here and is replaced by subclasses. onCreate wires views and listeners, then
 * loadContacts fills the contacts field. Each edit of the search box swaps in a new
 * ContactSelectAdapter over either the full list or a filtered searchResults list, so
 * contactAdapter always matches what the ListView shows.
 */
package com.zalbetia.activity.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbetia.activity.BaseActivity;
import com.zalbetia.adapter.ContactSelectAdapter;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.util.AppState;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseContactActivity extends BaseActivity {

	/**
	 * Full contact list, replaced as a whole by loadContacts; every search filters from it.
	 */
	public List<Contact> contacts = new ArrayList<Contact>();

	public ListView contactList;
	public ContactSelectAdapter contactAdapter;
	private TextView emptyView;

	private EditText searchInput;

	public List<Contact> searchResults = new ArrayList<Contact>();

	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_one_contact);

		setupActionBar();
		// Views must be found before setupListeners and loadContacts, which both dereference
		// contactList and searchInput.
		findViews();
		setupListeners();

		loadContacts();
	}

	private void setupActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);
		
		((TextView) findViewById(R.id.tv_title)).setText(R.string.select_contact);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void findViews() {
		contactList = (ListView) findViewById(R.id.contacts);
		emptyView = (TextView) findViewById(R.id.tv_no_result);
		searchInput = (EditText) findViewById(R.id.et_search);
	}

	public void loadContacts() {

		contacts = ContactCache.getInstance().getContactList();
		// The cache comes first; a null or empty list falls back to the database query for
		// myUserId.
		if (contacts == null || contacts.size() == 0) {
			contacts = AppState.dbHelper.listContacts(AppState.myUserId);
		}

		Utils.addLetterHeaders(contacts);

		contactAdapter = new ContactSelectAdapter(this, contacts, 1);
		contactList.setAdapter(contactAdapter);
	}

	private void setupListeners() {
		contactList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> av, View view,
							int position, long itemId) {
						// The position maps into whichever list the current adapter wraps, full or
						// filtered, because the adapter is rebuilt on every search change.
						Contact c = contactAdapter.getContact(position);
						onContactSelected(c);
					}
				});

		contactList.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hide keyboard
				SeldeNiaUtils.hideKeyboard(ChooseContactActivity.this);
				// Returning false leaves the touch unconsumed, so scrolling and item clicks still
				// work after the keyboard is hidden.
				return false;
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {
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
				String q = searchInput.getText().toString();

				// An empty box restores the unfiltered list, and the empty-result label is hidden
				// because the full list is shown.
				if (q.length() == 0) {
					contactAdapter = new ContactSelectAdapter(getBaseContext(), contacts, 1);
					contactAdapter.setMode(1);
					contactList.setAdapter(contactAdapter);
					emptyView.setVisibility(View.GONE);
				} else {
					// The query is trimmed only after the length check, so a box holding just
					// spaces still reaches the filter, as an empty string.
					searchResults = Utils.filterContacts(contacts, q.trim());
					Utils.addLetterHeaders(searchResults);

					contactAdapter = new ContactSelectAdapter(getBaseContext(), searchResults, 1);
					contactAdapter.setMode(1);
					contactList.setAdapter(contactAdapter);

					// The "no result" view appears only when the filter matched nothing.
					if (searchResults.size() != 0) {
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public void onContactSelected(Contact c) {
		// Override in sub classes
	}

}
