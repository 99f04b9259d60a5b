/*
 * Drives the privacy and passcode screen. onResume rebuilds the page each time it becomes visible:
 * passcode rows are enabled only when a four-character passcode is stored, and two PrivacySetting
 * objects are recreated from AppState.callState and AppState.soundEnabled, which hold the last
 * confirmed values. A user change, through the Wi-Fi switch or setMessagePrivacy, first edits
 * those objects and then queues a CHANGE_PRIVACY packet. AppState changes only when the receiver,
 * registered in onResume and removed in onPause, reports result_code 1. The auto-lock summary
 * comes from a stored time matched against fixed values.
 */
package com.zalbetia.activity.personal;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetia.activity.BaseActivity;
import com.zalbetia.database.model.PrivacySetting;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.view.CustomSwitch;
import com.zalbetia.view.dialog.PrivacyDialog;
import com.imchat.R;

public class PrivateSettingActivity extends BaseActivity {
    /**
     * Keys handed to the PrivacySetting objects; their getKey result names the field in the
     * CHANGE_PRIVACY packet.
     */
    private static String receiveMessageKey = "privacyReceiveMessage";
    private static String allowFindWifiKey = "privacyAllowFindWifi";

    private View lockView;
    private View removePasscodeView;
    private View autoLockView;

    private TextView msgPrivacySummary;
    private CustomSwitch publicWifiSwitch;

    /**
     * Pending values: edited before a request is sent, compared with AppState when the reply
     * arrives, and rebuilt on every onResume.
     */
    private PrivacySetting receiveMessagePrivacy;
    private PrivacySetting findWifiPrivacy;

