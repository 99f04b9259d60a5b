/*
 * Exercises SigninActivity against the StubServer: a too-short password keeps the button disabled,
 * a wrong one shows the server's error and stays on the screen, and the right one opens Home.
 * After a successful login it checks the stored preferences against the server record and
 * AppState, and checks that the keep-alive thread is running.
 */
package com.zalbetia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.imchat.AppHarness;
import com.imchat.R;
import com.zalbetia.net.KeepAliveThread;
import com.zalbetia.util.AppState;
import com.zalbetia.util2.CommonUtil;

import stubserver.StubServer;

/** Log in with phone and password (SigninActivity): a short one, a wrong one, then the right one. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void signInWithPassword() throws Exception {
        // AppHarness.toSignin leaves the app on SigninActivity for the local number 5550002222
        // with an account whose password is secret22.
        final SigninActivity signin = AppHarness.toSignin("5550002222", "secret22", "Bob Signin");
        EditText password = (EditText) signin.findViewById(R.id.et_password);
        final TextView error = (TextView) signin.findViewById(R.id.tv_error);

        password.setText("short");
        // A 5-character password keeps the button disabled, while the 8-character one below
        // enables it.
        assertFalse(signin.findViewById(R.id.btn_login).isEnabled());

        password.setText("secret23");
        signin.findViewById(R.id.btn_login).performClick();
        // The login reply arrives asynchronously, so the test waits until tv_error is shown with
        // text.
        AppHarness.idleUntil("the server's error", 15000, new Callable<Boolean>() {
            public Boolean call() {
                return error.isShown() && error.getText().length() > 0;
            }
        });
        assertEquals("Wrong phone number or password.", error.getText().toString());
        // A failed login keeps SigninActivity open for another try.
        assertFalse(signin.isFinishing());

        password.setText("secret22");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the button takes one tap per 500 ms
        // Without the 600 ms idle above, this tap would fall inside the window of the previous one
        // and be ignored.
        signin.findViewById(R.id.btn_login).performClick();
        Activity home = AppHarness.next(HomeActivity.class, 15000);
        assertTrue(signin.isFinishing());
        SharedPreferences prefs = home.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("com.bchat.login", false));
        // The stored number is the dial code plus the local number, here "1" + "5550002222".
        assertEquals("15550002222", prefs.getString("com.bchat.phone_number_extra", ""));
        // The password is kept in preferences as its MD5, not as typed.
        assertEquals(CommonUtil.md5("secret22"), prefs.getString("com.bchat.password", ""));
        assertEquals(server.store.byPhone("15550002222").id, prefs.getInt("com.bchat.userid", 0));
        // The stored id matches both the server record and AppState.myUserId.
        assertEquals(AppState.myUserId, prefs.getInt("com.bchat.userid", 0));
        // a first login keeps the connection checked as a stored one does
        assertTrue(KeepAliveThread.getInstance().isAlive());
        assertTrue(AppHarness.texts(home).contains("Bob Signin"));
    }
}
