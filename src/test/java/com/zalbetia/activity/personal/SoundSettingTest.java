/*
 * Drives the settings screens of a logged-in user through Robolectric and checks their effect on
 * the next notification the app posts. The test first turns the new-message sound off and confirms
 * that a friend request notification carries no sound. It then picks the one extra sound served by
 * the nested Sounds provider and checks three things: the sound is stored on the profile, it is
 * marked when the dialog reopens, and it is the sound of the following notification.
 * nextNotification waits for a notification newer than the one it returned last and keeps that one
 * in a field, so its calls must follow the order in which notifications arrive.
 */
package com.zalbetia.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.imchat.R;
import com.zalbetia.activity.SettingActivity;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.database.helper.ContactDao;
import com.zalbetia.database.model.Ringtone;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;
import com.zalbetia.view.CustomSwitch;

import stubserver.Json;
import stubserver.StubServer;

/** Message sound switch and the chosen notification sound, as the next notification plays them. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingTest {
    /**
     * Set once before the test runs; Peer.login uses it to create and connect the other users.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void chosenSoundIsPlayed() throws Exception {
        final Activity home = AppHarness.loginToHome("912370001", "secret1", "Ann");
        // The logged-in user's id, read after login; the friend requests and the profile lookups
        // below use it.
        final int me = AppState.myUserId;
        // one system notification sound besides the app's own
        Robolectric.buildContentProvider(Sounds.class).create("media");
        // Gives every data source a 1000 ms clip with no preparation delay, so the sound dialog's
        // preview player can be prepared and played under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0); // the preview plays
            }
        });
        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.btn_setting).performClick();
        SettingActivity settings = AppHarness.next(SettingActivity.class, 5000);
        // the settings screen covers home, which pauses
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);

        // new-message sound off: a friend request notifies without a sound
        settings.findViewById(R.id.v_msg_call_setting).performClick();
        MessageCallSettingActivity msgCall = AppHarness.next(MessageCallSettingActivity.class, 5000);
        CustomSwitch soundSwitch = (CustomSwitch) msgCall.findViewById(R.id.sw_new_msg_sound);
        // One click turns the sound off. The preference is read with a default of true, so the
        // assertion fails if nothing was written.
        soundSwitch.performClick();
        assertFalse(msgCall.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE)
                .getBoolean("com.bchat.new_msg_sound", true));
        Peer bob = Peer.login(server, AppHarness.dialCode(home) + "912370002", CommonUtil.md5("pw"), "Bob");
        bob.account.send(0x3d, Json.of("to", me, "toUsername", "", "content", ""));
        assertNull(nextNotification(home).sound);
        // Turns the sound back on, which the final notification check needs; without it that
        // notification would again have no sound.
        soundSwitch.performClick();

        // the chosen sound is stored on the own profile and shown as the summary
        settings.findViewById(R.id.v_sound).performClick();
        SoundSettingActivity sound = AppHarness.next(SoundSettingActivity.class, 5000);
        sound.findViewById(R.id.btn_notify_sound).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_ringtone);
        // Two rows: the app's own sound at position 0 and the single Chime row from Sounds at
        // position 1.
        assertEquals(2, list.getAdapter().getCount());
        // Selects position 1, the Chime row, with id 1.
        list.performItemClick(null, 1, 1);
        // The choice takes effect on OK, after which the summary shows the chosen title.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("Chime", ((TextView) sound.findViewById(R.id.tv_notify_sound)).getText().toString());
        // Expected stored value: the internal audio URI followed by the row's _id, so "/7" for the
        // Chime row that Sounds returns.
        String chime = MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/7";
        assertEquals(chime, ContactDao.getInstance(sound).getProfile(me).getNotifySound());
        // reopened, the dialog marks the stored choice
        sound.findViewById(R.id.btn_notify_sound).performClick();
        list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_ringtone);
        // Position 0 unchecked and position 1 checked shows the reopened dialog reads the value
        // stored on the profile.
        assertFalse(((Ringtone) list.getAdapter().getItem(0)).isChecked());
        assertTrue(((Ringtone) list.getAdapter().getItem(1)).isChecked());
        ShadowDialog.getLatestDialog().dismiss();

        // the next notification plays it
        Thread.sleep(1100);
        Peer carol = Peer.login(server, AppHarness.dialCode(home) + "912370003", CommonUtil.md5("pw"), "Carol");
        carol.account.send(0x3d, Json.of("to", me, "toUsername", "", "content", ""));
        // String.valueOf turns the notification's sound Uri into text so it can be compared with
        // the stored string.
        assertEquals(chime, String.valueOf(nextNotification(home).sound));

        // the call sound button opens the call ringtone list; the choice is stored on the profile
        sound.findViewById(R.id.btn_message_sound).performClick();
        list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_ringtone);
        list.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(chime, ContactDao.getInstance(sound).getProfile(me).getMessageSound());
    }

    /**
     * The notification nextNotification returned last; it is null until the first call, so the
     * first call accepts any notification.
     */
    private Notification last;

    /**
     * Polls for the notification posted with id -1 until it exists and is a different object from
     * the previous one, then remembers and returns it. The poll has a 10000 ms limit passed to
     * AppHarness.idleUntil.
     */
    private Notification nextNotification(Activity a) {
        final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification before = last;
        AppHarness.idleUntil("notification", 10000, new Callable<Boolean>() {
            public Boolean call() {
                Notification n = shadowOf(nm).getNotification(-1);
                // Identity comparison: a notification reposted under the same id is a new object,
                // so it counts as new.
                return n != null && n != before;
            }
        });
        return last = shadowOf(nm).getNotification(-1);
    }

    /** The media provider, listing one internal sound. */
    public static class Sounds extends ContentProvider {
        /**
         * Registered under the media authority. Every query gets a cursor with the four columns,
         * and only the internal audio URI adds the single row with _id 7 and title Chime; any
         * other URI gets an empty cursor.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "uri", "title_key"});
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI))
                c.addRow(new Object[] {7, "Chime", MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(), "chime"});
            return c;
        }
        /**
         * The remaining methods do nothing, since the test only queries this provider.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
