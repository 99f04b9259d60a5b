/*
 * Runs one end-to-end scenario under Robolectric against the shared StubServer. Ann signs in
 * through the app, Bob logs in as a Peer, and the server makes them friends. The test then drives
 * push registration, a socket message and two group pushes. Each time it idles the app until the
 * server store, the preferences or the NotificationManager shadow shows the expected result.
 * Notifications are looked up by text, so every message uses a distinct string.
 */
package com.seldenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.activity.ChatActivity;
import com.seldenia.activity.ChatGroupActivity;
import com.seldenia.util.AppState;
import com.zalbetia.service.MyGcmListenerService;

import stubserver.Conn;
import stubserver.Json;
import stubserver.StubServer;

/**
 * After the chat login the push token is registered with the server; a message from the
 * socket and a group message from a push each raise a notification whose tap opens that chat;
 * the push is reported delivered; a push about one's own message is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        // One server is shared by all test classes through AppHarness.server().
        server = AppHarness.server();
    }

    @Test
    public void socketAndPushNotifications() throws Exception {
        AppHarness.loginToHome("977000001", "secret1", "Ann");
        final Peer bob = Peer.login(server, "977000002", "pw", "Bob");
        server.makeFriends(AppState.myUserId, bob.userId);

        // Push registration: the service the login started registers the token.
        Intent started;
        // The empty loop body drains started services until the registration service appears. If
        // it never appears, started ends as null and the assert below fails.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !RegistrationIntentService.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull("registration started", started);
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        AppHarness.idleUntil("token stored by the server", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Both sides must agree before moving on: the server holds a non-empty token, and
                // the app has set its registered flag.
                return server.store.user(AppState.myUserId).pushToken.length() > 0
                        && AppState.prefs.getBoolean("com.seldenia.gcm.appserver.registered", false);
            }
        });

        // From the socket: Bob's text; the notification opens the chat with Bob.
        bob.chat.send(0x04, Conn.bin(3, AppState.myUserId, "lunch?"));
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppHarness.idleUntil("notification for Bob's text", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return find(nm, "lunch?") != null;
            }
        });
        // getSavedIntent unwraps the intent the notification's PendingIntent was made from.
        Intent open = shadowOf(find(nm, "lunch?").contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bob.userId, open.getIntExtra("userId", 0));

        // From a push: a group message; delivery is reported, the notification opens the group.
        int groupId = bob.makeGroup(AppState.myUserId, "Pals");
        // Waiting for the creation notice means the app knows the group before the pushes below
        // refer to its id.
        AppHarness.idleUntil("the group's creation notice", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return find(nm, "created the group") != null;
            }
        });
        // The service is built directly and onMessageReceived is called by hand, as an incoming
        // push would call it.
        MyGcmListenerService gcm = Robolectric.buildService(MyGcmListenerService.class).create().get();
        // This push names Ann herself as the sender, with msgId 40.
        Bundle own = push(AppState.myUserId, 40, groupId, "my own words");
        gcm.onMessageReceived("sender", own);
        gcm.onMessageReceived("sender", push(bob.userId, 41, groupId, "see you all"));
        // Bob's chat socket must receive a 0x4a frame carrying the pushed msgId 41.
        assertEquals(41, Json.i(bob.awaitJson(bob.chat, 0x4a, 10000), "msgId", 0));
        // Idling first lets anything posted while handling the pushes appear before the negative
        // check below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("own message not notified", find(nm, "my own words") == null);
        Notification n = find(nm, "see you all");
        assertNotNull(n);
        Intent group = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatGroupActivity.class.getName(), group.getComponent().getClassName());
        // For a group, the group's id travels in the "userId" extra.
        assertEquals(groupId, group.getIntExtra("userId", 0));
    }

    /**
     * Every field is a string except "type", which is an int.
     */
    static Bundle push(int from, int msgId, int groupId, String text) {
        Bundle b = new Bundle();
        b.putString("pushFromId", String.valueOf(from));
        b.putString("pushMsgId", String.valueOf(msgId));
        b.putString("group", String.valueOf(groupId));
        b.putString("pushPacketType", String.valueOf(0x92));
        b.putString("pushMessage", text);
        b.putInt("type", 0);
        b.putString("pushFrom", "Bob");
        b.putString("groupName", "Pals");
        return b;
    }

    /**
     * Matches a substring of either EXTRA_TEXT or EXTRA_BIG_TEXT and returns the first match, or
     * null.
     */
    static Notification find(NotificationManager nm, String text) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            CharSequence big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if ((t != null && t.toString().contains(text)) || (big != null && big.toString().contains(text))) return n;
        }
        return null;
    }
}
