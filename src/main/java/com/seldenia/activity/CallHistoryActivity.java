/*
 * Shows the call history by placing a RoomListFragment inside the shared container layout, under a
 * titled action bar with an up arrow.
 */
package com.seldenia.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.seldenia.R;
import com.seldenia.voice.RoomListFragment;

public class CallHistoryActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_contain);
        getSupportActionBar().setTitle(R.string.seldenia_call_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Hosts RoomListFragment in v_contain. A new fragment is added only on first creation.
        if (savedInstanceState == null) {
            RoomListFragment fragment = new RoomListFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.v_contain, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed, which BaseActivity turns into finish.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so no other handler sees these selections.
        return true;
    }
}
