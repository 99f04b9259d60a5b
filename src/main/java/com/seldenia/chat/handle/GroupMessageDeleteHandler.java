/*
 * Handles a packet that deletes one message in a group conversation. After the group passes
 * CreateGroupHandler.checkGroupState, a sender missing from ContactCache2 is flagged on the cached
 * group, and the packet is parked until that user's info arrives. For a known sender that passes
 * checkGroupOwner, a stored message is rewritten as a type-2 placeholder, and a message not yet
 * stored has its id recorded in MessageCache. Either way a message-cancelled broadcast follows.
 */
package com.seldenia.chat.handle;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.MessageCache;
import com.seldenia.util.PendingPacketQueues;

public final class GroupMessageDeleteHandler extends PacketHandler
{
	@Override
	public final void handle(final Packet paramPacket)
	{
		paramPacket.parseJson();
		try
		{
			final int multiSessionId = paramPacket.getInteger("group");
			final int id = paramPacket.getInteger("msgId");
			final int from = paramPacket.getInteger("from");
			if (CreateGroupHandler.checkGroupState(multiSessionId, paramPacket))
			{
				final ContactGroup group = GroupInfoCache.GroupInfoCacheHolder.getInstance().getOrCreateGroupInfo(multiSessionId);
				// Parking the packet lets it run again once the sender is cached; removeSelectedId
				// below clears the flag on that later pass.
				if (ContactCache2.SingletonHolder.getInstance().getContactById(from) == null)
				{
					group.addSelectedId(from);
					PendingPacketQueues.waitForUserInfo(from, paramPacket);
				}
				else
				{
					group.removeSelectedId(from);
					if (CreateGroupHandler.checkGroupOwner(multiSessionId, paramPacket)) {
						final IMMessage message = AppState.dbHelper.findMessageByMsgAndSender(id, multiSessionId);
						if (message != null) // co message. delete.
						{
							final int type = message.msgType;
							// Only these five message types have their thumbnail file deleted;
							// other types keep any file they have.
							if (type == 4
									|| type == 8
									|| type == 15
									|| type == 11
									|| type == 12) 
							{
								SeldeNiaUtils.deleteFile(message.thumbnail);
							}
							// The row is rewritten, not removed, so the localized deleted-message
							// text takes the message's place in the history.
							message.msgType = 2;
							message.content = AppState.appContext.getString(R.string.seldenia_msg_deleted_text);
							AppState.dbHelper.updateMessage(message);
							final Conversation conversation = AppState.dbHelper.findConversation(multiSessionId, 3);
							// The conversation is refreshed only when the deleted message is at or
							// after its last message time, so deleting an older message leaves the preview
							// alone.
							if (conversation != null && message.localPath.compareTo(conversation.lastMessage) >= 0) {
								AppState.dbHelper.updateConversation(conversation);
								BroadcastSender.broadcastConversationUpdated(
										conversation.chatId, conversation.visibility);
							}
						}
						else { // khong co message.
							// With no stored row to rewrite, the group id and message id are kept
							// in MessageCache instead.
							MessageCache.addDeletedMessage(multiSessionId, id);
						}
						BroadcastSender.broadcastMessageCancelled(id, multiSessionId);
					}
				}
			}
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}
}
