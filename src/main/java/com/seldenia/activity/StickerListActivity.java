/*
 * Lists the sticker sets offered by the server and keeps their downloaded marks current. onCreate
 * registers three local broadcast receivers, then enqueues a LIST_STICKER_PACKET and shows the
 * loading view until the list broadcast arrives. The list receiver fills stickerSets and the
 * adapter. The other two receivers flip the downloaded flag of the set whose id arrives in
 * DONE_LOAD_STICKER or DONE_DELETE_STICKER, the broadcasts StickerDetailActivity sends.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.adapter.StickerSetAdapter;
import com.seldenia.database.model.StickerSet;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.NotifyAction;

import java.util.List;

public class StickerListActivity extends BaseActivity {
    ListView listView;
    View loadingView;
    TextView emptyText;
    StickerSetAdapter adapter;
    /**
     * Shared by all three receivers, and null until the list broadcast arrives.
     */
    List<StickerSet> stickerSets;
    private BroadcastReceiver listReceiver;
    private BroadcastReceiver doneLoadReceiver;
    private BroadcastReceiver doneDeleteReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_list_sticker);
        getSupportActionBar().setTitle(R.string.seldenia_sticker_detail_title);
        listView = (ListView) findViewById(R.id.lv_stickers);
        loadingView =  findViewById(R.id.v_loading);
        emptyText = (TextView) findViewById(R.id.tv_no_sticker);

        IntentFilter filter = new IntentFilter(NotifyAction.LIST_STICKER.getKey());
        listReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadingView.setVisibility(View.GONE);
                // A missing or empty list shows the empty text and hides the list view.
                stickerSets = intent.getParcelableArrayListExtra("list_sticker");
                
                if (stickerSets != null && stickerSets.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                    // Each list broadcast builds a new adapter that replaces the earlier one.
                    adapter = new StickerSetAdapter(StickerListActivity.this, stickerSets);
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(listReceiver, filter);

        IntentFilter filter1 = new IntentFilter(NotifyAction.DONE_LOAD_STICKER.getKey());
        doneLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing id reads as 0. If no set matches, nothing changes.
                int id = intent.getIntExtra("id", 0);
                // A done broadcast that arrives before the list has loaded is dropped.
                if (stickerSets == null) {
                    return;
                }
                for (int i=0; i<stickerSets.size();i++){
                    if (stickerSets.get(i).id == id) {
                        stickerSets.get(i).downloaded = true;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(doneLoadReceiver, filter1);

        IntentFilter filter2 = new IntentFilter(NotifyAction.DONE_DELETE_STICKER.getKey());
        doneDeleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int id = intent.getIntExtra("id", 0);           
                if (stickerSets == null) {
                    return;
                }
                for (int i=0; i<stickerSets.size();i++){
                    if (stickerSets.get(i).id == id) {
                        stickerSets.get(i).downloaded = false;
                        // The adapter is pointed at the current list again before it refreshes.
                        adapter.stickerSets = stickerSets;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(doneDeleteReceiver, filter2);

        // Sent after all receivers are registered, so listReceiver is already listening when the
        // reply is broadcast.
        Packet packet = new Packet(ServiceType.LIST_STICKER_PACKET);
        PacketSenderThread.getInstance().enqueue(packet);

        // Only the loading view shows until the list arrives.
        emptyText.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Receivers are unregistered here and again in onDestroy; the home button also goes through onBackPressed,
        // so both exits reach this.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneLoadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneDeleteReceiver);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneLoadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneDeleteReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
