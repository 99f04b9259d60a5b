/*
 * Clears the block on a cached contact and tells the block listener. A targetUser of 0 or less is
 * ignored. For a positive id, the database unblock runs only when the stored status is not 0 and
 * the contact is in the cache. The listener gets the remark, false and "r" (0 when absent), and
 * only for a contact with a non-empty remark.
 */
package com.seldenia.chat.sync.contact;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.AppState;

import org.json.JSONException;

public final class UserUnblockedHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            // field r
            int r = packet.optInteger("r", 0);

            // field targetUser
            int targetUser = packet.getInteger("targetUser");

            if (targetUser > 0) {
                AzContact target = ContactCache2.SingletonHolder.getInstance().getContactById(targetUser);

                // Unlike the blocked case, this goes through unblockContact rather than setSource
                // followed by saveContact.
                if (AppState.daoHelper.getBlockStatus(targetUser) != 0 && target != null) {
                    AppState.daoHelper.unblockContact(target);
                }

                if (target != null && target.getRemark() != null && target.getRemark().length() > 0) {
                    if (SeldeNiaSdk.getInstance().blockListener != null) {
                        SeldeNiaSdk.getInstance().blockListener.onNameFlagCount(target.getRemark(), false, r);
                        return;
                    }
                    return;
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
