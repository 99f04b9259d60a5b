/*
 * Phone-state listener that acts only on the ringing state and ignores every other state. On
 * ringing it forwards the current call mode with status 703 to the main and backup services
 * through onPairTriple. It also broadcasts the active call's current status together with 703.
 * Each target that is null is skipped, so with no services and no call state nothing happens. It
 * receives callbacks only once registered with TelephonyManager.
 */
package com.seldenia.callback;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.webrtc.CallManager;
import com.seldenia.util.AppState;

import vn.obberex.voip.CallUtil;

public final class CallStateListener extends PhoneStateListener {

    @Override
    public final void onCallStateChanged(int p_state, String p_incomingNumber) {
        switch (p_state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // an incoming phone call is ringing: report status 703 to the services and the active call
                if (AppState.mainService != null) {
                    AppState.mainService.onPairTriple(CallUtil.callSettings.mode, 703, 0);
                }
                if (AppState.backupService != null) {
                    AppState.backupService.onPairTriple(CallUtil.callSettings.mode, 703, 0);
                }
                if (CallManager.state != null) {
                    BroadcastSender.broadcastCallStatusChanged(CallManager.state.status, 703);
                }
                break;
            default:
                break;
        }

    }
}
