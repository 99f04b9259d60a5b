/*
 * Sets up and tears down one WebRTC call's local side. start2 initialises the WebRTC globals,
 * builds a factory, an echo-cancelled audio track and, if asked, a camera video track shown in a
 * local preview. It then creates the peer connection with ICE servers read from the preferences,
 * and creates an offer when this side initiates. Native objects live in static fields here and in
 * the PeerSession singleton, whose initialized flag keeps a second start2 from building a second
 * session. stop releases everything on a background thread and restores the audio mode saved by
 * start2; awaitStop joins that thread before a new call.
 */
package com.seldenia.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.seldenia.ServerConfig;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.PrefsHelper;
import com.seldenia.webrtc.observer.PeerConnectionObserver;
import com.seldenia.webrtc.observer.SdpObserverImpl;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Creates and tears down the local WebRTC peer connection and its media.
 */
public final class CallManager {

    /**
     * Kept so the teardown in stop can dispose it.
     */
    private static AudioSource audioSource;
    private static VideoSource videoSource;
    /**
     * Only assigned from VideoCapturerAndroid.create, and only when video is included;
     * switchCamera2 relies on that for its cast.
     */
    private static VideoCapturer videoCapturer;
    /**
     * The renderer currently attached to localVideoTrack, kept so switchRenderer can detach it
     * before attaching a new one.
     */
    private static VideoRenderer localRenderer;
    /**
     * Stays null for audio-only calls, which turns enableVideo, disableVideo and switchRenderer
     * into no-ops.
     */
    private static VideoTrack localVideoTrack;
    /**
     * Audio mode read in start2 before switching to in-communication mode, and put back at the end
     * of stop's teardown.
     */
    private static int previousAudioMode;
    /**
     * Assigned before PeerSession.initialized is set, so stop's teardown has a context whenever it
     * passes its initialized check.
     */
    private static Context appContext;
    public static boolean callActive = false;
    /**
     * Call state that SignalingRelay reads to decide how outgoing SDP and ICE are sent; this class
     * never assigns it.
     */
    public static CallState state;
    /**
     * Volatile so that awaitStop, run from another thread, sees the thread most recently started
     * by stop.
     */
    private static volatile Thread stopThread;

    private CallManager() {
    }

