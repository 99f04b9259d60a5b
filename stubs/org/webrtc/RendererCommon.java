// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here.
package org.webrtc;

public class RendererCommon {
	public interface RendererEvents {
		void onFirstFrameRendered();

		void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
	}
}
