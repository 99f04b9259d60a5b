/*
 * Wraps a native VoIP library behind static methods that share one instance and, except for the
 * peer-to-peer check, one lock. placeCall stops any running call and picks a random local port. It
 * then advances a counter seeded from epoch seconds, switches audio to communication mode, starts
 * the native call and copies its arguments into public static fields. endCall stops the native
 * call and restores the audio mode saved before the first call began. Ringback and answered
 * notices pass straight to native code under the same lock.
 */
package vn.obberex.voip;

import android.content.Context;
import android.media.AudioManager;

import com.seldenia.util.AppState;

import java.util.Random;

public class CallUtil {
    /**
     * Shared generator used only to pick the local port for each call.
     */
    private static Random random = new Random();

    /**
     * Audio mode read before the first active call, so endCall can put it back.
     */
    private static int savedAudioMode;

    public static CallSettings callSettings;
    public static String localNumber;
    public static String remoteNumber;
    public static String username;
    public static String password;
    public static String codecName;
    public static String extraParam;
    public static String authToken;
    public static int jitterLevel;
    public static int echoMode;
    public static int callFlags;
    public static int packetTime;
    public static int codecRate;
    public static int remotePort;
    /**
     * Per-call sequence number passed to native startCall, set by the static block at the end and
     * raised before each start.
     */
    private static int callCounter;

    /**
     * Guarded by lock; true from a successful placeCall until endCall.
     */
    private static boolean callActive = false;
    private static Object lock = new Object();
    /**
     * The native methods are instance methods, so every call goes through this single object.
     */
    private static CallUtil instance = new CallUtil();

    public native String startCall(String address,
                                   int port,
                                   String caller,
                                   String username,
                                   String password,
                                   int rate,
                                   int packetTime,
                                   String codec,
                                   int localPort,
                                   String extraParam,
                                   String authToken,
                                   int jitterLevel,
                                   int echoMode,
                                   int callFlags,
                                   int callCounter);

    public native String stopCall();

    public native int hasRingbackTone(String host, int port);

    public native int setCalleeAnswered();

    public native int isPeerToPeer();

    public static boolean enabled = false;

    public static String status = "";

    static {
        // If the library fails to load, class initialization throws and no method here can run.
        System.loadLibrary("onchatvoip");
    }

    public static void placeCall(final String address,
                                 final int port,
                                 final String caller,
                                 final String username,
                                 final String password,
                                 final int rate,
                                 final int packetTime,
                                 final String codec,
                                 final String extraParam,
                                 final String authToken,
                                 final int jitterLevel,
                                 final int echoMode,
                                 final int callFlags) {
        synchronized (lock) {
            if (callActive) {
                // Replacing a live call stops it first, leaving a 150 ms pause before the new one
                // starts.
                instance.stopCall();
                try {
                    // An interrupt only cuts the pause short; its flag is cleared and not
                    // restored.
                    Thread.sleep(150L);
                } catch (InterruptedException ex) {}
            }
            // random local port in [40000, 50000)
            int localPort = 40000 + random.nextInt(10000);
            // Incremented before startCall, so a counter seeded at 500 passes 501 on the first
            // call and 502 on the next.
            callCounter++;

            AudioManager audioManager = (AudioManager)AppState.appContext.getSystemService(
                    Context.AUDIO_SERVICE);
            // When a call is being replaced, callActive is still true here, so the mode is not
            // read again; reading it now would capture MODE_IN_COMMUNICATION instead of the mode
            // from before the first call.
            if (!callActive) {
                savedAudioMode = audioManager.getMode();
            }
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The returned string is ignored, and the call is marked active whatever it holds.
            instance.startCall(address,
                    port,
                    caller,
                    username,
                    password,
                    rate,
                    packetTime,
                    codec,
                    localPort,
                    extraParam,
                    authToken,
                    jitterLevel,
                    echoMode,
                    callFlags,
                    callCounter);
            callActive = true;
            // Fields are written only after startCall returns; the chosen localPort is not kept.
            remoteNumber = address;
            remotePort = port;
            localNumber = caller;
            CallUtil.username = username;
            CallUtil.password = password;
            codecName = codec;
            CallUtil.extraParam = extraParam;
            CallUtil.authToken = authToken;
            CallUtil.jitterLevel = jitterLevel;
            CallUtil.echoMode = echoMode;
            CallUtil.callFlags = callFlags;
            CallUtil.packetTime = packetTime;
            CallUtil.codecRate =  rate;
        }
    }

    public static void endCall() {
        synchronized (lock) {
            // With no active call this does nothing, so a repeat call won't reset the audio mode
            // twice.
            if (callActive) {
                instance.stopCall();
                callActive = false;
                AudioManager audioManager = (AudioManager)AppState.appContext.getSystemService(
                        Context.AUDIO_SERVICE);
                audioManager.setMode(savedAudioMode);
            }
        }
    }

    public static void setRingbackTone(String host, int port) {
        synchronized (lock) {
            // The native int result is dropped.
            instance.hasRingbackTone(host, port);
        }
    }

    public static void markCalleeAnswered() {
        synchronized (lock) {
            instance.setCalleeAnswered();
        }
    }

    public static int checkPeerToPeer() {
        // Takes no lock, so it can run while placeCall or endCall holds it.
        return instance.isPeerToPeer();
    }

    static {

        // Whole seconds since the epoch, cast to int, so counters start at a different value in
        // processes started in different seconds.
        callCounter = (int)(System.currentTimeMillis() / 1000);
    }

}
