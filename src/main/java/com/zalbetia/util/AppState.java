/*
 * Holds process-wide mutable state as public static fields, with no instances and no locking. The
 * fields cover the application context, the network client, login and connection flags, unread and
 * call counters, screen metrics, sound pools, the image loader, preferences and database helpers.
 * Any class reads and writes them directly, so their values depend on the order in which other
 * code assigns them. PrefsUtil reads prefs and ImageUtil reads appContext, so both must be
 * assigned before those helpers run.
 */
package com.zalbetia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.SoundPool;
import android.os.Vibrator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbetia.cache.ChatGroupSync;
import com.zalbetia.database.helper.ContactDao;
import com.zalbetia.database.helper.DatabaseHelper;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.UserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppState {
	public static int appVersionCode = 554;
	public static Context appContext;
	public static ChatGroupSync networkClient;
	public static String currentUserId;
	public static String currentUserName;

	public static Vibrator vibrator;
	public static boolean isLoggedIn = false;

	public static boolean isConnected = false;
	public static boolean isSyncing = false;
	public static String pendingText = "";
	public static boolean isMuted = false;

	/**
	 * Epoch seconds minus a fixed constant, narrowed to int. lastPingTime uses the same formula,
	 * so both start equal at class load, and later values must be computed the same way to be
	 * compared with them.
	 */
	public static int lastSyncTime = (int) (System.currentTimeMillis() / 1000) - 1394583259;
	public static int lastPingTime = (int) (System.currentTimeMillis() / 1000) - 1394583259;

	public static int unreadCount = 0;
	public static int unreadRoomCount = 0;
	public static int unreadGroupCount = 0;

	public static int unreadAllCount = 0;

	public static int callState = 0;

	public static int missedCalls = 0;

	public static boolean isFirstRun = true;

	public static int ringerMode = 0;
	public static int vibrateMode = 0;
	public static int fontScale = 1;

	public static boolean soundEnabled = true;
	public static int badgeCount = 0;
	public static boolean isInBackground = false;
	/**
	 * A plain HashMap keyed by int and shared by every caller; it starts empty rather than null.
	 */
	public static Map<Integer, List<Contact>> contactsByGroup = new HashMap<Integer, List<Contact>>();
	public static boolean isPendingRefresh = false;
	public static boolean isRoomLoaded = false;
	public static Point screenSize;
	public static String searchKeyword = "";
	public static boolean isSearching = false;
	public static int selectedTab = -1;
	public static boolean isReady = false;
	public static boolean isFeedLoaded = false;
	public static boolean isTyping = false;
	public static int retryCount = 0;
	public static ImageLoader imageLoader;
	public static SoundPool soundPool;
	public static SoundPool alertSoundPool;
	public static int sendSoundId;
	public static int receiveSoundId;
	/**
	 * Stays null until other code assigns it, so readers must check for null.
	 */
	public static UserProfile myProfile = null;
	public static SharedPreferences prefs;
	public static DatabaseHelper dbHelper;
	public static ContactDao contactDao;

	public static boolean isKeyboardShown = false;
	public static int layoutMode;
	public static boolean isPushReceived = false;
	public static int volumeLevel;
	public static int screenWidth;
	public static int screenHeight;
	public static int screenDensity;

	public static int pageIndex = 0;
	public static long lastMessageTime = 0;

	public static int myUserId;

}
