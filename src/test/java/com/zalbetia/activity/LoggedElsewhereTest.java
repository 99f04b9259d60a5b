/*
 * Checks two server-driven events on a logged-in session. First the server tells the app to move;
 * the app must drop its old account connection, open a new one and log in again, and the slave
 * connection must come back. Then a second client logs in to the same account over a raw socket;
 * the app must show the logged-in-elsewhere dialog, close its connection and not reconnect, and
 * confirming the dialog clears the login preferences and returns to EnterPhoneActivity.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.imchat.AppHarness;
import com.imchat.R;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.util2.CommonUtil;

import stubserver.Conn;
import stubserver.Json;
import stubserver.StubServer;
import stubserver.Store;

/**
 * The server moves the app (CHANGE_SERVER_TO: it reconnects and logs in again), then the same
 * account logs in on another device (ERROR_LOGGED_OTHER_CHANNEL: the forced-logout dialog, no
 * reconnect, back to the start).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggedElsewhereTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void serverMoveThenLoggedInElsewhere() throws Exception {
        final Activity home = AppHarness.loginToHome("5550009999", "jack999", "Jack Moved");
        // The store keys Jack by the number with a leading 1, while the app is logged in with the
        // bare number.
        final Store.User jack = server.store.byPhone("15550009999");
        // The first connection is kept so the reconnect can be told apart by object identity.
        final Conn first = jack.account;

        server.changeServer(jack.id);
        AppHarness.idleUntil("logged in again", 20000, new Callable<Boolean>() {
            public Boolean call() {
                // All three must hold: a new connection object, one that exists, and the slave
                // flag set again.
                return jack.account != first && jack.account != null && ConnectionManager.slaveConnected;
            }
        });
        assertFalse(first.isOpen());
        final Conn second = jack.account;

        // the same account on another device
        Conn other = new Conn(new Socket(server.getHost(), server.getAccountPort()), "EM", new Conn.Handler() {
            public void onFrame(Conn c, int code, byte[] payload) {
            }

            public void onClose(Conn c) {
            }
        });
        // The connection reads on its own thread; send works on it once that loop is running.
        new Thread(other).start();
        // Frame 0x02 with the same username and password hash the app uses, so the server sees a
        // second login to Jack's account.
        other.send(0x02, Json.of("username", "15550009999", "password", CommonUtil.md5("jack999")));
        AppHarness.idleUntil("forced-logout dialog", 15000, new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The dialog is matched by its content text, so other dialogs that may be latest
                // meanwhile don't satisfy the wait.
                return d != null && d.isShowing() && d.findViewById(R.id.tv_content) != null
                        && home.getString(R.string.login_other_device).equals(((TextView) d.findViewById(R.id.tv_content)).getText().toString());
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The back key must not dismiss the forced-logout dialog; the user can only confirm it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Two seconds of main-looper time give any reconnect attempt room to happen before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(second.isOpen());
        // the other device keeps the session: the app did not log in again
        assertNotSame(second, jack.account);
        assertTrue(jack.account.isOpen());
        assertFalse(ConnectionManager.slaveConnected);

        // Confirming is what clears the login state and routes back to phone entry.
        dialog.findViewById(R.id.btn_positive).performClick();
        AppHarness.next(EnterPhoneActivity.class, 5000);
        SharedPreferences prefs = home.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("com.bchat.login", false));
        assertEquals(0, prefs.getInt("com.bchat.userid", 0));
        other.close();
    }
}
