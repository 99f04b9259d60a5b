/*
 * Receives text messages that carry their own send time. The binary data holds a 4-byte Unix time
 * in seconds, a 4-byte message id and a 4-byte sender id before the UTF-8 text, so more than 12
 * bytes are required. A new message is acknowledged at once. It is then saved through
 * TextMessageHandler with the sender's time when the sender is known; otherwise the sender's info
 * is requested.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.util.AppState;
import com.zalbetia.util.PendingDeletes;
import com.zalbetia.util.UserInfoRequests;
import com.imchat.R;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

public class TimedTextMessageHandler extends PacketHandler {

	@Override
	public void handle(final Packet packet) {
		if (packet.getDataLength() > 12) {
			ByteBuffer buffer = ByteBuffer.allocate(packet.getDataLength());
			buffer.put(packet.getData());
			buffer.flip();
			int unixTime = buffer.getInt();
			int messageId = buffer.getInt();
			int senderId = buffer.getInt();
			if (!AppState.dbHelper.isMessageStored(String.valueOf(messageId),
					String.valueOf(senderId))) {
				byte[] dst = new byte[packet.getDataLength() - 12];
				buffer.get(dst);
				String msg, fullname;
				try {
					msg = new String(dst, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					msg = new String(dst); // back to default encoding
				}
				// The report goes out before the contact check, so the server is acknowledged even
				// when the message is not saved yet.
				TextMessageHandler.sendMessageReport(messageId, senderId);
				Contact contact=ContactCache.getInstance().getContactOrFetch(senderId, false);
				if(contact==null){
					contact=AppState.dbHelper.getContact(senderId);
				}
				if(contact!=null){
					fullname=msg;
					// a message deleted before it arrived is stored as deleted
					List <Integer> messages=PendingDeletes.takeMessages(senderId);
					if(messages!=null){
						for(int i=0; i< messages.size();i++){
							if(messageId==messages.get(i)){
								fullname=AppState.appContext.getString(R.string.msg_deleted_text);
								break;
							}
						}
					}
					// The long literal widens the product, so for example 3,000,000 seconds
					// becomes 3,000,000,000 milliseconds, beyond the int range, without overflow.
					TextMessageHandler.saveTextMessage(fullname, messageId, senderId, new Date(unixTime*1000l), 2);					
				}else{
					UserInfoRequests.requestUserInfo(senderId, packet);
				}				
			}
		}
	}
}
