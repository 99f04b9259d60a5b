package com.seldenia.message.handler;

import com.seldenia.R;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.AppState;
import com.seldenia.util.MessageCache;
import com.seldenia.util.PendingPacketQueues;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

public final class TextMessageHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		if (packet.length > 12) {
			ByteBuffer buff = ByteBuffer.allocate(packet.length);
			buff.put(packet.data);
			((Buffer) buff).flip();
			int arrayLen = packet.length - 12;
			int sTime = buff.getInt();
			int from = buff.getInt();
			int chatId = buff.getInt();
			if (AppState.dbHelper.hasMessage(String.valueOf(from), String.valueOf(chatId))) {
				return;
			}

			byte[] arr = new byte[arrayLen];
			buff.get(arr);
			String content;
			try {
				content = new String(arr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				content = new String(arr);
			}

			// 送信確認返信
			ReceiveMessageHandler.sendMessageReport(from, chatId);

			// コンタクトの存否確認
			AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(chatId);

			if (contact != null) {
				// ２．削除メッセージかどうかチェック
				List<Integer> deletedList = MessageCache.takeDeletedMessages(chatId);
				if (deletedList != null) {
					for (int i = 0; i < deletedList.size(); i++) {
						if (from == deletedList.get(i)) {
							content = AppState.appContext.getString(R.string.seldenia_msg_deleted_text);
							break;
						}
					}
				}

				// メッセージの保存
				Date createdDate = new Date(sTime * 1000L);
				ReceiveMessageHandler.storeReceivedMessage(content, from, chatId, createdDate);
			} else {
				PendingPacketQueues.waitForUserInfo(chatId, packet);
			}

		}

	}

}
