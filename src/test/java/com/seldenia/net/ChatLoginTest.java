/*
 * Follows the chat login end to end through ChatHarness.openChat, then forces a reconnect by
 * closing the server's side of the chat socket. The first part checks readiness, the profile name
 * held by the server, and that the session token reached the prefs. The session id is saved so the
 * relogin can be measured against it. Typing while disconnected must reach the peer only after the
 * new login, and both the server and the prefs must then hold the next session id.
 */
package com.seldenia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.imchat.AppHarness;
import com.imchat.ChatHarness;
import com.imchat.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.activity.ChatActivity;
import com.seldenia.util.AppState;
import com.seldenia.util.PrefsHelper;

import stubserver.StubServer;

/**
 * The chat login, from the app's start: the sign-in through the app's screens logs in
 * both sockets (GET_NONCE, AUTHENTICATION_2_STEP, the AUTHENTICATION reply); the session is
 * stored; after the chat socket drops, the app logs in again and what it queued meanwhile goes
 * out after that login.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLoginTest {
    /**
     * Set once per class in startServer.
     */
    static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void loginThenRelogin() throws Exception {
        final ChatActivity chat = ChatHarness.openChat("5550001101", "15550001102", "Bob");
        assertTrue(SeldeNiaSdk.getInstance().isReady());
        assertTrue(ChatSocketManager.connected);
        assertEquals("Ann", server.store.user(AppState.myUserId).fullname);
        assertEquals(server.store.user(AppState.myUserId).sessionToken, PrefsHelper.getString("com.seldenia.session_token", null));
        // Saved before the drop; the relogin must raise it by exactly one.
        final int session = server.store.user(AppState.myUserId).sessionId;

        // the server drops the chat socket; the app notices and queues what it sends meanwhile
        server.store.user(AppState.myUserId).chat.close();
        AppHarness.idleUntil("chat socket down", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !ChatSocketManager.connected;
            }
        });
        ((android.widget.EditText) chat.findViewById(R.id.et_chat)).setText("h");
        // TYPING reaches the peer only from a logged-in socket: it went out after the new login
        assertEquals(AppState.myUserId, ((Number) ChatHarness.peer.awaitJson(ChatHarness.peer.chat, 0x8e, 20000).get("from")).intValue());
        AppHarness.idleUntil("logged in again", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return SeldeNiaSdk.getInstance().isReady() && ChatSocketManager.connected;
            }
        });
        // the app's home screen heard "connected" from the chat part
        assertEquals(ChatHarness.home.getString(R.string.connected),
                ((android.widget.TextView) ChatHarness.home.findViewById(R.id.tv_no_connection)).getText().toString());
        // For example, a session id of 5 before the drop must be 6 both on the server and in
        // PrefsHelper.
        assertEquals(session + 1, server.store.user(AppState.myUserId).sessionId);
        assertEquals(session + 1, PrefsHelper.getInt("com.seldenia.session_id", 0));
    }
}
