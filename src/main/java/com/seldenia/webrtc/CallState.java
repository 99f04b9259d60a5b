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
    public JSONObject offerJson;
    /**
     * Starts empty, so it is never null after construction.
     */
    public List<JSONObject> pendingCandidates = new ArrayList<>();
    public int mediaType;
    public int role;
    public int status;
    public int direction;
    public int retryCount;
    public long startTime = 0L;
    public boolean connected = false;
    public boolean initiator = false;
    public boolean ended = false;
    public int errorCode = 0;
}
