// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. A renderer hands the frames it gets to its callbacks (e.g. a
// SurfaceViewRenderer).
package org.webrtc;

public class VideoRenderer {
	/**
	 * Only a size here, unlike WebRTC's frames with pixel planes and rotation.
	 */
	public static class I420Frame {
		public final int width;
		public final int height;

		public I420Frame(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public interface Callbacks {
		void renderFrame(I420Frame frame);
	}

	final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
}
