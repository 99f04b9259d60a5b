/*
 * Stores a new block type for a user and tells the relationship listener about it. The stored
 * block status is compared first, so a packet repeating the current value causes no database
 * write. A user not in the contact cache gets a new contact whose id is set through setState. The
 * listener is called only for a contact with a non-empty remark.
 */
package com.seldenia.chat.sync.contact;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.AppState;

import org.json.JSONException;

public final class BlockTypeHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            // field targetUser
            int targetUser = packet.getInteger("targetUser");

            // field blockType
            int blockType = packet.getInteger("blockType");

            AzContact targetUserModel = ContactCache2.SingletonHolder.getInstance().getContactById(targetUser);
            // A changed value is saved on the contact through setSource. For example, stored 0
            // with packet 3 saves 3, while stored 3 with packet 3 skips the save.
            if (AppState.daoHelper.getBlockStatus(targetUser) != blockType) {
                if (targetUserModel == null) {
                    targetUserModel = new AzContact();
                    targetUserModel.setState(targetUser);
                }
                if (targetUserModel != null) {
                    targetUserModel.setSource(blockType);
                }
                AppState.daoHelper.saveContact(targetUserModel);
            }
            // This runs even when no save happened, so a repeated block type is still reported to
            // the listener.
            if (targetUserModel != null && targetUserModel.getRemark() != null && targetUserModel.getRemark().length() > 0 && SeldeNiaSdk.getInstance().relationshipListener != null) {
                SeldeNiaSdk.getInstance().relationshipListener.onNameCount(targetUserModel.getRemark(), blockType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
