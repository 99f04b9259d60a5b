/*
 * Tests incoming calls under Robolectric. A peer logged into the stub server sends an INVITE frame
 * with an SDP offer, the app opens CallToActivity, and the test reads the status and data frames
 * that reach the peer, in order, through FreeVoiceCallTest's frame helper. The single test runs
 * several calls one after another with separate call ids, so the order matters. Each call waits in
 * closed until its screen is finishing and AppState.isBusy is false before the next ring. The
 * status codes the peer must receive are 100 and 180 on ringing, 200 on answer, 603 on denial or
 * rejection, 600 for a second caller and 700 on hang-up.
 */
package com.seldenia.activity;

import static com.seldenia.activity.FreeVoiceCallTest.DATA;
import static com.seldenia.activity.FreeVoiceCallTest.INVITE;
import static com.seldenia.activity.FreeVoiceCallTest.STATUS;
import static com.seldenia.activity.FreeVoiceCallTest.calls;
import static com.seldenia.activity.FreeVoiceCallTest.frame;
import static com.seldenia.activity.FreeVoiceCallTest.status;
import static com.seldenia.activity.FreeVoiceCallTest.waitStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.callback.CallStateListener;
import com.seldenia.util.AppState;

import stubserver.Json;
import stubserver.StubServer;

