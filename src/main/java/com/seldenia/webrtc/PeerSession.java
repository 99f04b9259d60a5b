/*
 * Holds the single factory, peer connection and initialized flag that CallManager builds and tears
 * down. Two static helpers apply signalling JSON to the stored connection: one sets the remote
 * session description and the other adds a remote ICE candidate. Both reach the connection through
 * the eager singleton instance, so they act on whatever call CallManager last started.
 */
package com.seldenia.webrtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.webrtc.observer.SdpObserverImpl;

/**
 * Singleton holder for the WebRTC PeerConnection + factory pair used by
 * {@link CallManager}.
 */
public final class PeerSession {

    private static PeerSession INSTANCE = new PeerSession();

    public PeerConnectionFactory factory;
    public PeerConnection peerConnection;

    /**
     * Set by CallManager.start2 before setup and cleared at the end of CallManager.stop's
     * teardown.
     */
    public boolean initialized = false;

    public static PeerSession getInstance() {
        return INSTANCE;
    }

    private PeerSession() {
    }

    /**
     * Parses a remote SDP description and stores it on our peer connection.
     */
    public static void setRemoteSdp(JSONObject msgJson) {
        // Reads "type" and "sdp"; only "answer" gives ANSWER, and every other type, e.g.
        // "pranswer", is treated as OFFER. Events from applying it go to a SignalingRelay, which
        // routes by CallManager.state. Any exception, including a missing peer connection, is
        // printed and swallowed.
        try {
            SeldeNiaUtils.getInitials("+++++++++++++++++++++sdp= " + msgJson);
            String type = msgJson.getString("type");
            String sdp = msgJson.getString("sdp");

            SessionDescription.Type sdpType = SessionDescription.Type.OFFER;
            if (type.equals("offer")) {
                sdpType = SessionDescription.Type.OFFER;
            } else if (type.equals("answer")) {
                sdpType = SessionDescription.Type.ANSWER;
            }

            SessionDescription desc = new SessionDescription(sdpType, sdp);
            SdpObserverImpl sdpObserver = new SdpObserverImpl(false, new SignalingRelay());
            PeerConnection peerConnection = INSTANCE.peerConnection;
            peerConnection.setRemoteDescription(sdpObserver, desc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a remote ICE candidate to our peer connection.
     */
    public static void addRemoteIce(JSONObject iceJson) {
        // Reads sdpMid, sdpMLineIndex and sdp from the JSON. Only JSON errors are caught here.
        try {
            String sdpMid = iceJson.getString("sdpMid");
            int sdpMLineIndex = iceJson.getInt("sdpMLineIndex");
            String sdp = iceJson.getString("sdp");
            IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
            INSTANCE.peerConnection.addIceCandidate(iceCandidate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
