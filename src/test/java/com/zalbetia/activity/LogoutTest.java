/*
 * Walks through logout from SettingActivity against the stub server. A helper opens the logout
 * dialog, checks its text and presses the given button. The test first cancels, and the login flag
 * and the server-side account socket must survive. It then blanks the server password, so
 * confirming forces CreatePasswordActivity, and the new password must reach the server as its md5
 * hash. A third confirm must land on EnterPhoneActivity with home finishing, its receivers gone,
 * preferences and user id cleared, the contact deleted and every connection closed.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.R;
import com.seldenia.SeldeNiaSdk;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util2.CommonUtil;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Log out from SettingActivity: cancelled once; an account without a password must create
 * one first; then local data wiped, both sockets closed, back to EnterPhoneActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    /**
     * The latest dialog is read without idling, so the click must show the confirmation dialog at
     * once; its text is checked before the button is pressed.
     */
    private static Dialog confirmLogout(Activity setting, int button) {
        setting.findViewById(R.id.v_logout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(R.string.logout_confirm), ((TextView) d.findViewById(R.id.tv_content)).getText().toString());
        d.findViewById(button).performClick();
        return d;
    }

    @Test
    public void logOut() throws Exception {
        Activity home = AppHarness.loginToHome("5550007777", "gina777", "Gina Out");
        final Store.User gina = server.store.byPhone("15550007777");
        // The login flag and user id checked below live in this preference file.
        final SharedPreferences prefs = home.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
        home.findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = AppHarness.next(SettingActivity.class, 5000);

        confirmLogout(setting, R.id.btn_negative);
        // Advances the main looper by one second, so any delayed logout work would already have
        // run after the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(prefs.getBoolean("com.bchat.login", false));
        assertTrue(gina.account.isOpen());

        // an account made by SMS only: a password must be made before logging out
        synchronized (server.store) {
            // An empty server password stands for an account made by SMS only. The store is locked
            // because server threads also use it.
            gina.password = "";
        }
        confirmLogout(setting, R.id.btn_positive);
        // The wait looks for a dialog with btn_ok, which tells the password prompt apart from the
        // confirm dialog with positive and negative buttons.
        AppHarness.idleUntil("create password first", 15000, new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d.isShowing() && d.findViewById(R.id.btn_ok) != null;
            }
        });
        assertEquals(setting.getString(R.string.require_create_password),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        final CreatePasswordActivity create = AppHarness.next(CreatePasswordActivity.class, 5000);
        ((EditText) create.findViewById(R.id.et_new_pass)).setText("gina888");
        ((EditText) create.findViewById(R.id.et_renew_pass)).setText("gina888");
        create.findViewById(R.id.btn_save).performClick();
        AppHarness.idleUntil("password created", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        });
        // The server keeps the md5 of the new password, and the app must still be logged in
        // afterwards.
        assertEquals(CommonUtil.md5("gina888"), gina.password);
        assertTrue(prefs.getBoolean("com.bchat.login", false));

        // Confirming again now goes ahead, because the account has a password.
        confirmLogout(setting, R.id.btn_positive);
        AppHarness.next(EnterPhoneActivity.class, 15000);
        assertTrue(home.isFinishing());
        // the destroyed home screen leaves no receiver behind
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse("home's network receiver", w.getBroadcastReceiver().getClass().getEnclosingClass() == HomeActivity.class);
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so this
        // proves the home screen's auth receiver was unregistered.
        assertFalse("home's auth receiver", LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(NotifyAction.AUTHENDICATE.getActionName())));
        assertFalse(prefs.getBoolean("com.bchat.login", false));
        // Logout must reset both the stored user id and AppState.myUserId to 0 and delete the
        // user's own contact row.
        assertEquals(0, prefs.getInt("com.bchat.userid", 0));
        assertEquals(0, AppState.myUserId);
        assertNull(AppState.dbHelper.getContact(gina.id));
        // The sockets close asynchronously, so this is polled: the server's view of gina, the
        // client's slave connection and the SDK login state.
        AppHarness.idleUntil("both sockets closed", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return !gina.online() && !ConnectionManager.slaveConnected && !SeldeNiaSdk.getInstance().isLoggedIn();
            }
        });
    }
}
