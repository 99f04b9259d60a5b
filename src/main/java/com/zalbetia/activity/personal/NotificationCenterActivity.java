/*
 * Mirrors two push-notification options held on the server, friend request and friend accepted, as
 * switches. onCreate registers a local broadcast receiver for the GET_PUSH_SETTING action before
 * it queues a PUSH_NOTIFICATION_CURRENT_SETTING packet, and a loading progress stays shown until
 * the reply arrives. The receiver fills both switches and makes the push section visible. Each
 * switch click sends a PUSH_NOTIFICATION_SETTING packet with the new value and also records it in
 * the local preferences.
 */
package com.zalbetia.activity.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.zalbetia.activity.BaseActivity;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.view.CustomSwitch;
import com.imchat.R;

public class NotificationCenterActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    
    private CustomSwitch addFriendSwitch;
    private CustomSwitch acceptFriendSwitch;

    private View pushView;

    /**
     * Used only by savePushSetting to keep a local copy, under the same key name as the packet
     * field, of each value sent to the server.
     */
    private SharedPreferences.Editor editor;

    private BroadcastReceiver settingReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_center);
        editor = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE).edit();
        initActionBar();
        initViews();
        setSwitchListeners();
        // Registration must come before requestPushSetting; LocalBroadcastManager does not hold a
        // broadcast for a receiver that registers later, so an early reply would be missed and the
        // progress would stay shown.
        registerSettingReceiver();
        showProgressById(R.string.loading);
        requestPushSetting();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.notify_center);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    private void initViews() {
        pushView = findViewById(R.id.v_push);

        addFriendSwitch = (CustomSwitch) findViewById(R.id.sw_add_friend);
        
        acceptFriendSwitch = (CustomSwitch) findViewById(R.id.sw_accept_friend);
    }

    private void setSwitchListeners() {
        addFriendSwitch.setOnClickSwitch(new CustomSwitch.OnClickSwitchListener() {
            @Override
            public void onClickSwitch() {
                savePushSetting("pushNotiFriendRequest",
                        addFriendSwitch.getIsCheck());
            }
        });

        acceptFriendSwitch.setOnClickSwitch(new CustomSwitch.OnClickSwitchListener() {
            @Override
            public void onClickSwitch() {
                savePushSetting("pushNotiFriendAccepted",
                        acceptFriendSwitch.getIsCheck());
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The same receiver is removed here and again in onDestroy, so leaving with the back key
        // drops the callback right away.
        unregisterSettingReceiver();
    }

    @Override
    protected void onDestroy() {
        unregisterSettingReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, including ones it does not handle, so no superclass
        // handling runs.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checkState) {
        switch (buttonView.getId()) {
            default:
                break;
        }
    }

    private void registerSettingReceiver() {
        IntentFilter iFilter = new IntentFilter(NotifyAction.GET_PUSH_SETTING.getActionName());
        settingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideProgress();
                pushView.setVisibility(View.VISIBLE);
                // A missing extra defaults to true, so a reply without that key shows the switch
                // checked.
                addFriendSwitch.setCheck(intent.getBooleanExtra(
                        "pushNotiFriendRequest", true));
                acceptFriendSwitch.setCheck(intent.getBooleanExtra(
                        "pushNotiFriendAccepted", true));
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(settingReceiver, iFilter);
    }

    private void unregisterSettingReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingReceiver);
    }

    private void requestPushSetting() {
        Packet packet = new Packet(PacketType.PUSH_NOTIFICATION_CURRENT_SETTING);
        PacketSender.getInstance().enqueue(packet);
    }

    private void savePushSetting(String settingKey, boolean value) {
        Packet packet = new Packet(PacketType.PUSH_NOTIFICATION_SETTING);
        // The server receives 1 or 0 rather than a boolean; for example, turning the
        // friend-request switch off sends pushNotiFriendRequest = 0 and stores false locally.
        packet.putValue(settingKey, ((value) ? 1 : 0));
        PacketSender.getInstance().enqueue(packet);

        // Stored right away, before any server answer; no reply to this packet is handled in this
        // class.
        editor.putBoolean(settingKey, value);
        editor.commit();
    }

}
