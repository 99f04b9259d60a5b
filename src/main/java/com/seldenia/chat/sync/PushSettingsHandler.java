/*
 * Reads the eight push flags from the reply and passes them, in a fixed order, to
 * BroadcastSender.broadcastPushSettings.
 */
package com.seldenia.chat.sync;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;

import org.json.JSONException;

/**
 * Handles PUSH_NOTIFICATION_CURRENT_SETTING: the eight push flags the server holds for this user
 * are broadcast as GET_PUSH_SETTING.
 */
public final class PushSettingsHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            // All eight flags are required; a missing one throws and nothing is broadcast.
            boolean pushNotiWall = packet.getBoolean("pushNotiWall");
            boolean pushNotiComment = packet.getBoolean("pushNotiComment");
            boolean pushNotiLike = packet.getBoolean("pushNotiLike");
            boolean pushNotiCommentWall = packet.getBoolean("pushNotiCommentWall");
            boolean pushNotiFriendRequest = packet.getBoolean("pushNotiFriendRequest");
            boolean pushNotiFriendAccepted = packet.getBoolean("pushNotiFriendAccepted");
            boolean pushNotiFriendRejected = packet.getBoolean("pushNotiFriendRejected");
            boolean pushNotiCommentAfterMe = packet.getBoolean("pushNotiCommentAfterMe");

            // The arguments are positional and all boolean, so the compiler cannot catch two flags
            // that are swapped; this order must match broadcastPushSettings' parameters and
            // whatever reads the broadcast.
            BroadcastSender.broadcastPushSettings(pushNotiWall, pushNotiComment, pushNotiLike,
                    pushNotiCommentWall, pushNotiFriendRequest, pushNotiFriendAccepted,
                    pushNotiFriendRejected, pushNotiCommentAfterMe);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
