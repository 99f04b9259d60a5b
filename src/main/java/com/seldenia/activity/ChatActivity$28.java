/*
 * Confirm handler for deleting the message at a stored list position. It shows loading and queues
 * a DELETE_MESSAGE packet addressed to the peer. It then turns the local message into a deleted
 * placeholder, removes its record, refreshes the list and ends any open action mode.
 */
package com.seldenia.activity;

import android.content.DialogInterface;

import com.seldenia.R;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.database.model.IMMessage;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$28 implements android.content.DialogInterface.OnClickListener
{
	ChatActivity$28(ChatActivity activity, int i1)
    {
        this.activity = activity;
        position = i1;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i1)
    {
    	activity.showLoading(R.string.seldenia_loading);
        // position is fixed when the handler is created, so the messages list must not have
        // shifted before the click or another message is affected.
        IMMessage message = (IMMessage)activity.messages.get(position);
        int msgId = message.chatType;
		Packet packet = new Packet(ServiceType.DELETE_MESSAGE);
		packet.putValue("to", Integer.valueOf(activity.peerId));
		packet.putValue("id", Integer.valueOf(msgId));
		packet.putValue("chatId", Integer.valueOf(activity.peerId));
		// The packet's id is the message's chatType, and its type is the value mapLegacyType
		// returns for 1.
		packet.putValue("type", Integer.valueOf(ConversationListProcessor.mapLegacyType(1)));
		PacketSenderThread.getInstance().enqueue(packet);
        // The message stays in the list, rewritten with msgType 1, duration -2 and the deleted
        // text, rather than being removed.
        message.msgType = 1;
        message.duration = -2;
        message.content = activity.getString(R.string.seldenia_msg_deleted_text);
        activity.listView.setTranscriptMode(1);
        ChatActivity.removeMessageRecord(activity, msgId, activity.peerId);
        activity.adapter.notifyDataSetChanged();
        if(activity.actionMode != null)
        {
        	activity.actionMode.finish();
            ChatActivity.clearSelection(activity);
        }
    }

    final int position;
    final ChatActivity activity;
}
