// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. Data channels are never opened by the project; the type only names what
// PeerConnection.Observer.onDataChannel would hand over.
package org.webrtc;

/**
 * The stub has no members, while the library's DataChannel wraps a native channel that can send
 * and close.
 */
public class DataChannel {
	private DataChannel() {
	}
}