    /**
     * Starts a WebRTC call.  When {@code initiator} is {@code true} an offer
     * is created right away.
     *
     * @param context         application/activity context
     * @param callback        callback that receives the sdp/ice events
     * @param initiator       {@code true} for the outgoing caller side
     * @param includeVideo    include a video track
     * @param renderer        the local preview renderer
     */
    public static void start2(Context context,
                              SignalingCallback callback,
                              boolean initiator,
                              boolean includeVideo,
                              SurfaceViewRenderer renderer) {
        // The whole setup runs only when no session is marked initialized, so calling start2
        // during a live or still-stopping session does nothing; call awaitStop after stop before
        // starting again.
        if (!PeerSession.getInstance().initialized) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            previousAudioMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            appContext = context;

            // Set before any native setup; within this class only the end of stop's teardown
            // clears it.
            PeerSession.getInstance().initialized = true;
            // Audio is always initialised, and video only when includeVideo is true.
            boolean initResult = PeerConnectionFactory.initializeAndroidGlobals(
                    context, true, includeVideo, false);
            if (!initResult) {
                Log.e("demo", "initializeAndroidGlobals NOT OK");
                return;
            }
            Log.e("demo", "initializeAndroidGlobals OK");

            PeerConnectionFactory peerConnectionFactory =
                    new PeerConnectionFactory();
            PeerSession.getInstance().factory = peerConnectionFactory;

            // Five mandatory constraints turn on echo cancellation, noise suppression, automatic
            // gain control and the high-pass filter for the microphone source.
            MediaConstraints constraints = new MediaConstraints();
            // Audio processing constraints for echo cancellation
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "echoCancellation", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googEchoCancellation", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googNoiseSuppression", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googAutoGainControl", "true"));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair(
                    "googHighpassFilter", "true"));

            audioSource = peerConnectionFactory.createAudioSource(constraints);
            AudioTrack localAudioTrack = peerConnectionFactory.createAudioTrack(
                    "ARDAMSa0", audioSource);

            // The stream label carries the own user id, so user 42 gives the label "ARDAMS_42".
            String label = "ARDAMS_" + AppState.myUserId;
            MediaStream localStream = peerConnectionFactory.createLocalMediaStream(label);
            localStream.addTrack(localAudioTrack);

            if (includeVideo) {
                int cameraCount = CameraEnumerationAndroid.getDeviceCount();
                SeldeNiaUtils.getInitials("cameraCount = " + cameraCount);
                // With no camera the method returns here, so no peer connection is created and no
                // offer is made.
                if (cameraCount == 0) return;

                // The front camera is preferred; the back camera is the fallback when there is no
                // front one.
                String cameraName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
                if (cameraName == null) {
                    cameraName = CameraEnumerationAndroid.getNameOfBackFacingDevice();
                }
                SeldeNiaUtils.getInitials("cameraName = " + cameraName);

                videoCapturer = VideoCapturerAndroid.create(cameraName, null);
                SeldeNiaUtils.getInitials("create videoConstraints");
                // Capture size is bounded to 176–960 pixels wide and 144–720 pixels high.
                MediaConstraints videoConstraints = new MediaConstraints();
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "minWidth", Integer.toString(176)));
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "maxWidth", Integer.toString(960)));
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "minHeight", Integer.toString(144)));
                videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "maxHeight", Integer.toString(720)));

                SeldeNiaUtils.getInitials("create videoSource");
                videoSource = peerConnectionFactory.createVideoSource(
                        videoCapturer, videoConstraints);

                SeldeNiaUtils.getInitials("create videoTrack");
                localVideoTrack = peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
                localVideoTrack.setEnabled(true);

                SeldeNiaUtils.getInitials("addRenderer");
                // The preview wrapper is remembered in localRenderer so switchRenderer can later
                // move it to another view.
                VideoRenderer renderer1 = new VideoRenderer(renderer);
                localVideoTrack.addRenderer(renderer1);
                localRenderer = renderer1;

                SeldeNiaUtils.getInitials("add videoTrack");
                localStream.addTrack(localVideoTrack);
            }

            // Empty when the ICE server preference is missing or cannot be parsed.
            LinkedList<PeerConnection.IceServer> iceServers = buildIceServers();
            // The observer hands locally gathered ICE candidates and remote streams to the given
            // callback.
            PeerConnectionObserver peerConnectionObserver = new PeerConnectionObserver(callback);
            MediaConstraints peerConnectionConstraints = new MediaConstraints();
            // DtlsSrtpKeyAgreement is added as an optional constraint, true when
            // ServerConfig.TYPE_AUTO is 1 and false for any other value.
            if (ServerConfig.TYPE_AUTO == 1) {
                peerConnectionConstraints.optional.add(new MediaConstraints.KeyValuePair(
                        "DtlsSrtpKeyAgreement", "true"));
            } else {
                peerConnectionConstraints.optional.add(new MediaConstraints.KeyValuePair(
                        "DtlsSrtpKeyAgreement", "false"));
            }
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            PeerConnection peerConnection =
                    peerConnectionFactory.createPeerConnection(rtcConfig, peerConnectionConstraints,
                            peerConnectionObserver);
            // Stored on the singleton so PeerSession.setRemoteSdp and addRemoteIce act on this
            // same connection.
            PeerSession.getInstance().peerConnection = peerConnection;

            // The local stream is added before any offer is created, so the offer describes the
            // local audio and video tracks.
            peerConnection.addStream(localStream);

            // A non-initiating side creates nothing here; it waits for the remote description to
            // be applied through PeerSession.setRemoteSdp.
            if (initiator) {
                MediaConstraints offerConstraints = new MediaConstraints();
                offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        "OfferToReceiveAudio", "true"));
                // Receiving video is requested only when this side sends video too.
                if (includeVideo) {
                    offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                            "OfferToReceiveVideo", "true"));
                } else {
                    offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                            "OfferToReceiveVideo", "false"));
                }

                // The resulting session description reaches the same callback as the ICE events.
                peerConnection.createOffer(new SdpObserverImpl(true, callback), offerConstraints);
            }
        }
    }

    /**
     * Moves the local preview renderer to another view.
     */
    public static void switchRenderer(SurfaceViewRenderer renderer) {
        // Nothing happens for audio-only calls or before start2. The old renderer is removed
        // first, so frames stop going to the previous view.
        if (localVideoTrack != null && localRenderer != null) {
            localVideoTrack.removeRenderer(localRenderer);
            VideoRenderer mRemoteRender = new VideoRenderer(renderer);
            localVideoTrack.addRenderer(mRemoteRender);
            localRenderer = mRemoteRender;
        }
    }

    /**
     * The cast holds because start2 only ever fills videoCapturer from
     * VideoCapturerAndroid.create.
     */
    public static void switchCamera2(VideoCapturerAndroid.CameraSwitchHandler handler) {
        if (videoCapturer != null) {
            ((VideoCapturerAndroid) videoCapturer).switchCamera(handler);
        }
    }

    /**
     * Re-enables the local video track.
     */
    public static void enableVideo() {
        // Runs on a new thread, so this returns before the track is enabled; the null check covers
        // audio-only calls and a track already cleared by stop.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (localVideoTrack != null) {
                    localVideoTrack.setEnabled(true);
                }
            }
        }).start();
    }

    /**
     * Disables (mutes) the local video track.
     */
    public static void disableVideo() {
        // Only disables the track; it stays in the stream, and enableVideo turns it back on.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                if (localVideoTrack != null) {
                    localVideoTrack.setEnabled(false);
                }
            }
        }).start();
    }

    /**
     * Builds the ICE server list from the values saved in the preferences.
     */
    private static LinkedList<PeerConnection.IceServer> buildIceServers() {
        // Expects a JSON array of objects with url, username and password, where missing fields
        // become empty strings; for example, one entry with url "turn:host", username "u" and
        // password "p" yields one IceServer. Any exception, including a missing preference, is
        // caught, and the servers already added are returned.
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        try {
            JSONArray dataJson = new JSONArray(
                    PrefsHelper.getString("com.seldenia.ice_server", null));
            for (int i = 0; i < dataJson.length(); i++) {
                JSONObject dataJsonObject = dataJson.getJSONObject(i);
                String url = dataJsonObject.optString("url", "");
                String username = dataJsonObject.optString("username", "");
                String password = dataJsonObject.optString("password", "");
                // Only the url and username are logged; the password is not.
                SeldeNiaUtils.getInitials("url=" + url + "--username=" + username);
                iceServers.add(new PeerConnection.IceServer(url, username, password));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iceServers;
    }

    /**
     * Tears down all native WebRTC resources.
     */
    public static void stop() {
        // Teardown runs on a new thread, so this returns before resources are released. A new
        // call waits for it with awaitStop.
        stopThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                // Without an initialized session the teardown does nothing, so a repeated stop
                // releases nothing twice.
                if (!PeerSession.getInstance().initialized) {
                    return;
                }
                // References are dropped first, so enableVideo, disableVideo and the switch
                // methods become no-ops from here on.
                localVideoTrack = null;
                localRenderer = null;
                videoCapturer = null;
                // The connection is disposed before the sources and the factory, so objects made
                // by the factory are released before the factory itself.
                if (PeerSession.getInstance().peerConnection != null) {
                    PeerSession.getInstance().peerConnection.dispose();
                    PeerSession.getInstance().peerConnection = null;
                }

                SeldeNiaUtils.getInitials("clear audioSource");
                if (audioSource != null) {
                    audioSource.dispose();
                    audioSource = null;
                }

                SeldeNiaUtils.getInitials("clear videoSource");
                if (videoSource != null) {
                    videoSource.dispose();
                    videoSource = null;
                }
                if (PeerSession.getInstance().factory != null) {
                    PeerSession.getInstance().factory.dispose();
                    PeerSession.getInstance().factory = null;
                }
                PeerConnectionFactory.stopInternalTracingCapture();
                PeerConnectionFactory.shutdownInternalTracer();

                // Cleared only after every release, so a start2 that waited in awaitStop finds a
                // fully torn-down session.
                PeerSession.getInstance().initialized = false;

                // Restore previous audio mode
                AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                // Restores the mode saved by start2 before it switched to in-communication mode.
                audioManager.setMode(previousAudioMode);
            }
        });
        stopThread.start();
    }

    /**
     * Waits until the teardown of the last stop has finished, so the next call does not find the
     * old session still initialized.
     */
    public static void awaitStop() {
        // Returns at once if stop was never called. If the wait is interrupted, the exception is
        // printed and this returns, possibly before teardown has finished.
        try {
            if (stopThread != null) stopThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
