// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. A stream is a label and its audio and video tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
	private final String label;
	public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
	public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();

	MediaStream(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

	public boolean addTrack(AudioTrack track) {
		// Only appends to the list; no native stream is told.
		return audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return videoTracks.add(track);
	}

	@Override
	public String toString() {
		return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
	}
}
