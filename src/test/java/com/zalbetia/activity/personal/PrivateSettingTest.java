/*
 * Checks the privacy settings screen against the StubServer. The screen starts from the values in
 * the login reply. Changing who may send messages through the dialog and switching off Wi-Fi
 * finding are each stored on the server. While offline, the Wi-Fi switch returns to its confirmed
 * value and a no-connection toast appears. Finally a value changed directly on the server shows up
 * after the app reconnects and the screen is reopened.
 */
package com.zalbetia.activity.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.imchat.AppHarness;
import com.imchat.R;
import com.zalbetia.activity.SettingActivity;
import com.zalbetia.contacts.MoreFragment;
import com.zalbetia.util.AppState;
import com.zalbetia.view.CustomSwitch;

import stubserver.Conn;
import stubserver.StubServer;

/** Privacy settings: who may message me (PrivacyDialog), find me via Wi-Fi, passcode summary. */
@RunWith(RobolectricTestRunner.class)
public class PrivateSettingTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void changePrivacy() throws Exception {
        Activity home = AppHarness.loginToHome("912350001", "secret1", "Ann");
        final int me = AppState.myUserId;
        AppHarness.fragment(home, MoreFragment.class).getView().findViewById(R.id.btn_setting).performClick();
        SettingActivity settings = AppHarness.next(SettingActivity.class, 5000);
        settings.findViewById(R.id.v_privacy_setting).performClick();
        final PrivateSettingActivity privacy = AppHarness.next(PrivateSettingActivity.class, 5000);

        // what the login reply said: everyone may message me, Wi-Fi finding allowed; no passcode set
        final TextView summary = (TextView) privacy.findViewById(R.id.tv_msg_privacy_sum);
        assertEquals(privacy.getString(R.string.everyone), summary.getText().toString());
        // The Wi-Fi switch starts on and the passcode row asks for a passcode, matching a fresh
        // account.
        final CustomSwitch wifi = (CustomSwitch) privacy.findViewById(R.id.sw_public_wifi);
        assertTrue(wifi.getIsCheck());
        assertEquals(privacy.getString(R.string.set_your_passcode),
                ((TextView) privacy.findViewById(R.id.tv_set_passcode)).getText().toString());

        // friends only, through the dialog
        privacy.findViewById(R.id.v_allow_message).performClick();
        // The summary changes as soon as the friends-only row is tapped, before the server has
        // answered.
        ShadowDialog.getLatestDialog().findViewById(R.id.v_friends_only).performClick();
        assertEquals(privacy.getString(R.string.only_friend), summary.getText().toString());
        AppHarness.idleUntil("message privacy confirmed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return AppState.callState == 2;
            }
        });
        // Friends only is stored on the server as 2.
        assertEquals(2, (int) server.store.user(me).privacy.get("privacyReceiveMessage"));
        assertEquals(privacy.getString(R.string.change_privacy_message_successfully), ShadowToast.getTextOfLatestToast());

        // no longer findable via Wi-Fi
        wifi.performClick();
        AppHarness.idleUntil("wifi privacy confirmed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !AppState.soundEnabled;
            }
        });
        // Switching Wi-Fi finding off stores 0 on the server.
        assertEquals(0, (int) server.store.user(me).privacy.get("privacyAllowFindWifi"));

        // offline: the switch snaps back to the confirmed value and nothing is sent
        ConnectivityManager cm = (ConnectivityManager) privacy.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        wifi.performClick();
        // The switch stays at the confirmed value of off.
        assertFalse(wifi.getIsCheck());
        assertEquals(privacy.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        // the flag is the server's, read again at each login: changed elsewhere, seen after a reconnect
        server.store.user(me).privacy.put("privacyAllowFindWifi", 1);
        final Conn dropped = server.store.user(me).account;
        // Closing the user's connection on the server side makes the app log in again.
        dropped.close();
        AppHarness.idleUntil("logged in again", 20000, new Callable<Boolean>() {
            public Boolean call() {
                // A new account connection on the server marks the app's second login.
                return server.store.user(me).account != dropped && AppState.soundEnabled;
            }
        });
        // SettingActivity is still open, so tapping its row opens a fresh PrivateSettingActivity.
        settings.findViewById(R.id.v_privacy_setting).performClick();
        PrivateSettingActivity again = AppHarness.next(PrivateSettingActivity.class, 5000);
        // The reopened screen shows the server's new value of 1 as on.
        assertTrue(((CustomSwitch) again.findViewById(R.id.sw_public_wifi)).getIsCheck());
    }
}
