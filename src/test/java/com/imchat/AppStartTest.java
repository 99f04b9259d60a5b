/*
 * Runs the app from its manifest against the shared StubServer in two name-ordered tests. firstRun
 * walks from the launcher to EnterPhone and prints each screen's texts. storedLogin seeds saved
 * credentials so the launcher goes straight to Home, then drops the chat connection and waits for
 * the reconnect. Both use the one server from AppHarness, and the fixed method order puts firstRun
 * before storedLogin.
 */
package com.imchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zalbetia.activity.EnterPhoneActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.IntroduceActivity;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.net.KeepAliveThread;
import com.zalbetia.util2.CommonUtil;
import com.seldenia.SeldeNiaSdk;

import stubserver.Conn;
import stubserver.Store;
import stubserver.StubServer;

/**
 * The program's start: the app from its manifest (CusApplication, then the launcher) against the
 * stand-in server. firstRun is the README's start command: it prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        // Taken once per class; the same instance serves every test in this JVM.
        server = AppHarness.server();
    }

    @Test
    public void firstRun() throws Exception {
        Activity splash = AppHarness.launch();
        System.out.println("screen: " + splash.getClass().getName() + " " + AppHarness.texts(splash));
        Activity intro = AppHarness.next(IntroduceActivity.class, 5000);
        System.out.println("screen: " + intro.getClass().getName() + " " + AppHarness.texts(intro));
        intro.findViewById(R.id.btn_skip).performClick();
        final EnterPhoneActivity enter = AppHarness.next(EnterPhoneActivity.class, 5000);
        AppHarness.idleUntil("country code shown", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return enter.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE).getString("countryCode", null) != null;
            }
        });
        List<String> texts = AppHarness.texts(enter);
        System.out.println("screen: " + enter.getClass().getName() + " " + texts);
        // Prints the first colon-separated field of the app's server setting and the three ports,
        // so the run shows where the app connects.
        System.out.println("stub server: " + server.getSetting().split(":", 5)[0] + " account " + server.getAccountPort()
                + ", chat " + server.getChatPort() + ", http " + server.getHttpPort());
        // The message is the full text list, so a failure shows what EnterPhone displayed.
        assertTrue(texts.toString(), texts.contains("Continue") && texts.contains("I agree to the terms and conditions"));
    }

    @Test
    public void storedLogin() throws Exception {
        // a login stored by an earlier run: the user id, the login number and the hashed password
        int id = server.createUser("15550001111", CommonUtil.md5("secret1"), "Ann Stored");
        // These are the keys the app reads for a saved login; commit writes synchronously, so they
        // are in place before onCreate runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE).edit()
                .putBoolean("com.bchat.login", true).putInt("com.bchat.userid", id)
                .putString("com.bchat.phone_number_extra", "15550001111")
                .putString("com.bchat.password", CommonUtil.md5("secret1")).commit();
        // Robolectric made the app before the test could store anything: the process starts
        // again (CusApplication.onCreate reads the stored login), then the launcher opens
        RuntimeEnvironment.getApplication().onCreate();
        AppHarness.launch();
        // The launcher opens Home directly, without Intro or EnterPhone, because the login is
        // stored.
        final HomeActivity home = AppHarness.next(HomeActivity.class, 5000);
        // The server-side user record exposes its account and chat connections, which the wait
        // below checks.
        final Store.User ann = server.store.user(id);
        AppHarness.idleUntil("both sockets logged in", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return ConnectionManager.slaveConnected && SeldeNiaSdk.getInstance().isReady() && ann.account != null && ann.chat != null;
            }
        });
        List<String> texts = AppHarness.texts(home);
        System.out.println("screen: " + home.getClass().getName() + " " + texts);
        // The four tab titles come first in the window's text order.
        assertEquals(Arrays.asList("Chat", "Contacts", "Calls", "More"), texts.subList(0, 4));
        assertTrue(texts.contains("Ann Stored"));
        assertTrue(KeepAliveThread.getInstance().isAlive());

        // the chat connection drops: the chat part logs in again and Home hears of it
        final TextView banner = (TextView) home.findViewById(R.id.tv_no_connection);
        // The banner starts empty while connected.
        assertEquals("", banner.getText().toString());
        Conn chat = ann.chat;
        // Closing the server-side end of the chat connection makes the app see the drop.
        chat.close();
        AppHarness.idleUntil("connected", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return home.getString(R.string.connected).equals(banner.getText().toString());
            }
        });
        // A new, open connection object shows the app reconnected rather than the old one coming
        // back.
        assertTrue(ann.chat != chat && ann.chat.isOpen());
    }
}
