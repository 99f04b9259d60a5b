/*
 * Lets the user pick contacts, either one to open a chat with (mode 1) or several to create a
 * group chat or add to an existing group (mode 2). Chosen contacts appear in a horizontal strip
 * above a searchable list. Contacts load in two CallbackTask passes: "get_app_contacts" reads
 * local contacts, keeps those already found in ContactCache2 and asks the server about the rest.
 * The answer comes back as a LIST_USER_ID_BY_USER_NAME broadcast, or the step is skipped when
 * nothing needs resolving, and "get_contacts" then builds the final list. Selection lives in the
 * list adapter's selected map, and updateSuggestions copies each change into selectedById and the
 * strip. The send menu item creates a group, opens a one-to-one chat or invites new members;
 * receivers live only between onResume and onPause and close this screen or open the resulting
 * group chat.
 */
package com.seldenia.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.ThemeConfig;
import com.seldenia.adapter.ContactSelectAdapter;
import com.seldenia.adapter.SelectedContactAdapter;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.sephiroth.widget.HListView;
import com.seldenia.util.AnimationHelper;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.NotifyAction;
import com.seldenia.view.dialog.GroupNameDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SelectContactChatGroupActivity extends BaseActivity implements SelectedContactAdapter.SelectListener {

    /**
     * Every contact known so far; it grows as server answers arrive and is the list shown whenever
     * the search box is empty.
     */
    List<AzContact> allContacts;
    /**
     * Backing list of the strip's SelectedContactAdapter, kept in the same order as selectedById
     * by updateSuggestions.
     */
    private List<AzContact> selectedContacts;
    /**
     * Local contacts read by syncContacts, each resolved from the cache or queued for the server
     * lookup.
     */
    private List<AzContact> fetchedContacts;

    /**
     * Search result currently shown in place of allContacts; it is empty when there is no search
     * text.
     */
    List<AzContact> filteredContacts;

    /**
     * Contacts keyed by state, filled when "get_contacts" finishes, with the state-1 entry left
     * out.
     */
    private Map<Integer, AzContact> contactsById;
    /**
     * Holds the invited members at first; after the first updateSuggestions call it refers to the
     * adapter's own selected map, not a copy.
     */
    private Map<Integer, AzContact> suggestions;
    /**
     * Contacts currently in the strip, keyed by state. Its size drives the "n/99" subtitle, the
     * 99-member cap and the visibility of the send item.
     */
    Map<Integer, AzContact> selectedById;


    /**
     * Existing group members passed in the "members" extra, minus the current user. These rows
     * cannot be toggled, and in action 1 they are left out of the invite request.
     */
    Map<Integer, AzContact> invitedContacts;

    /**
     * 1 picks a single contact to chat with; 2, the default, allows multiple selection.
     */
    int mode;
    /**
     * 0 creates a group or opens a one-to-one chat; 1 invites the new selections into groupId.
     */
    private int action = 0;

    HListView selectedListView;
    EditText searchEditText;
    private ListView contactListView;
    private View loadingView;
    private SelectedContactAdapter suggestionAdapter;

    ContactSelectAdapter contactAdapter;

    private BroadcastReceiver inviteReceiver;

    private BroadcastReceiver makeGroupReceiver;
    private BroadcastReceiver listUserReceiver;
    private BroadcastReceiver chatGroupReceiver;
    private int groupId;
    /**
     * Set on the first onResume, so the contact sync starts once per activity instance.
     */
    private boolean contactsRequested;

    /**
     * The LinkedHashMaps keep insertion order, so the strip and the key walks in updateSuggestions
     * follow the order in which contacts were selected.
     */
    public SelectContactChatGroupActivity() {
        allContacts = new ArrayList<AzContact>();
        selectedContacts = new ArrayList<AzContact>();
        fetchedContacts = new ArrayList<AzContact>();
        filteredContacts = new ArrayList<AzContact>();
        contactsById = new LinkedHashMap<Integer, AzContact>();
        suggestions = new LinkedHashMap<Integer, AzContact>();
        selectedById = new LinkedHashMap<Integer, AzContact>();
        invitedContacts = new LinkedHashMap<Integer, AzContact>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_choose_multi_contacts);

        // The mode defaults to 2, the multi-select group flow.
        mode = getIntent().getIntExtra("mode", 2);

        List<AzContact> members = getIntent().getParcelableArrayListExtra("members");
        groupId = getIntent().getIntExtra("groupId", -1);
        action = getIntent().getIntExtra("action", 0);

        // Only state, name, phone and sortName are copied, and the current user is skipped. State
        // serves as the user id throughout this activity and is compared with AppState.myUserId.
        if (members != null) {
            for (AzContact member : members) {
                if (member.getState() != AppState.myUserId) {
                    AzContact contact = new AzContact();
                    contact.setState(member.getState());
                    contact.setName(member.getName());
                    contact.setPhone(member.getPhone());
                    contact.setSortName(member.getSortName());
                    invitedContacts.put(member.getState(), contact);
                    invitedContacts.remove(AppState.myUserId);
                    // After the loop, suggestions holds every invited member.
                    suggestions.putAll(invitedContacts);
                }
            }
        }

        if (mode == 1) {
            getSupportActionBar().setTitle(R.string.seldenia_select_contact);
        } else {
            // In mode 2, a non-empty member list means the screen is inviting into an existing
            // group, so the title changes.
            if (invitedContacts.size() > 0) {
                getSupportActionBar().setTitle(R.string.seldenia_invited_members);
            } else
                getSupportActionBar().setTitle(R.string.seldenia_create_group);
        }

        selectedListView = (HListView) findViewById(R.id.lv_selectec_contacts);
        // The strip adapter shares selectedContacts, so editing that list and calling
        // notifyDataSetChanged is how the strip is redrawn.
        suggestionAdapter = new SelectedContactAdapter(this, selectedContacts);
        selectedListView.setAdapter(suggestionAdapter);

        searchEditText = (EditText) findViewById(R.id.et_search);
        loadingView = findViewById(R.id.v_loading);
        contactListView = (ListView) findViewById(R.id.lv_contacts);

        // Shows the count against the 99-member cap enforced in the click handler.
        getSupportActionBar().setSubtitle(selectedById.size() + "/99");

        // Handles taps on the contact list. Mode 2 toggles selection; mode 1 opens a chat with the
        // tapped contact at once.
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AzContact contact = contactAdapter.getContact(position);
                if (mode == 2) {
                    boolean isSelected = false;
                    // The adapter's selected map is keyed by state, so a hit means this tap
                    // deselects, and the cap check below is skipped.
                    if(position>=0){
                        AzContact azContact = contactAdapter.getContact(position);
                        if(contactAdapter.selected.get(azContact.getState())!=null){
                            isSelected = true;
                        }
                    }
                    if(!isSelected){
                        // Only a new selection is blocked at 99. Deselecting always works, so a
                        // full group can still be trimmed.
                        if(selectedById.size()>=99){
                            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                                    getString(R.string.seldenia_max_50_members_in_group));
                            return;
                        }
                    }
                    // Existing members cannot be toggled. For everyone else, the adapter toggles
                    // first and updateSuggestions then syncs the strip from the adapter's selected
                    // map.
                    if (!invitedContacts.containsKey(contact.getState())) {
                        contactAdapter.toggleSelection(position);
                        updateSuggestions();
                    }
                } else if (mode == 1) {
                    // Tapping your own entry only shows a toast; any other contact is opened
                    // through the SDK using its remark, name and sortName.
                    if (contact.getState() == AppState.myUserId) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.seldenia_cannot_chat_yourself), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        SeldeNiaSdk.getInstance().startChatActivity(SelectContactChatGroupActivity.this,
                                contact.getRemark(), contact.getName(), contact.getSortName());
                    }
                }
                // Forces onPrepareOptionsMenu to run again, so the send item appears or disappears
                // with the new selection count.
                invalidateOptionsMenu();
                // Hide the selected-contacts strip once nothing is selected
                if (selectedById.size() == 0) {
                    AnimationHelper.hideSlideToBottom(selectedListView, SelectContactChatGroupActivity.this);
                }
                // Clearing the search text fires afterTextChanged with an empty string, which puts
                // the full list back after a pick made from search results.
                if (searchEditText.getText().toString().trim().length() > 0)
                    searchEditText.setText("");
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text typed before the contact task has made the adapter filters nothing.
                if (contactAdapter == null)
                    return;
                // The empty check uses the raw text, while the search itself gets the trimmed
                // text. For example, "ann " searches for "ann".
                String partialString = searchEditText.getText().toString();
                if (partialString.length() == 0) {
                    filteredContacts.clear();
                    // The full list is shown as it is; letter headers were added to it when the
                    // contact task finished.
                    contactAdapter.setContacts(allContacts);
                } else {
                    // Each search builds a new filtered list from allContacts, so filters never
                    // stack; letter headers are added to that new list before it is shown.
                    filteredContacts = SeldeNiaUtils.searchContacts(allContacts, partialString.trim());
                    SeldeNiaUtils.insertLetterHeaders(filteredContacts);
                    contactAdapter.setContacts(filteredContacts);
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.seldenia_menu_send);
        // The send icon is tinted with the theme's icon color by multiplying its pixels.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(ThemeConfig.getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);
        menuItem.getIcon().setColorFilter(porterDuffColorFilter);

        // The send item shows only outside mode 1 and only while at least one contact is selected.
        if (mode != 1) {
            if (selectedById.size() > 0) {
                menuItem.setVisible(true);
            } else
                menuItem.setVisible(false);
        } else if (mode == 1) {
            menuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.seldenia_menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow behaves like the back key, which just finishes this screen.
            onBackPressed();
        } else if (id == R.id.seldenia_menu_send) {
            // Without a connection nothing is sent, and only a toast is shown.
            if (!SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
                SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_no_connection));
            } else {
                if (action == 0) {
                    if (selectedById != null) {
                        // Two or more selections lead to a group. The name comes from the dialog,
                        // and only the state values go to ChatPacketSender.createGroup. The
                        // loading dialog is dismissed only by the MAKE_NEW_GROUP or
                        // MAKE_CHAT_GROUP_NOTIFICATION receivers.
                        if (selectedById.size() >= 2) {
                            final GroupNameDialog groupDialog = new GroupNameDialog(this);
                            groupDialog.setNegativeButton(getString(R.string.seldenia_cancel));
                            groupDialog.setPositiveButton(getString(R.string.seldenia_create_group), new GroupNameDialog.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    ArrayList<Integer> contacts = new ArrayList<Integer>();
                                    ArrayList<AzContact> contactList = new ArrayList<AzContact>(selectedById.values());
                                    for (AzContact contact : contactList) {
                                        contacts.add(contact.getState());
                                    }

                                    showLoading(R.string.seldenia_create_chat_group);

                                    ChatPacketSender.createGroup(groupDialog.getName(), contacts);
                                }
                            });
                            groupDialog.show();
                        } else {
                            if (selectedById.size() == 1) {
                                ArrayList<AzContact> contactList = new ArrayList<AzContact>(selectedById.values());
                                int userId = contactList.get(0).getState();
                                // Ids of 1 or lower are ignored, and the screen stays open. This
                                // matches the state-1 entry that "get_contacts" removes from the
                                // list.
                                if (userId <= 1) return true;

                                Intent intent = new Intent(this, ChatActivity.class);
                                intent.putExtra("userId", userId);
                                startActivity(intent);
                                finish();
                            } else if (selectedById.size() == 0) {
                                SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_no_selected_contact));
                            }
                        }
                    }
                } else if (action == 1) {
                    // Equal sizes mean no one beyond the existing members is selected, so there is
                    // nothing to invite and the screen closes.
                    if (selectedById.size() == invitedContacts.size()) {
                        finish();
                    } else {
                        // Walks the selection and keeps only the ids that are not already members.
                        // For example, members {5, 7} and selection {5, 7, 9} send just [9] to
                        // inviteToGroup.
                        Iterator keys = selectedById.keySet().iterator();
                        List<Integer> contacts = new ArrayList<Integer>();
                        while (keys.hasNext()) {
                            Integer key = (Integer) keys.next();
                            if (!invitedContacts.containsKey(key)) {
                                AzContact contact = selectedById.get(key);
                                contacts.add(contact.getState());
                            }
                        }
                        // An empty result sends no request and shows no loading dialog. The
                        // INVITE_CHAT_GROUP receiver closes the screen once the invite is
                        // reported.
                        if (contacts.size() > 0) {
                            showLoading(R.string.seldenia_loading);
                            AppState.callManager.inviteToGroup(groupId, contacts);
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is first dispatched normally, so the keyboard handling below never stops the
        // touch from reaching its view.
        boolean rs = super.dispatchTouchEvent(ev);

        // A press outside the search box's bounds hides the keyboard; a press inside leaves it as
        // it is.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int[] xy = new int[2];
            searchEditText.getLocationOnScreen(xy);
            if (ev.getX() > xy[0] && ev.getX() < (xy[0] + searchEditText.getWidth())
                    && ev.getY() > xy[1] && ev.getY() < (xy[1] + searchEditText.getHeight())) {
            } else {
                SeldeNiaUtils.hideKeyboard(this);
            }
        }

        // Every touch clears the list highlight set from the strip. The null check is needed
        // because the adapter exists only after a contact task has finished.
        if(contactAdapter!=null)
            contactAdapter.highlightedPosition = -1;

        return rs;
    }

    @SuppressLint("InflateParams")
    final void updateSuggestions() {
        suggestions = contactAdapter.selected;
        float rowSize = getResources().getDimension(R.dimen.seldenia_row_size);
        // Column count and width for a strip item. For example, a width of 1080 and a row size of
        // 150 give 7 columns, each about 1080 / 7 ≈ 154 wide.
        int maxCol = (int) (AppState.screenSize.x / rowSize);
        float childWidth = AppState.screenSize.x / maxCol;

        if (suggestions != null) {
            if (suggestions.size() < maxCol) {
                for (int i = 0; i < suggestions.size(); i++) {
                }
            }

            // Drop one entry that is no longer selected in the list
            Iterator keys = selectedById.keySet().iterator();
            while (keys.hasNext()) {
                Integer key = (Integer) keys.next();
                AzContact toRemove = selectedById.get(key);
                if (!suggestions.containsKey(key)) {
                    // Removing while walking the key set is followed straight away by a return, so
                    // the iterator is never advanced after the map has changed.
                    selectedById.remove(key);

                    int userId = key.intValue();
                    for (int i = 0; i < selectedContacts.size(); i++) {
                        if (userId == selectedContacts.get(i).getState()) {
                            selectedContacts.remove(i);
                            // Any strip highlight is cleared because positions shift once an entry
                            // is gone.
                            suggestionAdapter.selectedPosition = -1;
                            suggestionAdapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    getSupportActionBar().setSubtitle(selectedById.size() + "/99");
                    return;
                }
            }

            // Add one newly selected contact to the strip
            Iterator<Integer> keys2 = suggestions.keySet().iterator();
            while (keys2.hasNext()) {
                Integer key = (Integer) keys2.next();
                if (!selectedById.containsKey(key)) {
                    AzContact contact = suggestions.get(key);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View itemView = inflater.inflate(R.layout.seldenia_item_suggestion, null);
                    itemView.setLayoutParams(new RelativeLayout.LayoutParams((int) childWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                    itemView.setTag(String.valueOf(contact.getState()));

                    ImageView imvAvatar = (ImageView) itemView.findViewById(R.id.imv_avatar);
                    SeldeNiaUtils.loadContactAvatar(getBaseContext(), contact, imvAvatar);

                    TextView textview = (TextView) itemView.findViewById(R.id.tv_name);
                    textview.setText(contact.getName());

                    // Both the map and the strip's list gain the contact together, which keeps the
                    // strip and the counts in step.
                    selectedById.put(key, contact);
                    selectedContacts.add(contact);

                    // The strip slides in when it gets its first entry; the click handler slides
                    // it out again when the selection becomes empty.
                    if (selectedContacts.size() == 1) {
                        AnimationHelper.showSlideFromTop(selectedListView, this);
                    }
                    suggestionAdapter.notifyDataSetChanged();
                    // Scrolls so the newest pick, at the end of the strip, is visible.
                    selectedListView.smoothScrollToPosition(selectedListView.getCount() - 1);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                int userId = Integer.valueOf((String) itemView.getTag());
                                int pos = -1;
                                if (filteredContacts != null && filteredContacts.size() > 0) {
                                    for (AzContact contact : filteredContacts) {
                                        if (contact.getState() == userId) {
                                            pos = filteredContacts.indexOf(contact);
                                            break;
                                        }
                                    }
                                }
                                // Fall back to the full list when the filtered one has no match
                                if (pos == -1) {
                                    contactAdapter.setContacts(allContacts);
                                    if (allContacts != null) {
                                        for (AzContact contact : allContacts) {
                                            if (contact.getState() == userId) {
                                                pos = allContacts.indexOf(contact);
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (pos != -1) {
                                    contactListView.smoothScrollToPosition(pos);
                                    contactAdapter.setHighlightedPosition(pos);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    getSupportActionBar().setSubtitle(selectedById.size() + "/99");
                    return;
                }
            }
        }
        // Reached when the two maps already match, or before the adapter has assigned a selected
        // map; the subtitle is still refreshed.
        getSupportActionBar().setSubtitle(selectedById.size() + "/99");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The four receivers are built afresh on each resume and unregistered in onPause, so
        // broadcasts are handled only while this screen is in the foreground.
        IntentFilter filter1 = new IntentFilter(NotifyAction.INVITE_CHAT_GROUP.getKey());
        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteReceiver, filter1);

        IntentFilter filter2 = new IntentFilter(NotifyAction.MAKE_NEW_GROUP.getKey());
        makeGroupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An "r" of 1 or 2 with a positive groupId opens the group chat, passing the group
                // id under the "userId" key. Any other "r" shows an error. The loading dialog is
                // dismissed in every case, including when "r" is 1 or 2 but groupId is not
                // positive.
                int result = intent.getIntExtra("r", 0);

                if (result == 1) {
                    int groupId = intent.getIntExtra("groupId", -1);
                    if (groupId > 0) {
                        Intent chatGroup = new Intent(getBaseContext(), ChatGroupActivity.class);
                        chatGroup.putExtra("userId", groupId);
                        startActivity(chatGroup);
                        finish();
                    }
                } else if (result == 2) {
                    int groupId = intent.getIntExtra("groupId", -1);
                    if (groupId > 0) {
                        Intent chatGroup = new Intent(getBaseContext(), ChatGroupActivity.class);
                        chatGroup.putExtra("userId", groupId);
                        startActivity(chatGroup);
                        finish();
                    }
                } else {
                    SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_error));
                }
                dismissLoadingDialog();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(makeGroupReceiver, filter2);

        IntentFilter filter3 = new IntentFilter(NotifyAction.LIST_USER_ID_BY_USER_NAME.getKey());
        listUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Server answers for the queued usernames are appended to allContacts, and
                // "get_contacts" is then run to rebuild the list.
                ArrayList<AzContact> rs = intent.getParcelableArrayListExtra("contacts");
                allContacts.addAll(rs);
                loadContacts();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(listUserReceiver, filter3);

        IntentFilter filter4 = new IntentFilter(NotifyAction.MAKE_CHAT_GROUP_NOTIFICATION.getKey());
        chatGroupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unlike makeGroupReceiver, this one opens the group chat with whatever groupId it
                // carries, defaulting to 0.
                dismissLoadingDialog();
                int groupId = intent.getIntExtra("groupId", 0);
                Intent chat = new Intent(SelectContactChatGroupActivity.this, ChatGroupActivity.class);
                chat.putExtra("userId", groupId);
                startActivity(chat);
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(chatGroupReceiver, filter4);

        // The second slot receives the number of usernames still to be resolved. Started once the
        // receivers are up, so the LIST_USER_ID_BY_USER_NAME answer cannot come before them, and
        // only on the first resume: a resume while it still runs leaves it to finish.
        if (!contactsRequested) {
            contactsRequested = true;
            new CallbackTask(this).execute(new Object[]{"get_app_contacts", null});
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each receiver registered in onResume is unregistered here, which keeps the register and
        // unregister calls paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(makeGroupReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listUserReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatGroupReceiver);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    final void loadContacts() {
        // The "get_contacts" step does no work in onWork; all of its effect happens in onFinish2.
        new CallbackTask(this).execute("get_contacts");
    }

    /**
     * Returns how many local contacts still need a server lookup. Contacts found in ContactCache2
     * by their remark get its state and go straight into allContacts. The others are added to
     * ContactCache, and their remarks go into the username list. The request is enqueued even when
     * that list is empty, in which case 0 is returned.
     */
    private int syncContacts() {
        fetchedContacts = SeldeNiaUtils.getLocalContacts();
        JSONArray array = new JSONArray();
        for (AzContact contact : fetchedContacts) {
            AzContact cachedContact = ContactCache2.SingletonHolder.getInstance().getContactByKey(contact.getRemark());
            if (cachedContact == null) {
                ContactCache.ContactCacheHolder.getInstance().addContact(contact);
                array.put(contact.getRemark());
            } else {
                contact.setState(cachedContact.getState());
                allContacts.add(contact);
            }
        }

        Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
        packet.putValue("purpose", Integer.valueOf(4));
        packet.putValue("appId", SeldeNiaSdk.getAppId());
        packet.putValue("usernameList", array);
        PacketSenderThread.getInstance().enqueue(packet);

        return array.length();
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onWork(Object... args) {
        String method = (String) args[0];
        if (method.equals("get_contacts")) {

        } else if (method.equals("get_app_contacts")) {
            // Stores the pending count in the second slot of the argument array; onFinish2 reads
            // it from args[1] there.
            args[1] = syncContacts();
        }
    }

    @Override
    public void onFinish2(Object[] args) {
        String method = (String) args[0];
        if (method.equals("get_contacts")) {
            AzContact myContact = null;
            // The contact with state 1 is kept out of both contactsById and the displayed list;
            // every other contact is indexed by state, and a later duplicate state replaces an
            // earlier one in the map.
            for (AzContact contact : allContacts) {
                if (contact.getState() == 1) {
                    myContact = contact;
                } else
                    contactsById.put(contact.getState(), contact);
            }
            if (myContact != null) {
                allContacts.remove(myContact);
            }

            SeldeNiaUtils.insertLetterHeaders(allContacts);
            // A new adapter is built on every pass, so any selection held by an earlier adapter is
            // replaced by a fresh one seeded only with the invited members.
            contactAdapter = new ContactSelectAdapter(this, allContacts, mode);
            contactAdapter.setMembers(invitedContacts);
            contactListView.setAdapter(contactAdapter);
            for (int i = 0; i < invitedContacts.size(); i++) {
                updateSuggestions();
            }
            loadingView.setVisibility(View.GONE);

        } else if (method.equals("get_app_contacts")) {
            // The count is the number of usernames sent to the server. Contacts already resolved
            // are shown now, and the rest arrive through listUserReceiver.
            int count = (Integer) args[1];

            contactAdapter = new ContactSelectAdapter(this, allContacts, mode);
            contactAdapter.setMembers(invitedContacts);
            contactListView.setAdapter(contactAdapter);
            for (int i = 0; i < invitedContacts.size(); i++) {
                updateSuggestions();
            }
            loadingView.setVisibility(View.GONE);

            // When nothing was pending, no LIST_USER_ID_BY_USER_NAME answer is waited for, and the
            // final "get_contacts" pass runs directly.
            if (count == 0)
                loadContacts();
        }
    }

    @Override
    public final void onItemSelected(int userId, int pos) {
        // Tapping a different strip item selects it, then finds that contact's index in
        // allContacts by state to highlight and scroll the list there. Tapping the already
        // selected item clears both highlights.
        if (pos != suggestionAdapter.selectedPosition) {
            suggestionAdapter.selectedPosition = pos;
            suggestionAdapter.notifyDataSetChanged();

            int selectPos = -1;
            for (int i = 0; i < allContacts.size(); i++) {
                if (userId == allContacts.get(i).getState()) {
                    selectPos = i;
                    break;
                }
            }

            if (selectPos >= 0) {
                contactAdapter.setHighlightedPosition(selectPos);
                contactListView.smoothScrollToPosition(selectPos);
            }
        } else {
            suggestionAdapter.selectedPosition = -1;
            suggestionAdapter.notifyDataSetChanged();

            contactAdapter.highlightedPosition = -1;
            contactAdapter.notifyDataSetChanged();
        }
    }
}
