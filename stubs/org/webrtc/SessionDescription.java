// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. A session description is its type and its SDP text.
package org.webrtc;

public class SessionDescription {
	public enum Type {
		OFFER, PRANSWER, ANSWER;

		public String canonicalForm() {
			return name().toLowerCase();
		}
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
