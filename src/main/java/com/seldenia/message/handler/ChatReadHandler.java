package com.seldenia.message.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.PrefsHelper;

public final class ChatReadHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parseJson();

		try {
			int type = packet.optInteger("type", 0);
			type = ConversationListProcessor.mapChatType(type);

			// コンタクト未読クリア
			int userId = packet.getInteger("chatId");
			AppState.dbHelper.markChatRead(userId);

			// 会話リストに変更通知
			Intent intentMsg = new Intent(NotifyAction.UPDATE_CON_READ.getKey());
			intentMsg.putExtra("userId", userId);
			intentMsg.putExtra("chatType", type);
			LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intentMsg);

			if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
				int unread = AppState.dbHelper.totalUnreadCount();
				SeldeNiaSdk.getInstance().getUserListListener().onValue(unread);
			}

			// 通知の更新またはキャンセル
			if (SeldeNiaSdk.getInstance().getPendingIntent() == null) {
				NotificationManager nm = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(type);
			} else {
				if (PrefsHelper.getBoolean("com.seldenia.is_notification_cancel")) {
					NotificationHelper.postMessageSummary(AppState.appContext, null, true, false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
