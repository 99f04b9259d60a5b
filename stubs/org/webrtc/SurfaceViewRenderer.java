// Stand-in for WebRTC's Java API (org.webrtc, libjingle ~2016), whose served AAR holds only Android
// native libraries that can't load here. A plain SurfaceView that a video track renders into: it counts the frames
// it is given and reports the first one and size changes to its events listener.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private EglBase.Context sharedContext;
	private RendererCommon.RendererEvents events;
	private int framesRendered;
	private int frameWidth;
	private int frameHeight;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public SurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
		if (this.sharedContext != null) {
			throw new IllegalStateException("Already initialized");
		}
		this.sharedContext = sharedContext;
		this.events = events;
	}

	@Override
	public void renderFrame(final VideoRenderer.I420Frame frame) {
		final RendererCommon.RendererEvents listener;
		final boolean first;
		final boolean resized;
		synchronized (this) {
			// Frames are only counted here and never drawn, unlike WebRTC, which draws them to the
			// surface with EGL.
			if (sharedContext == null) {
				return;
			}
			listener = events;
			first = framesRendered == 0;
			resized = frame.width != frameWidth || frame.height != frameHeight;
			framesRendered++;
			frameWidth = frame.width;
			frameHeight = frame.height;
		}
		if (listener != null && (first || resized)) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (resized) {
						// Rotation is always 0 here; WebRTC passes the frame's own rotation.
						listener.onFrameResolutionChanged(frame.width, frame.height, 0);
					}
					if (first) {
						listener.onFirstFrameRendered();
					}
				}
			});
		}
	}
}
