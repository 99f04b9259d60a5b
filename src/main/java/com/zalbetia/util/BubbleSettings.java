/*
 * Keeps the chosen bubble drawables and avatar display flags as static fields with built-in
 * defaults. applySettings overwrites them from stored preferences through PrefsUtil, which needs
 * AppState.prefs set first.
 */
package com.zalbetia.util;

import com.imchat.R;

public class BubbleSettings {
	public static int bubbleSendLeft = R.drawable.bg_bubble_chat_1;
	public static int bubbleSendRight = R.drawable.bg_bubble_chat_1;
	public static int bubbleReceiveLeft = R.drawable.bg_bubble_chat_to_1;
	public static int bubbleReceiveRight = R.drawable.bg_bubble_chat_to_1;
	public static boolean showMyAvatar = true;
	public static boolean showFriendAvatarSolo = true;
	public static boolean showFriendAvatarGroup = true;

	public static void applySettings() {
		// One stored send index selects from both send arrays, and one stored receive index from
		// both receive arrays; with nothing stored, index 0 picks the first drawable of each.
		bubbleSendLeft = BubbleResources.BubbleIds.sendBubbleIds[PrefsUtil
				.getInt("com.bchat.bubble_send_id", 0)];
		bubbleSendRight = BubbleResources.BubbleIds.sendBubbleIdsBackup[PrefsUtil
				.getInt("com.bchat.bubble_send_id", 0)];
		bubbleReceiveLeft = BubbleResources.BubbleIds.receiveBubbleIds[PrefsUtil
				.getInt("com.bchat.bubble_to_id", 0)];
		bubbleReceiveRight = BubbleResources.BubbleIds.receiveBubbleIdsBackup[PrefsUtil
				.getInt("com.bchat.bubble_to_id", 0)];
		showMyAvatar = Utils.isFlagSet(PrefsUtil.getInt(
				"com.bchat.display_my_avatar_on_chat", 0));
		showFriendAvatarSolo = Utils.isFlagSet(PrefsUtil.getInt(
				"com.bchat.display_friend_avatar_on_chat_solo", 0));
		// Unlike the other two flags, this one reads a default of 1 when no value is stored.
		showFriendAvatarGroup = Utils.isFlagSet(PrefsUtil.getInt(
				"com.bchat.display_friend_avatar_on_chat_group", 1));
	}

}
