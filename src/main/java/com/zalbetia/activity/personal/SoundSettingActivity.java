/*
 * Lets the user pick a call ringtone and a message ringtone through RingtoneDialog, and saves the
 * chosen URI on the profile for the id passed in the extras. onCreate loads that profile and fills
 * the summary with the title of its stored notify sound. Each dialog callback writes its URI into
 * the profile, inserting a new one when none was loaded and updating it otherwise, and then makes
 * that profile AppState.myProfile.
 */
package com.zalbetia.activity.personal;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetia.activity.BaseActivity;
import com.zalbetia.database.helper.ContactDao;
import com.zalbetia.database.model.UserProfile;
import com.zalbetia.util.AppState;
import com.zalbetia.view.dialog.RingtoneDialog;
import com.imchat.R;

/**
 * Chooses the notification and call sounds for the profile passed as "userId". The chosen URI is
 * stored on a UserProfile through ContactDao.
 */
public class SoundSettingActivity extends BaseActivity implements RingtoneDialog.OnRingtoneSelectedListener {

    /**
     * Stays 0 when the activity starts without extras, and Bundle.getInt also returns 0 for a
     * missing key; new profiles are then inserted for id 0.
     */
    private int userId = 0;

    private TextView soundSummaryText;

    private ContactDao soundDao;

    /**
     * Null until a profile is loaded or the first callback inserts one; after an insert, later
     * selections take the update path.
     */
    private UserProfile selectedSound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_setting);
        initActionBar();
        soundSummaryText = (TextView) findViewById(R.id.tv_notify_sound);
        soundDao = ContactDao.getInstance(this.getBaseContext());
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userId = bundle.getInt("userId");

            // A match with AppState.myUserId reuses the cached AppState.myProfile
            // instead of reading from the DAO.
            if (userId == AppState.myUserId) {
                selectedSound = AppState.myProfile;
            } else {
                selectedSound = soundDao.getProfile(userId);
            }

            // The summary is filled only from a stored notify sound; a profile holding only a call
            // ringtone leaves the layout's text.
            if (selectedSound != null && selectedSound.getNotifySound() != null) {
                String uri = getRingtoneTitle(selectedSound.getNotifySound());
                // Fallback text for a URI that is not among the device's notification sounds;
                // replaced by the title when one matches.
                soundSummaryText.setText("IMService");
                if (uri != null) {
                    soundSummaryText.setText(uri);
                }
            }
        }

        findViewById(R.id.btn_message_sound).setOnClickListener(this);
        findViewById(R.id.btn_notify_sound).setOnClickListener(this);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.sound);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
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
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_message_sound:
                // btn_message_sound opens the TYPE_CALL dialog and btn_notify_sound opens
                // TYPE_MESSAGE, with this activity passed as the selection listener.
                new RingtoneDialog(this, 0, RingtoneDialog.TYPE_CALL,
                        this).show();
                break;
            case R.id.btn_notify_sound:
                new RingtoneDialog(this, 0, RingtoneDialog.TYPE_MESSAGE,
                        this).show();
                break;
        }
    }

    @Override
    public void onCallRingtoneSelected(String uri) {
        // The toast is shown before the profile is written; unlike the message callback, the
        // summary text is not changed.
        Toast.makeText(getBaseContext(), getString(R.string.apply_sound_successfully),
                Toast.LENGTH_LONG).show();
        // With no loaded profile, a new one is inserted. Either way the profile becomes
        // AppState.myProfile.
        if (selectedSound == null) {
            selectedSound = new UserProfile();
            selectedSound.setUserId(userId);
            // The call ringtone goes into the messageSound field. The message ringtone goes into
            // notifySound, which onCreate reads back for the summary.
            selectedSound.setMessageSound(uri);
            soundDao.insertProfile(selectedSound);
            AppState.myProfile = selectedSound;

        } else {
            selectedSound.setMessageSound(uri);
            soundDao.updateProfile(selectedSound);
            AppState.myProfile = selectedSound;
        }
    }

    @Override
    public void onMessageRingtoneSelected(String uri) {
        Toast.makeText(getBaseContext(), getString(R.string.apply_sound_successfully),
                Toast.LENGTH_LONG).show();
        // The summary is refreshed at once from the new URI, with the same "IMService" fallback as
        // onCreate.
        String title = getRingtoneTitle(uri);
        soundSummaryText.setText("IMService");
        if (title != null) {
            soundSummaryText.setText(title);
        }
        if (selectedSound == null) {
            selectedSound = new UserProfile();
            selectedSound.setUserId(userId);
            selectedSound.setNotifySound(uri);
            soundDao.insertProfile(selectedSound);
            AppState.myProfile = selectedSound;
        } else {
            selectedSound.setNotifySound(uri);
            soundDao.updateProfile(selectedSound);
            AppState.myProfile = selectedSound;
        }
    }

    /**
     * Get ringtone title from ringtone uri.
     *
     * @param ringtoneUri uri
     * @return ringtone title
     */
    public String getRingtoneTitle(String ringtoneUri) {
        // Searches only TYPE_NOTIFICATION sounds, comparing each entry's URI string with the
        // argument; it returns the first matching title, or null when nothing matches, so a URI
        // from another sound category yields null.
        RingtoneManager rm = new RingtoneManager(this.getBaseContext());
        rm.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = rm.getCursor();
        while (cursor.moveToNext()) {
            String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri notificationUri = rm.getRingtoneUri(cursor.getPosition());
            if (notificationUri.toString().equals(ringtoneUri)) {
                // The cursor is closed before the matching title is returned.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return notificationTitle;
            }
        }
        return null;
    }
}
