/*
 * Feeds one page of the friend list into BlockListManager, recording each user id in "friends"
 * with no name yet. When the packet says noMore, the completion check runs and either requests the
 * missing names or reports the list.
 */
package com.seldenia.chat.sync.contact;

import com.seldenia.cache.BlockListManager;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendListHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parseJson();

        // A failure before noMore is read leaves it false and skips the check. A failure inside
        // the loop still runs the check with the ids added so far.
        boolean noMore = false;

        try {
            // field friends
            JSONArray friends = (JSONArray) packet.getValue("friends");

            // field noMore
            noMore = packet.getBoolean("noMore");

            if (friends != null && friends.length() > 0) {
                int size = friends.length();

                for (int i = 0; i < size; i++) {
                    JSONObject object = friends.getJSONObject(i);
                    int userId = object.getInt("userId");

                    BlockListManager.BlockListManagerHolder.getInstance().putUserName(userId, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (noMore) {
            BlockListManager.BlockListManagerHolder.getInstance().checkBlockListComplete();
        }
    }
}
