/*
 * Covers video calls against the stub server, with shadow cameras registered for each test. The
 * first test rings in a call that the caller abandons, which must be logged and notified as
 * missed. It then answers a second call with the front camera: the answer's SDP goes to the peer,
 * and after the peer's candidate the timer shows. The camera is switched to the back one and
 * turned off, and the peer hangs up. The second test starts outgoing video calls from the SDK. One
 * is answered and ended by a phone ringing, one is hung up and then gets a late refusal broadcast,
 * and one is closed by a denied microphone, which must leave no receivers or socket client behind.
 */
package com.seldenia.activity;

import static com.seldenia.activity.FreeVoiceCallTest.DATA;
import static com.seldenia.activity.FreeVoiceCallTest.INVITE;
import static com.seldenia.activity.FreeVoiceCallTest.STATUS;
import static com.seldenia.activity.FreeVoiceCallTest.frame;
import static com.seldenia.activity.FreeVoiceCallTest.waitStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import com.imchat.AppHarness;
import com.imchat.Peer;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.util.AppState;

import stubserver.Json;
import stubserver.StubServer;

/** An incoming video call answered with the front camera; switch camera, camera off, hang-up. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    static final StubServer server = AppHarness.server();

    /**
     * Registers a shadow camera with this id and facing. The test uses the deprecated Camera API,
     * hence the suppression.
     */
    @SuppressWarnings("deprecation")
    static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the resource id that a drawable was created from. With background false, the view
     * must be an ImageView, and its image drawable is read.
     */
    static int drawn(View v, boolean background) {
        return shadowOf(background ? v.getBackground() : ((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * A test step fails only when its wait reaches the limit passed to idleUntil, or when an
     * assert fails.
     */
    @Test
    public void videoCallShowsBothVideosSwitchesCameraAndTurnsItOff() throws Exception {
        // Back camera at id 0, front camera at id 1.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Peer bob = Peer.login(server, "84900021", "pw", "Bob");
        FreeVoiceCallTest.loginWithFriend(bob);

        // the caller gives up before the call is answered: a missed call, notified
        final CallToActivity missed = IncomingCallTest.ring(bob, 700, 2);
        // A 603 from the caller before anyone answers ends the ringing screen.
        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", 700, "status", 603));
        waitStatus(missed, "Call ended");
        AppHarness.idleUntil("missed call logged and notified", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // The log must hold exactly one row "16:7:00:00;", with exactly one notification
                // posted.
                return missed.isFinishing() && FreeVoiceCallTest.calls().equals("16:7:00:00;")
                        && shadowOf(notifications()).getAllNotifications().size() == 1;
            }
        });
        assertEquals("Missed call", shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentTitle());

        // The big video area shows while the call is still ringing.
        final CallToActivity to = IncomingCallTest.ring(bob, 701, 2);
        assertEquals(View.VISIBLE, to.findViewById(com.imchat.R.id.rd_big).getVisibility());
        to.findViewById(com.imchat.R.id.btn_answer).performClick();
        // Answering sends 200, followed by a DATA frame that carries the answer.
        assertEquals(200, Json.i(frame(bob, STATUS), "status", 0));
        Map<String, Object> answer = frame(bob, DATA);
        String sdp = String.valueOf(answer.get("data"));
        // The answer must have a video media line and both track labels; the SDP is printed if the
        // check fails.
        assertTrue(sdp, sdp.contains("m=video") && sdp.contains("ARDAMSv0") && sdp.contains("ARDAMSa0"));
        // A type-2 DATA frame holds a host ICE candidate on loopback port 5002.
        bob.chat.send(DATA, Json.of("to", AppState.myUserId, "callId", 701, "type", 2,
                "data", Json.of("sdpMid", "video", "sdpMLineIndex", 0, "sdp", "candidate:1 1 udp 1 127.0.0.1 5002 typ host")));
        // connected: the small header with the timer replaces the big one
        AppHarness.idleUntil("timer in the small header", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // Connected means the status is a timer such as "00:05" and the small header is
                // visible.
                return FreeVoiceCallTest.status(to).matches("\\d\\d:\\d\\d")
                        && to.findViewById(com.imchat.R.id.tv_status_small).getVisibility() == View.VISIBLE;
            }
        });

        // switch from the front camera to the back one
        final View switchCamera = to.findViewById(com.imchat.R.id.im_switch_camera);
        assertEquals(View.VISIBLE, switchCamera.getVisibility());
        // One click moves from the front camera to the back one, shown by the back-camera icon on
        // the same button.
        switchCamera.performClick();
        AppHarness.idleUntil("camera switched", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return switchCamera.getVisibility() == View.VISIBLE
                        && drawn(switchCamera, false) == com.imchat.R.drawable.seldenia_ic_back_camera;
            }
        });

        // in a video call the speaker button turns the camera off and on
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // Waiting 600 ms above lets delayed camera work finish before the button is used.
        View cameraButton = to.findViewById(com.imchat.R.id.btn_speaker);
        cameraButton.performClick();
        // After one click, the button's background is the off-camera selected drawable.
        assertEquals(com.imchat.R.drawable.seldenia_ic_off_camera_selected, drawn(cameraButton, true));

        // Status 700 from the peer ends the call, and the screen must then finish.
        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", 701, "status", 700));
        waitStatus(to, "Call ended");
        AppHarness.idleUntil("screen closed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return to.isFinishing();
            }
        });
    }

    @Test
    public void outgoingVideoCallFromTheHostIsAnswered() throws Exception {
        // Only a front camera, at id 1, is registered for the outgoing calls.
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Peer bob = Peer.login(server, "84900022", "pw", "Bob");
        // The activity returned by loginWithFriend starts the call, and CallFromActivity is the
        // screen it opens.
        SeldeNiaSdk.getInstance().startVideoCall(FreeVoiceCallTest.loginWithFriend(bob), String.valueOf(bob.userId), "Bob", null);
        final CallFromActivity call = AppHarness.next(CallFromActivity.class, 5000);
        int callId = Json.i(frame(bob, INVITE), "callId", 0);
        // Answered with 200 and no codec.
        bob.chat.send(STATUS, Json.of("to", AppState.myUserId, "callId", callId, "status", 200));
        // answered: the small header shows, the local preview goes below it
        AppHarness.idleUntil("answered", 15000, new Callable<Boolean>() {
            public Boolean call() {
                // Right after the answer, the small header reads "Starting…".
                return ((TextView) call.findViewById(com.imchat.R.id.tv_status_small)).getText().toString().equals("Starting…")
                        && call.findViewById(com.imchat.R.id.tv_status_small).getVisibility() == View.VISIBLE;
            }
        });
        // The local preview is laid out below v_top.
        assertEquals(com.imchat.R.id.v_top, ((RelativeLayout.LayoutParams) call.findViewById(com.imchat.R.id.rd_small).getLayoutParams())
                .getRule(RelativeLayout.BELOW));

        // a phone call rings during the answered call: the peer is told the call ended (700), not rejected
        IncomingCallTest.phoneRings();
        // Status 700 is expected here, not a rejection code.
        assertEquals(700, Json.i(frame(bob, STATUS), "status", 0));
        AppHarness.idleUntil("screen closed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return call.isFinishing();
            }
        });

        // hung up, then a refusal for the same call arrives before the teardown: one teardown, no crash
        SeldeNiaSdk.getInstance().startVideoCall(call, String.valueOf(bob.userId), "Bob", null);
        // Each new call is started from the previous call screen and gets a new callId from its
        // invite.
        final CallFromActivity ended = AppHarness.next(CallFromActivity.class, 5000);
        int endedId = Json.i(frame(bob, INVITE), "callId", 0);
        ended.findViewById(com.imchat.R.id.btn_end).performClick();
        // Ending sends 700. The status -1 broadcast for the same callId then arrives before
        // teardown.
        assertEquals(700, Json.i(frame(bob, STATUS), "status", 0));
        BroadcastSender.broadcastCallStatusChanged(endedId, -1);
        AppHarness.idleUntil("screen closed", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ended.isFinishing();
            }
        });
        // Three seconds of main-looper time let any delayed teardown run; the status must still
        // read "Call ended".
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("Call ended", FreeVoiceCallTest.status(ended));

        // the microphone is denied: the screen closes and leaves no receiver or socket hook behind
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone permission was denied just above, so this call must ask for it.
        SeldeNiaSdk.getInstance().startVideoCall(ended, String.valueOf(bob.userId), "Bob", null);
        final CallFromActivity denied = AppHarness.next(CallFromActivity.class, 5000);
        AppHarness.idleUntil("microphone asked for", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(denied).getLastRequestedPermission() != null;
            }
        });
        // The denial is fed in directly with request code 1.
        denied.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(denied.isFinishing());
        // No socket client may remain after the denied start.
        assertNull(AppState.socketClient);
        // LocalBroadcastManager's private receiver map, read by reflection, must not hold the
        // screen's status receiver.
        Map<?, ?> local = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(denied), "mReceivers");
        assertFalse(local.containsKey(ReflectionHelpers.getField(denied, "changeStatusReceiver")));
        // The headset receiver must not be registered for HEADSET_PLUG intents.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.intent.action.HEADSET_PLUG"))
                .contains(ReflectionHelpers.getField(denied, "headsetPlugReceiver")));
    }
}
