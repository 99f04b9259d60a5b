/*
 * Static helpers shared by the chat client: preference keys per account and group, date and time
 * labels, list shaping for chat and contact screens, packet building and queuing, file and cache
 * directory handling, avatar rendering through Universal Image Loader, and session teardown.
 * Search runs in stages: searchConversationTitles and searchMessages each build a list aligned by
 * index with the conversation list, and mergeConversations then combines the three by position.
 * Many methods read process-wide state from AppState (appContext, myUserId, dbHelper) and from
 * singletons such as PacketSenderThread and SeldeNiaSdk, so that state must be set up before they
 * are called. logout closes the socket and then calls clearAppData, which empties the database
 * tables, caches and preferences. toMessageItem packs an IMMessage into a UserProfile, and
 * sendPendingMessage later reads those fields back to resend it.
 */
package com.seldenia.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.Attachment;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.MediaInfo;
import com.seldenia.UserProfile;
import com.seldenia.activity.BaseActivity;
import com.seldenia.activity.ChatActivity;
import com.seldenia.activity.ChatGroupActivity;
import com.seldenia.activity.FreeCallActivity;
import com.seldenia.activity.ViewPhotoActivity;
import com.seldenia.cache.ConversationCache;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.cache.MessageCache;
import com.seldenia.cache.UnreadCountCache;
import com.seldenia.net.ChatSocketManager;
import com.seldenia.net.MainSocketHandler;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.chat.sync.MessageSyncHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.AzRoom;
import com.seldenia.database.model.CallLog;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MenuEntry;
import com.seldenia.database.storage.MessageDatabase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.utils.L;
import com.seldenia.text.MessageTextFormatter;
import com.seldenia.view.AvatarGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeldeNiaUtils {
	/**
	 * Allows letters, digits, dot, underscore and hyphen, at least five characters in all; with
	 * matches() the whole string must fit, so "ab.cd" passes and "ab cd" fails on the space.
	 */
	private static final Pattern USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\._\\-]{5,}");
	private static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}");

	public static void getInitials(String s) {
	}

	/**
	 * True for a non-empty string of decimal digits only, e.g. an id read from an intent.
	 */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("\\d+");
	}

	/**
	 * Linear scan that stops at the first equal element; an empty array gives false.
	 */
	public static boolean contains2(int[] values, int elem) {
		boolean result = false;

		for (int param : values) {
			if (elem == param) {
				result = true;
				break;
			}
		}

		return result;
	}

	private static final byte[] DEFAULT_BYTES = new byte[]{-63, -127};

	public static String getThemeBase(int accountId, int groupId) {
		return PrefsHelper.getString("com.seldenia.theme_base" + groupId + accountId, "drawable://" + ApiUrls.ChatBackgrounds.resourceIds[0]);
	}

	/**
	 * Writes under the same key form that getThemeBase reads, so both must pass accountId and
	 * groupId in the same order.
	 */
	public static void setThemeBase(int accountId, int groupId, String themeBase) {
		PrefsHelper.putString("com.seldenia.theme_base" + groupId + accountId, themeBase);
	}

	public static void setNotificationMute(int accountId, int groupId, int value) {
		PrefsHelper.putInt("com.seldenia.notification_mute" + groupId + accountId, value);
	}

	/**
	 * Returns 0 when nothing has been stored under this key.
	 */
	public static int getNotificationMute(int accountId, int groupId) {
		return PrefsHelper.getInt("com.seldenia.notification_mute" + groupId + accountId, 0);
	}

	/**
	 * Sorts the given list in place and returns that same list. The comparison uses getPhone()
	 * lowercased, and a null phone counts as "" so it sorts first.
	 */
	public static List<AzContact> sortContactsByName(List<AzContact> contacts) {
		Collections.sort(contacts, new Comparator() {
			@Override
			public final int compare(Object obj, Object obj2) {
				AzContact lhs = (AzContact) obj;
				AzContact rhs = (AzContact) obj2;
				String phone = lhs.getPhone();
				if (phone == null) {
					phone = "";
				}
				String phone2 = rhs.getPhone();
				if (phone2 == null) {
					phone2 = "";
				}
				return phone.toLowerCase().compareTo(phone2.toLowerCase());
			}
		});

		return contacts;
	}

	/**
	 * Sorts in place, newest first, because the comparator compares the right-hand lastMessage to
	 * the left one. The strings are compared lexically, which follows time order for fixed-width
	 * yyyyMMddHHmmss values such as those mergeConversations copies in. A null lastMessage throws.
	 */
	public static List<Conversation> sortConversationsByTime(List<Conversation> conversations) {
		Collections.sort(conversations, new Comparator() {
			@Override
			public final int compare(Object obj, Object obj2) {
				Conversation lhs = (Conversation) obj;
				return ((Conversation) obj2).lastMessage.compareTo(lhs.lastMessage);
			}
		});

		return conversations;
	}

	/**
	 * Returns true only for a connected active network that is not roaming; no active network and
	 * a roaming network both give false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		// test for connection
		if (activeNetworkInfo != null
				&& activeNetworkInfo.isConnected()) {
			// A roaming connection counts as unavailable, and that also stops sendTypingStatus
			// from sending.
			return !activeNetworkInfo.isRoaming();
		} else {
			return false;
		}
	}

	/**
	 * 获取友好的时间显示
	 * 今天  昨天  星期  月/日  年/月/日
	 */
	public static String formatDateRelative(String date, Context context) {
		String ret = "";
		// The input must be in yyyyMMddHHmmss form; a parse failure is caught and "" is returned.
		// The checks run from narrowest to widest, so a date from today never reaches the week or
		// year branch.
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date1 = dateFormat.parse(date);
			Date date2 = new Date();
			if (DateUtils.isSameDay(date2, date1)) {
				ret = context.getString(R.string.seldenia_today);
			} else if (DateUtils.isYesterday(date2, date1)) {
				ret = context.getString(R.string.seldenia_yesterday);
			} else if (DateUtils.isSameWeekAndAfter(date2, date1)) {
				ret = DateUtils.getDayOfWeekName(date1, context);
			} else if (DateUtils.isSameYear(date2, date1)) {
				ret = DateUtils.formatDate(date1.getTime(), "dd/MM");
			} else {
				ret = DateUtils.formatDate(date1.getTime(), "dd/MM/yyyy");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 获取友好的聊天时间显示
	 * 今天 HH:mm    昨天  星期  月/日  年/月/日
	 */
	public static String formatMessageDate(String date, Context context) {
		// Same cascade as formatDateRelative, except that a message from today shows its clock
		// time from DateUtils.formatTime instead of the "today" label.
		String ret = "";
		try {
			Date date2 = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date1 = dateFormat.parse(date);
			if (DateUtils.isSameDay(date2, date1)) {
				ret = DateUtils.formatTime(date1);
			} else if (DateUtils.isYesterday(date2, date1)) {
				ret = context.getString(R.string.seldenia_yesterday);
			} else if (DateUtils.isSameWeekAndAfter(date2, date1)) {
				ret = DateUtils.getDayOfWeekName(date1, context);
			} else if (DateUtils.isSameYear(date2, date1)) {
				ret = DateUtils.formatDate(date1.getTime(), "dd/MM");
			} else {
				ret = DateUtils.formatDate(date1.getTime(), "dd/MM/yyyy");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the list with display rows added: msgType 0 rows are day separators and msgType 21
	 * rows are markers, each using localPath as its yyyyMMddHHmmss time and title as its label.
	 * Null or empty input gives a new empty list.
	 */
	public static List<IMMessage> insertTimeSeparators(List<IMMessage> messages, long expireTime) {
		if (messages == null || messages.size() == 0) {
			messages = new ArrayList<>();
		} else {
			// Removes only the first existing type 21 marker. The break right after remove stops
			// the for-each loop from advancing on the changed list, which would throw
			// ConcurrentModificationException.
			for (IMMessage message : messages) {
				if (message.msgType == 21) {
					messages.remove(message);
					break;
				}
			}

			int index;
			IMMessage message, preMsg;
			// Walks from the end down to index 1, so an insert at index shifts only rows already
			// visited and the rows below keep their places. Index 0 has no predecessor and is
			// handled after the loop.
			for (index = messages.size() - 1; index > 0; index--) {
				message = messages.get(index);
				// Separator and marker rows are skipped, so rows just inserted never cause more
				// separators.
				if (message == null || message.msgType == 0 || message.msgType == 21) {
					continue;
				}
				preMsg = messages.get(index - 1);
				String currTime = message.localPath;
				String preTime = preMsg.localPath;
				// When the current message and the one above it fall on different days, a
				// separator is inserted at index, directly above the current message. For
				// [A(day1), B(day2)], index 1 gives [A, sep(day2), B].
				if (!DateUtils.isSameDatePrefix(currTime, preTime)) {
					IMMessage time = new IMMessage();
					time.msgType = 0;
					time.localPath = currTime;
					time.title = SeldeNiaUtils.formatDateRelative(currTime, AppState.appContext);
					time.expireTime = message.expireTime;
					messages.add(index, time);
				}
				// Once the list has more than five rows, a type 21 marker goes above each message
				// whose expireTime equals the non-zero argument. It is inserted at the same index
				// after any separator, so the order reads marker, separator, message.
				if (messages.size() > 5 && message.expireTime == expireTime && expireTime > 0) {
					IMMessage time = new IMMessage();
					time.msgType = 21;
					time.localPath = message.localPath;
					time.title = SeldeNiaUtils.formatDateRelative(message.localPath, AppState.appContext);
					time.expireTime = message.expireTime;
					messages.add(index, time);
				}
			}
			// The first row gets a separator for its own day unless it already is one, so a
			// non-empty list opens with a date label.
			preMsg = messages.get(0);
			if (preMsg != null && preMsg.msgType != 0) {
				String currTime = preMsg.localPath;
				IMMessage time = new IMMessage();
				time.msgType = 0;
				time.localPath = preMsg.localPath;
				time.title = SeldeNiaUtils.formatDateRelative(currTime, AppState.appContext);
				time.expireTime = preMsg.expireTime;
				messages.add(0, time);
			}
		}

		return messages;
	}

	/**
	 * Inserts level 1 header rows whose name is an uppercase initial or "#". A header marks each
	 * change of first character between neighbours, so the groups come out right only for a list
	 * sorted by phone, as sortContactsByName produces. Null or empty input gives a new empty list.
	 */
	public static List<AzContact> insertLetterHeaders(List<AzContact> contacts) {
		if (contacts == null || contacts.size() == 0) {
			contacts = new ArrayList<>();
		} else {
			AzContact cnt;
			// Walks backward for the same reason as insertTimeSeparators: inserting at i leaves
			// every index below i unchanged.
			for (int i = contacts.size() - 1; i > 0; i--) {
				cnt = contacts.get(i);
				if (cnt.getLevel() == 1) {
					continue;
				}
				AzContact preCnt = contacts.get(i - 1);
				String currName = cnt.getPhone();
				String preName = preCnt.getPhone();
				// A null or blank phone leaves the initial at 0, which is not a letter, so such
				// contacts fall into the "#" group.
				char alphabet1 = 0;
				if (currName != null && currName.trim().length() > 0) {
					currName = currName.trim().substring(0, 1);
					alphabet1 = currName.toUpperCase().charAt(0);
				}
				char alphabet2 = 0;
				if (preName != null && preName.trim().length() > 0) {
					preName = preName.trim().substring(0, 1);
					alphabet2 = preName.toUpperCase().charAt(0);
				}
				// Example: phones "ann" at 0 and "Bob" at 1 give 'A' and 'B', so a header "B" goes
				// in at 1. Two non-letter initials such as '1' and '+' differ but share the "#"
				// group, so no header is added between them.
				if (alphabet1 != alphabet2) {
					if (!Character.isLetter(alphabet1) && !Character.isLetter(alphabet2)) {
						continue;
					}
					cnt = new AzContact();
					cnt.setLevel(1);
					if (!Character.isLetter(alphabet1)) {
						cnt.setName("" + "#");
					} else {
						cnt.setName("" + alphabet1);
					}
					contacts.add(i, cnt);
				}
			}
			// Returns at once if the first row is already a header. Otherwise the head header is
			// built from getName(), while inner headers read getPhone(); a null or blank name
			// leaves the head header without a name.
			cnt = contacts.get(0);
			if (cnt.getLevel() == 1) {
				return contacts;
			}
			String currName = cnt.getName();
			cnt = new AzContact();
			cnt.setLevel(1);
			if (currName != null && currName.trim().length() > 0) {
				currName = currName.trim().substring(0, 1);
				if (!Character.isLetter(currName.toUpperCase().charAt(0))) {
					cnt.setName("" + "#");
				} else {
					cnt.setName("" + currName.toUpperCase().charAt(0));
				}
			}
			contacts.add(0, cnt);
		}

		return contacts;
	}

	/**
	 * Display.getSize exists from API 13; older devices use the width and height getters instead.
	 */
	public static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		if (Build.VERSION.SDK_INT >= 13) {
			display.getSize(point);
		} else {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		size = getDisplaySize(display);
		return size;
	}

	/**
	 * s.getBytes() uses the platform default charset, so any non-ASCII input is hashed in that
	 * encoding. If MD5 is not available, "" is returned.
	 */
	public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				// OR-ing with 0x100 forces three hex digits and substring(1, 3) keeps the last
				// two, so each byte becomes a zero-padded pair: 0x0A becomes 0x10A, then "10a",
				// then "0a".
				hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}

	/**
	 * Picks the largest whole unit of time elapsed since timestamp: days, then hours, minutes,
	 * seconds. For example, 5,400,000 ms ago gives 0 days and 1 hour, so the one-hour string is
	 * returned. A future timestamp makes elapsed negative, every quotient is then zero or less,
	 * and the "just now" string results.
	 */
	public static String formatTimeAgo(long timestamp, Context context) {
		String result = null;

		Date now = new Date();
		Date that = new Date(timestamp);

		long elapsed = now.getTime() - timestamp;
		int elapsedDays = (int) (elapsed / 86400000L);

		// Days count whole 24-hour periods, not calendar days, so 24 to 48 hours ago gets the
		// clock time plus "yesterday". Older entries in the same week get the weekday name, then
		// "HH:mm dd/MM" in the same year, then the full date.
		if (elapsedDays > 0) {
			if (elapsedDays == 1)
				result = DateUtils.formatTimeMillis(timestamp) + " " + context.getString(R.string.seldenia_yesterday);
			else if (DateUtils.isSameWeekAndAfter(now, that))
				result = DateUtils.formatTimeMillis(timestamp) + " " + DateUtils.getDayOfWeekName(that, context);
			else if (DateUtils.isSameYear(now, that))
				result = DateUtils.formatDate(timestamp, "HH:mm dd/MM");
			else
				result = DateUtils.formatDate(timestamp, "HH:mm dd/MM/yyyy");
			return result;
		}

		int elapsedHours = (int) (elapsed / 3600000L);
		if (elapsedHours > 0) {
			if (elapsedHours == 1)
				result = context.getString(R.string.seldenia_time_an_hour);
			else
				result = String.format(context.getString(R.string.seldenia_time_hour), Long.valueOf(elapsedHours));
			return result;
		}

		int elapsedMinutes = (int) (elapsed / 60000L);
		if (elapsedMinutes > 0) {
			if (elapsedMinutes == 1)
				result = context.getString(R.string.seldenia_time_a_minute);
			else
				result = String.format(context.getString(R.string.seldenia_time_minute), Long.valueOf(elapsedMinutes));
			return result;
		}

		int elapsedSeconds = (int) (elapsed / 1000);
		if (elapsedSeconds > 0)
			result = String.format(context.getString(R.string.seldenia_time_second), Long.valueOf(elapsedSeconds));
		else
			result = context.getString(R.string.seldenia_time_just_now);
		return result;
	}

	/**
	 * The payload is big-endian, ByteBuffer's default: 4 bytes of accountId, 4 bytes of senderId,
	 * then the UTF-8 text. For "hi" that is 8 + 2 = 10 bytes. A null message throws.
	 */
	public static Packet buildMessagePacket(int accountId, int senderId, String message) {
		byte[] utf8_data = new byte[0];

		try {
			utf8_data = message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		ByteBuffer buffer = ByteBuffer.allocate(8 + utf8_data.length);
		buffer.putInt(accountId);
		buffer.putInt(senderId);
		buffer.put(utf8_data);

		Packet packet = new Packet(ServiceType.MESSAGE);
		packet.setData(buffer.array());
		// The two ids are also copied into the packet's reserved and status header fields.
		packet.reserved = accountId;
		packet.status = senderId;

		return packet;
	}

	/**
	 * Formats timestamp1 - timestamp2 as minutes and seconds. Setting GMT stops the local offset
	 * from shifting the value. The pattern has no hour field, so it wraps every hour: 3,725,000 ms
	 * (1 h 2 min 5 s) prints "02:05".
	 */
	public static String formatElapsed(long timestamp1, long timestamp2) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(new Date(timestamp1 - timestamp2));
	}

	/**
	 * Same mm:ss formatting for a single duration, with the same wrap every hour.
	 */
	public static String formatMinutesSeconds(long milliseconds) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String result = dateFormat.format(new Date(milliseconds));
		if (result == null)
			result = "00:00";
		return result;
	}

	/**
	 * 0x2 is InputMethodManager.HIDE_NOT_ALWAYS. With no focused view, getCurrentFocus() returns
	 * null and the exception that follows is caught and printed, so the keyboard stays as it is.
	 */
	public static void hideKeyboard(Activity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0x2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Works like the Activity overload, but any failure is swallowed without printing.
	 */
	public static void hideKeyboard(BaseActivity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0x2);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the dialog's own focused view, so it works when the dialog holds focus instead of the
	 * activity. A null service or focus is caught.
	 */
	public static void hideKeyboard(Dialog dialog) {
		try {
			InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0x2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Overload for FragmentActivity callers, with the same flag and the same catch-all.
	 */
	public static void hideKeyboard(FragmentActivity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0x2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike the other overloads nothing is caught here, so a null editText or service throws to
	 * the caller.
	 */
	public static void hideKeyboard(Context context, EditText editText) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Nothing is caught here; a null service or view throws to the caller.
	 */
	public static void showKeyboard(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Returns <external storage>/<app name>, creating it if needed. If storage is not mounted or
	 * mkdirs fails, the app's internal cache directory is returned instead.
	 */
	public static File getExternalCacheDir(Context context) {
		File cacheDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), SeldeNiaSdk.getInstance().getAppName());
			if (!cacheDir.exists() && !cacheDir.mkdirs()) {
				L.w("Unable to create external cache directory");
				return context.getCacheDir();
			}
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return cacheDir;
	}

	/**
	 * Builds subDir under getExternalCacheDir, which may itself already be the internal fallback.
	 * A newly created subdirectory other than "picture" gets an empty .nomedia file so the media
	 * scanner skips it; a directory that already exists is left as it is. If mkdirs fails, the
	 * internal cache root is returned, not a subdirectory.
	 */
	public static File getCacheSubDir(Context context, String subDir) {
		File cacheDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(getExternalCacheDir(context), subDir);
			if (!cacheDir.exists()) {
				if (!cacheDir.mkdirs()) {
					L.w("Unable to create external cache directory");
					return context.getCacheDir();
				}
				if (!subDir.equals("picture")) {
					try {
						File noMedia = new File(cacheDir, ".nomedia");
						noMedia.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return cacheDir;
	}

	//report packet
	public static void sendMessageReport(int reserved, int status) {
		// 10 bytes: reserved (4), status (4) and the 2-byte MESSAGE_FILE_URL code. The packet is
		// queued on PacketSenderThread and not sent from here.
		Packet packet = new Packet(ServiceType.MESSAGE_REPORT);
		ByteBuffer buffer = ByteBuffer.allocate(10);
		buffer.putInt(reserved);
		buffer.putInt(status);
		buffer.putShort(ServiceType.MESSAGE_FILE_URL.code);
		packet.setData(buffer.array());
		PacketSenderThread.getInstance().enqueue(packet);
	}

	/**
	 * true means the path was non-null and no exception was thrown; the boolean from File.delete
	 * is not checked, so a path with no file also gives true.
	 */
	public static boolean deleteFile(final String path) {
		boolean result = false;
		if (path != null) {
			try {
				File file = new File(path);
				file.delete();
				result = true;
			}
			catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Deletes the file, then the MediaStore images row whose DATA column equals the path, so
	 * gallery apps stop listing it. An exception in the provider step gives false even though the
	 * file is already gone; a null path gives false.
	 */
	public static boolean deleteImageFile(final Context context, final String path) {
		boolean result = false;
		if (path != null) {
			try {
				File file = new File(path);
				file.delete();
				result = true;
				ContentResolver contentResolver = context.getContentResolver();
				Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String selection = MediaStore.Images.Media.DATA + " = ?";
				String[] selectionArgs = {path};
				contentResolver.delete(imageUri, selection, selectionArgs);
			}
			catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Depth-first: each subdirectory is emptied before it is deleted, because File.delete removes
	 * only empty directories. A non-directory argument is left in place and still gives true; an
	 * exception, for example when list() returns null, gives false.
	 */
	public static boolean deleteRecursively(final File dir) {
		boolean result = false;
		try {
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					File file = new File(dir, children[i]);
					if (file.isDirectory()) {
						deleteRecursively(file);
						file.delete();
					} else {
						file.delete();
					}
				}
				dir.delete();
			}
			result = true;
		}
		catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static void showCenteredToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// A text toast has no view of its own for apps that target Android 11 or later.
		TextView messageView = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
		if (messageView != null) {
			messageView.setGravity(Gravity.CENTER);
		}

		toast.show();
	}

	/**
	 * ChatActivity reads the peer id from the "userId" extra.
	 */
	public static Intent chatIntent(Context context, int chatId) {
		Intent intent = new Intent();
		intent.setClass(context, ChatActivity.class);
		intent.putExtra("userId", chatId);
		return intent;
	}

	/**
	 * The group id also goes in "userId". chatType 1 adds "mode" 4; any other type adds no mode
	 * extra.
	 */
	public static Intent chatGroupIntent(Context context, int groupId, int chatType) {
		Intent intent = new Intent();
		intent.setClass(context, ChatGroupActivity.class);
		intent.putExtra("userId", groupId);

		if (chatType == 1)
			intent.putExtra("mode", 4);

		return intent;
	}

	/**
	 * The user id is a String here, stored under "id", unlike the int "userId" extras of the chat
	 * intents.
	 */
	public static Intent freeCallIntent(Context context, String userId, String name, String avatar) {
		Intent intent = new Intent();
		intent.setClass(context, FreeCallActivity.class);
		intent.putExtra("id", userId);
		intent.putExtra("name", name);
		intent.putExtra("avatar", avatar);
		return intent;
	}

	/**
	 * An id of 0 is skipped. Otherwise this queues a LIST_USERINFO_BY_USERID request with purpose
	 * 3, the SDK app id and a one-element userIdList.
	 */
	public static void requestUserInfo(int userId) {
		if (userId != 0) {
			final Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERID);
			packet.putValue("purpose", Integer.valueOf(3));
			packet.putValue("appId", SeldeNiaSdk.getAppId());
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(userId);
			packet.putValue("userIdList", jsonArray);
			PacketSenderThread.getInstance().enqueue(packet);

			SeldeNiaUtils.getInitials("getUserInfoFromServerForChatting: jsonArray=" + jsonArray.toString());
		}
	}

	/**
	 * Checks <external storage>/<app name>/.sticker/<stickerId> directly, without the
	 * internal-cache fallback that getExternalCacheDir applies.
	 */
	public static boolean hasSticker(int stickerId) {
		File rootDir = new File(Environment.getExternalStorageDirectory(), SeldeNiaSdk.getInstance().getAppName());
		File cacheDir = new File(rootDir, ".sticker");
		File stickerFile = new File(cacheDir, String.valueOf(stickerId));
		return stickerFile.exists();
	}

	/**
	 * Returns matching contacts in input order. The normalized query must not be blank, or the
	 * result is empty instead of the full list. Header rows (level 1) and contacts with no name
	 * are never returned. A contact matches when its name or phone contains the query, ignoring
	 * case: "an" matches the name "Joanna".
	 */
	public static List<AzContact> searchContacts(List<AzContact> contacts, String text) {
		text = MessageTextFormatter.normalize(text);
		List<AzContact> filteredContacts = new ArrayList<>();

		if (contacts == null || contacts.size() == 0) {
			return filteredContacts;
		}

		if (text == null || text.trim().length() == 0) {
			return filteredContacts;
		}

		for (int i = 0; i < contacts.size(); i++) {
			AzContact contact = contacts.get(i);
			String firstName = contact.getName();
			String lastName = contact.getPhone();
			if (contact.getLevel() == 1) {
				continue;
			}
			if (firstName != null && firstName.length() > 0) {
				if (firstName.toLowerCase().contains(text.toLowerCase()) ||
						(lastName != null && lastName.toLowerCase().contains(text.toLowerCase()))) {
					filteredContacts.add(contact);
				}
			}
		}

		return filteredContacts;
	}

	/**
	 * Builds one entry per conversation in the same order: avatarUrl when it contains the
	 * normalized query, "" otherwise. mergeConversations depends on this alignment by position.
	 * Empty input or a blank query gives an empty list.
	 */
	public static List<String> searchConversationTitles(List<Conversation> conversations, String s1) {
		s1 = MessageTextFormatter.normalize(s1);

		List<String> after = new ArrayList<>();

		if (conversations == null || conversations.size() == 0) {
			return after;
		}

		if (s1 == null || s1.trim().length() == 0) {
			return after;
		}

		for (int i = 0; i < conversations.size(); i++) {
			Conversation prev = conversations.get(i);

			String prevText = prev.avatarUrl;
			String prevTitle = prev.title;

			prevText = MessageTextFormatter.normalize(prevText);
			prevTitle = MessageTextFormatter.normalize(prevTitle);
			if (prevText != null && prevText.toLowerCase().contains(s1.toLowerCase())) {
				after.add(prev.avatarUrl);
			} else {
				after.add("");
			}
		}

		return after;
	}

	/**
	 * Runs one database lookup per conversation for a message that contains the query. A miss
	 * still adds a placeholder whose content is "", which keeps the result aligned by index with
	 * the conversation list for mergeConversations.
	 */
	public static List<IMMessage> searchMessages(List<Conversation> conversations, String query) {
		query = MessageTextFormatter.normalize(query);

		List<IMMessage> messages = new ArrayList<>();

		if (conversations == null || conversations.size() == 0) {
			return messages;
		}

		if (query == null || query.trim().length() == 0) {
			return messages;
		}

		for (int i = 0; i < conversations.size(); i++) {
			Conversation cv = conversations.get(i);
			int conversationId = cv.chatId;
			IMMessage message = MessageDatabase.getInstance(AppState.appContext)
					.findMessageByText(query, conversationId);
			if (message != null) {
				messages.add(message);
			} else {
				message = new IMMessage();
				message.content = "";
				messages.add(message);
			}
		}

		return messages;
	}


	/**
	 * Match title and last message by position (index).
	 */
	public static List<Conversation> mergeConversations(List<Conversation> conversations,
														List<String> titles,
														List<IMMessage> messages) {
		// Works on copies, so the input rows are not changed. A conversation is dropped only when
		// both its title entry and its message content are ""; otherwise a found message replaces
		// the title with its text and supplies time, type and ids. Any exception, including lists
		// shorter than conversations, is caught and the rows built so far are returned.
		List<Conversation> after = new ArrayList<>();
		try {
			for (int i = 0; i < conversations.size(); i++) {

				// Create the new object.
				Conversation before = conversations.get(i);
				Conversation msg = new Conversation(before);

				// Set title and last message
				String title = titles.get(i);
				IMMessage lastMessage = messages.get(i);

				if (title.equals("")) {
					if (lastMessage.content.equals("")) {
						continue;
					} else {
						msg.title = lastMessage.content;
						msg.topFlag = lastMessage.duration;
						msg.lastMessage = lastMessage.localPath;
						msg.position = lastMessage.msgType;
						msg.visibility = 1;
						msg.state = lastMessage.msgId;
						// 1 when the found message came from the current user (fromId equals
						// AppState.myUserId), otherwise 2.
						msg.sendStatus = lastMessage.fromId == AppState.myUserId ? 1 : 2;
						// draft holds the time label for the message, formatted from the same
						// yyyyMMddHHmmss string.
						msg.draft = SeldeNiaUtils.formatMessageDate(lastMessage.localPath, AppState.appContext);
						after.add(msg);
					}
				} else {
					if (lastMessage.content.equals("")) {
						after.add(msg);
					} else {
						msg.title = lastMessage.content;
						msg.topFlag = lastMessage.duration;
						msg.lastMessage = lastMessage.localPath;
						msg.position = lastMessage.msgType;
						msg.visibility = 1;
						msg.state = lastMessage.msgId;
						msg.sendStatus = lastMessage.fromId == AppState.myUserId ? 1 : 2;
						msg.draft = SeldeNiaUtils.formatMessageDate(lastMessage.localPath, AppState.appContext);
						after.add(msg);
					}
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		return after;
	}

	/**
	 * Wipes the database tables, in-memory caches, image caches, the "com.seldenia.preference"
	 * file, notifications and pending packet queues. A new cache holding session data has to be
	 * cleared here too.
	 */
	public static void clearAppData(Context context){
		AppState.idByName.clear();

		// Raw DELETE statements empty these four tables on the writable database before the DAO
		// clears its own tables.
		SQLiteDatabase awd = AppState.dbHelper.getWritableDatabase();
		awd.execSQL("DELETE FROM messages");
		awd.execSQL("DELETE FROM attachment");
		awd.execSQL("DELETE FROM conversations_v2");
		awd.execSQL("DELETE FROM packets");
		AppState.daoHelper.clearAllTables();

		// Static maps and pending-chat fields in the sync classes are reset, so a new login does
		// not inherit their per-chat entries.
		MessageSyncHandler.lastNotifyTime.clear();

		MessageSyncHandler.pendingByKey.clear();

		ConversationListProcessor.pendingChatId = 0;
		ConversationListProcessor.pendingChatType = 0;
		ConversationListProcessor.pendingChats.clear();

		ConversationCache conversationCache = ConversationCache.ConversationCacheHolder.getInstance();
		conversationCache.conversations.clear();
		conversationCache.unreadCounts.clear();

		ContactCache2 contactCache = ContactCache2.SingletonHolder.getInstance();
		contactCache.contactsById.clear();
		contactCache.contactsByKey.clear();

		DownloadTaskRegistry downloadTaskRegistry = DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance();
		downloadTaskRegistry.tasks.clear();

		MessageCache messageCache = MessageCache.MessageCacheHolder.getInstance();
		messageCache.messages.clear();
		messageCache.messageTexts.clear();

		GroupInfoCache.GroupInfoCacheHolder.getInstance().groupInfos.clear();

		UnreadCountCache.UnreadCountCacheHolder.getInstance().counts.clear();

		// Both of ImageLoader's caches are wiped, in memory and on disk, so downloaded avatars are
		// fetched again.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();

		// Clear all preferences.
		SharedPreferences preferences = context.getSharedPreferences("com.seldenia.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// commit() writes synchronously, so the preference file is already empty when this method
		// returns.
		editor.clear().commit();

		NotificationManager cancelAll = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		cancelAll.cancelAll();

		PendingPacketQueues.clearAll();
	}

	/**
	 * Copies the source URL into target in 1 KB chunks. Malformed URLs and I/O errors are printed
	 * and not rethrown, so the caller cannot tell success from failure, and a partial file may
	 * remain at target. openStream blocks on the network, and Android throws
	 * NetworkOnMainThreadException on the main thread, so call this from a background thread.
	 */
	public static void downloadFile(String target, String source) {
		int count;

		BufferedInputStream in = null;
		FileOutputStream out = null;

		try {
			URL url = new URL(source);
			in = new BufferedInputStream(url.openStream());
			out = new FileOutputStream(target);

			byte data[] = new byte[1024];

			while ((count = in.read(data, 0, 1024)) != -1) {
				out.write(data, 0, count);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (in != null)
					in.close();

				if (out != null)
					out.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the file's URI so the media store indexes a
	 * newly written file.
	 */
	public static void scanMediaFile(String path, Context context){
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		context.sendBroadcast(scanFileIntent);
	}

	/**
	 * The TYPING packet carries only the target under "to". It is queued only when
	 * isNetworkAvailable is true; otherwise it is not sent at all.
	 */
	public static void sendTypingStatus(int chatId){
		if(isNetworkAvailable(AppState.appContext)){
			Packet packet = new Packet(ServiceType.TYPING);
			packet.putValue("to", Integer.valueOf(chatId));
			PacketSenderThread.getInstance().enqueue(packet);
		}
	}

	/**
	 * Create avatar bitmap.
	 */
	public static Bitmap createAvatarBitmap(String text, int sessionId) {
		// Builds an initials drawable at size 40 on a white background, tinted with the palette
		// colour for sessionId so the same id always gets the same colour, then draws it into an
		// 80×80 bitmap.
		ColorPalette p = ColorPalette.instance;
		Drawable drawable = AvatarGenerator.getInstance().newBuilder().setSize(40).setBackground(AppState.appContext.getResources().getColor(R.color.seldenia_white)).build().generate(text, p.getColor(sessionId));
		Bitmap bitmap1 = drawableToBitmap(drawable);
		return bitmap1;
	}

	/**
	 * Create avatar bitmap.
	 */
	public static Bitmap createAvatarBitmap(String text, int sessionId, boolean isChatting) {
		// Same generator at size 80, drawn by the two-argument drawableToBitmap into a 160×160
		// ARGB_8888 bitmap; isChatting only chooses that overload.
		ColorPalette p = ColorPalette.instance;
		Drawable drawable = AvatarGenerator.getInstance().newBuilder().setSize(80).setBackground(AppState.appContext.getResources().getColor(R.color.seldenia_white)).build().generate(text, p.getColor(sessionId));
		Bitmap bitmap1 = drawableToBitmap(drawable, isChatting);
		return bitmap1;
	}

	/**
	 * A BitmapDrawable gives back its own bitmap. Any other drawable is stretched into a new 80×80
	 * ARGB_4444 bitmap, which uses half the memory per pixel of ARGB_8888.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			return bitmapDrawable.getBitmap();
		}
		else {
			bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * Like the one-argument form, but draws at 160×160 in ARGB_8888.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, boolean isChatting) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			return bitmapDrawable.getBitmap();
		}
		else {
			bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * sortName holds the avatar URL, which getLocalContacts stores there. With no URL, the
	 * generated initials bitmap is shown directly. Otherwise ImageLoader loads the URL and shows
	 * that bitmap while loading, for an empty URI and on failure.
	 */
	public static void loadContactAvatar(Context context, AzContact contact, ImageView imageView) {

		if (contact == null) {
			return;
		}

		// The colour is keyed by contact.getState(), and the initials come from
		// getContactInitials.
		Bitmap  bitmap = createAvatarBitmap(getContactInitials(contact), contact.getState());

		if (contact.getSortName() == null || contact.getSortName().equals("")) {
			imageView.setImageBitmap(bitmap);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.showImageOnLoading(drawable)
					.showImageForEmptyUri(drawable)
					.showImageOnFail(drawable)
					.resetViewBeforeLoading(true)
					.build();

			ImageLoader.getInstance().displayImage(
					contact.getSortName(),
					imageView,
					imageOptions
			);
		}

	}

	/**
	 * Same as the three-argument form, but with the larger 160 px avatar.
	 */
	public static void loadContactAvatar(Context context, AzContact contact, ImageView imageView, boolean isChatting) {

		if (contact == null) {
			return;
		}

		Bitmap  bitmap = createAvatarBitmap(getContactInitials(contact), contact.getState(), isChatting);

		if (contact.getSortName() == null || contact.getSortName().equals("")) {
			imageView.setImageBitmap(bitmap);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.showImageOnLoading(drawable)
					.showImageForEmptyUri(drawable)
					.showImageOnFail(drawable)
					.resetViewBeforeLoading(true)
					.build();

			ImageLoader.getInstance().displayImage(
					contact.getSortName(),
					imageView,
					imageOptions
			);
		}

	}

	/**
	 * The initials are the first two characters, uppercased; a name shorter than 2 gives "". Only
	 * a non-null empty description shows the bitmap directly. A null description goes to
	 * ImageLoader, where showImageForEmptyUri shows the same bitmap.
	 */
	public static void loadGroupAvatar(Context context, ContactGroup contact, ImageView imageView) {

		if (contact == null) {
			return;
		}

		Bitmap  bitmap = createAvatarBitmap(
				contact.getName() == null || contact.getName().length() < 2
						? ""
						: contact.getName().substring(0, 2).toUpperCase()
				, contact.getGroupId());

		if (contact.getDescription() != null && contact.getDescription().equals("")) {
			imageView.setImageBitmap(bitmap);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.showImageOnLoading(drawable)
					.showImageForEmptyUri(drawable)
					.showImageOnFail(drawable)
					.resetViewBeforeLoading(true)
					.build();

			ImageLoader.getInstance().displayImage(
					contact.getDescription(),
					imageView,
					imageOptions
			);
		}

	}

	/**
	 * For a name of several words, the initials are the first character of the first word as
	 * written plus the first character of the last word uppercased: "team alpha" gives "tA". A
	 * single word gives its first two characters uppercased, a one-character name that character.
	 * The description is handled as in the other group overload.
	 */
	public static void loadGroupAvatar(Context context, ContactGroup contact, ImageView imageView, boolean isChatting) {

		if (contact == null) {
			return;
		}

		String shortName = "";

		if (contact.getName() == null || contact.getName().length() < 0) {
			shortName = "";
		} else {
			String regex = "\\s+";
			String[] names = contact.getName().trim().split(regex);

			if (names.length > 1) {
				shortName = names[0].substring(0, 1) + names[names.length - 1].substring(0, 1).toUpperCase();
			} else {
				if (contact.getName().length() >= 2) {
					shortName = contact.getName().substring(0, 2).toUpperCase();
				} else if (contact.getName().length() > 0) {
					shortName = contact.getName().substring(0, 1).toUpperCase();
				}
			}
		}


		Bitmap  bitmap = createAvatarBitmap(
					shortName
					, contact.getGroupId(), isChatting);

		if (contact.getDescription() != null && contact.getDescription().equals("")) {
			imageView.setImageBitmap(bitmap);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);


			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.showImageOnLoading(drawable)
					.showImageForEmptyUri(drawable)
					.showImageOnFail(drawable)
					.resetViewBeforeLoading(true)
					.build();

			ImageLoader.getInstance().displayImage(
					contact.getDescription(),
					imageView,
					imageOptions
			);
		}

	}

	/**
	 * Mirrors the four-argument loadGroupAvatar for a room: name gives the initials, id the
	 * colour, and avatar the image URL.
	 */
	public static void loadRoomAvatar(Context context, AzRoom room, ImageView imageView, boolean isChatting) {

		if (room == null) {
			return;
		}

		String shortName = "";

		if (room.name == null || room.name.length() < 0) {
			shortName = "";
		} else {
			String regex = "\\s+";
			String[] names = room.name.trim().split(regex);

			if (names.length > 1) {
				shortName = names[0].substring(0, 1) + names[names.length - 1].substring(0, 1).toUpperCase();
			} else {
				if (room.name.length() >= 2) {
					shortName = room.name.substring(0, 2).toUpperCase();
				} else if (room.name.length() > 0) {
					shortName = room.name.substring(0, 1).toUpperCase();
				}
			}
		}


		Bitmap  bitmap = createAvatarBitmap(
				shortName
				, room.id, isChatting);

		if (room.avatar != null && room.avatar.equals("")) {
			imageView.setImageBitmap(bitmap);
		} else {
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);


			DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.resetViewBeforeLoading(true)
					.showImageOnLoading(drawable)
					.showImageForEmptyUri(drawable)
					.showImageOnFail(drawable)
					.resetViewBeforeLoading(true)
					.build();

			ImageLoader.getInstance().displayImage(
					room.avatar,
					imageView,
					imageOptions
			);
		}

	}

	/**
	 * The file icon drawable is shown while loading, for an empty path and on failure.
	 */
	public static void loadFileIcon(Context context, String path, ImageView imageView) {
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.seldenia_ic_file_jpg)
				.showImageForEmptyUri(R.drawable.seldenia_ic_file_jpg)
				.showImageOnFail(R.drawable.seldenia_ic_file_jpg)
				.resetViewBeforeLoading(true)
				.build();

		ImageLoader.getInstance().displayImage(
				path,
				imageView,
				imageOptions
		);
	}

	/**
	 * A white colour resource fills the view while loading, for an empty path and on failure.
	 */
	public static void loadPlaceholderImage(Context context, String path, ImageView imageView) {
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.color.seldenia_white)
				.showImageForEmptyUri(R.color.seldenia_white)
				.showImageOnFail(R.color.seldenia_white)
				.resetViewBeforeLoading(true)
				.build();

		ImageLoader.getInstance().displayImage(
				path,
				imageView,
				imageOptions
		);
	}

	/**
	 * Uses the phone if there is one, otherwise the name; with neither it returns "". Words are
	 * split on runs of whitespace: "ann lee" gives "AL", "bo" gives "BO" and "x" gives "X".
	 */
	public static String getContactInitials(AzContact contact) {

		String shortName = "";

		String name = null;

		if (contact.getPhone() != null) {
			name = contact.getPhone().trim();
		} else if (contact.getName() != null) {
			name = contact.getName().trim();
		}

		if(name == null) {
			return shortName;
		}

		String regex = "\\s+";
		String[] names = name.split(regex);

		if (names.length > 1) {
			shortName = names[0].substring(0, 1) + names[names.length - 1].substring(0, 1);
		} else {
			if (name.length() >= 2 ) {
				shortName = name.substring(0, 2);
			} else if (name.length() > 0) {
				shortName = name.substring(0, 1);
			}
		}

		return shortName.toUpperCase();
	}

	/**
	 * Converts dp to px using the horizontal dpi.
	 */
	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// DENSITY_DEFAULT is 160, so with an xdpi of 320, 10 dp becomes round(10 × 2.0) = 20 px.
		// xdpi is the measured physical density and can differ from the bucketed density.
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * Open photo for viewing.
	 */
	public static void openPhoto(Context context, String path){
		// A null path does nothing. FLAG_ACTIVITY_NEW_TASK lets the viewer start from a context
		// that is not an Activity.
		if(path != null){
			Intent intent = new Intent(context, ViewPhotoActivity.class);
			intent.putExtra("photo_path", path);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Opens a file with a viewer matching its extension.
	 */
	public static void openFile(String path) {
		// getFileExtension returns null for a path with no dot. The NullPointerException that
		// follows lands in the generic catch, so the user sees the same "no handler" toast as when
		// no app can open the type.
		try {
			File file = new File(path);

			MimeTypeMap mime = MimeTypeMap.getSingleton();

			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// substring(1) drops the leading dot: "/sdcard/a.PDF" gives ".pdf", then "pdf" for the
			// MIME lookup.
			String type = mime.getMimeTypeFromExtension(getFileExtension(file.toString()).substring(1));

			intent.setDataAndType(Uri.fromFile(file), type);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppState.appContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SeldeNiaUtils.showCenteredToast(AppState.appContext,
					AppState.appContext.getString(R.string.seldenia_no_handle_for_file));
		} catch (Exception e) {
			SeldeNiaUtils.showCenteredToast(AppState.appContext,
					AppState.appContext.getString(R.string.seldenia_no_handle_for_file));
		}
	}

	private static String getFileExtension(String f) {
		String ext = null;

		if(f.indexOf("?") >= 0)
		{
			f=f.substring(0,f.indexOf("?"));
		}

		int i = f.lastIndexOf(".");

		if (i == -1) {
			ext = null;
		} else {
			ext = f.substring(i);

			if(ext.indexOf("%") >= 0)
			{
				ext=ext.substring(0,ext.indexOf("%"));
			}

			if(ext.indexOf("/") >= 0)
			{
				ext=ext.substring(0,ext.indexOf("/"));
			}
			ext = ext.toLowerCase();

		}

		return ext;
	}

	/** The lock wakeUpScreen disabled; the call screens re-enable it when they are destroyed. */
	public static KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and the keyguard is disabled so the
	 * screen shows past the lock until the call screen is destroyed. Errors are only printed.
	 */
	@SuppressLint("Wakelock")
	public static void wakeUpScreen(Context context) {
		try {
			KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
			// Each call replaces the stored lock, so the call screens re-enable only the most
			// recent one.
			keyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
			keyguardLock.disableKeyguard();

			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK keeps the screen at full brightness, and ON_AFTER_RELEASE keeps it on
			// briefly after the lock is released.
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "MyWakeLock");

			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Contacts come from the host app's connection state listener. "name" and "seldeNiaUserId" are
	 * required: a missing one throws and stops the loop, keeping the earlier entries. avatar and
	 * lastVisitDate default to "" and 0.
	 */
	public static List<AzContact> getLocalContacts() {

		List<AzContact> result = new ArrayList<>();

		// With no SDK instance or no connection state listener, an empty list is returned.
		SeldeNiaSdk sdk = SeldeNiaSdk.getInstance();
		if (sdk == null || sdk.getConnectionStateListener() == null) {
			return result;
		}

		JSONArray jsonArray = SeldeNiaSdk.getInstance().getConnectionStateListener().provideJson();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject contact = jsonArray.getJSONObject(i);
				String name = contact.getString("name");
				String seldeNiaUserId = contact.getString("seldeNiaUserId");

				String avatar = contact.optString("avatar");
				long timeLastVisit = contact.optLong("lastVisitDate");


				// remark holds the user id string, sortName the avatar URL that loadContactAvatar
				// loads, and timestamp the last visit time.
				AzContact cnt = new AzContact();
				cnt.setRemark(seldeNiaUserId);
				cnt.setName(name);
				cnt.setSortName(avatar);
				cnt.setTimestamp(timeLastVisit);
				result.add(cnt);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Keeps the conversations whose avatarUrl or title contains the normalized query, ignoring
	 * case, in input order. Empty input or a blank query gives an empty list.
	 */
	public static List<Conversation> filterConversations(List<Conversation> list, String query) {
		List<Conversation> after = new ArrayList<>();

		if (list == null || list.size() == 0) {
			return after;
		}

		if (query == null || query.trim().length() == 0) {
			return after;
		}

		for (int i = 0; i < list.size(); i++) {
			Conversation prev = list.get(i);

			String prevText = prev.avatarUrl;
			String prevTitle = prev.title;

			prevText = MessageTextFormatter.normalize(prevText);
			prevTitle = MessageTextFormatter.normalize(prevTitle);
			query = MessageTextFormatter.normalize(query);
			if (prevText != null && prevText.toLowerCase().contains(query.toLowerCase())) {
				after.add(prev);
			} else if (prevTitle != null && prevTitle.toLowerCase().contains(query.toLowerCase())) {
				after.add(prev);
			}
		}

		return after;
	}

	/**
	 * Same filter for call logs, matching on name only.
	 */
	public static List<CallLog> filterItems(List<CallLog> list, String query) {
		List<CallLog> after = new ArrayList<>();

		if (list == null || list.size() == 0) {
			return after;
		}

		if (query == null || query.trim().length() == 0) {
			return after;
		}

		for (int i = 0; i < list.size(); i++) {
			CallLog prev = list.get(i);

			String prevText = MessageTextFormatter.normalize(prev.name);
			query = MessageTextFormatter.normalize(query);

			if (prevText != null && prevText.toLowerCase().contains(query.toLowerCase())) {
				after.add(prev);
			}

		}

		return after;
	}

	public static void logout(){
		// Close connection
		if (ChatSocketManager.masterSocket != null) {
			// The handler's running flag is cleared before the socket closes, and the service
			// handler is told the SDK instance was removed. With no master socket, only the resets
			// and the data wipe below run.
			MainSocketHandler socketHandler = (MainSocketHandler) ChatSocketManager.masterSocket.listener;
			if (socketHandler != null) {
				socketHandler.running = false;
			}
			ChatSocketManager.masterSocket.close();
			SeldeNiaSdk.getInstance().getServiceHandler().onItemRemoved(SeldeNiaSdk.getInstance());
		}
		SeldeNiaSdk.getInstance().setLoggedIn(false);
		SeldeNiaSdk.getInstance().setReady(false);
		ChatSocketManager.serverPort = 0;
		ChatSocketManager.serverHost = null;
		// The outgoing queue is emptied before clearAppData runs, so packets still waiting are
		// dropped instead of sent.
		PacketSenderThread.getInstance().outgoingQueue.clear();
		SeldeNiaUtils.clearAppData(AppState.appContext);
	}

	/**
	 * Copies the conversation into MediaInfo slots: topFlag goes to height, sessionType to
	 * mediaId, avatarUrl to path, title to name, lastTime to size, message count to width and
	 * position to duration.
	 */
	public static MediaInfo toSessionItem(final Conversation conversation) {
		final MediaInfo sessionItem = new MediaInfo();
		sessionItem.setHeight(conversation.topFlag);
		sessionItem.setMediaId(conversation.sessionType);
		sessionItem.setPath(conversation.avatarUrl);
		sessionItem.setName(conversation.title);
		sessionItem.setSize(conversation.lastTime);
		sessionItem.setWidth(conversation.getMessageCount());
		sessionItem.setHeight(conversation.topFlag);
		sessionItem.setDuration(conversation.position);
		return sessionItem;
	}

	/**
	 * Packs an IMMessage into UserProfile slots that sendPendingMessage reads back: age holds
	 * msgType, nickname the content, lastSeen expireTime, score extraType, avatarUrl tag, location
	 * thumbnail, rating progress, displayName remoteUrl and signature localFile.
	 */
	public static UserProfile toMessageItem(final IMMessage iMMessage) {
		final UserProfile messageItem = new UserProfile();
		messageItem.setNickname(iMMessage.content);
		messageItem.setUnreadCount(iMMessage.duration);
		messageItem.setGender(iMMessage.chatType);
		messageItem.setStatus(iMMessage.sendState);
		messageItem.setLastSeen(iMMessage.expireTime);
		messageItem.setLevel(iMMessage.chatTarget);
		messageItem.setAge(iMMessage.msgType);
		messageItem.setScore(iMMessage.extraType);
		messageItem.setAvatarUrl(iMMessage.tag);
		messageItem.setBio(iMMessage.jumpUrl);
		messageItem.setLocation(iMMessage.thumbnail);
		messageItem.setFollowers(iMMessage.offset);
		messageItem.setRating(iMMessage.progress);
		messageItem.setSignature(iMMessage.localFile);
		messageItem.setDisplayName(iMMessage.remoteUrl);
		return messageItem;
	}

	/**
	 * remark (the user id) goes to title, state (the avatar colour key) to count, name to url, and
	 * sortName (the avatar URL) to mimeType.
	 */
	public static Attachment toContactItem(final AzContact cnt) {
		final Attachment contactItem = new Attachment();
		contactItem.setTitle(cnt.getRemark());
		contactItem.setCount(cnt.getState());
		contactItem.setUrl(cnt.getName());
		contactItem.setMimeType(cnt.getSortName());
		return contactItem;
	}

	/**
	 * queuedMessageType 1 addresses the message by msg.title, otherwise by msg.count. Types
	 * outside the listed cases are dropped without sending.
	 */
	public static void sendPendingMessage(MenuEntry msg, int queuedMessageType) {
		// getAge() holds the msgType that toMessageItem stored. Types 1, 2, 18 and 19 resend as
		// text with the content and expireTime; 9 and 10 as stickers; 3, 4, 11, 14 and 15 as files
		// with the thumbnail slot; 7, 8 and 12 as audio with progress and thumbnail; 5 and 6 as
		// location with content, remoteUrl and localFile.
		switch (msg.profile.getAge()) {
			case 1:
			case 18:
			case 2:
			case 19:
				if (queuedMessageType == 1) {
					SeldeNiaSdk.getInstance().sendText(msg.title, msg.profile.getNickname(), msg.profile.getLastSeen());
				} else {
					SeldeNiaSdk.getInstance().sendText(msg.count, msg.profile.getNickname(), msg.profile.getLastSeen());
				}
				break;
			case 9:
			case 10:
				if (queuedMessageType == 1) {
					SeldeNiaSdk.getInstance().sendSticker(msg.title, msg.profile.getScore(), msg.profile.getAvatarUrl());
				} else {
					SeldeNiaSdk.getInstance().sendSticker(msg.count, msg.profile.getScore(), msg.profile.getAvatarUrl());
				}
				break;
			case 4:
			case 3:
			case 11:
			case 14:
			case 15:
				if (queuedMessageType == 1) {
					SeldeNiaSdk.getInstance().sendFile(msg.title, msg.profile.getNickname(), msg.profile.getLocation());
				} else {
					SeldeNiaSdk.getInstance().sendFile(msg.count, msg.profile.getNickname(), msg.profile.getLocation());
				}
				break;

			case 8:
			case 7:
			case 12:
				if (queuedMessageType == 1) {
					SeldeNiaSdk.getInstance().sendAudio(msg.title, msg.profile.getRating(), msg.profile.getLocation());
				} else {
					SeldeNiaSdk.getInstance().sendAudio(msg.count, msg.profile.getRating(), msg.profile.getLocation());
				}
				break;

			case 5:
			case 6:
				if (queuedMessageType == 1) {
					SeldeNiaSdk.getInstance().sendLocation(msg.title, msg.profile.getNickname(),
							msg.profile.getDisplayName(), msg.profile.getSignature());
				} else {
					SeldeNiaSdk.getInstance().sendLocation(msg.count, msg.profile.getNickname(),
							msg.profile.getDisplayName(), msg.profile.getSignature());
				}
				break;

		}
	}

}
