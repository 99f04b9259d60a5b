/*
 * Groups the drawable resource ids for outgoing and incoming chat bubbles; BubbleSettings picks
 * one entry from each pair of arrays using an index stored in preferences.
 */
package com.zalbetia.util;

import com.imchat.R;

public class BubbleResources {
	public static class BubbleIds {
		public static int mainRows = 5;
		public static int mainColumns = 5;
		public static int subRows = 7;
		public static int subColumns = 7;

		/**
		 * Five send entries and seven receive entries, so a stored send index must be 0 to 4 and a
		 * receive index 0 to 6; any other value makes the lookup throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public final static int[] sendBubbleIds = new int[] {
				R.drawable.bg_msg_send_1, R.drawable.bg_msg_send_2,
				R.drawable.bg_msg_send_3, R.drawable.bg_msg_send_4,
				R.drawable.bg_msg_send_5 };
		public final static int[] receiveBubbleIds = new int[] {
				R.drawable.bg_msg_to_1, R.drawable.bg_msg_to_2,
				R.drawable.bg_msg_to_3, R.drawable.bg_msg_to_4,
				R.drawable.bg_msg_to_5, R.drawable.bg_msg_to_6,
				R.drawable.bg_msg_to_7 };

		/**
		 * Same ids in the same order as the primary arrays, so one index selects matching
		 * drawables from both.
		 */
		public final static int[] sendBubbleIdsBackup = new int[] {
				R.drawable.bg_msg_send_1, R.drawable.bg_msg_send_2,
				R.drawable.bg_msg_send_3, R.drawable.bg_msg_send_4,
				R.drawable.bg_msg_send_5 };
		public final static int[] receiveBubbleIdsBackup = new int[] {
				R.drawable.bg_msg_to_1, R.drawable.bg_msg_to_2,
				R.drawable.bg_msg_to_3, R.drawable.bg_msg_to_4,
				R.drawable.bg_msg_to_5, R.drawable.bg_msg_to_6,
				R.drawable.bg_msg_to_7 };
	}
}
