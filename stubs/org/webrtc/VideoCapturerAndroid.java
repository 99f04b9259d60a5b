// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. A capturer is bound to one of the device's cameras (by its name from
// CameraEnumerationAndroid) and can switch to the next one; no frames are captured here.
package org.webrtc;

public class VideoCapturerAndroid extends VideoCapturer {

	public interface CameraSwitchHandler {
		void onCameraSwitchDone(boolean isFrontCamera);

		void onCameraSwitchError(String errorDescription);
	}

	public interface CameraEventsHandler {
		void onCameraError(String errorDescription);

		void onCameraOpening(int cameraId);

		void onCameraClosed();
	}

	private final CameraEventsHandler eventsHandler;
	private volatile int cameraId;
	private volatile boolean disposed;
	private boolean switching;

	private VideoCapturerAndroid(int cameraId, CameraEventsHandler eventsHandler) {
		this.cameraId = cameraId;
		this.eventsHandler = eventsHandler;
		// Here onCameraOpening fires on creation, while WebRTC fires it when capture starts, which
		// never happens in this class.
		if (eventsHandler != null) {
			eventsHandler.onCameraOpening(cameraId);
		}
	}

	/** A capturer for the named camera, or null when there is no camera of that name. */
	public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < CameraEnumerationAndroid.getDeviceCount(); i++) {
			if (name.equals(CameraEnumerationAndroid.getDeviceName(i))) {
				return new VideoCapturerAndroid(i, eventsHandler);
			}
		}
		return null;
	}

	/** Switches to the next camera on the camera thread and tells the handler there. */
	public void switchCamera(final CameraSwitchHandler handler) {
		synchronized (this) {
			if (switching || disposed) {
				if (handler != null) {
					handler.onCameraSwitchError(disposed ? "Camera is closed." : "Pending camera switch already in progress.");
				}
				return;
			}
			switching = true;
		}
		// Each switch gets a new thread here, while WebRTC runs it on the capturer's one camera
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = CameraEnumerationAndroid.getDeviceCount();
				String error = null;
				boolean front = false;
				if (count < 2) {
					error = "No camera to switch to.";
				} else {
					cameraId = (cameraId + 1) % count;
					String name = CameraEnumerationAndroid.getDeviceName(cameraId);
					front = name != null && name.contains("Facing front");
				}
				synchronized (VideoCapturerAndroid.this) {
					switching = false;
				}
				if (handler != null) {
					if (error != null) {
						handler.onCameraSwitchError(error);
					} else {
						handler.onCameraSwitchDone(front);
					}
				}
			}
		}, "VideoCapturerAndroidCameraThread").start();
	}

	@Override
	void dispose() {
		if (!disposed) {
			disposed = true;
			if (eventsHandler != null) {
				eventsHandler.onCameraClosed();
			}
		}
	}
}
