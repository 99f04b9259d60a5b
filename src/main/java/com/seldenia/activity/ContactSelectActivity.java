/*
 * Lets the user pick contacts to start a one-to-one chat, create a group or broadcast, or add
 * members to an existing one. Contacts arrive in pages through the SDK session listener. Local
 * broadcast receivers pass each page to a CallbackTask: its onWork resolves unknown usernames, and
 * its onFinish2 pushes the lists into ContactSelectAdapter. Selection lives in the adapter's
 * selected map and is mirrored into selectedMap and the horizontal strip by refreshSuggestions.
 * The send item then acts on action, and receivers registered in onResume close the screen when
 * the server answers.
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
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.net.PacketSenderThread;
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

public class ContactSelectActivity extends BaseActivity implements SelectedContactAdapter.SelectListener {

    /**
     * Contacts shown while the search panel is closed. Friend pages and usernames resolved by
     * UserIdReceiver are appended here.
     */
    List<AzContact> allContacts = new ArrayList<>();
    /**
     * Backing list of the selected strip's adapter. refreshSuggestions keeps it in the same order
     * as selectedMap.
     */
    private List<AzContact> selectedContacts = new ArrayList<>();
    /**
     * Results of the current search. It is replaced by a new list whenever a search runs at
     * searchPage 1.
     */
    List<AzContact> searchContacts = new ArrayList<>();

    ListView contactsList;
    HListView selectedListView;

    EditText nameSearchInput;
    EditText positionSearchInput;

    ContactSelectAdapter contactAdapter;
    private SelectedContactAdapter selectedAdapter;
    private MenuItem sendMenuItem;

    View loadMoreView;
    private View loadingView;
    View searchView;
    private View noSearchView;
    private View searchBackButton;
    private LinearLayout createPublicLayout;
    private RelativeLayout memberLayout;
    ImageView broadcastCheckBox;
    ImageView channelCheckBox;

    /**
     * Starts as a copy of the passed-in members. refreshSuggestions reassigns it to the adapter's
     * selected map on every call.
     */
    private Map<Integer, AzContact> suggestionMap = new LinkedHashMap<>();
    /**
     * Contacts currently shown in the strip, keyed by user id (getState). Its insertion order
     * matches selectedContacts.
     */
    Map<Integer, AzContact> selectedMap = new LinkedHashMap<>();
    /**
     * Existing members from the "members" extra, keyed by user id, without the signed-in user. It
     * is handed to the adapter, its size drives the refreshSuggestions loops, and the send flows
     * compare against it.
     */
    Map<Integer, AzContact> memberMap = new LinkedHashMap<>();

    /**
     * Mode 4 is handled as well. It always titles the screen as adding members and always shows
     * the send item.
     */
    int mode; // 1: Select a contact to single chat, 2: Select contacts for group, 3: New or edit broadcast

    private int groupId;
    /**
     * True while a friend-page request is outstanding. FriendPageReceiver resets it.
     */
    boolean loadingMore = false;
    /**
     * Friend page last requested; onCreate asks for page 1.
     */
    int page = 1;
    /**
     * Copied from the "done" extra of each friend page. Any nonzero value stops further scroll
     * paging.
     */
    int done = 0;
    /**
     * Main-thread handler that ContactScrollListener uses to delay search paging by one second.
     */
    Handler handler = new Handler();

    private BroadcastReceiver inviteGroupReceiver;
    private BroadcastReceiver addMemberReceiver;
    private BroadcastReceiver makeGroupReceiver;
    private BroadcastReceiver userIdReceiver;
    private BroadcastReceiver groupNotificationReceiver;
    private BroadcastReceiver friendPageReceiver;
    private BroadcastReceiver searchPageReceiver;
    private BroadcastReceiver createBroadcastReceiver;

    /**
     * These three fields are the search counterparts of loadingMore, done and page. They are read
     * by ContactScrollListener and LoadMoreRunnable and set by SearchPageReceiver.
     */
    boolean searchLoadingMore = false;
    int searchLoadDone;
    int searchPage = 1;

    /**
     * Set by the two check listeners. Only checkedChannel is read when a group is created.
     */
    boolean checkedBroadcast = false;
    boolean checkedChannel = false;

    /**
     * Contacts from the latest friend page whose usernames were already cached. onFinish2 appends
     * them to allContacts.
     */
    List<AzContact> appContacts = new ArrayList<>();
    List<AzContact> searchAppContacts = new ArrayList<>();

    /**
     * Action 0 is the default and creates a group or opens a chat. Action 3 adds recipients to an
     * existing broadcast, and action 4 is handled like 1.
     */
    private int action = 0; // 1: Add member(s) to group, 2: Make Broadcast,

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_select_contact_page);

        // The defaults are mode 2 (group selection), groupId -1 and action 0.
        mode = getIntent().getIntExtra("mode", 2);
        List<AzContact> members = getIntent().getParcelableArrayListExtra("members");
        groupId = getIntent().getIntExtra("groupId", -1);
        action = getIntent().getIntExtra("action", 0);
        if (members != null) {
            for (AzContact member : members) {
                // The signed-in user is never copied in. Each member is rebuilt from only its id,
                // name, phone and sort name.
                if (member.getState() != AppState.myUserId) {
                    AzContact AzContact = new AzContact();
                    AzContact.setState(member.getState());
                    AzContact.setName(member.getName());
                    AzContact.setPhone(member.getPhone());
                    AzContact.setSortName(member.getSortName());
                    memberMap.put(member.getState(), AzContact);
                    memberMap.remove(AppState.myUserId);
                    // The suggestion map receives every member so far, so after the loop it equals
                    // memberMap.
                    suggestionMap.putAll(memberMap);
                }
            }
        }
        // In modes 2 and 3, a non-empty member list means adding to an existing group or
        // broadcast, so the title changes to match.
        if (mode == 1) {
            getSupportActionBar().setTitle(R.string.seldenia_select_contact);
        } else if (mode == 2) {
            if (memberMap.size() > 0) {
                getSupportActionBar().setTitle(R.string.seldenia_add_member);
            } else {
                getSupportActionBar().setTitle(R.string.seldenia_create_group);
            }
        } else if (mode == 3) {
            if (memberMap.size() > 0) {
                getSupportActionBar().setTitle(R.string.seldenia_add_member);
            } else {
                getSupportActionBar().setTitle(R.string.seldenia_create_broadcast);
            }
        } else if (mode == 4) {
            getSupportActionBar().setTitle(R.string.seldenia_add_member);
        }

        searchBackButton = findViewById(R.id.btn_search_back);
        noSearchView = findViewById(R.id.tv_no_search);
        searchView = findViewById(R.id.v_search);
        nameSearchInput = (EditText) findViewById(R.id.et_search_name);
        positionSearchInput = (EditText) findViewById(R.id.et_search_position);

        createPublicLayout = (LinearLayout) findViewById(R.id.view_create_public);
        memberLayout = (RelativeLayout) findViewById(R.id.v_member);

        broadcastCheckBox = (ImageView) findViewById(R.id.cb_create_broadcast);
        channelCheckBox = (ImageView) findViewById(R.id.cb_create_chanel);

        selectedListView = (HListView) findViewById(R.id.lv_selectec_contacts);
        selectedAdapter = new SelectedContactAdapter(this, selectedContacts);
        selectedListView.setAdapter(selectedAdapter);

        loadingView = findViewById(R.id.v_loading);
        contactsList = (ListView) findViewById(R.id.lv_contacts);
        loadMoreView = findViewById(R.id.tv_load_more);


        // Back arrow inside the search panel. It closes the search, restores the back indicator
        // and slides the contact list up if a search had hidden it.
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchView.getVisibility() == View.VISIBLE) {
                    closeSearch();
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.seldenia_type_back);
                    if (contactsList.getVisibility() == View.GONE) {
                        contactsList.setVisibility(View.VISIBLE);
                        Animation upLayout = AnimationUtils.loadAnimation(ContactSelectActivity.this, R.anim.seldenia_layout_up);
                        upLayout.setDuration(250);
                        contactsList.setAnimation(upLayout);
                        contactsList.animate();
                        upLayout.start();
                    }
                    getSupportActionBar().show();
                }
            }
        });
        // The listeners read this activity's package-private views and maps, so they are attached
        // only after every view is bound.
        contactsList.setOnItemClickListener(new ContactItemClickListener(this));
        contactsList.setOnScrollListener(new ContactScrollListener(this));
        nameSearchInput.setOnEditorActionListener(new NameSearchEditorListener(this));
        positionSearchInput.setOnEditorActionListener(new PositionSearchEditorListener(this));

        broadcastCheckBox.setOnClickListener(new BroadcastCheckClickListener(this));
        channelCheckBox.setOnClickListener(new ChannelCheckClickListener(this));

        // Asks the session listener for page 1. ContactScrollListener asks for later pages the
        // same way.
        SeldeNiaSdk.getInstance().getSessionListener().onCode(page);
    }

    /**
     * This runs again after each invalidateOptionsMenu from ContactItemClickListener, so send
     * visibility follows the selection. Mode 2 needs at least one selected, mode 3 at least two,
     * mode 4 always shows it and mode 1 never does.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.seldenia_action_search).setVisible(true);
        sendMenuItem = menu.findItem(R.id.seldenia_menu_send);
        // Tints the send icon with the theme's icon color using MULTIPLY.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(ThemeConfig.getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);
        sendMenuItem.getIcon().setColorFilter(filter);
        if (this.mode == 2) {
            if (selectedMap.size() > 0) {
                sendMenuItem.setVisible(true);
            } else {
                sendMenuItem.setVisible(false);
            }
        } else if (this.mode == 1) {
            sendMenuItem.setVisible(false);
        } else if (this.mode == 4) {
            sendMenuItem.setVisible(true);
        } else if (this.mode == 3) {
            if (selectedMap.size() > 1) {
                sendMenuItem.setVisible(true);
            } else {
                sendMenuItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.seldenia_menu_send, menu);
        return true;
    }

    /**
     * Handles the home, send and search items and always reports the event as handled. Home and
     * search open or close the search panel. Send acts on action once the network check passes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes an open search panel first. It leaves the screen only when the panel is
        // already closed.
        if (id == android.R.id.home) {
            if (searchView.getVisibility() == View.VISIBLE) {
                closeSearch();
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.seldenia_type_back);
                if (contactsList.getVisibility() == View.GONE) {
                    contactsList.setVisibility(View.VISIBLE);
                    Animation upLayout = AnimationUtils.loadAnimation(ContactSelectActivity.this, R.anim.seldenia_layout_up);
                    upLayout.setDuration(250);
                    contactsList.setAnimation(upLayout);
                    contactsList.animate();
                    upLayout.start();
                }
            } else {
                onBackPressed();
            }
        } else if (id == R.id.seldenia_menu_send) {
            // Create group or edit membrs
            if (!SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
                SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_no_connection));
            } else {
                // Action 0 branches on the selection size. Two or more selected opens the name
                // dialog to create a group, exactly one opens a direct chat, and none shows a
                // warning.
                if (action == 0) {
                    if (selectedMap != null) {
                        if (selectedMap.size() >= 2 || action == 4) {
                            GroupNameDialog dialog = new GroupNameDialog(this);
                            dialog.setNegativeButton(getString(R.string.seldenia_cancel));
                            dialog.setPositiveButton(getString(R.string.seldenia_create_group), new GroupNameDialog.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    List<Integer> members = new ArrayList<>();
                                    // The values are copied into a new list before iterating, then
                                    // only their user ids are collected in selection order.
                                    for (AzContact AzContact : new ArrayList<>(selectedMap.values())) {
                                        members.add(AzContact.getState());
                                    }
                                    showLoading(R.string.seldenia_create_chat_group);
                                    // A channel choice creates a typed group, otherwise a plain
                                    // group is created. MakeGroupReceiver or
                                    // GroupNotificationReceiver later dismiss the loading dialog.
                                    if (checkedChannel) {
                                        ChatPacketSender.createGroupWithType(dialog.getName(), members);
                                    } else if (action == 0) {
                                        ChatPacketSender.createGroup(dialog.getName(), members);
                                    }
                                }
                            });
                            dialog.show();
                        } else if (selectedMap.size() == 1) {
                            // With one contact selected, the picker is replaced by a chat with
                            // that user, but only for ids above 1.
                            int userId = new ArrayList<>(selectedMap.values()).get(0).getState();
                            if (userId > 1) {
                                Intent intent = new Intent(ContactSelectActivity.this, ChatActivity.class);
                                intent.putExtra("userId", userId);
                                startActivity(intent);
                                finish();
                            }
                        } else if (selectedMap.size() == 0) {
                            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_no_selected_contact));
                        }
                    }
                } else if (action == 1 || action == 4) {
                    if (selectedMap.size() == memberMap.size()) {
                        finish();
                    } else {
                        Iterator<Integer> iterator = selectedMap.keySet().iterator();
                        List<Integer> members = new ArrayList<>();
                        while (iterator.hasNext()) {
                            Integer key = iterator.next();
                            if (!memberMap.containsKey(key)) {
                                members.add(selectedMap.get(key).getState());
                            }
                        }
                        // The loading dialog and the invite are skipped when no new id was
                        // collected.
                        if (members.size() > 0) {
                            showLoading(R.string.seldenia_loading);
                            ChatPacketSender.inviteToGroup(groupId, members);
                        }
                    }
                } else if (action == 2) {
                    // A broadcast needs at least two recipients. One selection shows a toast, and
                    // none does nothing.
                    if (selectedMap.size() >= 2) {
                        final GroupNameDialog dialog = new GroupNameDialog(this);
                        dialog.setTitle(R.string.seldenia_create_broadcast);
                        dialog.setHint(R.string.seldenia_enter_name_broadcast);
                        dialog.setNegativeButton(getString(R.string.seldenia_cancel));
                        dialog.setPositiveButton(getString(R.string.seldenia_create_broadcast), new GroupNameDialog.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                List<Integer> members = new ArrayList<>();
                                for (AzContact AzContact : new ArrayList<>(selectedMap.values())) {
                                    members.add(AzContact.getState());
                                }
                                showLoading(R.string.seldenia_create_broadcast);
                                ChatPacketSender.createBroadcast(dialog.getName(), members);
                            }
                        });
                        dialog.show();
                    } else if (selectedMap.size() == 1) {
                        Toast.makeText(this, R.string.seldenia_please_select_contact, Toast.LENGTH_SHORT).show();
                    }
                } else if (action == 3) {
                    createPublicLayout.setVisibility(View.GONE);
                    if (selectedMap.size() == memberMap.size()) {
                        finish();
                    } else {
                        Iterator<Integer> iterator = selectedMap.keySet().iterator();
                        List<Integer> members = new ArrayList<>();
                        while (iterator.hasNext()) {
                            Integer key = iterator.next();
                            if (!memberMap.containsKey(key)) {
                                members.add(selectedMap.get(key).getState());
                            }
                        }
                        if (members.size() > 0) {
                            // lastSyncTime is advanced by the number of added ids before it is
                            // passed along. Example: 100 with two new recipients becomes 102.
                            AppState.lastSyncTime += members.size();
                            showLoading(R.string.seldenia_loading);
                            AppState.callManager.editBroadcast(groupId, null, members, null, AppState.lastSyncTime);
                        }
                    }
                }
            }
        } else if (id == R.id.seldenia_action_search) {
            // The search item toggles the panel. Opening clears both fields, hides the action bar,
            // slides the panel down and shows the keyboard 500 ms later, after the 250 ms
            // animation.
            if (searchView.getVisibility() == View.GONE) {
                nameSearchInput.requestFocus();
                nameSearchInput.setText("");
                positionSearchInput.setText("");
                searchView.setVisibility(View.VISIBLE);
                getSupportActionBar().hide();

                Animation downLayout = AnimationUtils.loadAnimation(ContactSelectActivity.this, R.anim.seldenia_layout_open);
                downLayout.setDuration(250);
                searchView.setAnimation(downLayout);
                searchView.animate();
                downLayout.start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SeldeNiaUtils.showKeyboard(ContactSelectActivity.this, nameSearchInput);
                    }
                }, 500);
            } else {
                // Closing from here always shows the list with the slide-up. Home and the panel's
                // back arrow animate it only if it was hidden.
                closeSearch();
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.seldenia_type_back);
                contactsList.setVisibility(View.VISIBLE);
                Animation upLayout = AnimationUtils.loadAnimation(ContactSelectActivity.this, R.anim.seldenia_layout_up);
                upLayout.setDuration(250);
                contactsList.setAnimation(upLayout);
                contactsList.animate();
                upLayout.start();
            }
        }

        return true;
    }

    /**
     * Hides the search panel, shows the list and action bar again, hides the keyboard after 500 ms
     * and redraws through loadContacts.
     */
    public final void closeSearch() {
        contactsList.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        getSupportActionBar().show();
        Animation downLayout = AnimationUtils.loadAnimation(ContactSelectActivity.this, R.anim.seldenia_layout_close);
        downLayout.setDuration(250);
        searchView.setAnimation(downLayout);
        searchView.animate();
        downLayout.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SeldeNiaUtils.hideKeyboard(ContactSelectActivity.this);
            }
        }, 500);

        // Must run after searchView is set GONE, because onFinish2 chooses allContacts or
        // searchContacts from that visibility.
        loadContacts();
    }

    /**
     * Moves selectedMap and the strip one step toward the adapter's selected map on each call. If
     * some contact in selectedMap is no longer selected, it removes the first one and returns.
     * Otherwise it adds the first selected contact missing from selectedMap. Callers therefore
     * loop memberMap.size() times to bring every member in. Example: adapter {3, 5} with
     * selectedMap {3} adds 5, and adapter {5} with selectedMap {3, 5} removes 3.
     */
    @SuppressLint("InflateParams")
    final void refreshSuggestions() {
        // Remove unselected in selected map
        suggestionMap = contactAdapter.selected;
        // The row size dimension becomes the width of each suggestion tile.
        float size = getResources().getDimension(R.dimen.seldenia_row_size);
        if (suggestionMap != null) {
            boolean isNeesRemove = true;
            Iterator<Integer> iterator = selectedMap.keySet().iterator();
            int removeKey = 0;
            // The loop ends right after a removal because isNeesRemove turns false, so next() is
            // never called on the modified map.
            while (iterator.hasNext() && isNeesRemove) {
                Integer key = iterator.next();
                AzContact selectAzContact = selectedMap.get(key);
                if (!suggestionMap.containsKey(key)) {
                    selectedMap.remove(key);
                    isNeesRemove = false;
                    removeKey = key;
                }
            }
            if (!isNeesRemove) {
                // The strip entry with the removed user id is taken out, and the strip's highlight
                // is reset because positions shift.
                for (int i = 0; i < selectedContacts.size(); i++) {
                    if (removeKey == selectedContacts.get(i).getState()) {
                        selectedContacts.remove(i);
                        selectedAdapter.selectedPosition = -1;
                        selectedAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                return;
            }
            boolean stillVisible = true;

            iterator = suggestionMap.keySet().iterator();
            // Stops after the first selected contact that isn't in selectedMap yet, so each call
            // adds at most one.
            while (iterator.hasNext() && stillVisible) {
                Integer key = iterator.next();
                AzContact AzContact = suggestionMap.get(key);
                if (!selectedMap.containsKey(key)) {
                    stillVisible = false;
                    final View suggestionView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.seldenia_item_suggestion, null);
                    suggestionView.setLayoutParams(new RelativeLayout.LayoutParams((int) size, RelativeLayout.LayoutParams.MATCH_PARENT));
                    // The user id is stored as a String tag so the click handler can read it back.
                    suggestionView.setTag(String.valueOf(AzContact.getState()));
                    ImageView imageView = (ImageView) suggestionView.findViewById(R.id.imv_avatar);
                    SeldeNiaUtils.loadContactAvatar(getBaseContext(), AzContact, imageView);
                    TextView tvName = (TextView) suggestionView.findViewById(R.id.tv_name);
                    tvName.setText(AzContact.getName());

                    selectedMap.put(key, AzContact);
                    selectedContacts.add(AzContact);
                    // The strip slides in when its first entry arrives, then scrolls to show the
                    // newest entry.
                    if (selectedContacts.size() == 1) {
                        AnimationHelper.showSlideFromTop(selectedListView, this);
                    }
                    selectedAdapter.notifyDataSetChanged();
                    selectedListView.smoothScrollToPosition(selectedListView.getCount() - 1);

                    // A tap on the tile looks the user up in searchContacts first. If the user
                    // isn't found there, the adapter is switched back to allContacts and searched
                    // instead, and a match is scrolled to and highlighted.
                    suggestionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // If parsing the tag or scrolling throws, the exception is only
                                // printed.
                                int userId = Integer.valueOf((String) suggestionView.getTag());
                                int foundIndex = -1;
                                if (searchContacts != null && searchContacts.size() > 0) {
                                    for (AzContact AzContact : searchContacts) {
                                        if (AzContact.getState() == userId) {
                                            foundIndex = searchContacts.indexOf(AzContact);
                                            break;
                                        }
                                    }
                                }
                                if (foundIndex == -1) {
                                    contactAdapter.setContacts(allContacts);
                                    if (allContacts != null) {
                                        for (AzContact AzContact : allContacts) {
                                            if (AzContact.getState() == userId) {
                                                foundIndex = allContacts.indexOf(AzContact);
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (foundIndex != -1) {
                                    contactsList.smoothScrollToPosition(foundIndex);
                                    contactAdapter.setHighlightedPosition(foundIndex);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Registers eight local receivers each time the screen comes to the front. onPause unregisters
     * the same instances, so broadcasts sent while the screen is paused don't reach it.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(NotifyAction.INVITE_CHAT_GROUP.getKey());
        inviteGroupReceiver = new InviteGroupReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteGroupReceiver, filter);

        filter = new IntentFilter(NotifyAction.MAKE_NEW_GROUP.getKey());
        makeGroupReceiver = new MakeGroupReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(makeGroupReceiver, filter);

        filter = new IntentFilter(NotifyAction.LIST_USER_ID_BY_USER_NAME.getKey());
        userIdReceiver = new UserIdReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(userIdReceiver, filter);

        filter = new IntentFilter(NotifyAction.MAKE_CHAT_GROUP_NOTIFICATION.getKey());
        groupNotificationReceiver = new GroupNotificationReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(groupNotificationReceiver, filter);

        filter = new IntentFilter(NotifyAction.GET_LIST_FRIEND_PAGE.getKey());
        friendPageReceiver = new FriendPageReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(friendPageReceiver, filter);

        filter = new IntentFilter(NotifyAction.SEARCH_LIST_FRIEND_PAGE.getKey());
        searchPageReceiver =new SearchPageReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(searchPageReceiver, filter);

        filter = new IntentFilter(NotifyAction.CREATE_BROADCAST.getKey());
        createBroadcastReceiver = new CreateBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(createBroadcastReceiver, filter);

        filter = new IntentFilter(NotifyAction.ADD_MEMBER_BROADCAST.getKey());
        addMemberReceiver =new AddMemberReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(addMemberReceiver, filter);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the receiver instances created by the latest onResume, which reassigns all eight
        // fields.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteGroupReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(makeGroupReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userIdReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendPageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchPageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(createBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addMemberReceiver);
    }

    /**
     * Back closes the screen directly, even with the search panel open. Only home and the panel's
     * back arrow close the search first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Called from closeSearch, from UserIdReceiver, and from onFinish2 when a friend page had no
     * unknown usernames.
     */
    final void loadContacts() {
        // get_contacts does no background work in onWork. It only makes onFinish2 redraw
        // from the current lists.
        Object[] params = new Object[]{"get_contacts"};
        new CallbackTask(this).execute(params);
    }

    /**
     * Splits a friend page, skipping the signed-in user. Contacts already in ContactCache2 by
     * username (getRemark) take its user id into getState and go to appContacts. Unknown ones are
     * added to ContactCache, and their usernames go into a single LIST_USERINFO_BY_USERNAME
     * packet. Returns the number of unknown usernames. Example: 5 contacts with 1 self, 3 known
     * and 1 unknown fill appContacts with 3 and return 1.
     */
    private int queryUnknownContacts(List<AzContact> contacts) {
        // appContacts is replaced, so onFinish2 appends only this page's known contacts.
        appContacts = new ArrayList<>();
        JSONArray usernames = new JSONArray();
        for (AzContact AzContact : contacts) {
            // The user is skipped both by numeric id and by SeldeNia user id. getRemark() must not
            // be null here.
            if (AzContact.getState() != AppState.myUserId && !AzContact.getRemark().equals(SeldeNiaSdk.getInstance().getSeldeNiaUserId())) {
                AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactByKey(AzContact.getRemark());
                if (contact == null) {
                    ContactCache.ContactCacheHolder.getInstance().addContact(AzContact);
                    usernames.put(AzContact.getRemark());
                } else {
                    AzContact.setState(contact.getState());
                    appContacts.add(AzContact);
                }
            }
        }
        // The packet is queued on PacketSenderThread, and only when at least one username is
        // unknown.
        if (usernames.length() > 0) {
            Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
            packet.putValue("purpose", 4);
            packet.putValue("appId", SeldeNiaSdk.getAppId());
            packet.putValue("usernameList", usernames);
            PacketSenderThread.getInstance().enqueue(packet);
        }

        return usernames.length();
    }
    /**
     * Same split as queryUnknownContacts, but for a search page: known contacts go into a fresh
     * searchAppContacts.
     */
    private int querySearchUnknownContacts(List<AzContact> contacts) {
        searchAppContacts = new ArrayList<>();
        JSONArray usernames = new JSONArray();
        for (AzContact AzContact : contacts) {
            if (AzContact.getState() != AppState.myUserId && !AzContact.getRemark().equals(SeldeNiaSdk.getInstance().getSeldeNiaUserId())) {
                AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactByKey(AzContact.getRemark());
                if (contact == null) {
                    ContactCache.ContactCacheHolder.getInstance().addContact(AzContact);
                    usernames.put(AzContact.getRemark());
                } else {
                    AzContact.setState(contact.getState());
                    searchAppContacts.add(AzContact);
                }
            }
        }
        if (usernames.length() > 0) {
            Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
            packet.putValue("purpose", 4);
            packet.putValue("appId", SeldeNiaSdk.getAppId());
            packet.putValue("usernameList", usernames);
            PacketSenderThread.getInstance().enqueue(packet);
        }

        return usernames.length();
    }

    @Override
    public void onStart2() {
    }

    /**
     * Work step of CallbackTask. For the two paging methods it replaces params[1], the contact
     * list, with the count of unknown usernames, and onFinish2 reads that count from the same
     * array. get_contacts does nothing here.
     */
    @Override
    public void onWork(Object... params) {
        String method = (String) params[0];
        if (!method.equals("get_contacts")) {
            if (method.equals("get_app_contacts")) {
                List<AzContact> contacts = (List<AzContact>) params[1];
                int usernamesLength = queryUnknownContacts(contacts);
                params[1] = usernamesLength;
            } else if (method.equals("search_app_contacts")) {
                List<AzContact> contacts = (List<AzContact>) params[1];
                int usernamesLength = querySearchUnknownContacts(contacts);
                params[1] = usernamesLength;
            }
        }
    }

    /**
     * Redraws the list. get_contacts chooses between allContacts and searchContacts by the search
     * panel's visibility; the two paging methods append their known contacts first.
     */
    @Override
    public void onFinish2(Object... params) {
        String method = (String) params[0];
        if (method.equals("get_contacts")) {
            if (searchView.getVisibility() == View.GONE) {
                AzContact azAssistant = null;
                for (AzContact c : allContacts) {
                    // Find the contact with user id 1 to drop it from the list
                    if (c.getState() == 1) {
                        azAssistant = c;
                        break;
                    }
                }
                if (azAssistant != null) {
                    allContacts.remove(azAssistant);
                }
                SeldeNiaUtils.insertLetterHeaders(allContacts);
                // The adapter is created by whichever result arrives first, with memberMap
                // attached. Later results only swap its list.
                if (contactAdapter == null) {
                    contactAdapter = new ContactSelectAdapter(ContactSelectActivity.this, allContacts, mode);
                    contactAdapter.setMembers(memberMap);
                    contactsList.setAdapter(contactAdapter);
                } else {
                    contactAdapter.setContacts(allContacts);
                }
                // Each refreshSuggestions call adds at most one member to the strip, so it runs
                // once per member. Example: 3 members take three calls.
                for (int i = 0; i < memberMap.size(); i++) {
                    refreshSuggestions();
                }
                loadingView.setVisibility(View.GONE);
                contactsList.setVisibility(View.VISIBLE);
                noSearchView.setVisibility(View.GONE);
            } else {
                // Search branch: the same filtering and adapter handling as the normal list,
                // applied to searchContacts.
                AzContact azAssistant = null;
                for (AzContact c : searchContacts) {
                    // Find the contact with user id 1 to drop it from the list
                    if (c.getState() == 1) {
                        azAssistant = c;
                        break;
                    }
                }
                if (azAssistant != null) {
                    searchContacts.remove(azAssistant);
                }
                SeldeNiaUtils.insertLetterHeaders(searchContacts);
                if (contactAdapter == null) {
                    contactAdapter = new ContactSelectAdapter(ContactSelectActivity.this, searchContacts, mode);
                    contactAdapter.setMembers(memberMap);
                    contactsList.setAdapter(contactAdapter);
                } else {
                    contactAdapter.setContacts(searchContacts);
                }
                for (int i = 0; i < memberMap.size(); i++) {
                    refreshSuggestions();
                }
                loadMoreView.setVisibility(View.GONE);
                // An empty search result shows the no-search view in place of the list.
                if (searchContacts.size() > 0) {
                    contactsList.setVisibility(View.VISIBLE);
                    noSearchView.setVisibility(View.GONE);
                } else {
                    contactsList.setVisibility(View.GONE);
                    noSearchView.setVisibility(View.VISIBLE);
                }
            }
        } else if (method.equals("get_app_contacts")) {
            // Number of usernames still unresolved, as left in params[1] by onWork.
            int usernamesLength = (int) params[1];
            // Known contacts from this page are appended at once, while unknown ones reach
            // allContacts later through UserIdReceiver.
            allContacts.addAll(appContacts);
            if (contactAdapter == null) {
                contactAdapter = new ContactSelectAdapter(ContactSelectActivity.this, allContacts, mode);
                contactAdapter.setMembers(memberMap);
                contactsList.setAdapter(contactAdapter);
            } else {
                contactAdapter.setContacts(allContacts);
            }
            for (int i = 0; i < memberMap.size(); i++) {
                refreshSuggestions();
            }
            loadingView.setVisibility(View.GONE);
            // With nothing pending, the redraw via get_contacts runs now. Otherwise UserIdReceiver
            // calls loadContacts when it receives contacts.
            if (usernamesLength == 0) {
                loadContacts();
            }
        }
        else if (method.equals("search_app_contacts")) {
            int usernamesLength = (int) params[1];
            // Appends this search page's known contacts, then shows the list or the no-search view
            // depending on whether any results exist.
            searchContacts.addAll(searchAppContacts);
            if (contactAdapter == null) {
                contactAdapter = new ContactSelectAdapter(ContactSelectActivity.this, searchContacts, mode);
                contactAdapter.setMembers(memberMap);
                contactsList.setAdapter(contactAdapter);
            } else {
                contactAdapter.setContacts(searchContacts);
            }
            for (int i = 0; i < memberMap.size(); i++) {
                refreshSuggestions();
            }

            contactsList.setVisibility(View.VISIBLE);
            loadMoreView.setVisibility(View.GONE);
            if (searchContacts.size() > 0) {
                contactsList.setVisibility(View.VISIBLE);
                noSearchView.setVisibility(View.GONE);
            } else {
                contactsList.setVisibility(View.GONE);
                noSearchView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * SelectListener callback for a tap on a strip entry. A new position highlights that user in
     * allContacts and scrolls there. Tapping the highlighted entry again clears both highlights.
     * Only allContacts is searched, so a user found only in search results isn't highlighted.
     */
    @Override
    public final void onItemSelected(int userId, int position) {
        if (position != selectedAdapter.selectedPosition) {
            selectedAdapter.selectedPosition = position;
            selectedAdapter.notifyDataSetChanged();
            int index = -1;
            for (int i = 0; i < allContacts.size(); i++) {
                int uid = allContacts.get(i).getState();
                if (userId == uid) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                contactAdapter.setHighlightedPosition(index);
                contactsList.smoothScrollToPosition(index);
            }
        } else {
            selectedAdapter.selectedPosition = -1;
            selectedAdapter.notifyDataSetChanged();
            contactAdapter.highlightedPosition = -1;
            contactAdapter.notifyDataSetChanged();
        }
    }
}
