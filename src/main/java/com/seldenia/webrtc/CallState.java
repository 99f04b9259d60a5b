package com.seldenia.webrtc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Mutable state of the current call, read by the signaling callbacks.
 */
public final class CallState {

    /**
     * Plain public fields with no locking. Writers and signaling callbacks share one instance
     * through CallManager.state.
     */
    // offerJson: the remote session description (the invite's offer, or the answer from call data type 1).
    public JSONObject offerJson;
    /**
     * Starts empty, so it is never null after construction.
     */
    public List<JSONObject> pendingCandidates = new ArrayList<>();
    /** The caller's user id (the own id on the calling side). */
    public int mediaType;
    /** The other party's user id. */
    public int role;
    /** The call id (the caller's call message row id). */
    public int status;
    /** The callee's user id. */
    public int direction;
    /** The call status code (100, 180, 200, 603, 700, ...; 1000 once the call is logged). */
    public int retryCount;
    public long startTime = 0L;
    public boolean connected = false;
    /** Call-out through the WebRTC gateway: signalling goes as CALLOUT_WEBRTC_INFO. */
    public boolean initiator = false;
    public boolean ended = false;
    public int errorCode = 0;
}
