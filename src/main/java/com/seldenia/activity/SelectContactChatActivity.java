/*
 * Lets the user pick one contact from the local list, then opens a chat or a free call to them
 * depending on the mode extra. onCreate loads the list and starts CallbackTask; onWork drops the
 * state-1 entry and adds letter headers, and onFinish2 sets the first adapter. Typing in the
 * search box swaps in an adapter over a filtered list, and clearing it brings back the full list.
 * Both paths share allContacts, which onWork edits in place.
 */
package com.seldenia.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.adapter.ContactSelectAdapter;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.TaskCallback;

import java.util.ArrayList;
import java.util.List;

public class SelectContactChatActivity extends BaseActivity implements TaskCallback {
    public ListView contactList;
    public ContactSelectAdapter adapter;
    TextView emptyView;
    EditText searchInput;
    public List<AzContact> allContacts = new ArrayList<>();
    public List<AzContact> filteredContacts = new ArrayList<>();
    /**
     * 0 opens chats; any other value, including the default 1 when the extra is missing, opens
     * free calls.
     */
    int mode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_choose_one_contact);
        mode = getIntent().getIntExtra("mode", 1);
        // Loaded here on the UI thread. Removing the state-1 entry and inserting letter headers
        // happen later in onWork.
        allContacts = SeldeNiaUtils.getLocalContacts();
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        if (mode == 0) {
            tvTitle.setText(R.string.seldenia_select_contact_chat);
        } else {
            tvTitle.setText(R.string.seldenia_select_contact_call);
        }
        findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //---contact list---
        contactList = (ListView) findViewById(R.id.lv_contacts);
        emptyView = (TextView) findViewById(R.id.tv_no_result);
        searchInput = (EditText) findViewById(R.id.et_search);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AzContact contact = adapter.getContact(position);
                // A contact whose state equals AppState.myUserId is refused with a toast, and no
                // chat or call starts.
                if (contact.getState() == AppState.myUserId) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.seldenia_cannot_chat_yourself), Toast.LENGTH_LONG).show();
                } else {
                    if (mode == 0) {
                        // The remark is passed as the party id, matching the other SDK calls.
                        SeldeNiaSdk.getInstance().startChatActivity(SelectContactChatActivity.this, contact.getRemark(), contact.getName(), contact.getSortName());
                    } else {
                        SeldeNiaSdk.getInstance().startFreeCall(SelectContactChatActivity.this, contact.getRemark(), contact.getName(), contact.getSortName());
                    }

                }
            }
        });

        contactList.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the soft keyboard. Returning false lets the ListView
                // still scroll and handle item clicks.
                SeldeNiaUtils.hideKeyboard(SelectContactChatActivity.this);
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = searchInput.getText().toString();
                // Length is checked before trimming, so input made only of spaces takes the search
                // branch with an empty keyword.
                if (keyword.length() == 0) {
                    // An empty box goes back to allContacts, which already has letter headers once
                    // onWork has run, so none are inserted here.
                    adapter = new ContactSelectAdapter(getBaseContext(), allContacts, 1);
                    adapter.mode = 1;
                    contactList.setAdapter(adapter);
                    emptyView.setVisibility(View.GONE);
                    return;
                } else {
                    filteredContacts = SeldeNiaUtils.searchContacts(allContacts, keyword.trim());
                    // Headers are inserted into each search result, since the result is rebuilt on
                    // every keystroke.
                    SeldeNiaUtils.insertLetterHeaders(filteredContacts);
                    adapter = new ContactSelectAdapter(getBaseContext(), filteredContacts, 1);
                    adapter.mode = 1;
                    contactList.setAdapter(adapter);
                    // The no-result label shows only when the filter matches nothing.
                    if (filteredContacts.size() != 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // CallbackTask runs onWork and then onFinish2 with this same array. Its first
        // element selects the branch.
        Object[] param = {"get_contacts"};
        new CallbackTask(this).execute(param);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onWork(Object... param) {
        // Finds the first contact with state 1 and removes it, then inserts letter headers into
        // the same list the adapter later shows.
        if (((String) param[0]).equals("get_contacts")) {
            if (allContacts != null) {
                AzContact me = null;
                for (AzContact contact : allContacts) {
                    if (contact.getState() == 1) {
                        me = contact;
                        break;
                    }
                }
                allContacts.remove(me);
                SeldeNiaUtils.insertLetterHeaders(allContacts);
            }
        }
    }

    @Override
    public void onFinish2(Object[] param) {
        if (((String) param[0]).equals("get_contacts")) {
            if (allContacts != null) {
                // The first adapter is set only here, after onWork has reshaped allContacts, so
                // the list first appears with the state-1 entry removed and headers in place.
                adapter = new ContactSelectAdapter(SelectContactChatActivity.this, allContacts, 1);
                contactList.setAdapter(adapter);
            }
        }
    }
}
