/*
 * Reacts to a server notice that a chat has been seen. It marks the chat read in the local
 * database, broadcasts the change locally, pushes the new unread total to the user-list listener
 * if one is set, and then either reposts the summary notification or cancels a notification. An
 * exception partway is printed, earlier steps stay applied and later ones are skipped.
 */
package com.seldenia.chat.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.packet.Packet;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.PrefsHelper;

public final class SeenMessagesHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parseJson();
		try {

			// The raw type is converted by ConversationListProcessor.mapChatType; the mapped value
			// is both broadcast and used as the notification id below.
			int type = ConversationListProcessor.mapChatType(packet.getInteger("type"));
			int chatId = packet.getInteger("chatId");
			AppState.dbHelper.markChatRead(chatId);
			Intent intent = new Intent(NotifyAction.UPDATE_CON_READ.getKey());
			intent.putExtra("userId", chatId);
			intent.putExtra("chatType", type);
			LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

			if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
				final int unreadCount = AppState.dbHelper.totalUnreadCount();
				SeldeNiaSdk.getInstance().getUserListListener().onValue(unreadCount);
			}
			// With a pending intent set, the summary is reposted only when the stored cancel
			// preference is true; otherwise the notification whose id is the mapped type is
			// cancelled.
			if (SeldeNiaSdk.getInstance().getPendingIntent() != null) {
				boolean isNotificationCancel = PrefsHelper.getBoolean("com.seldenia.is_notification_cancel");
				if (isNotificationCancel) {
					NotificationHelper.postMessageSummary(AppState.appContext, null, true, false);
				}
			} else {//Cancel the notification of this chat type
				Context mContext = AppState.appContext;
				NotificationManager mNotificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(type);
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
