/*
 * Lists suggested friends and lets the user send or cancel a friend request from each row.
 * onCreate resets the unread-room badge, registers four receivers and sends a
 * VIEW_FRIEND_SUGGESTION packet. The FRIEND_SUGGESTION reply fills the list, or closes the screen
 * with a toast when there is nothing to show. A request sets the row's adapter state to 1. The
 * MAKE_FRIEND_DONE, MAKE_FRIEND_FAIL and UNFRIEND replies then set the matching user's state to 2,
 * 0 or 0. The done and unfriend replies also update the contact's role in ContactCache and
 * broadcast LOAD_FRIEND.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalbetia.adapter.SuggestionAdapter;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.service.NotificationHelper;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

import java.util.List;

/**
 * Adapter rows call back into onAddFriend and onCancelFriend through
 * SuggestionAdapter.SuggestionActionListener.
 */
public class FriendSuggestActivity extends BaseActivity implements SuggestionAdapter.SuggestionActionListener {

    //data
    private List<Contact> contacts;

    //adapter
    private SuggestionAdapter adapter;

    //views
    private ListView listView;
    private ProgressBar loadingBar;

    //handler
    private Handler handler = new Handler();

    //broadcast
    private BroadcastReceiver suggestReceiver;
    private BroadcastReceiver makeFriendDoneReceiver;
    private BroadcastReceiver makeFriendFailReceiver;
    private BroadcastReceiver unfriendReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_friend);

        initActionBar();

        //reset number badge
        //reset room number
        BroadcastSender.sendNumberNotification(AppState.unreadRoomCount, 0);
        // Runs after the room count is reset, so the recomputed badge reflects that reset.
        NotificationHelper.updateBadgeCount();

        //views
        listView = (ListView) findViewById(R.id.lv_friends);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A plain ListView has no header row, so i indexes contacts directly. contacts is
                // set before any adapter exists, so it is not null when a row is clicked.
                Contact contact = contacts.get(i);

                //browse profile
                if (contact.getUserId() != AppState.myUserId) {
                    Intent intent = new Intent(FriendSuggestActivity.this, FriendInfoActivity.class);
                    intent.putExtra("userId", contact.getUserId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(FriendSuggestActivity.this, InfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        loadingBar = (ProgressBar) findViewById(R.id.pr_loading);

        registerReceivers();
        // Sent after the receivers are registered, so the FRIEND_SUGGESTION handler is already
        // listening.
        reportSuggestionView();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.suggest_friend);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button unregisters the receivers and finishes directly instead of going
                // through onBackPressed.
                unregisterReceivers();
                finish();

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void reportSuggestionView() {
        Packet packet = new Packet(PacketType.VIEW_FRIEND_SUGGESTION);
        PacketSender.getInstance().enqueue(packet);
    }

    @Override
    public void onBackPressed() {
        // Receivers are removed before the screen closes, so no later reply reaches a finished
        // activity.
        unregisterReceivers();

        super.onBackPressed();
    }

    private void registerReceivers() {
        //suggestion receiver
        IntentFilter filter = new IntentFilter(NotifyAction.FRIEND_SUGGESTION.getActionName());
        suggestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //hide loading bar
                loadingBar.setVisibility(View.GONE);

                //show suggestion list
                contacts = intent.getParcelableArrayListExtra("list_contact");
                // A missing or empty list removes the receivers, shows a toast and closes the
                // screen.
                if (contacts == null || contacts.size() <= 0) {
                    unregisterReceivers();
                    SeldeNiaUtils.showCenteredToast(FriendSuggestActivity.this, getString(R.string.no_friend_suggest));
                    finish();
                } else {
                    adapter = new SuggestionAdapter(FriendSuggestActivity.this, contacts);
                    listView.setAdapter(adapter);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(suggestReceiver, filter);

        //make friend done
        IntentFilter done_filter = new IntentFilter(NotifyAction.MAKE_FRIEND_DONE.getActionName());
        makeFriendDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the extra is missing, userId is 0, and that matches a contact only if its id
                // is 0.
                int userId = intent.getIntExtra("userId", 0);
                if (contacts == null) {
                    return;
                }
                for (int i=0; i<contacts.size(); i++) {
                    Contact contact = contacts.get(i);
                    if (contact.getUserId() == userId) {
                        //update state
                        adapter.setState(userId, 2);

                        //add to cache
                        contact.setRole(1);
                        // The contact is the same object the adapter shows. Its role is set to 1
                        // before it is cached.
                        ContactCache.getInstance().putContact(contact);

                        //reload friends
                        LocalBroadcastManager.getInstance(FriendSuggestActivity.this).sendBroadcast(new Intent(NotifyAction.LOAD_FRIEND.getActionName()));

                        break;
                    }
                }

                // Runs even when no row matched, so it is a harmless redraw.
                adapter.notifyDataSetChanged();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendDoneReceiver, done_filter);

        //make friend fail
        IntentFilter fail_filter = new IntentFilter(NotifyAction.MAKE_FRIEND_FAIL.getActionName());
        makeFriendFailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int userId = intent.getIntExtra("userId", 0);
                if (contacts == null) {
                    return;
                }
                for (int i=0; i<contacts.size(); i++) {
                    Contact contact = contacts.get(i);
                    if (contact.getUserId() == userId) {
                        //update state
                        adapter.setState(userId, 0);

                        break;
                    }
                }

                adapter.notifyDataSetChanged();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendFailReceiver, fail_filter);

        //unfriend reply
        IntentFilter unfriendIntent = new IntentFilter(NotifyAction.UNFRIEND.getActionName());
        unfriendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode = intent.getIntExtra("result_code", -1);
                int type = intent.getIntExtra("type", -1);
                int userId = intent.getIntExtra("userId", -1);

                // Acts only on success (result_code 1) for type 1, the type that onCancelFriend
                // sends. Missing extras default to -1 and are ignored.
                if (resultCode != 1 || type != 1) {
                    //unfriend fail
                    return;
                }
                if (contacts == null) {
                    return;
                }

                for (int i=0; i<contacts.size(); i++) {
                    Contact contact = contacts.get(i);
                    if (contact.getUserId() == userId) {
                        //update state
                        adapter.setState(userId, 0);

                        //add to cache
                        contact.setRole(0);
                        ContactCache.getInstance().putContact(contact);

                        //reload friends
                        LocalBroadcastManager.getInstance(FriendSuggestActivity.this).sendBroadcast(new Intent(NotifyAction.LOAD_FRIEND.getActionName()));

                        break;
                    }
                }

                // Redraws even when userId matched no row.
                adapter.notifyDataSetChanged();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(unfriendReceiver, unfriendIntent);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(suggestReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendDoneReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendFailReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unfriendReceiver);
    }

    private void addFriend(final int userId, final String fullName) {
        adapter.notifyDataSetChanged();

        //change state
        adapter.setState(userId, 1);

        //send request
        Packet packet = new Packet(PacketType.MAKE_FRIEND);
        // "to" carries the target user id and "toUsername" the full name taken from the row. The
        // message content is empty.
        packet.putValue("to", userId);
        packet.putValue("toUsername", fullName);
        packet.putValue("content", "");

        // The outcome is applied by the MAKE_FRIEND_DONE and MAKE_FRIEND_FAIL receivers, which
        // move state 1 to 2 or to 0.
        PacketSender.getInstance().enqueue(packet);
    }

    @Override
    public void onAddFriend(int userId, String fullName) {
        addFriend(userId, fullName);
    }

    @Override
    public void onCancelFriend(int userId) {
        adapter.notifyDataSetChanged();
        // Type 1 is what the unfriend receiver checks. The row's state changes only when that
        // successful reply arrives.
        Utils.sendUnfriendRequest(userId, 1);
    }
}
