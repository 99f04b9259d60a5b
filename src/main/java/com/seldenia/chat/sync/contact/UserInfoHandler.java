/*
 * Processes a user-info reply. On success (error 0) it refreshes a cached contact's status and
 * last visit time, then broadcasts according to the request's purpose code. On failure it reports
 * an error only for purpose 7. Purpose is read before error is checked, so a reply without it
 * throws and nothing is broadcast.
 */
package com.seldenia.chat.sync.contact;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        try {
            packet.parseJson();
            JSONObject json = packet.json;

            // field error
            int option = json.optInt("error", 0);

            // field purpose
            int i = json.getInt("purpose");

            if (option == 0) {
                int userId = json.getInt("userId");

                // fullname is required on success, and a missing one throws before the cache is
                // touched.
                String fullName = json.getString("fullname").trim();

                int status = json.getInt("status");

                int lastVisitDate = json.optInt("lastVisitDate");
                AzContact targetUser = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                if (targetUser != null && targetUser.getRemark() != null && targetUser.getRemark().length() > 0) {
                    ContactCache2.SingletonHolder.getInstance().addContact(targetUser);
                    targetUser.setIndex(status);
                    // lastVisitDate is multiplied by 1000 as a long, for example 1,700,000,000
                    // becomes 1,700,000,000,000, which would overflow an int.
                    targetUser.setTimestamp(lastVisitDate * 1000L);
                }
                // Purpose 7 reports the name found and 3 broadcasts nothing. Purposes 8, 9 and 10
                // broadcast the contact, which is null when the user is not cached, and any other
                // purpose is dropped.
                if (i == 7) {
                    BroadcastSender.broadcastSearchFriendDone(userId, fullName);
                } else if (i != 3) {
                    if (i == 9 || i == 3 || i == 8 || i == 10) {
                        BroadcastSender.broadcastGetUserInfo(targetUser, i);
                    }
                }
            } else if (i == 7) {
                BroadcastSender.broadcastSearchFriendFailed(option);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
