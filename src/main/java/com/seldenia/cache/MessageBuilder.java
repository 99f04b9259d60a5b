/*
 * Creates an outgoing location message (type 5) from the current user, creates or refreshes its
 * conversation, and inserts the message. It returns the message with its database id. The
 * conversation must be saved first, because its id becomes the message's chatTarget.
 */
package com.seldenia.cache;

import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class MessageBuilder {
	public static IMMessage createLocationMessage(int chatTarget, double latitude, double longitude, String cityName, int sessionType) {
		Date ymd = new Date();
		SimpleDateFormat msgFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String msgTime = msgFormat.format(ymd);

		IMMessage msg = new IMMessage(AppState.myUserId, chatTarget, cityName, msgTime, 5, sessionType);
		// Each message takes the next value of the shared AppState.lastSyncTime counter. The same
		// value is copied into the conversation's state below.
		msg.chatType = ++AppState.lastSyncTime;
		msg.duration = 1;
		msg.setSendState(1);
		msg.title = DateUtils.formatTime(ymd);
		msg.localFile = String.valueOf(latitude);
		msg.remoteUrl = String.valueOf(longitude);
		msg.width = AppState.myUserId;
		
		// A missing or blank city name is replaced by a two-decimal label in the default locale.
		// For example, 12.3456 and -7.8912 give "Lat: 12.35-Long: -7.89".
		if(cityName == null || cityName.trim().equals(""))
			cityName = "Lat: " + String.format("%.2f", Double.valueOf(Double.parseDouble(String.valueOf(latitude)))) + "-Long: "
					+ String.format("%.2f", Double.valueOf(Double.parseDouble(String.valueOf(longitude))));

		msg.mimeType = cityName;
		msg.content = cityName;

		Conversation sess = AppState.dbHelper.findConversation(chatTarget, sessionType);

		boolean exists = false;
		int sessionId = 0;

		// An existing conversation's id is read from its sessionType field. A new conversation
		// gets its id from insertConversation below.
		if (sess != null) {
			exists = true;
			sessionId = sess.sessionType;
		} else {
			sess = new Conversation();
		}

		sess.chatId = chatTarget;

		if (sessionType == 1)
			sess.title = msg.content;
		else {
			sess.title = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId) + ": " + msg.content;
		}
		sess.lastMessage = msg.localPath;
		sess.position = 5;
		sess.visibility = sessionType;
		sess.state = msg.chatType;
		sess.sendStatus = 1;
		sess.draft = SeldeNiaUtils.formatMessageDate(msg.localPath, AppState.appContext);
		sess.topFlag = 1;

		AzContact user = ContactCache2.SingletonHolder.getInstance().getContactById(chatTarget);

		if (user != null) {
			sess.avatarUrl = user.getName();
			sess.extra = user.getSortName();
		}

		if (exists) {
			AppState.dbHelper.updateConversation(sess);
		} else {
			sessionId = AppState.dbHelper.insertConversation(sess);
		}
		// This must follow the conversation save, because for a new conversation sessionId stays 0
		// until insertConversation returns.
		msg.chatTarget = sessionId;

		msg.msgId = AppState.dbHelper.insertMessage(msg);

		return msg;
	}
}
