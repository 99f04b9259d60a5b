/*
 * Marks a cached contact with block value 3 and reports the block to the block listener. The save
 * runs only for a contact in the contact cache whose stored status is not already 3. The listener
 * gets the remark, true and the packet's "r" value, and only when the contact has a non-empty
 * remark.
 */
package com.seldenia.chat.sync.contact;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.AppState;

import org.json.JSONException;

public final class UserBlockedHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            // field r
            int r = packet.getInteger("r");

            // field targetUser
            int targetUserId = packet.getInteger("targetUser");

            AzContact targetUser = ContactCache2.SingletonHolder.getInstance().getContactById(targetUserId);

            // Unlike the block-type handler, this creates no new contact record for a user missing
            // from the cache.
            if (AppState.daoHelper.getBlockStatus(targetUserId) != 3 && targetUser != null) {
                targetUser.setSource(3);
                AppState.daoHelper.saveContact(targetUser);
            }

            if (targetUser != null && targetUser.getRemark() != null
                    && targetUser.getRemark().length() > 0
                    && SeldeNiaSdk.getInstance().blockListener != null) {
                SeldeNiaSdk.getInstance().blockListener.onNameFlagCount(targetUser.getRemark(), true, r);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
