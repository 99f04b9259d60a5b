/*
 * Sends the local peer connection's session descriptions and ICE candidates to the server,
 * choosing the packet by CallManager.state. Initiator calls use the call-out offer and answer
 * senders. Other calls send ICE as call data of type 2, and send SDP either as a call invite, when
 * state.mediaType is the own user id, or as call data of type 1. Nothing is sent while the state
 * is null.
 */
package com.seldenia.webrtc;

import org.json.JSONObject;
import org.webrtc.MediaStream;

import com.seldenia.cache.ChatPacketSender;
import com.seldenia.util.AppState;

/**
 * Default signaling relay.  Routes outgoing SDP / ICE events to the right
 * server packet helper based on the current call state.
 */
public final class SignalingRelay implements SignalingCallback {

    @Override
    public final void onIceCandidate(JSONObject iceJson) {
        if (CallManager.state != null) {
            if (CallManager.state.initiator) {
                try {
                    // The candidate text is moved from the "sdp" key to a "candidate" key before
                    // it goes out through the call-out sender.
                    iceJson.put("candidate", iceJson.getString("sdp"));
                    iceJson.remove("sdp");
                    ChatPacketSender.sendCalloutWebrtcAnswer(iceJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ChatPacketSender.sendWebrtcCallData(
                        CallManager.state.role, CallManager.state.status, 2, iceJson);
            }
        }
    }

    @Override
    public final void onSessionDescription(JSONObject sdpJson) {
        if (CallManager.state != null) {
            if (CallManager.state.initiator) {
                ChatPacketSender.sendCalloutWebrtcOffer(sdpJson);
            } else {
                // A mediaType equal to the own user id makes the description go out as a call
                // invite; any other value sends it as call data of type 1.
                if (CallManager.state.mediaType == AppState.myUserId) {
                    ChatPacketSender.sendWebrtcCallInvite(
                            CallManager.state.role, CallManager.state.status, sdpJson, false);
                } else {
                    ChatPacketSender.sendWebrtcCallData(
                            CallManager.state.role, CallManager.state.status, 1, sdpJson);
                }
            }
        }
    }

    /**
     * Remote streams are not handled by this relay.
     */
    @Override
    public final void onRemoteStream(MediaStream stream) {
    }
}
