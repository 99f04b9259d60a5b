/*
 * Builds and posts status-bar notifications for chat messages, contact events and generic text,
 * and pushes an unread total to launcher badges. Each notify method picks a title, a text and a
 * target intent, applies the vibrate and sound settings (and, for the first two, the preview
 * setting) from "com.bchat.preference", then posts under a conversation id, a contact id or a
 * fixed -1. They share static state: lastNotifyTime throttles alerts across all three, and
 * BroadcastSender.emptyString carries the previous ticker between calls. updateBadgeCount sums the
 * AppState unread counters into AppState.pageIndex and sends it in two launcher broadcast formats.
 */
package com.zalbetia.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.GroupInfo;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.util.AppState;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationHelper {

	/**
	 * Time of the last notification allowed to vibrate or sound. It starts at 0, so the first
	 * notification after start qualifies.
	 */
	public static long lastNotifyTime = 0;
	/**
	 * Minimum gap in milliseconds; a notification within this gap of lastNotifyTime is posted
	 * without vibration or sound.
	 */
	public static long minNotifyInterval = 1000L;

	/**
	 * Picks the title and target by direction: for 1, the contact's name (falling back to its
	 * username) and a chat intent; for 3, the group string plus the group name and a group chat
	 * intent; otherwise, a chat intent with an empty title. The getFromId value keys the unread
	 * count, the PendingIntent and the notification, so a new message replaces the earlier
	 * notification for that id.
	 */
	public static synchronized void notifyMessage(Context context,
			IMMessage message) {
		Intent notificationIntent = new Intent();
		String userName = "";

		int id = message.getFromId();
		if (message.getDirection() == 1) {
			Contact contact = AppState.dbHelper.getContact(id);
			if (contact != null) {
				userName = contact.getName();
				if (userName == null || userName.length() == 0)
					userName = contact.getUsername();
			}

			notificationIntent = SeldeNiaUtils.chatIntent(AppState.appContext, id);

		} else if (message.getDirection() == 3) {
			GroupInfo groupInfo = AppState.contactDao.getGroupInfo(id);

			if (groupInfo != null) {
				userName = context.getString(R.string.group) + " "
						+ groupInfo.getName();
			}

			notificationIntent = SeldeNiaUtils.chatGroupIntent(AppState.appContext, id, message.getDirection());

		} else {
			notificationIntent = SeldeNiaUtils.chatIntent(AppState.appContext, id);
		}

		int unReadCount = AppState.dbHelper.getUnreadCount(id);
		notificationIntent.putExtra("fullname", userName);

		String content = message.getContent();
		// Group text gets the sender's name prefixed, looked up by that same id, for example "Ann:
		// hello". Without a contact the text stays bare.
		if (message.getDirection() == 3) {
			Contact contact = AppState.dbHelper.getContact(message.getFromId());

			if (contact != null) {

				String fullName = contact.getName();
				if (fullName == null || fullName.length() == 0)
					fullName = contact.getUsername();

				if (fullName != null)
					content = fullName + ": " + content;
			}

		}

		// Later steps overwrite content, so send status 4 or 12 drops any sender prefix, and a
		// disabled preview replaces even these media labels.
		if (message.getSendStatus() == 4) {
			content = String.format(AppState.appContext
					.getString(R.string.photo_message));
		} else if (message.getSendStatus() == 12) {
			content = String.format(AppState.appContext
					.getString(R.string.audio_message));
		}

		SharedPreferences settings = AppState.appContext
				.getSharedPreferences("com.bchat.preference",
						Context.MODE_PRIVATE);
		boolean bShowPreview = settings.getBoolean(
				"com.bchat.new_msg_preview", true);

		if (bShowPreview == false) {
			content = AppState.appContext.getString(R.string.have_new_message);
		}

		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
				AppState.appContext);
		// Only this content part is compared and stored, not the name, so equal text from two
		// senders also counts as a repeat. Tracing "hi": ": hi" after a stored ": hi" becomes ":
		// hi " and is stored that way, so a third "hi" goes back to ": hi".
		String ticker = ": " + content;

		// A ticker equal to the previous one gets a trailing space so it is shown again
		if (BroadcastSender.emptyString.equals(ticker)) {
			ticker += " ";
		}
		notiBuilder.setTicker(userName + ticker);

		BroadcastSender.emptyString = ticker;

		notiBuilder.setSmallIcon(R.drawable.notify_icon);

		Bitmap icon = BitmapFactory.decodeResource(
				AppState.appContext.getResources(), R.drawable.app_icon);
		notiBuilder.setLargeIcon(icon);

		notiBuilder.setContentTitle(userName);
		notiBuilder.setContentText(content);
		notiBuilder.setContentInfo(String.valueOf(unReadCount));

		notiBuilder.setAutoCancel(true);

		// lastNotifyTime moves only when a notification alerts, so the gap is measured from the
		// last alerting one. After an alert at 10000 ms, a call at 10500 is silent (500 ≤ 1000),
		// and one at 11200 alerts (1200 > 1000).
		boolean playSound = false;
		long currentTimeMillis = System.currentTimeMillis();
		long time = currentTimeMillis - lastNotifyTime;
		Log.i("TAT", "time = " + time);
		if (time > minNotifyInterval) {
			playSound = true;
			lastNotifyTime = currentTimeMillis;
		}

		AudioManager mgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		boolean bEnableVibrate = settings.getBoolean(
				"com.bchat.new_msg_vibrate", true);

		// Vibration is allowed in normal and vibrate ringer modes, while sound below needs normal
		// mode.
		if (bEnableVibrate == true
				&& mgr.getRingerMode() != AudioManager.RINGER_MODE_SILENT
				&& playSound) {
			AppState.vibrator.vibrate(300);
		}

		boolean bEnableSound = settings.getBoolean(
				"com.bchat.new_msg_sound", true);

		if (playSound && bEnableSound
				&& mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			Uri defSoundUri = Uri.parse("android.resource://"
					+ AppState.appContext.getPackageName() + "/raw/"
					+ "msg_received");

			// A notify-sound URI string from the user's profile overrides the bundled msg_received
			// raw resource.
			if (AppState.myProfile != null
					&& AppState.myProfile.getNotifySound() != null) {

				Uri soundUri = Uri.parse(AppState.myProfile.getNotifySound());
				defSoundUri = soundUri;
			}

			notiBuilder.setSound(defSoundUri);
		}

		// Red light, 300 ms on, 3000 ms off.
		notiBuilder.setLights(Color.RED, 300, 3000);

		// The id as request code keeps one PendingIntent per conversation, since extras alone do
		// not distinguish PendingIntents.
		PendingIntent pi = PendingIntent.getActivity(AppState.appContext, id,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		notiBuilder.setContentIntent(pi);

		NotificationManager m = (NotificationManager) AppState.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		m.notify(id, notiBuilder.build());

	}

	/**
	 * Same flow as notifyMessage, with the username as title and a friend-info intent, but with no
	 * direction, media labels or unread count. The user id is the notification id, shared with
	 * notifyMessage's ids, so equal numbers replace each other.
	 */
	public static void notifyContact(Context context, Contact contact,
			String content) {
		Intent notificationIntent = new Intent();

		notificationIntent = Utils.createFriendInfoIntent(AppState.appContext,
				contact.getUserId());

		SharedPreferences settings = AppState.appContext
				.getSharedPreferences("com.bchat.preference",
						Context.MODE_PRIVATE);
		boolean bShowPreview = settings.getBoolean(
				"com.bchat.new_msg_preview", true);

		if (bShowPreview == false) {
			content = AppState.appContext.getString(R.string.have_new_message);
		}

		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
				AppState.appContext);
		String ticker = ": " + content;

		if (BroadcastSender.emptyString.equals(ticker)) {
			ticker += " ";
		}
		notiBuilder.setTicker(contact.getUsername() + ticker);

		BroadcastSender.emptyString = ticker;

		notiBuilder.setSmallIcon(R.drawable.notify_icon);

		Bitmap icon = BitmapFactory.decodeResource(
				AppState.appContext.getResources(), R.drawable.app_icon);
		notiBuilder.setLargeIcon(icon);
		notiBuilder.setContentTitle(contact.getUsername());
		notiBuilder.setContentText(content);
		notiBuilder.setAutoCancel(true);

		boolean playSound = false;
		long currentTimeMillis = System.currentTimeMillis();
		long time = currentTimeMillis - lastNotifyTime;
		Log.i("TAT", "time = " + time);
		if (time > minNotifyInterval) {
			playSound = true;
			lastNotifyTime = currentTimeMillis;
		}

		AudioManager mgr = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		boolean bEnableVibrate = settings.getBoolean(
				"com.bchat.new_msg_vibrate", true);

		if (bEnableVibrate == true
				&& mgr.getRingerMode() != AudioManager.RINGER_MODE_SILENT
				&& playSound) {
			AppState.vibrator.vibrate(300);
		}

		boolean bEnableSound = settings.getBoolean(
				"com.bchat.new_msg_sound", true);

		if (playSound && bEnableSound
				&& mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			Uri defSoundUri = Uri.parse("android.resource://"
					+ AppState.appContext.getPackageName() + "/raw/"
					+ "msg_received");

			if (AppState.myProfile != null
					&& AppState.myProfile.getNotifySound() != null) {

				Uri soundUri = Uri.parse(AppState.myProfile.getNotifySound());
				defSoundUri = soundUri;
			}

			notiBuilder.setSound(defSoundUri);
		}

		notiBuilder.setLights(Color.RED, 300, 3000);

		PendingIntent pi = PendingIntent.getActivity(AppState.appContext,
				contact.getUserId(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		notiBuilder.setContentIntent(pi);

		NotificationManager m = (NotificationManager) AppState.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		m.notify(contact.getUserId(), notiBuilder.build());

	}

	/**
	 * Posts text under the app name with the caller's intent. It ignores the preview setting and
	 * leaves BroadcastSender.emptyString alone, but shares the lastNotifyTime throttle.
	 */
	public static void notifyGeneric(String content, Intent notificationIntent) {
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(
				AppState.appContext);

		notiBuilder.setSmallIcon(R.drawable.notify_icon);

		Bitmap icon = BitmapFactory.decodeResource(
				AppState.appContext.getResources(),
				R.drawable.app_icon);
		notiBuilder.setLargeIcon(icon);

		notiBuilder.setContentTitle(AppState.appContext
				.getString(R.string.app_name));
		notiBuilder.setContentText(content);

		notiBuilder.setAutoCancel(true);

		notiBuilder.setTicker(content);

		// Request code 0 with FLAG_CANCEL_CURRENT cancels the previous generic PendingIntent, so
		// the new intent's extras take effect.
		PendingIntent pi = PendingIntent.getActivity(AppState.appContext, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		boolean playSound = false;
		long currentTimeMillis = System.currentTimeMillis();
		long time = currentTimeMillis - lastNotifyTime;

		if (time > minNotifyInterval) {
			playSound = true;
			lastNotifyTime = currentTimeMillis;
		}

		SharedPreferences settings = AppState.appContext
				.getSharedPreferences("com.bchat.preference",
						Context.MODE_PRIVATE);
		AudioManager mgr = (AudioManager) AppState.appContext
				.getSystemService(Context.AUDIO_SERVICE);

		boolean bEnableVibrate = settings.getBoolean(
				"com.bchat.new_msg_vibrate", true);

		if (bEnableVibrate == true
				&& mgr.getRingerMode() != AudioManager.RINGER_MODE_SILENT
				&& playSound) {
			AppState.vibrator.vibrate(300);
		}

		boolean bEnableSound = settings.getBoolean(
				"com.bchat.new_msg_sound", true);

		if (playSound && bEnableSound
				&& mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			Uri defSoundUri = Uri.parse("android.resource://"
					+ AppState.appContext.getPackageName() + "/raw/"
					+ "msg_received");

			if (AppState.myProfile != null
					&& AppState.myProfile.getNotifySound() != null) {

				Uri soundUri = Uri.parse(AppState.myProfile.getNotifySound());
				defSoundUri = soundUri;
			}

			notiBuilder.setSound(defSoundUri);
		}

		notiBuilder.setLights(Color.RED, 300, 3000);

		notiBuilder.setContentIntent(pi);
		NotificationManager m = (NotificationManager) AppState.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id -1 makes each generic notification replace the previous one.
		m.notify(-1, notiBuilder.build());
	}

	/**
	 * Clamps the room count in AppState to 0, then stores the clamped sum in AppState.pageIndex.
	 * For example, room -2, group 3, all 1 gives 4; room 0, group -5, all 2 gives -3, stored as 0.
	 */
	public static void updateBadgeCount() {
		if (AppState.unreadRoomCount < 0)
			AppState.unreadRoomCount = 0;

		AppState.pageIndex = AppState.unreadRoomCount
				+ AppState.unreadGroupCount + AppState.unreadAllCount;
		if (AppState.pageIndex < 0)
			AppState.pageIndex = 0;

		sendSonyBadge(AppState.pageIndex);
		sendBadgeBroadcast(AppState.pageIndex);

	}

	/**
	 * updateBadgeCount writes pageIndex without calling ShortcutBadger, so a following call with
	 * that same count returns early and applies nothing.
	 */
	public static void setBadgeCount(Context context, int count) {
		if (AppState.pageIndex == count)
			return;

		AppState.pageIndex = count;
		ShortcutBadger.applyCount(context, count);
	}

	/**
	 * Names this package and the splash activity class so a launcher listening for this action can
	 * badge that icon.
	 */
	private static void sendBadgeBroadcast(int badgeCount) {
		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badgeIntent.putExtra("badge_count", badgeCount);
		badgeIntent.putExtra("badge_count_package_name",
				AppState.appContext.getPackageName());
		badgeIntent.putExtra("badge_count_class_name",
				"com.zalbetia.activity.StartSplashActivity");

		AppState.appContext.sendBroadcast(badgeIntent);
	}

	/**
	 * The index only sets visibility (0 hides the badge); the shown text comes from
	 * AppState.pageIndex, which equals index when called from updateBadgeCount.
	 */
	private static void sendSonyBadge(int index) {
		Intent intent = new Intent();

		intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
				"com.zalbetia.activity.StartSplashActivity");

		if (index == 0)
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
					false);
		else
			intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
					true);

		intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", ""
				+ AppState.pageIndex);
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
				AppState.appContext.getPackageName());

		AppState.appContext.sendBroadcast(intent);
	}
}
