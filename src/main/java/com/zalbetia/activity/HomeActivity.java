/*
 * Hosts the app's four-tab home screen (chat, contacts, calls, more) in a swipeable pager, with
 * toolbar buttons that change per tab and a contact search mode. onCreate wires everything in a
 * fixed order: find views, attach click listeners, build the tabs and their fragments, then
 * register the broadcast receivers that update badges and the connection banner, or send the user
 * back to phone entry. The tab order set up in setupTabs is relied on by index everywhere else.
 * searchMode and searchKeyword carry the search state between the search button, the back button,
 * the tab listener and refreshSearchState.
 */
package com.zalbetia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.callback.TextCallback;
import com.seldenia.voice.ConversationFragment;
import com.seldenia.voice.RecentFragment;
import com.zalbetia.contacts.ContactsFragment;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.UserProfile;
import com.zalbetia.service.NotificationHelper;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.PrefsUtil;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.view.CusViewPager;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pager adapter, the search state and the receivers as fields, so listeners created in
 * one method can reach what another method set up.
 */
public class HomeActivity extends BaseActivity {
    /**
     * These two fields are static, so each onCreate overwrites them through findViews with the
     * views of the newest instance.
     */
    public static TabLayout tabLayout;
    public static Toolbar toolbar;
    public CusViewPager viewPager;
    private FragmentTabAdapter adapter;

    private ImageView btnBack;
    private View btnNewChat, btnNewGroup, btnSearchContact, btnKeyboard;
    public EditText searchView;

    /**
     * Created in registerReceivers. The local-broadcast ones are removed together in
     * unregisterReceivers, while networkReceiver is removed on its own in onDestroy.
     */
    private BroadcastReceiver updateNotifyReceiver, friendNotifyReceiver, loginFailReceiver, loginOtherDeviceReceiver, logOutReceiver, unregisterServerReceiver;
    private BroadcastReceiver networkReceiver, authReceiver;
    private BroadcastReceiver countNotifyReceiver;
    private TextView tvNoConnection;
    private View connectView;
    /**
     * Holds the text last seen by a search TextWatcher. refreshSearchState passes it back to the
     * contacts fragment to re-apply the filter.
     */
    public String searchKeyword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard closed when the screen opens, even though searchView can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        setContentView(R.layout.activity_home);
        // Views must be found before setupTabs and the listeners use them. setClickListeners can
        // run before the adapter exists, because its handlers only read adapter when clicked.
        initLayout();
        findViews();
        setClickListeners();
        setupTabs();
        registerReceivers();
        // When this flag is set, the app data is wiped and the user is sent to phone entry.
        // finish() does not return early, so the rest of onCreate still runs on this finishing
        // activity.
        if (AppState.isRoomLoaded) {
            SeldeNiaUtils.showCenteredToast(HomeActivity.this, AppState.searchKeyword);
            Utils.clearAppData(HomeActivity.this);
            startActivity(new Intent(HomeActivity.this, EnterPhoneActivity.class));
            finish();
        }
        refreshHome();

