// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. There is no EGL here: an EglBase is a plain shared context that renderers are
// initialised with.
package org.webrtc;

public class EglBase {
	public static class Context {
		private Context() {
		}
	}

	private final Context context = new Context();

	public static EglBase create() {
		// Makes no EGL context or surface, while the library's create sets one up.
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return context;
	}
}