    private TextView setPasscodeText;
    private TextView removePasscodeText;
    private TextView autoLockText;
    private TextView autoLockSummaryText;
    private BroadcastReceiver settingReceiver;

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_setting);
        preferences = getSharedPreferences("com.bchat.preference", MODE_PRIVATE);
        initActionBar();
        initViews();
        setSwitchListeners();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.privacy_setting);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    private void initViews() {
        lockView = findViewById(R.id.v_lock);
        removePasscodeView = findViewById(R.id.v_remove_passcode);
        autoLockView = findViewById(R.id.v_auto_lock);
        publicWifiSwitch = (CustomSwitch) findViewById(R.id.sw_public_wifi);
        View allowMessageView = findViewById(R.id.v_allow_message);

        // text views
        removePasscodeText = (TextView) findViewById(R.id.tv_remove_passcode);
        setPasscodeText = (TextView) findViewById(R.id.tv_set_passcode);
        autoLockText = (TextView) findViewById(R.id.tv_auto_lock);
        autoLockSummaryText = (TextView) findViewById(R.id.tv_auto_lock_sum);

        // The activity itself is the listener; its onClick opens the PrivacyDialog for this row.
        allowMessageView.setOnClickListener(this);
    }

    private void setSwitchListeners() {
        // Send packet to change setting; the result arrives in settingReceiver
        publicWifiSwitch.setOnClickSwitch(new CustomSwitch.OnClickSwitchListener() {
            @Override
            public void onClickSwitch() {
                // Offline, the switch is reset to the last confirmed value in
                // AppState.soundEnabled and nothing is sent.
                if (SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
                    // getIsCheck already holds the new state here: checked maps to value 1 with
                    // the allow label, unchecked to 0 with the not-allow label.
                    if (publicWifiSwitch.getIsCheck()) {
                        findWifiPrivacy.setValue(1);
                        findWifiPrivacy.setLabel(getString(R.string.allow));
                    } else {
                        findWifiPrivacy.setValue(0);
                        findWifiPrivacy.setLabel(getString(R.string.not_allow));
                    }
                    // The progress stays shown until the receiver gets the server's answer.
                    showProgressById(R.string.loading);
                    sendPrivacyChange(findWifiPrivacy.getKey(), findWifiPrivacy.getValue());
                } else {
                    publicWifiSwitch.setCheck(AppState.soundEnabled);
                    Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request code 999 clears the passcode; the empty string fails the
        // length-four check in onResume, which runs after this when the screen comes back, so the
        // passcode rows are disabled.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("com.bchat.passcode", "");
                editor.commit();
                SeldeNiaUtils.showCenteredToast(this, getString(R.string.remove_pin_successfully));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // passcode settings
        if (preferences.getString("com.bchat.passcode", "").length() != 4) {
            // Reached when the stored passcode's length is not exactly four, including the default
            // when the key is absent: the remove and auto-lock rows are disabled and greyed, and
            // the set-passcode label replaces the change label.
            removePasscodeView.setEnabled(false);
            autoLockView.setEnabled(false);
            removePasscodeText.setTextColor(getResources().getColor(R.color.gray));
            autoLockText.setTextColor(getResources().getColor(R.color.gray));
            autoLockSummaryText.setVisibility(View.GONE);
            setPasscodeText.setText(getString(R.string.set_your_passcode));
        } else {
            removePasscodeView.setEnabled(true);
            autoLockView.setEnabled(true);
            removePasscodeText.setTextColor(getResources().getColor(R.color.black));
            autoLockText.setTextColor(getResources().getColor(R.color.black));
            autoLockSummaryText.setVisibility(View.VISIBLE);
            setPasscodeText.setText(getString(R.string.change_your_pin));
        }

        // privacy settings
        msgPrivacySummary = (TextView) findViewById(R.id.tv_msg_privacy_sum);
        // Only 0 and 2 are handled; for any other callState neither branch runs and
        // receiveMessagePrivacy keeps whatever it held before.
        if (AppState.callState == 0) {
            msgPrivacySummary.setText(R.string.everyone);
            receiveMessagePrivacy = new PrivacySetting(0,
                    getString(R.string.everyone), receiveMessageKey);
        } else if (AppState.callState == 2) {
            msgPrivacySummary.setText(R.string.only_friend);
            receiveMessagePrivacy = new PrivacySetting(2,
                    getString(R.string.everyone), receiveMessageKey);
        }
        // The switch and findWifiPrivacy both follow AppState.soundEnabled, so a change the server
        // never confirmed is dropped on the next resume.
        if (AppState.soundEnabled) {
            publicWifiSwitch.setCheck(true);
            findWifiPrivacy = new PrivacySetting(1,
                    getString(R.string.allow), allowFindWifiKey);
        } else {
            publicWifiSwitch.setCheck(false);
            findWifiPrivacy = new PrivacySetting(0,
                    getString(R.string.not_allow), allowFindWifiKey);
        }
        refreshAutoLockSummary();
        // Registered on every resume and removed in onPause, so replies are handled only while
        // this screen is in the foreground.
        registerSettingReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSettingReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home finishes the activity directly instead of going through onBackPressed.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View clickView) {
        switch (clickView.getId()) {
            case R.id.v_allow_message:
                new PrivacyDialog(this, receiveMessagePrivacy.getValue()).show();
                break;
            default:
                break;
        }
    }

    private void sendPrivacyChange(String settingKey, int settingValue) {
        Packet packet = new Packet(PacketType.CHANGE_PRIVACY);
        packet.putValue(settingKey, settingValue);
        PacketSender.getInstance().enqueue(packet);
    }

    private void registerSettingReceiver() {
        IntentFilter iFilter = new IntentFilter(NotifyAction.CHANGE_PRIVACY.getActionName());
        settingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing result_code defaults to 0 and is treated as failure.
                int resultCode = intent.getIntExtra("result_code", 0);
                hideProgress();
                if (resultCode == 1) {
                    // One reply can serve either setting: each pending value is compared with
                    // AppState, and only a differing one is committed and toasted. Example:
                    // callState 0, the dialog picks 2, the reply has code 1, so callState becomes
                    // 2 and the message toast shows.
                    if (AppState.callState != receiveMessagePrivacy.getValue()) {
                        AppState.callState = receiveMessagePrivacy.getValue();
                        SeldeNiaUtils.showCenteredToast(PrivateSettingActivity.this,
                                getString(R.string.change_privacy_message_successfully));
                    }
                    // These two Wi-Fi checks exclude each other, so at most one Wi-Fi toast comes
                    // from a single reply.
                    if (findWifiPrivacy.getValue() == 1
                            && !AppState.soundEnabled) {
                        AppState.soundEnabled = true;
                        SeldeNiaUtils.showCenteredToast(PrivateSettingActivity.this,
                                getString(R.string.change_privacy_wifi_successfully));
                    }
                    if (findWifiPrivacy.getValue() == 0
                            && AppState.soundEnabled) {
                        AppState.soundEnabled = false;
                        SeldeNiaUtils.showCenteredToast(PrivateSettingActivity.this,
                                getString(R.string.change_privacy_wifi_successfully));
                    }
                } else {
                    // On failure AppState is left alone; the pending objects and the switch keep
                    // the requested values until the next onResume rebuilds them.
                    SeldeNiaUtils.showCenteredToast(PrivateSettingActivity.this,
                            getString(R.string.change_privacy_fail));
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(settingReceiver, iFilter);
    }

    private void unregisterSettingReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingReceiver);
    }

    /**
     * change message privacy.
     *
     * @param privacyAllowMsg the privacy allow msg
     */
    public void setMessagePrivacy(int privacyAllowMsg) {
        try {
            if (SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
                // The pending value and summary change before the server answers, while
                // AppState.callState follows only on result_code 1; a value other than 0 or 2 is
                // still sent but leaves the summary text as it was.
                receiveMessagePrivacy.setValue(privacyAllowMsg);
                if (privacyAllowMsg == 0) {
                    msgPrivacySummary.setText(R.string.everyone);
                } else if (privacyAllowMsg == 2) {
                    msgPrivacySummary.setText(R.string.only_friend);
                }
                showProgressById(R.string.loading);
                sendPrivacyChange(receiveMessagePrivacy.getKey(), receiveMessagePrivacy.getValue());
            } else {
                Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception thrown while updating or sending is printed and reported with the same
            // failure toast the receiver uses.
            e.printStackTrace();
            SeldeNiaUtils.showCenteredToast(this, getString(R.string.change_privacy_fail));
        }
    }

    private void refreshAutoLockSummary() {
        // Read from AppState.prefs, not from this activity's preferences field; with no stored
        // value the default 60000 selects the one-minute summary.
        long Time = AppState.prefs.getLong("com.bchat.passcode_time",
                60000L);
        // Only an exact match with one of these six values sets the text; any other value leaves
        // the summary as it was.
        if (Time == 1000000000L) {
            autoLockSummaryText.setText(R.string.auto_lock_sum_never);
        } else if (Time == 0) {
            autoLockSummaryText.setText(R.string.auto_lock_sum_now);
        } else if (Time == 30000L) {
            autoLockSummaryText.setText(R.string.auto_lock_sum_thirty);
        } else if (Time == 60000L) {
            autoLockSummaryText.setText(R.string.auto_lock_sum_one_minute);
        } else if (Time == 300000L) {
            autoLockSummaryText.setText(R.string.auto_lock_sum_five_minute);
        } else if (Time == 900000L) {
            autoLockSummaryText.setText(R.string.auto_lock_sum_fiffteen_minute);
        }

    }

}
