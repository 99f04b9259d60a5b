/*
 * Passes remote WebRTC signalling to the shared PeerSession: type 1 sets the "data" object as the
 * remote SDP, and any other type adds it as a remote ICE candidate.
 */
package com.seldenia.chat.sync.call;

import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.webrtc.PeerSession;

import org.json.JSONObject;

public final class CallIceHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        try {
            packet.parseJson();

            // field type
            int type = packet.getInteger("type");

            // field data
            JSONObject sdp = (JSONObject) packet.getValue("data");

            if (type == 1) {
                PeerSession.getInstance().setRemoteSdp(sdp);
            } else {
                // The candidate string is moved under the "sdp" key of the same object before that
                // object is passed on. A missing "candidate" throws, and nothing is added.
                sdp.put("sdp", sdp.getString("candidate"));
                sdp.remove("candidate");
                PeerSession.getInstance().addRemoteIce(sdp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
