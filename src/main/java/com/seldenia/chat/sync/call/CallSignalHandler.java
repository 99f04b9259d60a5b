/*
 * Routes offer and candidate signalling for the current call into the PeerSession. Type 1 stores
 * the offer in the call state and sets it as the remote SDP. Type 2 adds a candidate or queues it.
 * Packets whose callId differs from the stored call's are ignored.
 */
package com.seldenia.chat.sync.call;

import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.webrtc.CallManager;
import com.seldenia.webrtc.PeerSession;

import org.json.JSONObject;

public final class CallSignalHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        try {
            packet.parseJson();

            // dataJson stays null when the packet has no parsed JSON or no "data" object.
            JSONObject dataJson = null;
            if (packet.json != null) {
                dataJson = packet.json.optJSONObject("data");
            }

            // field type - 1: offer, 2: candidate
            int type = packet.getInteger("type");

            // field callId
            int callId = packet.getInteger("callId");

            if (CallManager.state == null || CallManager.state.status == callId) {
                if (type == 1) {
                    CallManager.state.offerJson = dataJson;
                    PeerSession.getInstance().setRemoteSdp(dataJson);
                } else if (type == 2) {
                    // Candidates that arrive before the session is initialized are queued in the
                    // call state, and a later 200 response for this call applies them.
                    if (PeerSession.getInstance().initialized) {
                        PeerSession.getInstance().addRemoteIce(dataJson);
                    } else {
                        // keep candidates until the session is ready
                        CallManager.state.pendingCandidates.add(dataJson);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
