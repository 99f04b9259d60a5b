/*
 * Holds process-wide mutable state as public static fields that other classes read and write
 * directly, with no accessors or locking. Fields without an initializer start at null, 0 or false
 * until some caller assigns them, so readers must handle those defaults. Object fields such as
 * prefs, dbHelper and appContext are only usable after that assignment.
 */
package com.seldenia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

import com.seldenia.cache.ChatPacketSender;
import com.seldenia.callback.IdTextCallback;
import com.seldenia.callback.IntPairCallback;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ShareRequest;
import com.seldenia.database.storage.AzUserDbHelper;
import com.seldenia.database.storage.MessageDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppState {
    public static SoundPool soundPoolOne;
    public static SoundPool soundPoolTwo;
    public static int soundIdOne;
    public static int soundIdTwo;
    public static Vibrator vibrator;
    public static Point screenSize;
    public static IntPairCallback mainService;
    public static IntPairCallback backupService;
    public static IdTextCallback socketClient;
    public static ChatPacketSender callManager;
    public static int callState;
    public static int selectedTab;
    public static ShareRequest currentUser;
    public static int deliveredCount;
    public static int maxBubbleWidth;
    public static int unreadRooms;
    public static int retryDelay;
    public static int photoBoxSize;
    public static SharedPreferences prefs;
    public static Context appContext;
    public static MessageDatabase dbHelper;
    public static AzUserDbHelper daoHelper;
    public static int myUserId;
    public static MediaPlayer mediaPlayer;
    public static String authToken;
    /**
     * Starting port numbers, which can be overwritten at runtime like every other field here.
     */
    public static int serverPort = 554;
    public static int httpPort = 80;
    public static boolean isConnected = false;
    public static boolean isBusy = false;
    public static boolean isCalling = false;
    public static String lastRoomName = "";
    public static boolean isMuted = false;
    /**
     * Whole seconds since the Unix epoch minus a fixed constant, computed once when the class is
     * first loaded; the cast to int keeps only that smaller offset value.
     */
    public static int lastSyncTime = (int) (System.currentTimeMillis() / 1000) - 1394583259;
    /**
     * Uses the same formula as lastSyncTime at class load, so both start equal or a second apart.
     */
    public static int lastPresenceTime = (int) (System.currentTimeMillis() / 1000) - 1394583259;
    public static int badgeCount = 0;
    public static int pendingMessages = 0;
    public static int pendingFiles = 0;
    public static int callDuration = 0;
    public static int loadedPages = 0;
    public static int loadedRooms = 0;
    public static int loadedFriends = 0;
    public static int pendingCount = 0;
    public static int pageSize = 1;
    public static boolean showNotifications = true;
    public static int feedOffset = 0;
    /**
     * A plain HashMap shared by every caller; writers on different threads need outside
     * synchronization.
     */
    public static Map<Integer, List<AzContact>> contactsByGroup = new HashMap<>();
    public static boolean hasNewFeeds = false;
    public static boolean isOnline = false;
    public static boolean isRecording = false;
    public static String pendingText = "";
    public static boolean isUploading = false;
    /**
     * Starts at -1 rather than 0, unlike the other int fields here.
     */
    public static int activeRoomId = -1;
    public static boolean isDownloading = false;
    public static boolean isSyncing = false;
    public static boolean isLoggedIn = false;
    public static int sentCount = 0;
    public static boolean isReady = false;
    public static boolean vibrateEnabled = true;
    public static int maxRowWidth = 0;
    public static int receivedCount = 0;
    public static int failedCount = 0;
    /**
     * Starts empty; looking up a missing name returns null, which throws if it is unboxed to int.
     */
    public static Map<String, Integer> idByName = new HashMap<>();
}
