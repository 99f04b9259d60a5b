/*
 * Shows the signed-in user's app contacts, device contacts and member groups in three switchable
 * lists, and keeps them current from local broadcasts. Each load method starts a CallbackTask with
 * one key. runWork calls the matching read method to fill a list field from the database, and
 * onResult calls the matching show method to create or refresh that list's adapter. Ten receivers
 * are registered in onCreate and released in onDestroy, so they stay active while the view is torn
 * down and rebuilt. currentTab, compared by identity with the three tab views, decides what
 * onResume reloads and which list filterContacts searches. Deleting a contact runs from a long
 * click through ContactDialog, onDelete's confirm dialog and an unfriend request, and ends in
 * unfriendReceiver.
 */
package com.zalbetia.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.activity.GroupInfoActivity;
import com.seldenia.adapter.GroupAdapter;
import com.seldenia.database.model.ContactGroup;
import com.zalbetia.activity.AddFriendActivity;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.FriendSuggestActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.more.ChooseOneContactChatActivity;
import com.zalbetia.adapter.ContactSelectAdapter;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.zalbetia.view.dialog.ContactDialog;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts three tabs: app contacts, device contacts and groups. Each list is read in runWork and
 * bound in onResult, dispatched on the key string passed to CallbackTask.
 */
public class ContactsFragment extends LoadingFragment implements TaskCallback, ContactDialog.OnDeleteListener {

    /**
     * contactList carries a header view, so its item positions are one ahead of its adapter's;
     * deviceList and groupList have no header.
     */
    private ListView contactList, deviceList, groupList;
    /**
     * Both start null and are created on first bind, then reused through setContacts, except where
     * search, tab change or an info update replaces them with new adapters.
     */
    private ContactSelectAdapter contactAdapter, deviceAdapter;
    private GroupAdapter groupAdapter;
    /**
     * currentTab holds one of the three tab views and is compared by reference; unreadBadge shows
     * the friend-suggestion count.
     */
    private TextView appContactTab, deviceContactTab, currentTab, unreadBadge, noResultView;
    /**
     * Static, so each onCreateView reassigns it; onResume and currentTabIndex compare currentTab
     * against it by identity.
     */
    public static TextView groupTab;
    public static View suggestionButton;
    private View headerView;
    /**
     * Reassigned by the read methods and receivers; they start empty so that adapters and
     * filterContacts have a list before the first load.
     */
    private List<Contact> appContacts = new ArrayList<Contact>(), deviceContacts = new ArrayList<Contact>();
    private List<ContactGroup> groups = new ArrayList<ContactGroup>();
    /**
     * Holds the last search result and is cleared at the start of each filterContacts call.
     */
    private List<Contact> filteredContacts = new ArrayList<Contact>();

    /**
     * Set in onAttach; receivers and click handlers use it as the context, for search state and
     * for dialogs.
     */
    private HomeActivity homeActivity;

    private FloatingActionButton searchButton;
    /**
     * Each of these is registered in registerReceivers and released in unregisterReceivers, so the
     * fields must stay set between the two calls.
     */
    private BroadcastReceiver loadFriendReceiver, tabChangeReceiver, unfriendReceiver, updateInfoReceiver, suggestNumberReceiver, groupListReceiver,
            makeGroupReceiver,
            groupRenameReceiver, presenceReceiver, updateDeviceReceiver;

    /**
     * These keys come back as params[0] in runWork and onResult and are matched with
     * equals, so they must stay distinct. An unknown key does nothing.
     */
    private final String contactsKey = "get_contacts", groupsKey = "get_groups", deviceContactsKey = "get_contactdevices";

