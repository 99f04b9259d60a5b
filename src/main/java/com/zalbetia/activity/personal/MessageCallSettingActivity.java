/*
 * Shows four on/off switches for new-message sound, vibration, preview and sent-message sound, and
 * keeps each one in the private "com.bchat.preference" SharedPreferences file under its own
 * com.bchat key. onCreate opens the preferences and one shared editor before anything else,
 * because both the initial switch states and every later write go through them. Each switch loads
 * its saved value with a default of true, so a key that was never written shows the switch
 * checked. A switch callback and onClick on a switch id both end in putBoolean plus commit on the
 * same key, so either route stores the same value.
 */
package com.zalbetia.activity.personal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.zalbetia.activity.BaseActivity;
import com.zalbetia.view.CustomSwitch;
import com.imchat.R;

public class MessageCallSettingActivity extends BaseActivity implements View.OnClickListener {
    
    private CustomSwitch newMsgSoundSwitch;
    private CustomSwitch newMsgVibrateSwitch;
    private CustomSwitch newMsgPreviewSwitch;
    private CustomSwitch sentMsgSoundSwitch;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_message_call);
        // Opened before initSwitches and setSwitchListeners, which both read it; the single editor
        // taken on the next line is kept for every later write instead of being created on each
        // click.
        preferences = getSharedPreferences("com.bchat.preference", MODE_PRIVATE);
        editor = preferences.edit();
        initActionBar();
        initSwitches();
        setSwitchListeners();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.setting_msg_call);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
    }

    private void initSwitches() {
        newMsgSoundSwitch = (CustomSwitch) findViewById(R.id.sw_new_msg_sound);
        // Default true: on a fresh install the switch starts checked until the user turns it off.
        newMsgSoundSwitch.setCheck(preferences.getBoolean("com.bchat.new_msg_sound", true));

        newMsgVibrateSwitch = (CustomSwitch) findViewById(R.id.sw_new_msg_vibrate);
        newMsgVibrateSwitch.setCheck(preferences.getBoolean("com.bchat.new_msg_vibrate", true));

        newMsgPreviewSwitch = (CustomSwitch) findViewById(R.id.sw_new_msg_preview);
        newMsgPreviewSwitch.setCheck(preferences.getBoolean("com.bchat.new_msg_preview", true));

        // Only looked up here; its checked state is loaded at the end of setSwitchListeners, under
        // the com.bchat.sent_msg_sound key.
        sentMsgSoundSwitch = (CustomSwitch) findViewById(R.id.sw_sent_msg_sound);
    }

    private void setSwitchListeners() {
        // new message sound switch
        newMsgSoundSwitch.setOnClickSwitch(new CustomSwitch.OnClickSwitchListener() {
            @Override
            public void onClickSwitch() {
                // getIsCheck is read inside the callback, so the stored value is the switch state
                // after the click; commit writes the change before returning.
                editor.putBoolean("com.bchat.new_msg_sound", newMsgSoundSwitch.getIsCheck());
                editor.commit();
            }
        });

        // new message vibrate switch
        newMsgVibrateSwitch.setOnClickSwitch(new CustomSwitch.OnClickSwitchListener() {
            @Override
            public void onClickSwitch() {
                editor.putBoolean("com.bchat.new_msg_vibrate", newMsgVibrateSwitch.getIsCheck());
                editor.commit();
            }
        });

        // new message preview switch
        newMsgPreviewSwitch.setOnClickSwitch(new CustomSwitch.OnClickSwitchListener() {
            @Override
            public void onClickSwitch() {
                editor.putBoolean("com.bchat.new_msg_preview", newMsgPreviewSwitch.getIsCheck());
                editor.commit();
            }
        });

        // sent message sound switch
        sentMsgSoundSwitch.setOnClickSwitch(new CustomSwitch.OnClickSwitchListener() {
            @Override
            public void onClickSwitch() {
                editor.putBoolean("com.bchat.sent_msg_sound", sentMsgSoundSwitch.getIsCheck());
                editor.commit();
            }
        });
        // Loaded after its listener is attached, with the same true default as the other three
        // switches.
        sentMsgSoundSwitch.setCheck(preferences.getBoolean("com.bchat.sent_msg_sound", true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home behaves like the back key and reports the item as handled; any other
                // item falls through to the superclass result.
                this.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Each case flips the switch with toggle and then stores the new state, so the view and
        // the preference stay equal; an id not listed does nothing.
        switch (v.getId()) {
            case R.id.sw_new_msg_sound:
                newMsgSoundSwitch.toggle();
                editor.putBoolean("com.bchat.new_msg_sound", newMsgSoundSwitch.getIsCheck());
                editor.commit();
                break;
            case R.id.sw_new_msg_vibrate:
                newMsgVibrateSwitch.toggle();
                editor.putBoolean("com.bchat.new_msg_vibrate", newMsgVibrateSwitch.getIsCheck());
                editor.commit();
                break;
            case R.id.sw_new_msg_preview:
                newMsgPreviewSwitch.toggle();
                editor.putBoolean("com.bchat.new_msg_preview", newMsgPreviewSwitch.getIsCheck());
                editor.commit();
                break;
            case R.id.sw_sent_msg_sound:
                sentMsgSoundSwitch.toggle();
                editor.putBoolean("com.bchat.sent_msg_sound", sentMsgSoundSwitch.getIsCheck());
                editor.commit();
                break;
            default:
                break;
        }
    }
}