        // Ask Read/Write Contact permission
        List<String> listNeedPermission = new ArrayList<>();
        // From API 23 contact permissions are granted at runtime and must be checked. Below that
        // they come with install, so the else branch syncs straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                listNeedPermission.add(Manifest.permission.READ_CONTACTS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                listNeedPermission.add(Manifest.permission.WRITE_CONTACTS);
            }

            // Both permissions are already held, so the phonebook sync and the due-based contact
            // sync run right away.
            if (listNeedPermission.size() == 0) {
                Utils.syncPhonebookContacts(this);
                Utils.syncContactsIfDue(this);
            } else {
                // The "scanFirst" preference goes from 0 to 1 on the first request. So the dialog
                // is shown at most once: on later launches with a permission still missing, there
                // is neither a request nor a sync.
                if (PrefsUtil.getInt("scanFirst", 0) == 0) {
                    PrefsUtil.putInt("scanFirst", 1);

                    // Copies the list into the array that requestPermissions needs. It holds one
                    // or two entries, depending on which permissions are missing.
                    String[] requestPermissions = new String[listNeedPermission.size()];
                    for (int i = 0; i < listNeedPermission.size(); i++) {
                        requestPermissions[i] = listNeedPermission.get(i);
                    }

                    // Request code 0 is the value onRequestPermissionsResult switches on to start
                    // the sync.
                    ActivityCompat.requestPermissions(this, requestPermissions, 0); // ask for unauthorized permissions
                }
            }
        } else {
            Utils.syncPhonebookContacts(this);
            Utils.syncContactsIfDue(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ends true only if the array is non-empty and every entry is granted. For example,
        // [GRANTED, DENIED] sets true on the first entry, then false and breaks on the second. An
        // empty array, as when the request is interrupted, leaves it false.
        boolean isGrantedAll = false;
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isGrantedAll = false;
                    break;
                }

                isGrantedAll = true;
            }
        }

        switch (requestCode) {
            case 0:
                // Runs the same two sync calls as onCreate, but only after the user has granted
                // every permission asked for.
                if (isGrantedAll) { // enable contact
                    Utils.syncPhonebookContacts(this);
                    Utils.syncContactsIfDue(this);
                }
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // True while this screen is in the foreground, and reset in onPause.
        AppState.isSearching = true;

        // Runs once per logged-in user: afterwards myProfile is non-null. The
        // id is stored as the userId of a new profile, which is then written through contactDao.
        if (AppState.myUserId > 0 && AppState.myProfile == null) {
            UserProfile model = new UserProfile();
            model.setUserId(AppState.myUserId);
            AppState.myProfile = model;

            AppState.contactDao.insertProfile(model);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.isSearching = false;
        // Refreshes the badge count as the screen leaves the foreground.
        NotificationHelper.updateBadgeCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The network receiver was registered with the context rather than LocalBroadcastManager,
        // so it needs its own unregister call.
        unregisterReceivers();
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest launch instead of
        // the one that created the activity.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so the home screen and its
        // fragments stay alive for when the user returns.
        moveTaskToBack(true);
    }

    private void initLayout() {
    }

    private void findViews() {
        // The cast types must match the layout, or these lines throw ClassCastException at
        // startup.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (CusViewPager) findViewById(R.id.v_pager);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnNewGroup = findViewById(R.id.btn_new_group);
        btnSearchContact = findViewById(R.id.btn_search_contact);
        btnNewChat = findViewById(R.id.btn_new_chat);
        btnKeyboard = findViewById(R.id.btn_keyboard);
        tvNoConnection = (TextView) findViewById(R.id.tv_no_connection);
        connectView = findViewById(R.id.v_connect);

        searchView = (EditText) findViewById(R.id.search_view);
    }

    private void setClickListeners() {
        btnKeyboard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 2 is the calls tab, added third in setupTabs. The cast depends on that
                // order. The keypad is shown and the button that opened it is hidden.
                RecentFragment fragment = (RecentFragment) adapter.getFragment(2);
                fragment.setKeyboardVisible(true);
                btnKeyboard.setVisibility(View.GONE);
            }
        });
        btnSearchContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters search mode: the toolbar appears in place of the tabs, and swiping
                // between pages is turned off so the search stays on the contacts list.
                toolbar.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.GONE);
                btnSearchContact.setVisibility(View.GONE);
                viewPager.setEnableSwitchTab(false); // CANNOT switch tab
                // The tab listener and refreshSearchState read this value to keep the search
                // button hidden while searching.
                searchMode = 1;
                searchView.requestFocus();
                SeldeNiaUtils.showKeyboard(HomeActivity.this, searchView);

                // Index 1 is the contacts tab. Its group sub-tab and suggestion button are hidden
                // for the length of the search.
                ContactsFragment fragment = (ContactsFragment) adapter.getFragment(1);
                fragment.groupTab.setVisibility(View.GONE);

                fragment.suggestionButton.setVisibility(View.GONE);
            }
        });

        btnNewGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the SDK's contact picker with this activity as context.
                SeldeNiaSdk.getInstance().openSelectContact(HomeActivity.this);
            }
        });

        btnNewChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the SDK's group creation screen.
                SeldeNiaSdk.getInstance().openCreateGroup(HomeActivity.this);
            }
        });

        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undoes every step of the search button: tabs back, swiping back on, mode back to
                // 0, keyboard closed.
                toolbar.setVisibility(View.GONE);
                tabLayout.setVisibility(View.VISIBLE);
                // Clearing the text first means the filter call below receives an empty string, so
                // the contacts list goes back to showing all entries.
                searchView.setText("");
                btnSearchContact.setVisibility(View.VISIBLE);
                SeldeNiaUtils.hideKeyboard(HomeActivity.this);
                viewPager.setEnableSwitchTab(true);
                searchMode = 0;

                ContactsFragment fragment = (ContactsFragment) adapter.getFragment(1);
                fragment.filterContacts(searchView.getText().toString());

                // These two views are reached through the class here, not through the fragment
                // instance, so they are static fields of ContactsFragment.
                ContactsFragment.groupTab.setVisibility(View.VISIBLE);

                ContactsFragment.suggestionButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment appends to together, so
     * one index is at once the pager page, the tab and the title. Nothing removes entries, so
     * indices stay fixed after setup.
     */
    class FragmentTabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> tabFragments = new ArrayList<>();
        private final List<String> tabTitles = new ArrayList<>();

        public FragmentTabAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            tabFragments.add(fragment);
            tabTitles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        /**
         * Returns the same list entry as getItem. Callers use it to reach a tab's fragment and
         * cast it by its known position.
         */
        public Fragment getFragment(int position) {
            return tabFragments.get(position);
        }
    }

    /**
     * Last state reported by the chat listener's onToggle. It stays false until the first callback
     * and decides whether the calls tab shows the keypad button.
     */
    private boolean connected = false;

    @SuppressLint("InflateParams")
    private void setupTabs() {
        // With four pages, a limit of 4 keeps every fragment alive while another page is shown, so
        // the casts and calls on fragments 1 and 2 always hit created fragments.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setEnableSwitchTab(true);

        adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new ConversationFragment(), getString(R.string.chat));
        adapter.addFragment(new ContactsFragment(), getString(R.string.contact));
        adapter.addFragment(new RecentFragment(), getString(R.string.call));
        adapter.addFragment(new MoreFragment(), getString(R.string.more));
        viewPager.setAdapter(adapter);
        // Builds one tab per adapter page, in adapter order. That is why getTabAt(0) to
        // getTabAt(3) below line up with the chat, contact, call and more fragments.
        tabLayout.setupWithViewPager(viewPager);

        // setup tab custom view
        View convTab = LayoutInflater.from(this).inflate(R.layout.tab_viewpager_indicator, null);
        // Only the chat tab's title is set to white here, matching tab 0 being selected at start.
        // The other titles keep the layout's color until a selection change recolors them.
        TextView tvTitle = (TextView) convTab.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.chat);
        tvTitle.setTextColor(getResources().getColor(R.color.white));
        tabLayout.getTabAt(0).setCustomView(convTab);

        View contactTab = LayoutInflater.from(this).inflate(R.layout.tab_viewpager_indicator, null);
        TextView tvName = (TextView) contactTab.findViewById(R.id.tv_title);
        tvName.setText(R.string.contact);
        // Each tab gets its own inflated copy of the same layout. The badge receivers later find
        // tv_notify inside tab 0 and tab 3 through these custom views.
        tabLayout.getTabAt(1).setCustomView(contactTab);

        View recentTab = LayoutInflater.from(this).inflate(R.layout.tab_viewpager_indicator, null);
        TextView tvRecent = (TextView) recentTab.findViewById(R.id.tv_title);
        tvRecent.setText(R.string.call);
        tabLayout.getTabAt(2).setCustomView(recentTab);

        View moreTab = LayoutInflater.from(this).inflate(R.layout.tab_viewpager_indicator, null);
        TextView tvMore = (TextView) moreTab.findViewById(R.id.tv_title);
        tvMore.setText(R.string.more);
        tabLayout.getTabAt(3).setCustomView(moreTab);


        // Registers this activity with the SDK. onToggle drives the keypad button and the
        // connected flag, and transform supplies names for numbers shown in chat.
        SeldeNiaSdk.getInstance().setChatListener(new TextCallback() {
            @Override
            public void onToggle(boolean enabled) {
                // Enabled hides the keypad button and disabled shows it, whichever tab is current.
                if (enabled) {
                    connected = true;
                    btnKeyboard.setVisibility(View.GONE);
                }
                else {
                    connected = false;
                    btnKeyboard.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public String transform(String phoneNumber) { // filter number => name in chat
                // The number is normalized first, so the stored contact lookup matches however the
                // SDK formatted it. It returns the contact's display name, or null when the lookup
                // finds nothing.
                phoneNumber = Utils.normalizePhoneNumber(getBaseContext(), phoneNumber);

                Contact contact = AppState.dbHelper.getContactByPhone(phoneNumber);
                if (contact != null) {
                    return contact.getDisplayName();
                }
                return null;
            }
        });

        // on/off when selected tab
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View inactiveTab = tab.getCustomView();
                TextView txtTitle = (TextView) inactiveTab.findViewById(R.id.tv_title);
                // Dims the title of the tab being left. onTabSelected then whitens the new one, so
                // exactly one title is white after each switch.
                txtTitle.setTextColor(getResources().getColor(R.color.app_color_light));
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager so that tapping a tab also changes the page.
                viewPager.setCurrentItem(tab.getPosition());

                View activeTab = tab.getCustomView();
                TextView txtTitle = (TextView) activeTab.findViewById(R.id.tv_title);
                txtTitle.setTextColor(getResources().getColor(R.color.white));

                // Each branch sets every toolbar button for its tab, so no button stays from the
                // tab that was left.
                if (tab.getPosition() == 0) { // chat tab
                    btnSearchContact.setVisibility(View.GONE);
                    btnNewGroup.setVisibility(View.GONE);
                    btnNewChat.setVisibility(View.VISIBLE);
                    btnKeyboard.setVisibility(View.GONE);
                }
                else if (tab.getPosition() == 1) { // contact tab
                    btnNewChat.setVisibility(View.GONE);
                    btnKeyboard.setVisibility(View.GONE);

                    // Final so the TextWatcher below can capture it. currentTabIndex picks the
                    // button set: 0 is the contacts list, 1 is groups, and any other value is
                    // treated like 0.
                    final ContactsFragment fragment = (ContactsFragment) adapter.getFragment(1);
                    if (fragment.currentTabIndex() == 0) {
                        // Mode 1 means a search is open, so the search button stays hidden until
                        // back is pressed.
                        if (searchMode == 1) {
                            btnSearchContact.setVisibility(View.GONE);
                        } else {
                            btnSearchContact.setVisibility(View.VISIBLE);
                        }
                        btnNewGroup.setVisibility(View.GONE);
                    } else if (fragment.currentTabIndex() == 1) { // group tab
                        btnSearchContact.setVisibility(View.GONE);
                        btnNewGroup.setVisibility(View.VISIBLE);

                        // Reset search state to prevent conflicts
                        toolbar.setVisibility(View.GONE);
                        tabLayout.setVisibility(View.VISIBLE);
                        searchView.setText("");
                        SeldeNiaUtils.hideKeyboard(HomeActivity.this);
                        viewPager.setEnableSwitchTab(true);
                        searchMode = 0;
                    } else {
                        if (searchMode == 1) {
                            btnSearchContact.setVisibility(View.GONE);
                        } else {
                            btnSearchContact.setVisibility(View.VISIBLE);
                        }
                        btnNewGroup.setVisibility(View.GONE);
                    }

                    // Feeds every edit of the search field to the contacts fragment and stores it
                    // in searchKeyword, so refreshSearchState can apply it again later.
                    searchView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            searchKeyword = searchView.getText().toString();
                            if (searchKeyword.length() > 0) {
                                fragment.filterContacts(searchKeyword);
                            } else {
                                fragment.filterContacts("");
                            }
                        }
                    });
                } else if (tab.getPosition() == 2) { // call tab
                    btnSearchContact.setVisibility(View.GONE);
                    btnNewGroup.setVisibility(View.GONE);
                    btnNewChat.setVisibility(View.GONE);

                    // The keypad button shows only while the SDK last reported disabled through
                    // onToggle.
                    if (!connected) {
                        btnKeyboard.setVisibility(View.VISIBLE);
                    }
                } else { // more tab
                    btnSearchContact.setVisibility(View.GONE);
                    btnNewGroup.setVisibility(View.GONE);
                    btnNewChat.setVisibility(View.GONE);
                    btnKeyboard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Public, so it can be called from outside to redo the button and search choices of the
     * contacts tab. It uses the same sub-tab rules as onTabSelected and also re-applies
     * searchKeyword while search mode is on.
     */
    public void refreshSearchState() {
        final ContactsFragment fragment = (ContactsFragment) adapter.getFragment(1);
        if (fragment.currentTabIndex() == 0) {
            if (searchMode == 1) {
                // Re-applies the stored keyword, for example after the contacts list reloads while
                // a search is open.
                fragment.filterContacts(searchKeyword);
                btnSearchContact.setVisibility(View.GONE);
            } else {
                btnSearchContact.setVisibility(View.VISIBLE);
            }
            btnNewGroup.setVisibility(View.GONE);
        } else if (fragment.currentTabIndex() == 1) { // group tab
            btnSearchContact.setVisibility(View.GONE);
            btnNewGroup.setVisibility(View.VISIBLE);

            // Reset search state to prevent conflicts
            toolbar.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            searchView.setText("");
            SeldeNiaUtils.hideKeyboard(HomeActivity.this);
            viewPager.setEnableSwitchTab(true);
            searchMode = 0;
        } else {
            if (searchMode == 1) {
                if (searchKeyword.length() > 0) {
                    fragment.filterContacts(searchKeyword);
                } else {
                    fragment.filterContacts("");
                }
                btnSearchContact.setVisibility(View.GONE);
            } else {
                btnSearchContact.setVisibility(View.VISIBLE);
            }
            btnNewGroup.setVisibility(View.GONE);
        }

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                searchKeyword = searchView.getText().toString();
                if (searchKeyword.length() > 0) {
                    fragment.filterContacts(searchKeyword);
                } else {
                    fragment.filterContacts("");
                }
            }
        });
    }

    /**
     * 0 is the normal tab view and 1 is contact search. Set by the search and back buttons and by
     * the group sub-tab reset.
     */
    public int searchMode = 0;

    private void refreshHome() {
    }

    /**
     * In-app events go through LocalBroadcastManager. Only the connectivity receiver uses the
     * context's registerReceiver, because that action is a system broadcast.
     */
    private void registerReceivers() {
        // refresh when notifications are updated
        IntentFilter xchatFilter = new IntentFilter(NotifyAction.UPDATE_NOTIFY.getActionName());
        updateNotifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshHome();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(updateNotifyReceiver, xchatFilter);

        // receive when log-out or change phone
        IntentFilter logoutFilter = new IntentFilter(NotifyAction.LOG_OUT.getActionName());
        logOutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ends only this screen. Unlike the login-fail and unregister paths, it neither
                // clears app data nor opens phone entry.
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(logOutReceiver, logoutFilter);

        // event friend request & friend suggest
        IntentFilter friendFilter = new IntentFilter(NotifyAction.GET_NUMBER_NOTIFICATION.getActionName());
        friendNotifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras count as 0. The request badge is only updated when the
                // "pushNotiFriendRequest" preference is on, which it is by default.
                int requestFriend = intent.getIntExtra("requestMakeFriend", 0);
                int friendSuggestNumber = intent.getIntExtra("friend_suggest", 0);

                if (AppState.prefs.getBoolean("pushNotiFriendRequest", true)) {
                    showRequestBadge(requestFriend);
                }
                updateFriendSuggest(friendSuggestNumber);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(friendNotifyReceiver, friendFilter);

        // login failed
        IntentFilter loginFailFilter = new IntentFilter(NotifyAction.LOGIN_FAIL.getActionName());
        loginFailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shows the message sent with the broadcast, wipes app data and returns the user
                // to phone entry.
                SeldeNiaUtils.showCenteredToast(context, intent.getStringExtra("text"));
                Utils.clearAppData(HomeActivity.this);
                startActivity(new Intent(HomeActivity.this, EnterPhoneActivity.class));
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(loginFailReceiver, loginFailFilter);

        // other login
        IntentFilter otherLoginFilter = new IntentFilter(NotifyAction.LOGIN_OTHER_DEVICE.getActionName());
        loginOtherDeviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The dialog cannot be dismissed, and its only button logs out. So the user must
                // leave the session once another device has logged in.
                ConfirmDialog dlg = new ConfirmDialog(HomeActivity.this, "", getString(R.string.login_other_device), true);
                dlg.setPositiveButton(getString(R.string.logout), new ConfirmDialog.OnMessageButtonListener() {
                    @Override
                    public void onConfirm() {
                        Utils.clearAppData(HomeActivity.this);
                        startActivity(new Intent(HomeActivity.this, EnterPhoneActivity.class));
                        finish();
                    }
                });
                dlg.setCancelable(false);
                dlg.show();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(loginOtherDeviceReceiver, otherLoginFilter);

        IntentFilter msgFilter = new IntentFilter(NotifyAction.UNREGISTER_SERVER.getActionName());
        unregisterServerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receivers are dropped before data is cleared so no further broadcasts reach this
                // finishing activity. The later unregister in onDestroy then has only the network
                // receiver left to remove.
                hideProgress();
                unregisterReceivers();
                Utils.clearAppData(HomeActivity.this);

                // The push token is registered again after app data is cleared and before phone
                // entry opens.
                SeldeNiaSdk.getInstance().registerGcmToken();

                startActivity(new Intent(HomeActivity.this, EnterPhoneActivity.class));
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(unregisterServerReceiver, msgFilter);


        // register network change event
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Three states: no network shows "waiting", network with the SDK not ready shows
                // "connecting", and a ready SDK hides the banner.
                if (!SeldeNiaUtils.isNetworkAvailable(context)) { // WIFI/4G access off
                    if (tvNoConnection != null && connectView != null) {
                        tvNoConnection.setText(R.string.seldenia_waiting_for_network);
                        connectView.setVisibility(View.VISIBLE);
                    }
                } else { // WIFI/4G access on
                    if (!SeldeNiaSdk.getInstance().isReady()) { // registered -> disconnect -> connect
                        if (tvNoConnection != null && connectView != null) {
                            tvNoConnection.setText(R.string.seldenia_connecting);
                            connectView.setVisibility(View.VISIBLE);
                        }
                    } else { // socket ready
                        connectView.setVisibility(View.GONE);
                    }
                }
            }
        };
        registerReceiver(networkReceiver, networkFilter);

        // recieve when register xchat finish
        IntentFilter authFilter = new IntentFilter(NotifyAction.AUTHENDICATE.getActionName());
        authReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs only when the network is up and the SDK is ready. It shows "connected"
                // briefly, then hides the banner after 1000 ms. This completes the "connecting"
                // state set by networkReceiver.
                if (SeldeNiaUtils.isNetworkAvailable(getBaseContext()) && SeldeNiaSdk.getInstance().isReady()) {
                    tvNoConnection.setText(R.string.connected);

                    connectView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectView.setVisibility(View.GONE);
                        }
                    }, 1000);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver, authFilter);




        // update count notify
        IntentFilter notificationIntentFilter = new IntentFilter(NotifyAction.UPDATE_COUNT_NOTIFY.getActionName());
        countNotifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0 and hides the chat tab badge. Any other value is
                // shown as its exact number, with no cap.
                int countNotify = intent.getIntExtra("countNotify", 0);
                View convTab = tabLayout.getTabAt(0).getCustomView();
                TextView tvNotify = (TextView) convTab.findViewById(R.id.tv_notify);

                // The null check covers a tab layout that has no tv_notify view.
                if (tvNotify != null) {
                    if (countNotify == 0) {
                        tvNotify.setVisibility(View.GONE);
                    } else {
                        tvNotify.setVisibility(View.VISIBLE);
                        tvNotify.setText(countNotify + "");
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(countNotifyReceiver, notificationIntentFilter);
    }

    private void unregisterReceivers() {
        // un register notify event
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateNotifyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendNotifyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFailReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginOtherDeviceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logOutReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unregisterServerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(countNotifyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The touch is dispatched first, so views receive it before the keyboard is hidden, and
        // its result is returned unchanged.
        boolean cur = super.dispatchTouchEvent(e);

        int[] location = new int[2];
        searchView.getLocationOnScreen(location);
        // location[1] is the field's top on screen, so y1 is the touch's height in the field's
        // parent coordinates. For example, with top 10, screen top 200 and bottom 50, a touch at
        // rawY 220 gives 30 and keeps the keyboard. A touch at rawY 300 gives 110 and hides it.
        // Only the vertical band is checked.
        float y1 = e.getRawY() + searchView.getTop() - location[1];
        if (e.getAction() == MotionEvent.ACTION_UP) {
            // hide keyboard when click anywhere except around edittextview
            if (y1 < searchView.getTop() || y1 > searchView.getBottom()) {
                Utils.forceHideKeyboard(HomeActivity.this);
            }
        }

        return cur;
    }

    private void showRequestBadge(int friendRequest) {
        // Index 3 is the more tab, where friend requests show.
        View notifyTab2 = tabLayout.getTabAt(3).getCustomView();
        TextView tvNotify = (TextView) notifyTab2.findViewById(R.id.tv_notify);

        if (friendRequest > 0) {
            tvNotify.setVisibility(View.VISIBLE);

            String friendRequestNumber = String.valueOf(friendRequest);
            // Any count with two or more digits is shown as "9+". For example, 7 shows "7" and 12
            // shows "9+". Zero or less hides the badge.
            if (friendRequestNumber.length() > 1) {
                friendRequestNumber = "9+";
            }
            tvNotify.setText(friendRequestNumber);
        } else {
            tvNotify.setVisibility(View.GONE);
        }
    }

    private void updateFriendSuggest(int friendSuggest) {
    }
}
