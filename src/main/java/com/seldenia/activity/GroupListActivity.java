/*
 * Screen listing the chat groups the user belongs to, with an add button and a tap-through to each
 * group's info. onCreate asks AppState.callManager for the group list. Each onResume loads groups
 * from AppState.daoHelper through a CallbackTask tagged get_groups and registers three local
 * broadcast receivers. Creation and GROUP_LIST notices reload from the database, while renames
 * patch the in-memory list. onPause unregisters all three, so the list reacts to notices only
 * between onResume and onPause.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.adapter.GroupAdapter;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.AppState;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.NotifyAction;

import java.util.ArrayList;
import java.util.List;

public class GroupListActivity extends BaseActivity {
    private BroadcastReceiver makeGroupReceiver;
    private BroadcastReceiver groupListReceiver;
    private BroadcastReceiver renameReceiver;
    private ListView listView;
    GroupAdapter adapter;
    /**
     * onWork replaces this list wholesale; the adapter and the rename receiver both work on
     * whatever list it holds at the time.
     */
    List<ContactGroup> groups = new ArrayList<ContactGroup>();

    /**
     * Tags the CallbackTask work so that onWork and onFinish2 know which job ran.
     */
    private final String getGroupsAction = "get_groups";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_group_list);

        listView = (ListView) findViewById(R.id.groups);
        // This request is sent once per creation; returning to the screen only rereads the
        // database in onResume.
        AppState.callManager.getGroupList();

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.seldenia_groups);

        findViewById(R.id.btn_home).setOnClickListener(new GroupListActivity$1(this));

        ImageButton btnRight = (ImageButton) findViewById(R.id.btn_menu_right);
        btnRight.setImageResource(R.drawable.seldenia_add_group);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new GroupListActivity$2(this));

        listView.setOnItemClickListener(new GroupListActivity$3(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(makeGroupReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(groupListReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(renameReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading before registering shows groups changed while the screen was paused, and the
        // receivers cover changes from then on.
        loadGroups();

        IntentFilter makeGroupFilter = new IntentFilter(NotifyAction.MAKE_CHAT_GROUP_NOTIFICATION.getKey());
        // New receiver objects are made on every resume, and the fields point at the current ones
        // so that onPause unregisters exactly those.
        makeGroupReceiver = new GroupListActivity$4(this);
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(makeGroupReceiver, makeGroupFilter);


        IntentFilter groupListFilter = new IntentFilter(NotifyAction.GROUP_LIST.getKey());
        groupListReceiver = new GroupListActivity$5(this);
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(groupListReceiver, groupListFilter);

        IntentFilter renameFilter = new IntentFilter(NotifyAction.CHAT_GROUP_RENAME_NOTIFICATION.getKey());
        renameReceiver = new GroupListActivity$6(this);
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(renameReceiver, renameFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(makeGroupReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(groupListReceiver);
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(renameReceiver);
    }


    /**
     * The action string is the only parameter; onWork and onFinish2 read it from slot 0.
     */
    final void loadGroups() {
        getBaseContext();
        new CallbackTask(this).execute(getGroupsAction);
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onWork(Object... arg0) {
        String action = (String) arg0[0];
        if (action.equals(getGroupsAction)) {
            // The database result replaces the previous groups rather than being merged with them.
            this.groups = AppState.daoHelper.getMemberGroups();
        }
    }

    @Override
    public void onFinish2(Object[] arg0) {
        String action = (String) arg0[0];
        if (action.equals(getGroupsAction)) {
            // The adapter is made once, on the first finished load, with 2 as its third argument;
            // later loads hand it the new list.
            if (adapter == null) {
                adapter = new GroupAdapter(getBaseContext(), groups, 2);
                listView.setAdapter(adapter);
            } else {
                adapter.setGroups(groups);
            }
        }
    }
}
