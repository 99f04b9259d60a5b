/*
 * Runs a free voice call to a friend, and gives CallOutTest its login, status and call-log
 * helpers. loginWithFriend and openFriend bring the app to a friend's profile. frame waits for
 * Bob's next frame of a code while keeping the app's main looper running. waitStatus polls the
 * call screen's status text, and calls() renders the call rows of the messages table. The test
 * answers the invite with status, SDP and candidate frames, hangs up, then sees a busy peer and a
 * refusal after Bob blocks the caller.
 */
package com.seldenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.util.AppState;
import com.zalbetia.activity.FriendInfoActivity;

import stubserver.Json;
import stubserver.StubServer;

/** A free voice call from a friend's profile over the WebRTC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FreeVoiceCallTest {
    /**
     * The frame codes for the call invite, call data and call status, in both directions.
     */
    static final int INVITE = 0xba, DATA = 0xbb, STATUS = 0xbc;
    /**
     * Bob's SDP answer: one audio line on the loopback address.
     */
    static final String ANSWER = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "a=mid:audio\r\na=sendrecv\r\na=msid:ARDAMS_peer ARDAMSa0\r\n";
    /**
     * Built when the class loads. CallOutTest's use of these helpers loads it too.
     */
    static final StubServer server = AppHarness.server();

    /** Logs in and befriends the peer; returns the home screen. */
    public static Activity loginWithFriend(Peer bob) throws Exception {
        // the device plays every sound clip (Robolectric's media player needs to be told)
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports a duration of 1000 ms and no preparation delay, so
                // sound clips can play.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // The login is "911000" followed by Bob's id, which keeps it distinct for each peer.
        Activity home = AppHarness.loginToHome("911000" + bob.userId, "secret", "Me");
        // Friendship is made after login, so it reaches the running app.
        server.makeFriends(AppState.myUserId, bob.userId);
        return home;
    }

    /** Logs in, befriends the peer and opens the peer's profile from the contacts tab. */
    public static FriendInfoActivity openFriend(Peer bob) throws Exception {
        Activity home = loginWithFriend(bob);
        ((android.support.v4.view.ViewPager) home.findViewById(com.imchat.R.id.v_pager)).setCurrentItem(1);
        final ListView list = (ListView) home.findViewById(com.imchat.R.id.lv_contacts);
        AppHarness.idleUntil("friend listed", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // The list has a header row, so a count above 1 means at least one friend is
                // listed.
                return list.getCount() > 1;
            }
        });
        com.zalbetia.adapter.ContactSelectAdapter adapter = (com.zalbetia.adapter.ContactSelectAdapter)
                ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // List positions count the header, so friend index pos-1 sits at list position pos. If Bob
        // is the first friend, index 0 is clicked at position 1.
        int pos = 1;
        while (adapter.getContact(pos - 1).getUserId() != bob.userId) pos++;
        list.performItemClick(null, pos, pos);
        return AppHarness.next(FriendInfoActivity.class, 5000);
    }

    /** The peer's next chat frame with this code, idling the app's main looper meanwhile. */
    public static Map<String, Object> frame(Peer p, int code) throws Exception {
        // 15000 ms deadline for the whole wait.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper is idled before each attempt, so the app's queued work can run and
            // send the frame.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                return p.awaitJson(p.chat, code, 50);
            } catch (AssertionError e) {
                // A timeout inside awaitJson surfaces as AssertionError. It is retried until the
                // deadline and then rethrown.
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    public static String status(Activity a) {
        return ((TextView) a.findViewById(com.imchat.R.id.tv_status)).getText().toString();
    }

    public static void waitStatus(final Activity a, final String text) {
        AppHarness.idleUntil("status " + text, 15000, new Callable<Boolean>() {
            public Boolean call() {
                // The text is a regular expression, so "\\d\\d:\\d\\d" matches a running timer,
                // while the plain phrases used here have no special characters.
                return status(a).matches(text);
            }
        });
    }

    /** The call rows of the history: {type, result, duration text}. */
    public static String calls() {
        // Types 16, 17 and 20 are read in insertion order as type:state:content; — for example
        // 17:3:00:05; for a five-second call.
        Cursor c = AppState.dbHelper.writableDb.rawQuery(
                "select type, state, content from messages where type in (16,17,20) order by rowid", null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getString(2)).append(';');
        c.close();
        return b.toString();
    }

    @Test
    public void callIsRungAnsweredTimedHungUpThenBusy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Peer bob = Peer.login(server, "84900001", "pw", "Bob");
        FriendInfoActivity info = openFriend(bob);
        info.findViewById(com.imchat.R.id.btn_call).performClick();
        final CallFromActivity call = AppHarness.next(CallFromActivity.class, 5000);
        assertTrue(AppHarness.texts(call).contains("Bob"));

        // The first invite gives the callId that every reply below must carry.
        Map<String, Object> invite = frame(bob, INVITE);
        int callId = Json.i(invite, "callId", 0);
        assertEquals(AppState.myUserId, Json.i(invite, "from", 0));
        assertTrue(String.valueOf(invite.get("sdp")).contains("m=audio"));
        waitStatus(call, "Calling…");

        // Status 180 must show Ringing…, and status 200 must show Starting….
        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", callId, "status", 180));
        waitStatus(call, "Ringing…");
        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", callId, "status", 200));
        waitStatus(call, "Starting…");
        // Data type 1 carries the SDP answer and type 2 an ICE candidate. The timer starts only
        // after both.
        bob.chat.send(DATA, Json.of("to", AppState.myUserId, "callId", callId, "type", 1,
                "data", Json.of("type", "answer", "sdp", ANSWER)));
        bob.chat.send(DATA, Json.of("to", AppState.myUserId, "callId", callId, "type", 2,
                "data", Json.of("sdpMid", "audio", "sdpMLineIndex", 0, "sdp", "candidate:1 1 udp 1 127.0.0.1 5000 typ host")));
        waitStatus(call, "\\d\\d:\\d\\d");
        // The app's own candidate reaches Bob as a data frame of type 2.
        Map<String, Object> ice = frame(bob, DATA);
        assertEquals(2, Json.i(ice, "type", 0));

        call.findViewById(com.imchat.R.id.btn_end).performClick();
        // Hanging up sets the status at once, with no wait.
        assertEquals("Call ended", status(call));
        // Hanging up sends Bob status 700.
        assertEquals(700, Json.i(frame(bob, STATUS), "status", 0));
        AppHarness.idleUntil("call logged", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // One row 17:3 whose duration is 00:0 followed by a single digit, so the call
                // lasted under ten seconds.
                return calls().matches("17:3:00:0\\d;");
            }
        });
        AppHarness.idleUntil("screen closed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return call.isFinishing();
            }
        });

        // a second call: the peer is busy
        info.findViewById(com.imchat.R.id.btn_call).performClick();
        final CallFromActivity again = AppHarness.next(CallFromActivity.class, 5000);
        callId = Json.i(frame(bob, INVITE), "callId", 0);
        // Status 600 must show Busy and add a second row 17:3 with duration 00:00.
        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", callId, "status", 600));
        waitStatus(again, "Busy");
        AppHarness.idleUntil("busy logged and screen closed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return calls().matches("17:3:00:0\\d;17:3:00:00;") && again.isFinishing();
            }
        });

        // a third call after the peer blocked the caller: the server refuses (-3) and the caller is told
        bob.chat.send(0x57, Json.of("targetUser", AppState.myUserId, "type", 3));
        // Waits for the server's 0x57 reply, so the block is in place before the third call.
        bob.await(bob.chat, 0x57, 5000);
        info.findViewById(com.imchat.R.id.btn_call).performClick();
        waitStatus(AppHarness.next(CallFromActivity.class, 5000), "Bob has blocked calls from you");
    }
}
