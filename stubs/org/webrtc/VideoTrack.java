// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. A video track keeps the renderers its frames go to (no frames are made here).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
	private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();

	VideoTrack(String id) {
		super(id, "video");
	}

	public void addRenderer(VideoRenderer renderer) {
		// Only stored; no frame ever reaches it here, unlike WebRTC.
		renderers.add(renderer);
	}

	public void removeRenderer(VideoRenderer renderer) {
		renderers.remove(renderer);
	}
}
