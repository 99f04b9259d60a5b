/*
 * Handles the server's login reply by branching on "resultCode". Each negative code picks a
 * localized error message, stores it in AppState.searchKeyword and passes it to showLoginError.
 * That method stops reconnecting on the master connection, marks the slave as disconnected and
 * broadcasts the failure. Code 1 runs handleLoginSuccess, code 2 does nothing, and any other code
 * shows the server's "msgVn" text or a generic error. On success, the handler marks the session
 * connected, sends the packets that were held back, rejoins the selected room, copies the privacy
 * and profile fields into AppState, the preferences, the contact cache and the database, and then
 * broadcasts success.
 */
package com.zalbetia.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.SlaveServerHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.DateUtil;
import com.imchat.R;

import org.json.JSONException;

public class LoginHandler extends PacketHandler {

    @Override
    public void handle(Packet req) {
        try {
            req.parseBody();

            // A missing "resultCode" throws JSONException. That is caught below, so neither
            // success nor failure is broadcast.
            switch (req.getInteger("resultCode")) {
            case -6:
                AppState.searchKeyword = AppState.appContext.getString(R.string.login_fail_error_6);
                showLoginError(AppState.searchKeyword);
                break;
            case -5:
                AppState.searchKeyword = AppState.appContext.getString(R.string.login_fail_error_5);
                showLoginError(AppState.searchKeyword);
                break;
            case -4:
                AppState.searchKeyword = AppState.appContext.getString(R.string.login_fail_error_4);
                showLoginError(AppState.searchKeyword);
                break;
            case -3:
                // "time" is in seconds, and 0 (also the default when the field is absent) selects
                // the message without a date.
                long bannedTime = req.getOptInteger("time", 0);
                if (bannedTime == 0) {
                    AppState.searchKeyword = AppState.appContext.getString(R.string.login_fail_error_32);
                    showLoginError(AppState.searchKeyword);
                }
                else {
                    // Because bannedTime is a long, the product is computed in long. For example,
                    // 1,700,000,000 seconds times 1000 gives 1,700,000,000,000 ms, which would
                    // overflow an int.
                    AppState.searchKeyword =  AppState.appContext.getString(R.string.login_fail_error_31, DateUtil.formatDate(bannedTime * 1000, "hh:mm dd/MM/yyyy"));
                    showLoginError(AppState.searchKeyword);
                }
                break;
            case -2:
                AppState.searchKeyword = AppState.appContext.getString(R.string.login_fail_error_2);
                showLoginError(AppState.searchKeyword);
                break;
            case -1:
                AppState.searchKeyword = AppState.appContext.getString(R.string.login_fail_error_1);
                showLoginError(AppState.searchKeyword);
                break;
            case 1:
                handleLoginSuccess(req);
                break;
            case 2:
                /***
                 * Nothing
                 */
                break;
            default:
                AppState.searchKeyword = req.getOptString("msgVn", AppState.appContext.getString(R.string.error_occured));

                showLoginError(AppState.searchKeyword);
                break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Its own JSONException catch means a profile field missing from a success packet skips only
     * the remaining profile updates. sendLoginSuccess at the end still runs, after sendConnected
     * and the deferred flush have already happened.
     */
    private void handleLoginSuccess(Packet req) {
        AppState.isRoomLoaded = false;
        ConnectionManager.slaveConnected = true;
        AppState.isMuted = false;

        BroadcastSender.sendConnected();
        // Packets that were held back while logged out are sent from here on, after the connected
        // broadcast.
        PacketSender.getInstance().flushDeferred();

        // The room is rejoined only for a positive selectedTab. A value of 0 or less sends no
        // JOIN_ROOM.
        if (AppState.selectedTab > 0) {
            Packet r = new Packet(PacketType.JOIN_ROOM);
            r.putValue("room", AppState.selectedTab);
            PacketSender.getInstance().enqueue(r);
        }

        try {
            // Each privacy value defaults to 0 when it is absent from the packet (the Wi-Fi one to 1, allowed).
            AppState.callState = req.getOptInteger("privacyReceiveMessage", 0);
            AppState.missedCalls = req.getOptInteger("privacyViewProfile", 0);
            AppState.ringerMode = req.getOptInteger("privacyComment", 0);
            AppState.vibrateMode = req.getOptInteger("privacyPostProfile", 0);
            AppState.fontScale = req.getOptInteger("privacyVisitHomePage", 0);
            AppState.badgeCount = req.getOptInteger("privacyViewCommentLike", 0);
            AppState.soundEnabled = req.getOptInteger("privacyAllowFindWifi", 1) == 1;

            int sex = req.getInteger("sex");
            String avatarSmall = req.getString("avatarSmall");
            String avatar = "";
            // A non-empty "abc" becomes "abc.150.jpg", while a null or empty value leaves the path
            // as "".
            if (avatarSmall != null && avatarSmall.length() > 0) {
                avatar = avatarSmall + ".150.jpg";
            }
            int userId = req.getInteger("userId");
            AppState.myUserId = userId;
            AppState.currentUserId = req.getOptString("phoneNumber", null);
            SharedPreferences prefs = AppState.appContext.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);

            SharedPreferences.Editor edit = prefs.edit();
            // The phone number is saved only if none is stored yet, so the first number written is
            // kept across later logins.
            if (prefs.getString("com.bchat.phone_number_extra", "").length() == 0) {
                edit.putString("com.bchat.phone_number_extra", AppState.currentUserId);
            }
            String fullname = req.getString("fullname");
            edit.putString("com.bchat.name", fullname);
            String fullnameAscii = req.getString("fullnameAscii");
            edit.commit();

            String title = req.getOptString("statusMessage", "");
            long birthday = req.getOptInteger("birthday", 0);
            String statusText = req.getOptString("email", "");

            Contact contact = ContactCache.getInstance().getContactOrFetch(userId, false);

            // A contact not yet cached is created and put in the cache first, so the setters below
            // update the same object that later cache lookups return.
            if (contact == null) {
                contact = new Contact(userId);
                ContactCache.getInstance().putContact(contact);
            }
            contact.setGender(sex);
            contact.setAvatarSmall(avatarSmall);
            contact.setAvatarPath(avatar);
            contact.setUserId(userId);
            contact.setName(fullname);
            contact.setAlias(fullnameAscii);
            contact.setTitle(title);
            contact.setBirthday(birthday);
            contact.setStatusText(statusText);

            Contact owner = AppState.dbHelper.getContact(userId);
            // If the database row already exists it is updated; otherwise a new row is inserted.
            if (owner != null) {
                AppState.dbHelper.updateContact(contact);
            }
            else {
                AppState.dbHelper.insertContact(contact);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        BroadcastSender.sendLoginSuccess();
    }

    /**
     * Sets isRoomLoaded to true and slaveConnected to false. It also casts the master connection's
     * listener to SlaveServerHandler to turn off reconnecting, then broadcasts the given message
     * as the failure reason.
     */
    private void showLoginError(String searchKeyword2) {
        AppState.isRoomLoaded = true;
        SlaveServerHandler slave = (SlaveServerHandler) ConnectionManager.masterConnection.getListener();
        slave.setReconnectEnabled(false);
        ConnectionManager.slaveConnected = false;
        BroadcastSender.sendLoginFail(searchKeyword2);
    }

}