/** Incoming WebRTC calls: denied microphone, answered and hung up by the caller, rejected. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * A minimal audio-only offer with a single m=audio line; ring edits this text to build a video
     * offer.
     */
    static final String OFFER = "v=0\r\no=- 9 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "a=mid:audio\r\na=sendrecv\r\na=msid:ARDAMS_bob ARDAMSa0\r\n";
    /**
     * Obtained once, when the class is initialised, and shared by the test and all the helpers.
     */
    static final StubServer server = AppHarness.server();

    /** The peer calls the app user; the app's incoming screen opens and the peer hears it ring. */
    public static CallToActivity ring(Peer bob, int callId, int mediaType) throws Exception {
        // With mediaType 2, a video m-line and its attributes are inserted in front of "m=audio",
        // giving a video-then-audio offer; any other value leaves the offer as audio only.
        bob.chat.send(INVITE, Json.of("to", AppState.myUserId, "callId", callId, "mediaType", mediaType,
                "sdp", Json.of("type", "offer", "sdp", OFFER.replace("m=audio", mediaType == 2
                        ? "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\na=sendrecv\r\na=msid:ARDAMS_bob ARDAMSv0\r\nm=audio" : "m=audio"))));
        CallToActivity to = AppHarness.next(CallToActivity.class, 15000);
        // The peer must first receive status 100, then status 180 carrying the same callId; the
        // two frames are read in that order.
        assertEquals(100, Json.i(frame(bob, STATUS), "status", 0));
        Map<String, Object> ringing = frame(bob, STATUS);
        assertEquals(callId, Json.i(ringing, "callId", 0));
        assertEquals(180, Json.i(ringing, "status", 0));
        return to;
    }

    static void closed(final CallToActivity to) {
        AppHarness.idleUntil("screen closed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for isBusy to clear as well as for the finish means the next INVITE
                // starts from an idle app.
                return to.isFinishing() && !AppState.isBusy;
            }
        });
    }

    /** A phone (GSM) call rings on the device: the telephony callback the app's listener gets. */
    static void phoneRings() {
        // A fresh listener is called directly with CALL_STATE_RINGING and a number, imitating the
        // telephony callback.
        new CallStateListener().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5550100");
    }

    /** Whether the lock screen is on (Robolectric keeps one keyguard state for all locks). */
    static boolean keyguardEnabled() {
        // A newly made lock is enough to read the keyguard state, because Robolectric keeps a
        // single state for all locks.
        return shadowOf(((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock("test")).isEnabled();
    }

    @Test
    public void deniedAnsweredAndRejectedCalls() throws Exception {
        Peer bob = Peer.login(server, "84900011", "pw", "Bob");
        FreeVoiceCallTest.loginWithFriend(bob);

        // the microphone is denied at the prompt: the caller is told the call is rejected
        CallToActivity to = ring(bob, 501, 1);
        assertTrue(AppHarness.texts(to).contains("Bob"));
        // Request code 1 with a denied result imitates the permission prompt; the caller must then
        // get 603 and the screen must show "Call ended".
        to.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(603, Json.i(frame(bob, STATUS), "status", 0));
        assertEquals("Call ended", status(to));
        closed(to);

        // granted at the prompt, answered, connected, then the caller hangs up
        to = ring(bob, 502, 1);
        // The shadow grant comes before the callback, so later permission checks inside the app
        // also pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        to.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        to.findViewById(com.imchat.R.id.btn_answer).performClick();
        assertEquals("Starting…", status(to));
        assertEquals(200, Json.i(frame(bob, STATUS), "status", 0));
        Map<String, Object> answer = frame(bob, DATA);
        assertEquals(1, Json.i(answer, "type", 0));
        assertTrue(String.valueOf(answer.get("data")).contains("answer"));
        // The peer sends a type 2 data frame holding a host ICE candidate; after that the status
        // must show a timer matching two digits, a colon and two digits, such as "00:03".
        bob.chat.send(DATA, Json.of("to", AppState.myUserId, "callId", 502, "type", 2,
                "data", Json.of("sdpMid", "audio", "sdpMLineIndex", 0, "sdp", "candidate:1 1 udp 1 127.0.0.1 5000 typ host")));
        waitStatus(to, "\\d\\d:\\d\\d");
        assertEquals(2, Json.i(frame(bob, DATA), "type", 0));

        // speaker on, then a headset plugged in takes the sound and unplugging gives it back
        final AudioManager audio = (AudioManager) to.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        to.findViewById(com.imchat.R.id.btn_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        to.findViewById(com.imchat.R.id.btn_mute).performClick();
        assertTrue(audio.isMicrophoneMute());
        // State 1 plugs the headset in, so the speaker must go off; state 0 unplugs it, so the
        // speaker must come back on (isSpeakerphoneOn equals state == 0).
        for (final int state : new int[] {1, 0}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
            AppHarness.idleUntil("headset " + state, 5000, new Callable<Boolean>() {
                public Boolean call() {
                    return audio.isSpeakerphoneOn() == (state == 0);
                }
            });
        }

        // a second caller meanwhile hears busy
        Peer carol = Peer.login(server, "84900012", "pw", "Carol");
        // Carol's INVITE carries no mediaType and arrives while Bob's call is answered, so she
        // must get 600.
        carol.chat.send(INVITE, Json.of("to", AppState.myUserId, "callId", 601, "sdp", Json.of("type", "offer", "sdp", OFFER)));
        assertEquals(600, Json.i(frame(carol, STATUS), "status", 0));

        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", 502, "status", 700));
        waitStatus(to, "Call ended");
        closed(to);
        // The mute switched on during the call must be cleared once the call ends.
        assertFalse("the microphone is given back when the call ends", audio.isMicrophoneMute());
        // Finished activities are destroyed first, so the keyguard check sees the state after the
        // call screen is gone.
        AppHarness.destroyFinished();
        assertTrue("the lock screen is back once the call screen is gone", keyguardEnabled());

        // rejected with the reject button
        to = ring(bob, 503, 1);
        to.findViewById(com.imchat.R.id.btn_reject).performClick();
        assertEquals(603, Json.i(frame(bob, STATUS), "status", 0));
        closed(to);
        AppHarness.idleUntil("calls logged", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Three log entries, each ending in ";", for calls 501, 502 and 503; only the
                // middle one may end in 0 followed by any digit, while the others end in 00.
                return calls().matches("16:\\d+:00:00;16:\\d+:00:0\\d;16:\\d+:00:00;");
            }
        });

        // a phone call rings during an answered call: the caller is told the call ended (700), not rejected
        to = ring(bob, 504, 1);
        // No permission callback is needed here, because the grant made earlier in the shadow
        // still holds.
        to.findViewById(com.imchat.R.id.btn_answer).performClick();
        assertEquals(200, Json.i(frame(bob, STATUS), "status", 0));
        phoneRings();
        // A phone call ringing during an answered call must send the caller 700, not the 603 that
        // a rejection sends.
        assertEquals(700, Json.i(frame(bob, STATUS), "status", 0));
        closed(to);
    }
}
