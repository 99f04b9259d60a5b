/*
 * Receives WebRTC peer connection events and passes the ones the call needs to a
 * SignalingCallback: each local ICE candidate is packed into a JSON object, and each remote media
 * stream is handed over. When ICE reaches CONNECTED, it broadcasts a call timer tick from the
 * shared CallManager state unless the call has ended or is already marked connected. The remaining
 * callbacks only log.
 */
package com.seldenia.webrtc.observer;

import android.util.Log;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.webrtc.CallManager;
import com.seldenia.webrtc.SignalingCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public final class PeerConnectionObserver implements PeerConnection.Observer {

    /**
     * Checked for null before handing over a remote stream, but used without a check when
     * forwarding ICE candidates.
     */
    private SignalingCallback listener;

    public PeerConnectionObserver(SignalingCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.e("demo", "+++++++++++++++++++++++ onSignalingChange");
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.e("demo", "+++++++++++++++++++++++ onIceConnectionChange");
        // Only the CONNECTED state acts; CallManager.state may be null when no call is set up, and
        // the tick is sent with its status only while the call is neither ended nor already
        // connected.
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED){
            if (CallManager.state != null){
                if (!CallManager.state.ended && !CallManager.state.connected) {
                    BroadcastSender.broadcastCallTimerTick(CallManager.state.status);
                }
            }

        }
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean b) {
        Log.e("demo", "+++++++++++++++++++++++ onIceConnectionReceivingChange");
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.e("demo", "+++++++++++++++++++++++ onIceGatheringChange");
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        Log.e("demo", "+++++++++++++++++++++++ onIceCandidate");
        try {
            // The three keys carry the candidate's mid, m-line index and sdp text, which is enough
            // for the remote side to rebuild the candidate.
            JSONObject object = new JSONObject();
            object.put("sdpMid", iceCandidate.sdpMid);
            object.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            object.put("sdp", iceCandidate.sdp);
            listener.onIceCandidate(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
        Log.e("demo", "+++++++++++++++++++++++ onAddStream");
        // The extra log line appears only when the stream has exactly one audio track; the stream
        // is passed to the listener in every case.
        if(mediaStream.audioTracks.size() == 1) {
            Log.e("demo", "\n\n+++++++++++++++++++++++ onAddStream audioTrack\n\n");
        }
        if (this.listener != null) {
            this.listener.onRemoteStream(mediaStream);
        }
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
        Log.e("demo", "+++++++++++++++++++++++ onRemoveStream");

    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        Log.e("demo", "+++++++++++++++++++++++ onDataChannel");

    }

    @Override
    public final void onRenegotiationNeeded() {
        Log.e("demo", "+++++++++++++++++++++++ onRenegotiationNeeded");

    }

}
