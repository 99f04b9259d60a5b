// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. A track has an id, a kind and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
	private final String id;
	private final String kind;
	private volatile boolean enabled = true;

	MediaStreamTrack(String id, String kind) {
		this.id = id;
		this.kind = kind;
	}

	public String id() {
		return id;
	}

	public String kind() {
		return kind;
	}

	public boolean enabled() {
		return enabled;
	}

	public boolean setEnabled(boolean enable) {
		enabled = enable;
		// Always returns true here, while the library returns the native track's result.
		return true;
	}
}
