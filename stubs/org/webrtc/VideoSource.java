// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. A video source takes its frames from a capturer.
package org.webrtc;

public class VideoSource extends MediaSource {
	private final VideoCapturer capturer;

	VideoSource(VideoCapturer capturer) {
		this.capturer = capturer;
	}

	@Override
	public void dispose() {
		if (capturer != null) {
			capturer.dispose();
		}
		super.dispose();
	}
}
