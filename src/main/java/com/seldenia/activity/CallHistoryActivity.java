package com.seldenia.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.seldenia.AppResources;
import com.seldenia.voice.RoomListFragment;

public class CallHistoryActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.seldenia_activity_contain);
        getSupportActionBar().setTitle(AppResources.StringIds.seldenia_call_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Hosts RoomListFragment in v_contain. A new fragment is added on every onCreate call.
        RoomListFragment fragment = new RoomListFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(AppResources.IdRes.v_contain, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Consumes every menu item without passing it to super.
        return true;
    }
}
