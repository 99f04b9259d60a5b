// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. The factory makes sources, tracks, streams and peer
// connections; its peer connections share one signaling thread, as in the real library.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
	private static volatile boolean initialized;

	private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "signaling_thread");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
			boolean initializeVideo, boolean videoHwAcceleration) {
		// Success here needs only a non-null context, and the three flags are ignored, unlike
		// WebRTC, which sets up native audio and video by them.
		initialized = context != null;
		return initialized;
	}

	public PeerConnectionFactory() {
		if (!initialized) {
			throw new IllegalStateException("initializeAndroidGlobals was not called");
		}
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id);
	}

	public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
		return new VideoSource(capturer);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id);
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
			MediaConstraints constraints, PeerConnection.Observer observer) {
		return new PeerConnection(signalingThread, observer);
	}

	public void dispose() {
		signalingThread.shutdown();
	}

	public static void stopInternalTracingCapture() {
	}

	public static void shutdownInternalTracer() {
	}
}
