/*
 * Handles the results of creating and setting session descriptions on the shared PeerSession
 * connection. A newly created offer or answer is set as the local description with this same
 * observer, then sent to the SignalingCallback as JSON with a type and the sdp. Because that local
 * set also reports to onSetSuccess, the settingLocal flag tells a local set from a remote one. On
 * the answering side, only a successful remote set goes on to create an answer, whose result comes
 * back through onCreateSuccess.
 */
package com.seldenia.webrtc.observer;

import android.util.Log;

import com.seldenia.webrtc.SignalingCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class SdpObserverImpl implements SdpObserver {

    /**
     * True for the side that created the offer, false for the side that answers it.
     */
    private boolean isOffer;
    private SignalingCallback listener;
    /**
     * True from the setLocalDescription call until its success or failure callback runs.
     */
    private boolean settingLocal;

    public SdpObserverImpl(boolean isOffer, SignalingCallback listener) {
        this.isOffer = isOffer;
        this.listener = listener;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        Log.e("demo", "++++++++++++++++++++ SDPObserver onCreateSuccess");
        if (com.seldenia.webrtc.PeerSession.getInstance().peerConnection != null) {
            // Raised before the call because the outcome of this local set arrives at this
            // object's onSetSuccess or onSetFailure.
            settingLocal = true;
            com.seldenia.webrtc.PeerSession.getInstance().peerConnection.setLocalDescription(this, sessionDescription);
        }

        try {
            JSONObject object = new JSONObject();
            // Types other than offer or answer get no "type" key, only the sdp text.
            if (sessionDescription.type == SessionDescription.Type.OFFER) {
                object.put("type", "offer");
            } else if (sessionDescription.type == SessionDescription.Type.ANSWER) {
                object.put("type", "answer");
            }
            object.put("sdp", sessionDescription.description);
            // The description is still sent when peerConnection is null and nothing was set
            // locally.
            listener.onSessionDescription(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCreateFailure(String s) {
        Log.e("demo", "+++++++++++++++++++++++ SDPObserver onCreateFailure");
    }

    @Override
    public final void onSetSuccess() {
        Log.e("demo", "+++++++++++++++++++++++ SDPObserver onSetSuccess");
        // On the answering side a successful remote set triggers createAnswer, asking to receive
        // audio but not video.
        boolean wasLocal = settingLocal;
        // On the answering side: the remote offer is set with the flag false, so an answer is
        // created; onCreateSuccess then raises the flag for the local set, and that success sees
        // wasLocal true and creates no second answer.
        settingLocal = false;
        if (!isOffer && !wasLocal) {
            Log.e("demo", "+++++++++++++++++++++++ create answer");
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            constraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

            if (com.seldenia.webrtc.PeerSession.getInstance().peerConnection != null) {
                com.seldenia.webrtc.PeerSession.getInstance().peerConnection.createAnswer(this, constraints);
            }
        }
    }

    @Override
    public final void onSetFailure(String s) {
        Log.e("demo", "+++++++++++++++++++++++ SDPObserver onSetFailure");
        // Clearing the flag on failure keeps the next set from being read as a local one.
        settingLocal = false;
    }

}
