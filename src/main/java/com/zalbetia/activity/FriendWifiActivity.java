/*
 * Lists users on the same Wi-Fi network and keeps the list current as they join or leave. onCreate
 * titles the screen with the network SSID when Wi-Fi is connected, registers three receivers and
 * sends a LIST_FRIEND_SAME_WIFI packet. Pull-to-refresh sends the same packet again. The
 * WIFI_FRIEND reply replaces the whole list, while the join and leave broadcasts add or remove one
 * contact in place once an adapter exists. The menu opens PrivateSettingActivity with type 6.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbetia.activity.personal.PrivateSettingActivity;
import com.zalbetia.adapter.NearbyAdapter2;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

public class FriendWifiActivity extends BaseActivity {

    //adapter
    private NearbyAdapter2 adapter;

    //views
    private PullToRefreshListView listView;
    private TextView emptyView;
    private ProgressBar loadingBar;

    //data
    private List<Contact> friends = new ArrayList<Contact>();

    //broadcast
    private BroadcastReceiver wifiListReceiver;
    private BroadcastReceiver leaveReceiver;
    private BroadcastReceiver joinReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_wifi);

        initActionBar();

        //set wifi name as title
        try {
            // Without network or Wi-Fi, the title stays as friend_wifi, set in initActionBar.
            if (SeldeNiaUtils.isNetworkAvailable(getBaseContext()) && Utils.isWifiConnected(getBaseContext())) {
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // Android returns a UTF-8 SSID wrapped in double quotes, for example "abc", which
                // the steps below turn into abc.
                String wifi_name = wifiInfo.getSSID();

                if (!TextUtils.isEmpty(wifi_name)) {
                    //strip extra quotes
                    if (wifi_name.charAt(wifi_name.length()-1) == '"') {
                        wifi_name = wifi_name.substring(0, wifi_name.length()-1);
                    }

                    if (wifi_name.charAt(0) == '"') {
                        wifi_name = wifi_name.substring(1);
                    }

                    getSupportActionBar().setTitle(wifi_name);
                }
            }
        } catch (Exception e) {
            // Any failure here, such as charAt on a string that stripping left empty, is only
            // printed, and the default title stays.
            e.printStackTrace();
        }

        //views
        listView = (PullToRefreshListView) findViewById(R.id.lv_users);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions are shifted by one from friends: position 1 is friends[0].
                Contact contact = friends.get(i-1);

                // Tapping your own entry opens your own profile instead of FriendInfoActivity.
                if (contact.getUserId() != AppState.myUserId) {
                    Intent intent = new Intent(FriendWifiActivity.this, FriendInfoActivity.class);
                    intent.putExtra("userId", contact.getUserId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(FriendWifiActivity.this, InfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Sends the same request again. The WIFI_FRIEND receiver ends the refresh
                // animation when the reply arrives.
                requestWifiFriends();
            }
        });
        emptyView = (TextView) findViewById(R.id.tv_no_user);
        loadingBar = (ProgressBar) findViewById(R.id.pr_loading);

        //register receivers
        registerReceivers();
        // Sent after the receivers are registered, so the reply has a handler.
        requestWifiFriends();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.friend_wifi);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    @Override
    public void onBackPressed() {
        unregisterReceivers();

        // The screen is closed with finish() after the receivers are removed. onDestroy also
        // removes them for any other way the screen ends.
        finish();
    }

    @Override
    protected void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    private void registerReceivers() {
        //wifi friend list
        IntentFilter wifiFilter = new IntentFilter(NotifyAction.WIFI_FRIEND.getActionName());
        wifiListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listView != null) {
                    listView.onRefreshComplete();
                    loadingBar.setVisibility(View.GONE);

                    // Each reply swaps in a new list object. A new adapter is built when that
                    // list has rows, or when an earlier adapter exists and must follow the new
                    // list.
                    friends = intent.getParcelableArrayListExtra("users");
                    // A reply without a users extra is treated as an empty list.
                    if (friends == null) {
                        friends = new ArrayList<Contact>();
                    }
                    if (friends.size() <= 0) {
                        //no data
                        emptyView.setVisibility(View.VISIBLE);
                        // An empty reply builds an adapter only if one already exists, so the list
                        // is cleared. If the first reply is empty, adapter stays null and the join
                        // and leave receivers ignore their broadcasts.
                        if (adapter != null) {
                            adapter = new NearbyAdapter2(context, friends);
                            listView.setAdapter(adapter);
                        }
                    } else {
                        emptyView.setVisibility(View.GONE);

                        // A new adapter is built for each reply with rows, because friends is now
                        // a different list object.
                        adapter = new NearbyAdapter2(context, friends);
                        listView.setAdapter(adapter);
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(wifiListReceiver, wifiFilter);

        //someone leaves
        IntentFilter leaveFilter = new IntentFilter(NotifyAction.WIFI_FRIEND_LEAVE.getActionName());
        leaveReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignored until a list reply has created an adapter.
                if (adapter != null) {
                    int userId = intent.getIntExtra("userId", 0);

                    //remove from list
                    if (friends.size() > 0) {
                        // The loop stops right after removing a match, so the shifted indexes are
                        // never read.
                        int count = friends.size();
                        for (int i=0; i<count; i++) {
                            Contact contact = friends.get(i);
                            if (userId == contact.getUserId()) {
                                friends.remove(i);
                                if (friends.size() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                }

                                adapter.notifyDataSetChanged();

                                break;
                            }
                        }
                    }

                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(leaveReceiver, leaveFilter);

        //someone joins
        IntentFilter joinFilter = new IntentFilter(NotifyAction.WIFI_FRIEND_JOIN.getActionName());
        joinReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (adapter != null) {
                    // Hidden before the duplicate check, so the empty text goes away even when the
                    // joining user is already listed.
                    emptyView.setVisibility(View.GONE);

                    Contact contact = intent.getParcelableExtra("contact");
                    boolean duplicate = false;
                    if (friends.size() > 0) {
                        for (int i=0; i<friends.size(); i++) {
                            // Duplicates are found by user id, so a second join broadcast for the
                            // same user adds nothing.
                            if (contact.getUserId() == friends.get(i).getUserId()) {
                                duplicate = true;
                                break;
                            }
                        }
                    }

                    if (!duplicate) {
                        friends.add(contact);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(joinReceiver, joinFilter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiListReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(joinReceiver);
    }

    private void requestWifiFriends() {
        Packet packet = new Packet(PacketType.LIST_FRIEND_SAME_WIFI);
        PacketSender.getInstance().enqueue(packet);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_private, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_setting) {
            Intent intent = new Intent(this, PrivateSettingActivity.class);
            // Opens PrivateSettingActivity with type 6.
            intent.putExtra("type", 6);
            startActivity(intent);
        }

        // Returns false for every item, including the two handled above.
        return false;
    }
}
