/*
 * Shows the users the current account has blocked and keeps the list in step with unblock and
 * user-info events. onResume, pull-to-refresh and scrolling to the end all call requestBlockList.
 * Its SDK callback stores the blocked ids and builds Contact objects from ContactCache, then hands
 * the list to BroadcastSender. The LIST_BLOCK_USER receiver replaces the shown list when page is 1
 * and appends to it otherwise. page, loadingMore and noMoreData are shared by the scroll listener
 * and that receiver. Receivers are registered in onCreate and unregistered on back press and in
 * onDestroy.
 */
package com.zalbetia.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.callback.StringListCallback;
import com.zalbetia.adapter.ContactListAdapter;
import com.zalbetia.cache.ChatGroupSync;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.database.model.Contact;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

public class FriendBlockListActivity extends BaseActivity {
    private PullToRefreshListView listView;
    private ContactListAdapter adapter;
    private ProgressBar loadingBar;
    private TextView emptyText;
    private View footerView;
    private List<Contact> contacts = new ArrayList<Contact>();
    private BroadcastReceiver userListReceiver, unblockReceiver, userInfoReceiver;
    private int page = 1;
    /**
     * loadingMore blocks new scroll requests until the list receiver clears it. noMoreData comes
     * from the "is_nomore" extra and stops further page loads until a later reply sets it to
     * false.
     */
    private boolean loadingMore = false, noMoreData;
    private Handler handler = new Handler();


    /**
     * Replaced as a whole by each SDK callback and read again by every rebuild in
     * updateBlockedContacts.
     */
    private List<String> blockedIds = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_user_block);
        setupActionBar();
        findViews();
        setupListeners();
        page = 1;
        registerReceivers();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the front, using the last page reached.
        requestBlockList(page);

    }

    /**
     * Setup action bar title and navigation button.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.block_list);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    /**
     * Find necessary views in UI
     */
    @SuppressLint("InflateParams")
    private void findViews() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once, then added to the list as a footer while a further page loads and removed
        // when it arrives.
        footerView = inflater.inflate(R.layout.loading_footer, null);
        listView = (PullToRefreshListView) findViewById(R.id.lv_block_users);
        loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
        emptyText = (TextView) findViewById(R.id.tv_no_block_user);
    }

    /**
     * Set listeners to some views
     */
    private void setupListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // List positions are one ahead of the contacts list, so position n shows
                // contacts[n - 1]; positions past the list size are ignored.
                if (position > contacts.size()) {
                    return;
                }
                Contact contact = contacts.get(position - 1);
                Intent intent = new Intent(FriendBlockListActivity.this,
                        FriendInfoActivity.class);
                intent.putExtra("userId", contact.getUserId());
                startActivity(intent);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Triggers when the last row is visible, the list is scrolled past its first row,
                // no load is pending and more data may exist. The request waits one second, and
                // loadingMore stays true until the list receiver resets it, so further scroll
                // events in the meantime add no second footer or request.
                if (firstVisibleItem > 0
                        && (firstVisibleItem + visibleItemCount >= totalItemCount)
                        && !loadingMore && !noMoreData) {
                    loadingMore = true;
                    ((ListView) listView.getRefreshableView())
                            .addFooterView(footerView);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            page++;
                            requestBlockList(page);
                        }
                    }, 1000);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Refresh always returns to page 1, so the reply replaces the list.
                page = 1;
                requestBlockList(page);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Receivers are unregistered as the screen leaves, so a late broadcast does not reach its
        // views.
        unregisterReceivers();
    }

    @Override
    protected void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /*
     * Request ids of blocked users
     */
    private void requestBlockList(int page) {
        // The SDK returns blocked ids as strings; the callback keeps them and rebuilds the contact
        // list.
        SeldeNiaSdk.getInstance().fetchLockedUsers(new StringListCallback() {
            @Override
            public void onNames(List<String> names) {
                blockedIds = names;
                updateBlockedContacts();

            }
        });
    }

    /**
     * Build the blocked contact list from cache; user info of each unknown user
     * is requested, and the known contacts are shown meanwhile.
     */
    private void updateBlockedContacts() {

        List<Contact> list = new ArrayList<Contact>();
        for (String openfireId : blockedIds) {
            // Each id must be a decimal integer string; any other string throws
            // NumberFormatException out of the callback.
            int userId =Integer.valueOf(openfireId);

            Contact contact = ContactCache.getInstance().getContact(userId);

            // An id missing from the cache requests that user's info and is left out of this
            // pass. The GET_USER_INFO receiver reruns the whole loop when an info arrives; an
            // error reply broadcasts nothing, so an id without info stays out and stops no one.
            if (contact == null) {
                ChatGroupSync.requestUserInfo(userId, 11);
                continue;
            }
            contact.setBlockState(3);
            list.add(contact);
        }

        // Called on every pass, including when the list is empty.
        BroadcastSender.sendBlockedUserList(list, true);

    }

    private void registerReceivers() {
        // List user receiver
        IntentFilter filter = new IntentFilter(
                NotifyAction.LIST_BLOCK_USER.getActionName());
        userListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any reply ends the pull-to-refresh and clears loadingMore, so the scroll
                // listener can request again.
                listView.onRefreshComplete();
                loadingMore = false;
                noMoreData = intent.getBooleanExtra(
                        "is_nomore", false);
                // Page 1 replaces the list, sets the empty text and creates a new adapter. Later
                // pages remove the footer, append the new users, re-sort and notify the existing
                // adapter.
                if (page == 1) {
                    loadingBar.setVisibility(View.GONE);
                    contacts = intent
                            .getParcelableArrayListExtra("users");
                    if (contacts.size() == 0)
                        emptyText.setVisibility(View.VISIBLE);
                    else
                        emptyText.setVisibility(View.GONE);
                    contacts = Utils.sortContactsByName(contacts);
                    adapter = new ContactListAdapter(FriendBlockListActivity.this,
                            contacts);
                    listView.setAdapter(adapter);
                } else {
                    ((ListView) listView.getRefreshableView())
                            .removeFooterView(footerView);
                    ArrayList<Contact> nextContacts = intent
                            .getParcelableArrayListExtra("users");
                    contacts.addAll(nextContacts);
                    contacts = Utils.sortContactsByName(contacts);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(userListReceiver,
                filter);

        // Un block receiver
        filter = new IntentFilter(NotifyAction.UN_BLOCK_USER.getActionName());
        unblockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideProgress();
                // The removed user is matched by id, with 0 used when the extra is missing. Only
                // the first match is removed, and the success toast shows only when a match is
                // found.
                int userId = intent.getIntExtra("userId", 0);
                // Remove user from list
                for (int i = 0; i < contacts.size(); i++) {
                    if (contacts.get(i).getUserId() == userId) {
                        SeldeNiaUtils.showCenteredToast(FriendBlockListActivity.this,
                                getString(R.string.unblock_user_success));
                        contacts.remove(i);

                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                // Shows the empty text once the last blocked user is removed.
                if (contacts.size() == 0)
                    emptyText.setVisibility(View.VISIBLE);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                unblockReceiver, filter);

        // User info receiver
        filter = new IntentFilter(NotifyAction.GET_USER_INFO.getActionName());
        userInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reruns the build after each user's info arrives; ids still missing are
                // requested again.
                updateBlockedContacts();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                userInfoReceiver, filter);
    }

    /**
     * Unregister receivers
     */
    private void unregisterReceivers() {
        // Called from both onBackPressed and onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                userListReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                unblockReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                userInfoReceiver);
    }
}
