/*
 * Runs a native-engine free call against the stub chat server, with a logged-in peer on the far
 * end that sends frames and reads the app's frames. An outgoing call goes from calling through
 * ringing to a running timer. The app's own chat connection is then closed, and the peer later
 * asks for a restart, so both sides of the STREAM restart exchange are covered. After that call
 * ends, an incoming call is answered, muted and hung up by the peer. Progress is read from the
 * peer's frames, the screen's status text, CallUtil's static fields and, at the end, the call rows
 * in the app's database.
 */
package com.seldenia.activity;

import static com.seldenia.activity.FreeVoiceCallTest.calls;
import static com.seldenia.activity.FreeVoiceCallTest.frame;
import static com.seldenia.activity.FreeVoiceCallTest.status;
import static com.seldenia.activity.FreeVoiceCallTest.waitStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.util.AppState;
import com.zalbetia.activity.FriendInfoActivity;

import stubserver.Json;
import stubserver.StubServer;
import vn.obberex.voip.CallUtil;

/** Free calls on the native engine: outgoing with a network drop and restart, then incoming. */
@RunWith(RobolectricTestRunner.class)
public class NativeFreeCallTest {
    /**
     * Frame types shared with the peer's chat connection. In this test STATUS carries codes such
     * as 100, 180, 200 and 700, and STREAM carries a restart exchange whose type is 0 for a
     * request and 1 for the reply.
     */
    static final int INVITE = 0x1f, STATUS = 0x6e, STREAM = 0xb5;
    /**
     * One stub server for the class. The relay port in the invite is its chat port, and the media
     * engine is expected at chat port + 2.
     */
    static final StubServer server = AppHarness.server();

    /**
     * Waits, with a 10000 ms limit given to idleUntil, until the activity reports isFinishing().
     */
    static void closed(final Activity a) {
        AppHarness.idleUntil("screen closed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    /** The native engine was started towards the media relay with this codec. */
    static void placed(final String host, final int port, final String codec) {
        // The check passes only once the engine has set all three static fields. An empty codec
        // matches an outgoing call that was placed before any codec was agreed.
        AppHarness.idleUntil("call placed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return host.equals(CallUtil.remoteNumber) && CallUtil.remotePort == port && codec.equals(CallUtil.codecName);
            }
        });
    }

