// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. Constraints are kept as key/value pairs.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
	public static class KeyValuePair {
		private final String key;
		private final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return key + ": " + value;
		}
	}

	public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
	public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

	/** The value given for key (mandatory first, then optional), or null. */
	String find(String key) {
		for (KeyValuePair pair : mandatory) {
			if (pair.getKey().equals(key)) {
				return pair.getValue();
			}
		}
		for (KeyValuePair pair : optional) {
			if (pair.getKey().equals(key)) {
				return pair.getValue();
			}
		}
		return null;
	}
}
