// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. A media source is live until disposed.
package org.webrtc;

public class MediaSource {
	public enum State {
		INITIALIZING, LIVE, ENDED, MUTED
	}

	/**
	 * Starts LIVE, with no native source behind it.
	 */
	private volatile State state = State.LIVE;

	public State state() {
		return state;
	}

	public void dispose() {
		state = State.ENDED;
	}
}