    /**
     * The call steps must run in this order, because each frame read expects the frame caused by
     * the send or click just before it.
     */
    @Test
    public void outgoingCallSurvivesANetworkDropThenAnIncomingCallIsAnswered() throws Exception {
        // Taken before any call starts, so the last check can require both call rows' created
        // times to be at or after it.
        long start = System.currentTimeMillis();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Peer bob = Peer.login(server, "84900031", "pw", "Bob");
        FriendInfoActivity info = FreeVoiceCallTest.openFriend(bob);
        SeldeNiaSdk.getInstance().setCallEnabled(false); // calls set to the old engine
        info.findViewById(com.imchat.R.id.btn_call).performClick();
        // The call screen is the FreeCallActivity started by the click, awaited for up to 5000 ms.
        final FreeCallActivity call = AppHarness.next(FreeCallActivity.class, 5000);

        // The callId in the invite is reused in every later STATUS and STREAM frame of this call.
        Map<String, Object> invite = frame(bob, INVITE);
        int callId = Json.i(invite, "callId", 0);
        // Both sides are compared as strings, so the check does not depend on the number type the
        // JSON parser produced.
        assertEquals(String.valueOf(server.getChatPort()), String.valueOf(invite.get("relayServerPort")));
        waitStatus(call, "Calling…");
        // The codec is still "" because it only arrives with the peer's 200 below.
        placed("127.0.0.1", server.getChatPort() + 2, "");
        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", callId, "status", 180));
        waitStatus(call, "Ringing…");
        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", callId, "status", 200, "codec", "speex/16000"));
        // After the 200 with a codec, the status becomes a timer such as "00:01", which this
        // pattern matches.
        waitStatus(call, "\\d\\d:\\d\\d");

        // the app's chat connection drops; once back, the call is placed again and the peer told
        server.store.user(AppState.myUserId).chat.close();
        // After reconnecting, the app sends a STREAM frame with type 0 for the same callId.
        // CallUtil.codecRate moves from 1 here to 2 after the peer's restart below.
        Map<String, Object> restart = frame(bob, STREAM);
        assertEquals(callId, Json.i(restart, "callId", 0));
        assertEquals(0, Json.i(restart, "type", 0));
        assertEquals(1, CallUtil.codecRate);
        // The peer's reply to the app's type-0 request.
        bob.chat.send(STREAM, Json.of("to", AppState.myUserId, "callId", callId, "type", 1));

        // the peer's own network drop: it asks the app to restart its side
        bob.chat.send(STREAM, Json.of("to", AppState.myUserId, "callId", callId, "type", 0));
        // The app answers the peer's type-0 request with type 1, the mirror of the reply above.
        assertEquals(1, Json.i(frame(bob, STREAM), "type", 0));
        assertEquals(2, CallUtil.codecRate);

        // Lets main-thread work delayed by up to 600 ms run before the end button is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        call.findViewById(com.imchat.R.id.btn_end).performClick();
        Map<String, Object> end = frame(bob, STATUS);
        while (!end.containsKey("answered")) end = frame(bob, STATUS); // not the server's own notice of the drop
        // The app's end frame has status 700 and answered 1, because the peer had answered with
        // 200.
        assertEquals(700, Json.i(end, "status", 0));
        assertEquals(1, Json.i(end, "answered", 0));
        assertEquals("Call ended", status(call));
        closed(call);

        // an incoming call on the native engine, answered, then ended by the caller
        bob.chat.send(INVITE, Json.of("to", AppState.myUserId, "callId", 801, "codec", "speex/16000"));
        // The incoming screen may take longer to appear, hence the 15000 ms limit.
        final IncomingCallActivity in = AppHarness.next(IncomingCallActivity.class, 15000);
        assertTrue(AppHarness.texts(in).contains("Bob"));
        // The loop on the next line skips any 100 frames until the app's 180 arrives.
        Map<String, Object> ringing = frame(bob, STATUS);
        while (Json.i(ringing, "status", 0) == 100) ringing = frame(bob, STATUS);
        assertEquals(180, Json.i(ringing, "status", 0));
        in.findViewById(com.imchat.R.id.btn_answer).performClick();
        assertEquals(200, Json.i(frame(bob, STATUS), "status", 0));
        // The codec is now known from the invite, so the engine is placed with it right away.
        placed("127.0.0.1", server.getChatPort() + 2, "speex/16000");
        // Muting here lets the later check show that the microphone is unmuted once the call
        // screen is gone.
        in.findViewById(com.imchat.R.id.btn_mute).performClick();
        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", 801, "status", 700));
        closed(in);
        // once the screen is gone the microphone is live again and the audio mode normal
        AppHarness.destroyFinished();
        // The audio service is looked up through the finished activity.
        AudioManager audio = (AudioManager) in.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(!audio.isMicrophoneMute() && audio.getMode() == AudioManager.MODE_NORMAL);
        assertTrue("the lock screen is back once the call screen is gone", IncomingCallTest.keyguardEnabled());
        AppHarness.idleUntil("calls logged", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Two call rows in the format calls() returns: first type 17 for the outgoing
                // call, then type 16 for the incoming one. For example, "17:1:00:03;16:2:00:02;"
                // matches.
                return calls().matches("17:1:00:0\\d;16:\\d+:00:0\\d;");
            }
        });
        // each call row keeps the time its call began, which the call history shows and sorts by
        Cursor c = AppState.dbHelper.writableDb.rawQuery("select created from messages where type in (16,17) order by rowid", null);
        // Rows are ordered by rowid, so the first is the outgoing call's row and the second is the
        // incoming call's row.
        c.moveToFirst();
        long out = c.getLong(0);
        c.moveToNext();
        long incoming = c.getLong(0);
        c.close();
        // The outgoing call began first, so its created time must be strictly earlier. The message
        // shows both values if the check fails.
        assertTrue(out + " " + incoming, start <= out && out < incoming);
    }
}
