/*
 * Shows the friend requests this user has sent in a pull-to-refresh list and lets the user cancel
 * them. onCreate asks for page 1. Scrolling to the end adds a loading footer and asks for the next
 * page after one second, and pulling down resets to page 1. The load receiver replaces the rows
 * for page 1 and appends them for later pages. The unfriend receiver removes a cancelled contact
 * by user id. The scroll listener and the receivers share page, loading, noMore and contacts.
 */
package com.zalbetia.activity;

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

import com.zalbetia.adapter.RequestSentAdapter;
import com.zalbetia.database.model.Contact;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the friend requests this user has sent, one page at a time. Every page is asked for with
 * requestPendingFriends(page, 1), and the reply comes back as a LOAD_FRIEND_REQUEST broadcast whose
 * request_type is 1.
 */
public class FriendRequestSentActivity extends BaseActivity implements RequestSentAdapter.RequestCancelListener {

    //adapter
    private RequestSentAdapter adapter;

    //view and data
    private PullToRefreshListView listView;
    /**
     * Spinner that stays visible until the first page-1 reply of type 1 hides it.
     */
    private ProgressBar loadingBar;
    /**
     * A single footer view that is added when a next page is requested and removed when that page
     * arrives.
     */
    private View footerView;
    private TextView emptyView;
    /**
     * Rows the adapter shows. A page-1 reply replaces this list object, and later pages append to
     * it.
     */
    private List<Contact> contacts = new ArrayList<Contact>();

    //Handler
    private Handler handler = new Handler();

    //Broadcast
    private BroadcastReceiver loadReceiver;
    private BroadcastReceiver unfriendReceiver;

    //params
    private int page = 1;
    /**
     * Blocks a second next-page request while one is pending. The scroll listener sets it, and
     * every LOAD_FRIEND_REQUEST reply clears it, whatever its type.
     */
    private boolean loading = false;
    /**
     * Copied from is_nomore on every reply. It starts false, so reaching the end of the first page
     * can ask for page 2.
     */
    private boolean noMore;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_request_sent);

        initActionBar();
        initViews();
        initListeners();
        registerReceivers();
        // The receivers are registered on the line before, so they are in place when this first
        // request goes out.
        FriendRequestReceivedActivity.requestPendingFriends(page, 1);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.friend_req_sent);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    private void initViews() {
        //loading footer
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once with no parent so the same view can be added and removed as the list
        // footer many times.
        footerView = inflater.inflate(R.layout.loading_footer, null);

        listView = (PullToRefreshListView) findViewById(R.id.lv_requests);
        loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
        emptyView = (TextView) findViewById(R.id.tv_no_reuqest);
    }

    private void initListeners() {
        //handle item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // List positions are shifted by one from contacts: position 1 is contacts[0].
                // Positions past the last contact, such as the footer, are ignored.
                if (position - 1 >= contacts.size()) {
                    return;
                }
                Contact contact = contacts.get(position - 1);
                Intent intent = new Intent(FriendRequestSentActivity.this, FriendInfoActivity.class);
                intent.putExtra("userId", contact.getUserId());
                startActivity(intent);
            }
        });

        //on scroll
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem > 0 stops a list that has not been scrolled from loading more.
                // Example: 21 items with 12 visible from index 9 gives 9 + 12 = 21 >= 21, so it
                // loads.
                if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    //load more data if availble
                    if (!loading && !noMore) {
                        // The flag is set before the delayed post, so the many onScroll calls
                        // during the one-second wait queue no extra requests.
                        loading = true;

                        ListView lv = listView.getRefreshableView();
                        lv.addFooterView(footerView);

                        //delay loading
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // page is increased only when the request goes out, so the
                                // receiver's page != 1 branch appends this reply.
                                page++;
                                FriendRequestReceivedActivity.requestPendingFriends(page, 1);
                            }
                        }, 1000);
                    }
                }
            }
        });

        //pull to refresh
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Resetting to 1 makes the next reply replace the whole list instead of appending
                // to it.
                page = 1;
                FriendRequestReceivedActivity.requestPendingFriends(page, 1);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Receivers are unregistered here, on back or on the up button, and again at destroy.
        unregisterReceivers();
    }

    @Override
    protected void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button goes through onBackPressed, so it unregisters the receivers the
                // same way.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void registerReceivers() {
        //load
        IntentFilter loadIntent = new IntentFilter(NotifyAction.LOAD_FRIEND_REQUEST.getActionName());
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ends the pull-to-refresh animation for any reply, including types this screen
                // did not ask for.
                listView.onRefreshComplete();
                loading = false;

                int req_type = intent.getIntExtra("request_type", -1);
                noMore = intent.getBooleanExtra("is_nomore", false);

                // Type 1 matches the 1 passed to requestPendingFriends. Replies of other types still
                // clear the loading flag but change no rows.
                if (req_type == 1) {
                    //fetch requests
                    if (page == 1) {
                        //first time
                        loadingBar.setVisibility(View.GONE);
                        // The first page swaps in a new list object. A new adapter is built on it
                        // every time.
                        contacts = intent.getParcelableArrayListExtra("users");

                        // An empty first page shows the empty text in place of rows.
                        if (contacts.size() == 0) {
                            //no data
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }

                        adapter = new RequestSentAdapter(FriendRequestSentActivity.this, contacts);
                        listView.setAdapter(adapter);
                    } else {
                        //load more
                        listView.getRefreshableView().removeFooterView(footerView);
                        ArrayList<Contact> new_contacts = intent.getParcelableArrayListExtra("users");
                        contacts.addAll(new_contacts);

                        // The adapter built for page 1 holds this same list object, so adding to
                        // it and notifying is enough.
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, loadIntent);

        //unfriend reply
        IntentFilter unfriendIntent = new IntentFilter(NotifyAction.UNFRIEND.getActionName());
        unfriendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes the progress dialog opened in onRequestCancel, on success or failure.
                hideProgress();

                int resultCode = intent.getIntExtra("result_code", -1);
                if (resultCode == 1) {
                    int type = intent.getIntExtra("type", -1);
                    int id = intent.getIntExtra("userId", -1);
                    // Type 1 is the type passed to sendUnfriendRequest in onRequestCancel.
                    if (type == 1) {
                        //cancel request
                        int size = contacts.size();
                        for (int i=0; i<size; i++) {
                            Contact fr_contact = contacts.get(i);
                            if (id == fr_contact.getUserId()) {
                                // Only the first match is removed, and the loop breaks at once, so
                                // the shifted indexes are never read.
                                contacts.remove(i);

                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }

                    // Checked on every successful reply, so cancelling the last request shows the
                    // empty text.
                    if (contacts.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Any result_code other than 1, including the -1 default when it is missing,
                    // shows the failure toast.
                    SeldeNiaUtils.showCenteredToast(FriendRequestSentActivity.this, getString(R.string.cancel_request_fail));
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(unfriendReceiver, unfriendIntent);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unfriendReceiver);
    }

    @Override
    public void onRequestCancel(int position) {
        // The dialog stays open until the UNFRIEND reply arrives. position indexes contacts
        // directly, with no header offset.
        showProgressById(R.string.loading);
        Contact contact = contacts.get(position);
        int friendId = contact.getUserId();
        Utils.sendUnfriendRequest(friendId, 1);
    }
}
