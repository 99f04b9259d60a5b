/*
 * Reads the login result and branches on it. Success records this user, saves the session, opens
 * the send path and starts the catch-up requests. Any other result marks the SDK not ready. Both
 * paths send broadcastAuthenticated with the same code and then report to the SDK's service
 * handler, through onItemAdded on success or onItemAddedWith and an AzException on failure.
 */
package com.seldenia.chat.sync;

import android.content.Intent;

import com.seldenia.RegistrationIntentService;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.exception.AzException;
import com.seldenia.net.ChatSocketManager;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.util.AppState;
import com.seldenia.util.PrefsHelper;

import org.json.JSONException;

/**
 * Handles the AUTHENTICATION reply to the AUTHENTICATION_2_STEP login sent by
 * ChatSocketManager.login. "r" 1 means logged in: the reply carries this user's SDK id ("userId")
 * and the session that the next login resumes ("sessionToken", "sessionId"). Any other "r", or a
 * reply without "r", is reported to the host as a failed login.
 */
public final class LoginResponseHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();

        int r;
        try {
            r = packet.getInteger("r");
        } catch (Exception e) {
            e.printStackTrace();
            // A reply without a readable "r" is treated as result 0, so it takes the failure path
            // and reports "Login failed: 0".
            r = 0;
        }

        if (r == 1) {
            try {
                int userId = packet.getInteger("userId");
                AppState.myUserId = userId;
                PrefsHelper.putInt("com.seldenia.userid", userId);

                // The screens read this user's own contact from ContactCache2 once authenticated
                // (ChatRoomActivity's authReceiver, the "Name: text" conversation titles).
                AzContact me = AppState.daoHelper.getContactByUserId(userId);
                // A contact is created only when none is stored for this id; a stored one is not
                // refreshed from the reply's username or fullname.
                if (me == null) {
                    me = new AzContact();
                    me.setState(userId);
                    // Without "username" the remark falls back to the id as text, so 42 gives
                    // "42".
                    me.setRemark(packet.optString("username", String.valueOf(userId)));
                    me.setName(packet.optString("fullname", ""));
                    AppState.daoHelper.insertContact(me);
                }
                ContactCache2.SingletonHolder.getInstance().addContact(me);
            } catch (JSONException e) {
                // If "userId" is missing, myUserId and the stored id keep their old values, yet
                // the steps below still run and the login counts as successful.
                e.printStackTrace();
            }

            // ChatSocketManager.login sends the stored session back only when both parts are
            // present, so both are written together.
            String sessionToken = packet.optString("sessionToken", null);
            int sessionId = packet.optInteger("sessionId", 0);
            // A missing token, or a missing or non-positive sessionId, leaves the previously saved
            // session untouched.
            if (sessionToken != null && sessionId > 0) {
                PrefsHelper.putString("com.seldenia.session_token", sessionToken);
                PrefsHelper.putInt("com.seldenia.session_id", sessionId);
            }

            // From here the sender thread writes to masterSocket. What it parked while the
            // session was not logged in goes out first, in the order it was queued.
            ChatSocketManager.connected = true;
            SeldeNiaSdk.getInstance().setReady(true);
            PacketSenderThread.getInstance().pendingQueue.drainTo(PacketSenderThread.getInstance().outgoingQueue);

            // Then the session catches up: requests stored in the packets table (cloud deletes,
            // favourites) go out again, the conversation list is synced from the last update, the
            // broadcast lists are fetched, and the push token is registered while the server has
            // not confirmed it yet.
            ChatPacketSender.resendPendingMessages();
            ChatPacketSender.listModifiedConversations();
            ChatPacketSender.getBroadcastList();
            // The flag is read straight from AppState.prefs, so once it is true the registration
            // service is not started again.
            if (!AppState.prefs.getBoolean("com.seldenia.gcm.appserver.registered", false)) {
                AppState.appContext.startService(new Intent(AppState.appContext, RegistrationIntentService.class));
            }

            BroadcastSender.broadcastAuthenticated(r);
            SeldeNiaSdk.getInstance().getServiceHandler().onItemAdded(SeldeNiaSdk.getInstance());
        } else {
            SeldeNiaSdk.getInstance().setReady(false);
            BroadcastSender.broadcastAuthenticated(r);
            SeldeNiaSdk.getInstance().getServiceHandler()
                    .onItemAddedWith(SeldeNiaSdk.getInstance(), new AzException("Login failed: " + r));
        }
    }
}
