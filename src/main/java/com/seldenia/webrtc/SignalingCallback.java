package com.seldenia.webrtc;

import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Callback interface for the WebRTC peer signaling flow.
 */
public interface SignalingCallback {
    /**
     * Receives local ICE and SDP events that must be sent to the other side.
     */
    void onIceCandidate(JSONObject jSONObject);

    void onRemoteStream(MediaStream mediaStream);

    void onSessionDescription(JSONObject jSONObject);
}
