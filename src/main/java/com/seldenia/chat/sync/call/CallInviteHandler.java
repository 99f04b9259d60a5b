/*
 * Handles an incoming call invitation. It refuses the call while busy, parks the packet until the
 * caller's name is known, and otherwise stores a new call state and opens the call screen. The
 * shared AppState.isBusy flag gates the whole path and is set only after the activity starts. A
 * parked packet goes to PendingPacketQueues under the caller id.
 */
package com.seldenia.chat.sync.call;

import android.content.Intent;

import com.seldenia.activity.CallToActivity;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.webrtc.CallManager;
import com.seldenia.webrtc.CallState;
import com.seldenia.util.AppState;
import com.seldenia.util.PendingPacketQueues;

import org.json.JSONObject;

public final class CallInviteHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        try {
            packet.parseJson();

            // field from
            int from = packet.getInteger("from");

            // field callId
            int callId = packet.getInteger("callId");

            // field sdp
            JSONObject sdp = (JSONObject) packet.getValue("sdp");

            // While busy, the caller gets status 600, and no state or screen is touched.
            if (AppState.isBusy) {
                ChatPacketSender.sendWebrtcCallStatus(from, callId, 600);
                return;
            }

            String userName = null;
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(from);
            if (contact != null) {
                userName = contact.getRemark();
            }
            if (userName == null || userName.length() <= 0) {
                // A caller not in the contact cache, or one with an empty remark, parks the whole
                // packet under the caller id and returns without setting busy.
                PendingPacketQueues.waitForUserInfo(from, packet);
                return;
            }
            // The call id goes into status, the field that later response and signal packets
            // compare against to decide whether they belong to this call.
            CallManager.state = new CallState();
            CallManager.state.mediaType = from;
            CallManager.state.direction = AppState.myUserId;
            CallManager.state.role = from;
            CallManager.state.status = callId;
            CallManager.state.retryCount = 0;
            CallManager.state.startTime = 0L;
            CallManager.state.offerJson = sdp;

            // start ui
            Intent intent = new Intent(AppState.appContext, CallToActivity.class);
            intent.putExtra("userId", from);
            intent.putExtra("callId", callId);
            // contact is non-null here, because a null contact leaves userName null and returns
            // above.
            intent.putExtra("name", contact.getName());
            intent.putExtra("avatar", contact.getSortName());
            // mediaType defaults to 1 when the packet omits it.
            intent.putExtra("mediaType", packet.optInteger("mediaType", 1));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppState.appContext.startActivity(intent);
            // Set last, so an exception before this point leaves the app free to take another
            // invite.
            AppState.isBusy = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
