/*
 * Applies a call response when no call state exists or the stored call id matches the packet's
 * callId, and ignores it otherwise. Status 200 applies the candidates queued in the call state to
 * the PeerSession. Codes 603, 700, 701 and 703 are recorded as errorCode, and every matched
 * response is broadcast with its status.
 */
package com.seldenia.chat.sync.call;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.webrtc.CallManager;
import com.seldenia.webrtc.PeerSession;

import org.json.JSONObject;

public final class CallResponseHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        try {
            packet.parseJson();

            // field status
            int status = packet.getInteger("status");

            // field callId
            int callId = packet.getInteger("callId");

            // notify status if active call
            if (CallManager.state == null || CallManager.state.status == callId) {
                // Candidates queued before the session was ready are applied now, and the queue is
                // emptied so they are not added twice.
                if (status == 200) {
                    // send pending candidates if accepted
                    for (JSONObject candidateJson : CallManager.state.pendingCandidates) {
                        PeerSession.getInstance().addRemoteIce(candidateJson);
                    }
                    CallManager.state.pendingCandidates.clear();
                }
                if (CallManager.state != null &&
                        (status == 603 ||
                        status == 700 ||
                        status == 701 ||
                        status == 703)) {
                    CallManager.state.errorCode = status;
                }
                BroadcastSender.broadcastCallStatusChanged(callId, status);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
