/*
 * Stores outgoing broadcast messages locally and announces them, for sticker, card and file
 * content. Each method formats the send time as a yyyyMMddHHmmss string, then looks up the
 * broadcast-level message by gid: a stored one only gets duration 2 and is updated, while a
 * missing one is built with last constructor argument 4 and inserted. That message is broadcast,
 * then each jsonArray element gives a member msgId and recipient; a member with a conversation of
 * type 1 and no message under that msgId gets its own copy with last argument 1, and the
 * conversation is rewritten, saved and the copy broadcast.
 */
package com.seldenia.chat.message;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageSender {

	/**
	 * sessionType 1 selects a bundled drawable; any other value selects a file cached under
	 * AppState.authToken or, failing that, a URL under ApiUrls.stickerUrl. toId becomes both
	 * recipient and priorityLevel, and position goes into width. jsonArray must not be null, since
	 * only JSONException is caught.
	 */
	public static void sendEmotionMessage(String path, int toId, int position, int sessionType, String tag,
	                                      int gid, JSONArray jsonArray, long time) {
		Date now = new Date(time);
		// Fourteen fixed-width digits, so these strings sort in time order; the same value is
		// shared by the broadcast message and every member copy and feeds each conversation's
		// draft.
		String localPath = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
		String title = AppState.appContext.getString(R.string.seldenia_emotion);
		IMMessage msg = AppState.dbHelper.findMessageByMsgId(gid);
		// A gid already stored means a re-send: only duration is set to 2 and saved, so the
		// earlier thumbnail, tag and timestamps are kept.
		if (msg != null) {
			msg.duration = 2;
			AppState.dbHelper.updateMessage(msg);
		} else {
			msg = new IMMessage(AppState.myUserId, toId, title, localPath, 9, 4);
			msg.address = path;
			msg.chatType = gid;
			msg.setSendState(1);
			msg.title = DateUtils.formatTime(now);
			msg.extraType = sessionType;
			msg.tag = tag;
			msg.width = position;
			msg.expireTime = now.getTime();
			msg.priorityLevel = toId;
			boolean exist = true;
			String thumbnail;
			if (sessionType == 1) {
				// Type 1 stickers are bundled drawables, indexed by the tag's first three digits
				tag = tag.substring(0, 3);
				// Example: tag "012" parses to 12 and selects STICKER_RES_IDS[11]; a tag shorter
				// than three characters or not starting with three digits throws here, outside the
				// try block, before anything is inserted or broadcast.
				thumbnail = "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[Integer.valueOf(tag) - 1];
			} else {
				File image = new File(AppState.authToken + "/" + sessionType + "/" + tag);
				exist = image.exists();
				if (!exist) {
					thumbnail = ApiUrls.stickerUrl + sessionType + "/" + tag;
				} else {
					thumbnail = "file://" + AppState.authToken + "/" + sessionType + "/" + tag;
				}
			}
			msg.thumbnail = thumbnail;
			msg.msgId = AppState.dbHelper.insertMessage(msg);
		}
		// Runs for both the updated and the newly inserted message, before any member copy is
		// made.
		BroadcastSender.broadcastIncomingMessage(msg);
		try {
			// Copy the message into the conversation of every broadcast recipient
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int msgGid = jsonObject.getInt("msgId");
				int memberId = jsonObject.getInt("to");
				// Members without a conversation of type 1 are skipped, so nothing is stored or
				// broadcast for them.
				Conversation conversation = AppState.dbHelper.findConversation(memberId, 1);
				if (conversation != null) {
					IMMessage mdMsg3 = AppState.dbHelper.findMessageByMsgId(msgGid);
					// Checking the member msgId first keeps a repeated call with the same
					// jsonArray from inserting a second copy.
					if (mdMsg3 == null) {
						msg = new IMMessage(AppState.myUserId, memberId, title, localPath, 9, 1);
						msg.address = path;
						msg.chatType = msgGid;
						msg.setSendState(1);
						msg.title = DateUtils.formatTime(now);
						msg.extraType = sessionType;
						msg.tag = tag;
						msg.width = position;
						msg.expireTime = now.getTime();
						msg.priorityLevel = toId;
						boolean exist = true;
						String thumbnail;
						if (sessionType == 1) {
							tag = tag.substring(0, 3);
							thumbnail = "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[Integer.valueOf(tag) - 1];
						} else {
							File image = new File(AppState.authToken + "/" + sessionType + "/" + tag);
							exist = image.exists();
							if (!exist) {
								thumbnail = ApiUrls.stickerUrl + sessionType + "/" + tag;
							} else {
								thumbnail = "file://" + AppState.authToken + "/" + sessionType + "/" + tag;
							}
						}
						msg.thumbnail = thumbnail;
						msg.msgId = AppState.dbHelper.insertMessage(msg);

						// Captured before the fields below are rewritten, then set as the copy's
						// chatTarget ahead of updateMessageConversation.
						int state = conversation.sessionType;
						conversation.chatId = memberId;
						conversation.visibility = 1;
						conversation.title = title;
						conversation.lastMessage = msg.localPath;
						conversation.position = 9;
						// Receives the member msgId; AckHandler compares this field with an
						// acknowledged message's chatType when deciding whether to set topFlag to
						// 2.
						conversation.state = msg.chatType;
						conversation.sendStatus = 1;
						conversation.topFlag = 2;
						conversation.syncTime = 0;
						// When the member is not in the contact cache, avatarUrl and extra keep
						// their previous values.
						AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(memberId);
						if (contact != null) {
							conversation.avatarUrl = contact.getName();
							conversation.extra = contact.getSortName();
						}
						conversation.draft = SeldeNiaUtils.formatMessageDate(localPath, AppState.appContext);
						AppState.dbHelper.insertConversation(conversation);
						msg.chatTarget = state;
						AppState.dbHelper.updateMessageConversation(msg);
						BroadcastSender.broadcastIncomingMessage(msg);
					}
				}
			}
		} catch (JSONException e) {
			// A malformed element ends the loop: earlier members keep their copies, later ones get
			// none, and the method returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as sendEmotionMessage for a card: backup3 serves as the title argument, mimeType
	 * and conversation title, address is stored as localFile and backup2 as remoteUrl, with an
	 * empty thumbnail. The fifth constructor argument is 5, the value also written to
	 * conversation.position.
	 */
	public static void sendCardMessage(String path, int toId, int position, int gid, String address,
	                                   String backup2, String backup3, JSONArray jsonArray, long time) {
		Date now = new Date(time);
		String localPath = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
		IMMessage msg = AppState.dbHelper.findMessageByMsgId(gid);
		if (msg != null) {
			msg.duration = 2;
			AppState.dbHelper.updateMessage(msg);
		} else {
			msg = new IMMessage(AppState.myUserId, toId, backup3, localPath, 5, 4);
			msg.address = path;
			msg.chatType = gid;
			msg.localFile = address;
			msg.remoteUrl = backup2;
			msg.mimeType = backup3;
			msg.thumbnail = "";
			msg.setSendState(1);
			msg.title = DateUtils.formatTime(now);
			msg.width = position;
			msg.expireTime = now.getTime();
			msg.priorityLevel = toId;
			msg.msgId = AppState.dbHelper.insertMessage(msg);
		}

		BroadcastSender.broadcastIncomingMessage(msg);
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int msgGid = jsonObject.getInt("msgId");
				int memberId = jsonObject.getInt("to");
				Conversation conversation = AppState.dbHelper.findConversation(memberId, 1);
				if (conversation != null) {
					IMMessage existingMsg = AppState.dbHelper.findMessageByMsgId(msgGid);
					if (existingMsg == null) {
						msg = new IMMessage(AppState.myUserId, memberId, backup3, localPath, 5, 1);
						msg.address = path;
						msg.chatType = msgGid;
						msg.localFile = address;
						msg.remoteUrl = backup2;
						msg.mimeType = backup3;
						msg.thumbnail = "";
						msg.setSendState(1);
						msg.title = DateUtils.formatTime(now);
						msg.width = position;
						msg.expireTime = now.getTime();
						msg.priorityLevel = toId;
						msg.msgId = AppState.dbHelper.insertMessage(msg);

						int state = conversation.sessionType;
						conversation.chatId = memberId;
						conversation.title = backup3;
						// Takes the formatted timestamp directly, where the sticker path reads it
						// back from the message.
						conversation.lastMessage = localPath;
						conversation.state = msg.chatType;
						conversation.sendStatus = 1;
						conversation.position = 5;
						conversation.visibility = 1;
						conversation.topFlag = 2;
						conversation.syncTime = 0;
						AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(memberId);
						if (contact != null) {
							conversation.avatarUrl = contact.getName();
							conversation.extra = contact.getSortName();
						}
						conversation.draft = SeldeNiaUtils.formatMessageDate(localPath, AppState.appContext);
						AppState.dbHelper.insertConversation(conversation);
						msg.chatTarget = state;
						AppState.dbHelper.updateMessageConversation(msg);
						BroadcastSender.broadcastIncomingMessage(msg);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * File variant of the same flow, timed by the backup3 Date rather than epoch millis.
	 * sessionType is stored in width, width in offset, backup2 in progress, backup4 in linkUrl,
	 * and path in both thumbnail and jumpUrl; position is the fifth constructor argument and the
	 * conversation position, and address becomes the conversation title.
	 */
	public static void sendFileMessage(String path, int toId, int sessionType, String title, int position,
	                                   String address, double backup2, Date backup3, int gid, int width, String backup4,
	                                   JSONArray jsonArray) {
		MediaItem mdItem = new MediaItem();
		mdItem.height = 0;
		mdItem.path = path;
		// backup3 must not be null, since formatting it throws before any lookup or insert
		// happens.
		String localPath = new SimpleDateFormat("yyyyMMddHHmmss").format(backup3);
		IMMessage msg = AppState.dbHelper.findMessageByMsgId(gid);
		if (msg != null) {
			msg.duration = 2;
			AppState.dbHelper.updateMessage(msg);
		} else {
			msg = new IMMessage(AppState.myUserId, toId, title, localPath, position, 4);
			msg.setSendState(1);
			msg.thumbnail = path;
			msg.title = DateUtils.formatTime(backup3);
			msg.progress = backup2;
			msg.chatType = gid;
			msg.width = sessionType;
			msg.offset = width;
			msg.pageNum = 0;
			msg.linkUrl = backup4;
			msg.jumpUrl = path;
			msg.expireTime = backup3.getTime();
			msg.priorityLevel = toId;
			msg.msgId = AppState.dbHelper.insertMessage(msg);
		}
		BroadcastSender.broadcastIncomingMessage(msg);
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				int msgGid = jsonObject.getInt("msgId");
				int memberId = jsonObject.getInt("to");
				Conversation conversation = AppState.dbHelper.findConversation(memberId, 1);
				if (conversation != null) {
					IMMessage existingMsg = AppState.dbHelper.findMessageByMsgId(msgGid);
					if (existingMsg == null) {
						msg = new IMMessage(AppState.myUserId, memberId, title, localPath, position, 1);
						msg.setSendState(1);
						msg.thumbnail = path;
						msg.title = DateUtils.formatTime(backup3);
						msg.progress = backup2;
						msg.chatType = msgGid;
						msg.width = sessionType;
						msg.offset = width;
						msg.pageNum = 0;
						msg.linkUrl = backup4;
						msg.jumpUrl = path;
						msg.expireTime = backup3.getTime();
						msg.priorityLevel = toId;
						msg.msgId = AppState.dbHelper.insertMessage(msg);

						int state = conversation.sessionType;
						conversation.chatId = memberId;
						conversation.state = msg.chatType;
						conversation.title = address;
						conversation.lastMessage = localPath;
						conversation.sendStatus = 1;
						conversation.position = position;
						conversation.visibility = 1;
						conversation.topFlag = 2;
						conversation.syncTime = 0;
						AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(memberId);
						if (contact != null) {
							conversation.avatarUrl = contact.getName();
							conversation.extra = contact.getSortName();
						}
						conversation.draft = SeldeNiaUtils.formatMessageDate(localPath, AppState.appContext);
						AppState.dbHelper.insertConversation(conversation);
						msg.chatTarget = state;
						AppState.dbHelper.updateMessageConversation(msg);
						BroadcastSender.broadcastIncomingMessage(msg);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