    public ContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // Registering here keeps the receivers alive from creation to onDestroy, even while the
        // view is gone; homeActivity is already set because onAttach runs before onCreate.
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible tab is refreshed. On the two contact tabs an active search (searchMode
        // 1) reapplies the saved keyword instead of reloading, so the filtered view survives the
        // pause.
        if (currentTab == groupTab) {
            loadGroups();
        } else if (currentTab == appContactTab) {
            if (homeActivity.searchMode == 1) {
                Log.e("", homeActivity.searchKeyword);
                filterContacts(homeActivity.searchKeyword);
                Log.e("", "null ?");
            } else {
                loadContacts();
            }
        } else if (currentTab == deviceContactTab) {
            if (homeActivity.searchMode == 1) {
                filterContacts(homeActivity.searchKeyword);
            } else {
                loadDeviceContacts();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceivers in onCreate.
        unregisterReceivers();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        appContactTab = (TextView) view.findViewById(R.id.btn_tab_show_app_contact);
        deviceContactTab = (TextView) view.findViewById(R.id.btn_tab_show_device_contact);
        groupTab = (TextView) view.findViewById(R.id.btn_tab_show_group);
        unreadBadge = (TextView) view.findViewById(R.id.tv_number);

        // The app-contact tab starts current; the other tabs become current only through their
        // click listeners.
        currentTab = appContactTab;

        contactList = (ListView) view.findViewById(R.id.lv_contacts);
        deviceList = (ListView) view.findViewById(R.id.lv_contactdevices);
        groupList = (ListView) view.findViewById(R.id.lv_groups);

        noResultView = (TextView) view.findViewById(R.id.tv_no_result);

        searchButton = (FloatingActionButton) view.findViewById(R.id.btn_search_contact);

        // Inflated with a null parent and added as a list header, which is why contact positions
        // are reduced by one when the adapter is read.
        headerView = inflater.inflate(R.layout.contact_header, null);
        suggestionButton = headerView.findViewById(R.id.btn_suggestion);
        contactList.addHeaderView(headerView);

        initListeners();
        // Groups and device contacts load as soon as the view exists. App contacts are loaded by
        // onResume, which follows and sees the app tab as current.
        loadGroups();
        loadDeviceContacts();

        return view;
    }

    private void initListeners() {
        // Each tab listener does nothing when its tab is already current. Otherwise it recolours
        // the three tabs, shows only its own list, hides the search button and asks HomeActivity
        // to refresh its search state.
        appContactTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentTab != appContactTab) {
                    currentTab = appContactTab;

                    appContactTab.setTextColor(getResources().getColor(R.color.app_color));
                    deviceContactTab.setTextColor(getResources().getColor(R.color.app_disable));
                    groupTab.setTextColor(getResources().getColor(R.color.app_disable));

                    contactList.setVisibility(View.VISIBLE);
                    deviceList.setVisibility(View.GONE);
                    groupList.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);

                    homeActivity.refreshSearchState();
                }
            }
        });

        deviceContactTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentTab != deviceContactTab) {
                    currentTab = deviceContactTab;

                    appContactTab.setTextColor(getResources().getColor(R.color.app_disable));
                    deviceContactTab.setTextColor(getResources().getColor(R.color.app_color));
                    groupTab.setTextColor(getResources().getColor(R.color.app_disable));

                    contactList.setVisibility(View.GONE);
                    deviceList.setVisibility(View.VISIBLE);
                    groupList.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);

                    homeActivity.refreshSearchState();
                }
            }
        });

        groupTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentTab != groupTab) {
                    currentTab = groupTab;

                    appContactTab.setTextColor(getResources().getColor(R.color.app_disable));
                    deviceContactTab.setTextColor(getResources().getColor(R.color.app_disable));
                    groupTab.setTextColor(getResources().getColor(R.color.app_color));

                    // Switching to groups also asks the call manager for the group list; a
                    // GROUP_LIST broadcast later makes groupListReceiver reload from the database.
                    com.seldenia.util.AppState.callManager.getGroupList();

                    contactList.setVisibility(View.GONE);
                    deviceList.setVisibility(View.GONE);
                    groupList.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);

                    homeActivity.refreshSearchState();
                }
            }
        });

        suggestionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(homeActivity, FriendSuggestActivity.class));
                // Opening suggestions resets the stored unread group count to zero.
                AppState.unreadGroupCount = 0;
            }
        });

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has a header view, so adapter positions are shifted by one
                Contact contact = contactAdapter.getContact(position - 1);

                // Only entries whose unread count is not 1 react. The signed-in user's own entry
                // shows a toast instead of opening FriendInfoActivity.
                if (contact.getUnreadCount() != 1) {
                    if (contact.getUserId() == AppState.myUserId) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cannot_chat_yourself), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
                        intent.putExtra("userId", contact.getUserId());
                        // pos carries the raw list position, header included.
                        intent.putExtra("pos", position);
                        startActivity(intent);
                    }
                }
            }
        });

        contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // The long-click position also counts the header; the whole lookup is wrapped,
                    // so an out-of-range position only prints a stack trace.
                    Contact contact = contactAdapter.getContact(position - 1);

                    // Entries with unread count 1 or user id 1 get no dialog. The dialog title
                    // falls back from nickname to name when the nickname is null or empty.
                    if (contact.getUnreadCount() != 1 && contact.getUserId() != 1) {
                        String name = contact.getNickname();

                        if (name == null || name.length() == 0) {
                            name = contact.getName();
                        }

                        // The raw position goes to the dialog and comes back through onDelete,
                        // which subtracts the header offset there.
                        ContactDialog dialog = new ContactDialog(homeActivity, position, name, ContactsFragment.this);
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // deviceList has no header, so the position indexes the adapter directly.
                Contact contact = deviceAdapter.getContact(position);

                if (contact.getUnreadCount() != 1) {
                    if (contact.getUserId() == AppState.myUserId) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cannot_chat_yourself), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
                        intent.putExtra("userId", contact.getUserId());
                        // Device entries pass their details along with userId: username as
                        // phoneNumber, real name as originalPhoneNumber, plus name and large
                        // avatar.
                        intent.putExtra("phoneNumber", contact.getUsername());
                        intent.putExtra("originalPhoneNumber", contact.getRealName());
                        intent.putExtra("name", contact.getName());
                        intent.putExtra("avatar", contact.getAvatarLarge());
                        intent.putExtra("pos", position);
                        startActivity(intent);
                    }
                }
            }
        });

        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                final ContactGroup group = groupAdapter.getGroup(position);

                Intent intent = new Intent(getActivity(), GroupInfoActivity.class);
                // The group id is sent under the userId extra key.
                intent.putExtra("userId", group.getGroupId());
                startActivity(intent);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows HomeActivity's toolbar and hides its tab layout; every tab listener hides
                // this button again.
                HomeActivity.toolbar.setVisibility(View.VISIBLE);
                HomeActivity.tabLayout.setVisibility(View.GONE);
            }
        });


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contacts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add friend and new chat are handled here; any other item falls through to the
        // superclass.
        if (item.getItemId() == R.id.action_add_friend) {
            startActivity(new Intent(getActivity(), AddFriendActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_new_chat) {
            startActivity(new Intent(getActivity(), ChooseOneContactChatActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns 0 for app contacts, 1 for groups and 2 for anything else, which covers the device
     * tab.
     */
    public int currentTabIndex() {
        if (currentTab == appContactTab) {
            return 0;
        } else if (currentTab == groupTab) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be HomeActivity. It is stored before super.onAttach, so it
        // is already set when onCreate registers receivers.
        homeActivity = (HomeActivity) activity;

        super.onAttach(activity);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    private void registerReceivers() {
        // LOAD_FRIEND and NEW_FRIEND share one receiver.
        IntentFilter filter = new IntentFilter(NotifyAction.LOAD_FRIEND.getActionName());
        filter.addAction(NotifyAction.NEW_FRIEND.getActionName());
        loadFriendReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context iArg0, Intent iArg1) {
                // Takes the cache's list; a null or empty list leaves the bound adapter untouched.
                appContacts = ContactCache.getInstance().getContactList();

                if (homeActivity != null && appContacts != null && appContacts.size() > 0) {
                    Utils.addLetterHeaders(appContacts);

                    if (contactAdapter == null) {
                        contactAdapter = new ContactSelectAdapter(homeActivity, appContacts, 0);
                        contactList.setAdapter(contactAdapter);
                    } else {
                        contactAdapter.setContacts(appContacts);
                    }

                    // When the device list is already bound, its entries get their details filled
                    // again and the list is redrawn.
                    if (deviceAdapter != null) {
                        Utils.fillContactDetails(deviceContacts);
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        // The first registration uses homeActivity and the rest use getActivity; once attached,
        // both are the same activity.
        LocalBroadcastManager.getInstance(homeActivity).registerReceiver(loadFriendReceiver, filter);

        filter = new IntentFilter(NotifyAction.TAB_CHANGE.getActionName());
        tabChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context iArg0, Intent iArg1) {
                // Acts only when the bound count differs from appContacts and the unread count is
                // 1. After 500 ms it checks the count again, so a change during the delay cancels
                // the rebuild.
                if (homeActivity != null && contactAdapter != null && appContacts != null && contactAdapter.getCount() != appContacts.size() && AppState.unreadCount == 1) {
                    contactList.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (AppState.unreadCount == 1) {
                                contactAdapter = new ContactSelectAdapter(homeActivity, appContacts, 0);
                                contactList.setAdapter(contactAdapter);
                            }
                        }
                    }, 500);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tabChangeReceiver, filter);

        filter = new IntentFilter(NotifyAction.UNFRIEND.getActionName());
        unfriendReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context iArg0, Intent iArg1) {
                // Hides the dialog that onDelete's confirm step shows, whatever the result.
                hideLoading();

                // Code 1 is success. Any other value, including the -1 default for a missing
                // extra, shows the failure toast.
                int result = iArg1.getIntExtra("result_code", -1);

                if (result == 1) {
                    int userId = iArg1.getIntExtra("userId", -1);

                    // Only the first adapter entry with this user id is removed. The contact is
                    // then dropped from the cache and deleted from the database even if no entry
                    // matched.
                    List<Contact> contacts = contactAdapter.getContacts();
                    int size = contacts.size();
                    for (int i = 0; i < size; i++) {
                        int id = contacts.get(i).getUserId();
                        if (userId == id) {
                            contactAdapter.removeContact(i);
                            contactAdapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    // Remove from cache
                    ContactCache.getInstance().removeContact(userId);

                    // Remove from database
                    AppState.dbHelper.deleteContact(userId);
                } else {
                    SeldeNiaUtils.showCenteredToast(getActivity(), getString(R.string.delete_friend_fail));
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unfriendReceiver, filter);

        filter = new IntentFilter(NotifyAction.GET_NUMBER_NOTIFICATION.getActionName());
        suggestNumberReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context iArg0, Intent iArg1) {
                // The badge hides for zero or negative counts. A count of more than one digit
                // shows as 9+, so 7 shows as 7 and 12 shows as 9+.
                int number = iArg1.getIntExtra("friend_suggest", 0);
                if (number > 0) {
                    unreadBadge.setVisibility(View.VISIBLE);
                    String text = String.valueOf(number);
                    if (text.length() > 1) {
                        text = "9+";
                    }
                    unreadBadge.setText(text);
                } else {
                    unreadBadge.setVisibility(View.GONE);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(suggestNumberReceiver, filter);

        filter = new IntentFilter(NotifyAction.UPDATE_INFO.getActionName());
        updateInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context iArg0, Intent iArg1) {
                // True reloads from the cache, rebuilds letter headers and binds a new adapter;
                // false only redraws the existing adapter, if there is one.
                boolean isPhone = iArg1.getBooleanExtra("rfgrouplist", false);

                if (isPhone) {
                    appContacts = ContactCache.getInstance().getContactList();
                    Utils.addLetterHeaders(appContacts);
                    contactAdapter = new ContactSelectAdapter(getActivity(), appContacts, 0);
                    contactList.setAdapter(contactAdapter);
                } else {
                    if (contactAdapter != null) {
                        contactAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateInfoReceiver, filter);

        // These three use the seldenia NotifyAction keys. Making a group and a group-list update
        // both reload groups, while a rename does nothing.
        filter = new IntentFilter(com.seldenia.util.NotifyAction.MAKE_CHAT_GROUP_NOTIFICATION.getKey());
        makeGroupReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                loadGroups();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(makeGroupReceiver, filter);

        filter = new IntentFilter(com.seldenia.util.NotifyAction.GROUP_LIST.getKey());
        groupListReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {
                loadGroups();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupListReceiver, filter);

        filter = new IntentFilter(com.seldenia.util.NotifyAction.CHAT_GROUP_RENAME_NOTIFICATION.getKey());
        groupRenameReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent arg1) {

            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupRenameReceiver, filter);

        filter = new IntentFilter(NotifyAction.PRESENCE.getActionName());
        presenceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context iArg0, Intent iArg1) {
                // A presence change reloads app contacts from the database.
                loadContacts();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(presenceReceiver, filter);

        filter = new IntentFilter(NotifyAction.UPDATE_CONTACT_DEVICE.getActionName());
        updateDeviceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context iArg0, Intent iArg1) {
                // A device-contact update reruns the full device load.
                loadDeviceContacts();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateDeviceReceiver, filter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadFriendReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tabChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unfriendReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(suggestNumberReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(makeGroupReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupListReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupRenameReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presenceReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateDeviceReceiver);
    }

    private void deleteContact(Contact contact) {
        // Only sends the request; the list, cache and database change in unfriendReceiver when a
        // success result arrives.
        Utils.sendUnfriendRequest(contact.getUserId(), 2);
    }

    @Override
    public void onDelete(final int position) {
        // Deletion waits for confirmation; cancel passes a null listener, and a touch outside the
        // dialog also dismisses it.
        ConfirmDialog confirmDialog = new ConfirmDialog(homeActivity);
        confirmDialog.setContent(getString(R.string.delete_contact));
        confirmDialog.setNegativeButton(getString(R.string.cancel), null);
        confirmDialog.setPositiveButton(getString(R.string.ok), new ConfirmDialog.OnMessageButtonListener() {

            @Override
            public void onConfirm() {
                // The loading dialog stays until unfriendReceiver calls hideLoading; if the lookup
                // or the request throws, only a stack trace is printed.
                showLoading(getString(R.string.loading));

                try {
                    // position is the raw list position from the long click, so one is subtracted
                    // for the header.
                    Contact contact = contactAdapter.getContact(position - 1);
                    deleteContact(contact);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.show();
    }

    private void loadDeviceContacts() {
        // Skipped while detached, because the task needs an activity context; loadContacts and
        // loadGroups follow the same pattern with their own keys.
        if (getActivity() != null) {
            new CallbackTask(getActivity(), this).execute(deviceContactsKey);
        }
    }

    private void readDeviceContacts() {
        // Reads the rows, fills in details and adds letter headers, all before showDeviceContacts
        // binds the list.
        deviceContacts = AppState.dbHelper.getDeviceContacts();
        Utils.fillContactDetails(deviceContacts);
        Utils.addLetterHeaders(deviceContacts);
    }

    private void showDeviceContacts() {
        if (getActivity() != null) {
            // The first bind creates and attaches the adapter; later binds hand the new list to
            // the existing one.
            if (deviceAdapter == null) {
                deviceAdapter = new ContactSelectAdapter(getActivity(), deviceContacts, 0);
                deviceList.setAdapter(deviceAdapter);
            } else {
                deviceAdapter.setContacts(deviceContacts);
            }
        }
    }

    private void loadContacts() {
        if (getActivity() != null) {
            new CallbackTask(getActivity(), this).execute(contactsKey);
        }
    }

    private void readContacts() {
        // Only contacts stored for the signed-in user id are listed.
        appContacts = AppState.dbHelper.listContacts(AppState.myUserId);
        Utils.fillContactDetails(appContacts);
        Utils.addLetterHeaders(appContacts);
    }

    private void showContacts() {
        if (getActivity() != null) {
            if (contactAdapter == null) {
                contactAdapter = new ContactSelectAdapter(getActivity(), appContacts, 0);
                contactList.setAdapter(contactAdapter);
            } else {
                contactAdapter.setContacts(appContacts);
            }
        }
    }

    private void loadGroups() {
        if (getActivity() != null) {
            new CallbackTask(getActivity(), this).execute(groupsKey);
        }
    }

    private void readGroups() {
        groups = com.seldenia.util.AppState.daoHelper.getMemberGroups();
    }

    /**
     * Unlike the contact lists, groups get no letter headers before binding.
     */
    private void showGroups() {
        if (getActivity() != null) {
            if (groupAdapter == null) {
                groupAdapter = new GroupAdapter(getActivity(), groups, 2);
                groupList.setAdapter(groupAdapter);
            } else {
                groupAdapter.setGroups(groups);
            }
        }
    }

    ///////////// START OF SEARCH FUNCTIONALITY ////////////////
    public void filterContacts(String query) {
        // query must not be null. An empty query rebinds both full lists. Otherwise only the
        // current tab's list is filtered and bound to a new adapter, and a non-empty query on the
        // group tab changes nothing that is shown.
        filteredContacts.clear();
        if (query.length() == 0) {
            if (contactAdapter == null) {
                contactAdapter = new ContactSelectAdapter(getActivity(), appContacts, 0);
                contactList.setAdapter(contactAdapter);
            } else {
                contactAdapter.setContacts(appContacts);
            }

            if (deviceAdapter == null) {
                deviceAdapter = new ContactSelectAdapter(getActivity(), deviceContacts, 0);
                deviceList.setAdapter(deviceAdapter);
            } else {
                deviceAdapter.setContacts(deviceContacts);
            }
        } else {
            if (currentTab == appContactTab) {
                filteredContacts = Utils.filterContactsNormalized(appContacts, query);
                contactAdapter = new ContactSelectAdapter(getActivity(), filteredContacts, 0);
                contactList.setAdapter(contactAdapter);
            } else if (currentTab == deviceContactTab) {
                filteredContacts = Utils.filterContactsNormalized(deviceContacts, query);
                deviceAdapter = new ContactSelectAdapter(getActivity(), filteredContacts, 0);
                deviceList.setAdapter(deviceAdapter);
            }

            // Runs for every non-empty query, including on the group tab, where filteredContacts
            // stays the cleared empty list.
            Utils.addLetterHeaders(filteredContacts);
        }
    }
    ///////////// END OF SEARCH FUNCTIONALITY ////////////////

    @Override
    public void onTaskStart() {

    }

    @Override
    public void runWork(Object... params) {
        // params[0] is the key given to execute. The read methods only reassign list fields and
        // touch no views; the views are bound in onResult.
        String key = (String) params[0];

        if (key.equals(contactsKey)) {
            readContacts();
        } else if (key.equals(groupsKey)) {
            readGroups();
        } else if (key.equals(deviceContactsKey)) {
            readDeviceContacts();
        }
    }

    @Override
    public void onResult(Object[] params) {
        // Uses the same dispatch as runWork, pairing each read method with its show method.
        String key = (String) params[0];

        if (key.equals(contactsKey)) {
            showContacts();
        } else if (key.equals(groupsKey)) {
            showGroups();
        } else if (key.equals(deviceContactsKey)) {
            showDeviceContacts();
        }
    }
}
