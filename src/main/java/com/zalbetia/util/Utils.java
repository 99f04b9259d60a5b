/*
 * Static helpers with no instance state, shared by screens, handlers and services.
 * normalizePhoneNumber brings phone numbers to the +<code><digits> form. syncPhonebookContacts
 * uses that form when it copies the phone book into the database, and syncContactsIfDue later
 * sends those stored numbers to the server in chunks, at most once a day. Country lists are
 * rebuilt from DIAL_CODES on every call. The message, contact and account helpers work on the
 * shared AppState database helpers and ContactCache, and server requests are queued through
 * PacketSender.
 */
package com.zalbetia.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.imchat.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.database.model.Country;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util2.CommonUtil;
import com.zalbetia.util2.HttpUtil;
import com.zalbetia.util2.StringUtils;

import org.json.JSONArray;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers of the app screens, handlers and services: contact lists, phone numbers and countries,
 * the phone book sync, avatars, keyboard, and the small requests to the account server.
 */
public class Utils {
	private static final String TAG = "Utils";

	/**
	 * Country calling codes (ITU-T E.164) by ISO 3166 country code.
	 */
	private static final String DIAL_CODES =
			"AD376 AE971 AF93 AG1268 AI1264 AL355 AM374 AO244 AQ672 AR54 AS1684 AT43 AU61 AW297 "
			+ "AX358 AZ994 BA387 BB1246 BD880 BE32 BF226 BG359 BH973 BI257 BJ229 BL590 BM1441 BN673 "
			+ "BO591 BQ599 BR55 BS1242 BT975 BW267 BY375 BZ501 CA1 CC61 CD243 CF236 CG242 CH41 "
			+ "CI225 CK682 CL56 CM237 CN86 CO57 CR506 CU53 CV238 CW599 CX61 CY357 CZ420 DE49 "
			+ "DJ253 DK45 DM1767 DO1809 DZ213 EC593 EE372 EG20 EH212 ER291 ES34 ET251 FI358 FJ679 "
			+ "FK500 FM691 FO298 FR33 GA241 GB44 GD1473 GE995 GF594 GG44 GH233 GI350 GL299 GM220 "
			+ "GN224 GP590 GQ240 GR30 GT502 GU1671 GW245 GY592 HK852 HN504 HR385 HT509 HU36 ID62 "
			+ "IE353 IL972 IM44 IN91 IO246 IQ964 IR98 IS354 IT39 JE44 JM1876 JO962 JP81 KE254 "
			+ "KG996 KH855 KI686 KM269 KN1869 KP850 KR82 KW965 KY1345 KZ7 LA856 LB961 LC1758 LI423 "
			+ "LK94 LR231 LS266 LT370 LU352 LV371 LY218 MA212 MC377 MD373 ME382 MF590 MG261 MH692 "
			+ "MK389 ML223 MM95 MN976 MO853 MP1670 MQ596 MR222 MS1664 MT356 MU230 MV960 MW265 MX52 "
			+ "MY60 MZ258 NA264 NC687 NE227 NF672 NG234 NI505 NL31 NO47 NP977 NR674 NU683 NZ64 "
			+ "OM968 PA507 PE51 PF689 PG675 PH63 PK92 PL48 PM508 PN64 PR1787 PS970 PT351 PW680 "
			+ "PY595 QA974 RE262 RO40 RS381 RU7 RW250 SA966 SB677 SC248 SD249 SE46 SG65 SH290 "
			+ "SI386 SJ47 SK421 SL232 SM378 SN221 SO252 SR597 SS211 ST239 SV503 SX1721 SY963 SZ268 "
			+ "TC1649 TD235 TG228 TH66 TJ992 TK690 TL670 TM993 TN216 TO676 TR90 TT1868 TV688 TW886 "
			+ "TZ255 UA380 UG256 US1 UY598 UZ998 VA379 VC1784 VE58 VG1284 VI1340 VN84 VU678 WF681 "
			+ "WS685 YE967 YT262 ZA27 ZM260 ZW263 ";

	/**
	 * A sync of the phone book with the server (LIST_EXIST_CONTACT) runs at most once a day.
	 */
	private static final long CONTACT_SYNC_INTERVAL = 24 * 60 * 60 * 1000L;

	/**
	 * Numbers per LIST_EXIST_CONTACT packet, which keeps a packet well under the 32 KB frame limit.
	 */
	private static final int CONTACT_SYNC_CHUNK = 100;

	public static void logInfo(String message) {
		Log.i(TAG, message);
	}

	/**
	 * Pref values are stored as 0 or 1; any non-zero value counts as set.
	 */
	public static boolean isFlagSet(int value) {
		return value != 0;
	}

	// ---------------------------------------------------------------- keyboard

	/**
	 * Hides the soft keyboard of the activity's window, whichever view has the focus.
	 */
	public static void forceHideKeyboard(Activity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The decor view's token covers the whole window, so the keyboard closes even when no
			// view has focus. Any failure is only printed.
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- network

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false when there is no active network and when the active one is connected but
		// is not Wi-Fi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// ---------------------------------------------------------------- account

	/**
	 * Sign-up (type 0) or forgot-password (type 1) request for a phone number: the server sends a
	 * code by SMS and answers {"r": result}. Blocking; returns null when the request fails.
	 */
	public static String requestPhoneRegistration(String countryCode, String phoneNumber, int type, String language) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("countryCode", countryCode);
		params.put("phoneNumber", phoneNumber);
		params.put("type", String.valueOf(type));
		params.put("language", language);
		// Type 0 picks the sign-up path; every other type, not just 1, picks the forgot-password
		// path.
		String url = type == 0 ? "https://backend.example/api/public_html/registerviaphone"
				: "https://backend.example/api/public_html/forgotpassviaphone";
		return HttpUtil.httpPostMultipart(com.seldenia.util.ApiUrls.serverUrl(url), null, params);
	}

	/**
	 * Logs in with a phone number and a password. The password goes out hashed, as the password
	 * screens store and send it; the LOGIN reply arrives as LOGIN_SUCESS or LOGIN_FAIL.
	 */
	public static void saveLoginCredentials(String phoneNumber, String password) {
		// VerifyCodeActivity logs in with the phone token in ServerConfig.serverToken and an empty
		// password. This path empties the token and sends the MD5 of the password instead.
		ServerConfig.serverToken = "";
		ConnectionManager.loginWithCredentials(phoneNumber, CommonUtil.md5(password));
	}

	/**
	 * Wipes the stored login and the app's data: both databases, the contact cache, the
	 * preferences and the notifications.
	 */
	public static void clearAppData(Context context) {
		// Databases and caches are cleared first, then the preferences, so the stored login is
		// gone before the in-memory user id, profile and server settings are reset.
		AppState.dbHelper.clearAll();
		AppState.contactDao.clearAll();
		ContactCache.getInstance().clear();
		SharedPreferences prefs = context.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
		AppState.myUserId = 0;
		AppState.myProfile = null;
		ServerConfig.serverHost = "";
		ServerConfig.serverRegion = "";
		ServerConfig.serverToken = "";
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	// ---------------------------------------------------------------- requests to the server

	/**
	 * UNFRIEND: type 1 cancels a friend request or suggestion, type 2 removes a friend. The reply
	 * comes back as the UNFRIEND broadcast.
	 */
	public static void sendUnfriendRequest(int targetUserId, int type) {
		Packet packet = new Packet(PacketType.UNFRIEND);
		packet.putValue("targetUserId", targetUserId);
		packet.putValue("type", type);
		PacketSender.getInstance().enqueue(packet);
	}

	/**
	 * One chunk of Facebook friends ({id, name, gender, picture}).
	 */
	public static void sendFacebookContacts(JSONArray contacts) {
		Packet packet = new Packet(PacketType.FACEBOOK_CONTACT);
		packet.putValue("list", contacts);
		PacketSender.getInstance().enqueue(packet);
	}

	/**
	 * Sent once after the last chunk of Facebook friends.
	 */
	public static void sendFacebookContactDone() {
		Packet packet = new Packet(PacketType.FACEBOOK_CONTACT_DONE);
		PacketSender.getInstance().enqueue(packet);
	}

	// ---------------------------------------------------------------- messages

	/**
	 * Stores a received photo, voice or file message (MESSAGE_FILE_URL) like a text message:
	 * the message row, the sender's conversation, then the MESSAGE_INCOME broadcast. msgSenderId
	 * and senderName name the original sender, if any.
	 */
	public static void saveOutgoingMessage(String url, int senderId, String text, int msgType, String fileName,
			double duration, Date date, int messageId, int fileLength, int msgSenderId, String senderName) {
		// The yyyyMMddHHmmss text has a fixed width, so comparing two such texts as strings orders
		// them by time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String postDate = dateFormat.format(date);
		IMMessage message = new IMMessage(senderId, AppState.myUserId, text, postDate, msgType, 1);
		message.setReadStatus(messageId);
		message.setMsgType(0);
		message.setUrl(DateUtil.formatTime(date));
		message.setThumbnail(url);
		message.setCaption(fileName);
		message.setDuration(duration);
		message.setRetries(fileLength);
		message.setUnreadCount(msgSenderId);
		message.setQuoteAuthor(senderName);
		// The message is inserted first to get its local id. It is updated again below once the
		// conversation id is known.
		int localId = AppState.dbHelper.insertMessage(message);
		message.setLocalId(localId);
		ConversationConfig conversation = AppState.dbHelper.getConversation(senderId);
		int id = 0;
		boolean insert = true;
		boolean latest = true;
		if (conversation == null) {
			conversation = new ConversationConfig();
		} else {
			id = conversation.getRetryCount();
			insert = false;
			// Only a message at least as new as the stored date rewrites the conversation. An
			// older one leaves the row untouched but still takes its id.
			latest = postDate.compareTo(conversation.getToken()) >= 0;
		}
		if (latest) {
			conversation.setMaxRetries(senderId);
			conversation.setHost(text);
			conversation.setToken(postDate);
			conversation.setBatchSize(messageId);
			conversation.setThreads(2);
			conversation.setPort(msgType);
			conversation.setVersion(1);
			conversation.setPriority(AppState.dbHelper.getUnreadCount(senderId));
			// The cache is asked first and the database second. With no contact at all, the name
			// and avatar keep their previous values, which are unset for a new row.
			Contact contact = ContactCache.getInstance().getContactOrFetch(senderId, false);
			if (contact == null) {
				contact = AppState.dbHelper.getContact(senderId);
			}
			if (contact != null) {
				String nickname = contact.getNickname();
				// A non-empty nickname wins over the contact name.
				conversation.setRegion(nickname == null || nickname.length() == 0 ? contact.getName() : nickname);
				conversation.setLocale(contact.getAvatarLarge());
			}
			conversation.setEndpoint(SeldeNiaUtils.formatMessageDate(postDate, AppState.appContext));
			// When no conversation existed, latest stayed true, so a new row is always inserted
			// here and its id is never left 0.
			if (insert) {
				id = AppState.dbHelper.insertConversation(conversation);
			} else {
				AppState.dbHelper.updateConversation(conversation);
			}
		}
		message.setConversationId(id);
		AppState.dbHelper.updateMessage(message);
		BroadcastSender.sendMessageIncome(message);
	}

	/**
	 * A finished file transfer: the received message is marked downloaded.
	 */
	public static void downloadFile(int messageId, int senderId) {
		IMMessage message = AppState.dbHelper.findReceivedMessage(messageId, senderId);
		// A message not found for this id and sender is ignored.
		if (message != null) {
			message.setDeleteFlag(1);
			AppState.dbHelper.updateMessage(message);
		}
	}

	/**
	 * Puts a date row (send status 0, its date as content) before the first message of each day.
	 * Expects the messages oldest first; dates are the yyyyMMddHHmmss texts of getSenderName.
	 */
	public static List<IMMessage> insertDateSeparators(List<IMMessage> messages) {
		List<IMMessage> result = new ArrayList<IMMessage>();
		String previousDay = null;
		for (IMMessage message : messages) {
			String date = message.getSenderName();
			// The day is the yyyyMMdd prefix. A null or short date counts as day "", so
			// consecutive messages of that kind share one separator.
			String day = date != null && date.length() >= 8 ? date.substring(0, 8) : "";
			// previousDay starts null, so the first message always gets a separator.
			if (!day.equals(previousDay)) {
				IMMessage separator = new IMMessage();
				separator.setSendStatus(0);
				// The separator keeps the full date text of the first message of its day.
				separator.setSenderName(date);
				separator.setContent(SeldeNiaUtils.formatMessageDate(date, AppState.appContext));
				result.add(separator);
				previousDay = day;
			}
			result.add(message);
		}
		return result;
	}

	// ---------------------------------------------------------------- intents

	public static Intent createFriendInfoIntent(Context context, int userId) {
		Intent intent = new Intent(context, FriendInfoActivity.class);
		intent.putExtra("userId", userId);
		return intent;
	}

	// ---------------------------------------------------------------- contacts

	private static String nameOf(Contact contact) {
		// A null display name becomes "", so sorting, filtering and letter headers never see null.
		String name = contact.getDisplayName();
		return name == null ? "" : name;
	}

	/**
	 * The letter a contact is listed under: the first letter of its name without accents, or "#".
	 */
	private static String letterOf(Contact contact) {
		String name = StringUtils.toAscii(nameOf(contact).trim());
		// A name that is empty or starts with a digit or symbol falls under "#".
		if (name.length() > 0 && Character.isLetter(name.charAt(0))) {
			return name.substring(0, 1).toUpperCase();
		}
		return "#";
	}

	/**
	 * Marks the first contact of each letter so that its row shows the letter as a header
	 * (isFavorite, with the letter in originalName). Expects the list sorted by name.
	 */
	public static void addLetterHeaders(List<Contact> contacts) {
		if (contacts == null) {
			return;
		}
		String previous = null;
		for (Contact contact : contacts) {
			String letter = letterOf(contact);
			boolean first = !letter.equals(previous);
			// Every contact's flag is rewritten, so flags left from an earlier pass are cleared.
			// For example, Anna, Ana, Bob gives header A on Anna and header B on Bob.
			contact.setFavorite(first);
			if (first) {
				contact.setOriginalName(letter);
			}
			previous = letter;
		}
	}

	/**
	 * Sorts by name, ignoring accents and case. Returns the same list.
	 */
	public static List<Contact> sortContactsByName(List<Contact> contacts) {
		final Collator collator = Collator.getInstance();
		// PRIMARY strength makes the collator ignore case and accent differences, and the names go
		// through toAscii first as well. The sort is in place and uses the device's default
		// locale.
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(contacts, new Comparator<Contact>() {
			@Override
			public int compare(Contact lhs, Contact rhs) {
				return collator.compare(StringUtils.toAscii(nameOf(lhs)), StringUtils.toAscii(nameOf(rhs)));
			}
		});
		return contacts;
	}

	/**
	 * Contacts whose name or phone number contains the text, ignoring case.
	 */
	public static List<Contact> filterContacts(List<Contact> contacts, String text) {
		List<Contact> result = new ArrayList<Contact>();
		// The phone number is matched against the lowered text as typed, so a query with spaces
		// only finds numbers written the same way. An empty text matches every contact, and text
		// must not be null.
		String query = text.toLowerCase();
		for (Contact contact : contacts) {
			String phone = contact.getUsername();
			if (nameOf(contact).toLowerCase().contains(query)
					|| (phone != null && phone.contains(query))) {
				result.add(contact);
			}
		}
		return result;
	}

	/**
	 * As filterContacts, but accents are ignored too: "viet" finds "Việt".
	 */
	public static List<Contact> filterContactsNormalized(List<Contact> contacts, String text) {
		List<Contact> result = new ArrayList<Contact>();
		// The query goes through toAscii like the names, so accents are ignored on both sides of
		// the match.
		String query = StringUtils.toAscii(text).toLowerCase();
		for (Contact contact : contacts) {
			String phone = contact.getUsername();
			if (StringUtils.toAscii(nameOf(contact)).toLowerCase().contains(query)
					|| (phone != null && phone.contains(query))) {
				result.add(contact);
			}
		}
		return result;
	}

	/**
	 * Phone-book entries that belong to app users get the user's name, avatar, online flag and
	 * status from the contact cache; the name from the phone book stays as nickname.
	 */
	public static void fillContactDetails(List<Contact> contacts) {
		if (contacts == null) {
			return;
		}
		for (Contact contact : contacts) {
			// Entries with user id 0, not yet matched to a user, are skipped. Users missing from
			// the cache are skipped too. For the rest, the name, small avatar, age and title are
			// copied.
			if (contact.getUserId() > 0) {
				Contact user = ContactCache.getInstance().getContact(contact.getUserId());
				if (user != null) {
					contact.setName(user.getName());
					contact.setAvatarSmall(user.getAvatarSmall());
					contact.setAge(user.getAge());
					contact.setTitle(user.getTitle());
				}
			}
		}
	}

	// ---------------------------------------------------------------- avatars

	private static DisplayImageOptions avatarOptions() {
		// Builds a new options object per call. An empty uri or a failed load falls back to the
		// default picture, and loaded images are cached in memory and on disk.
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_contact_picture)
				.showImageOnFail(R.drawable.ic_contact_picture)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public static void loadContactAvatar(Context context, Contact contact, ImageView imageView) {
		loadContactAvatar(context, contact.getAvatarSmall(), imageView);
	}

	/**
	 * Shows the image at url in imageView; an empty url or a failed load shows the default
	 * contact picture.
	 */
	public static void loadContactAvatar(Context context, String url, ImageView imageView) {
		// An empty url is handled without the loader, so the default picture shows at once.
		if (url == null || url.length() == 0) {
			imageView.setImageResource(R.drawable.ic_contact_picture);
			return;
		}
		ImageLoader.getInstance().displayImage(url, imageView, avatarOptions());
	}

	/**
	 * The file path of a picked image: the uri's own path for a file uri, otherwise the
	 * MediaStore data column. Throws when the uri can't be resolved.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		// A file uri needs no query. Other uris are resolved through the MediaStore data column of
		// the first row.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		try {
			int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column);
		} finally {
			// The cursor is closed even when the column lookup throws.
			cursor.close();
		}
	}

	// ---------------------------------------------------------------- phone numbers

	public static String digitsOnly(String text) {
		// Keeps only the ASCII digits 0-9; for example "+84 (912) 345-678" gives "84912345678".
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
			}
		}
		return digits.toString();
	}

	/**
	 * 6 to 15 digits, optionally after a '+'.
	 */
	public static boolean isPhoneNumberLike(String text) {
		// Separators are not allowed: "+84912345678" passes, while "+84 912 345 678" and null
		// fail.
		return text != null && text.matches("\\+?[0-9]{6,15}");
	}

	/**
	 * The number as shown for confirmation: dialing code, a space, the national number.
	 */
	public static String formatPhoneNumber(String countryCode, String phoneNumber) {
		// The parts are joined as given; for example "+84" and "912345678" give "+84 912345678".
		return countryCode + " " + phoneNumber;
	}

	/**
	 * International form +<code><number>, as the login names are: "00" becomes "+", and a
	 * national number (leading 0 or no prefix) gets the dialing code of the chosen country.
	 */
	public static String normalizePhoneNumber(Context context, String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		// The '+' is checked on the trimmed text before digitsOnly drops it.
		boolean international = phoneNumber.trim().startsWith("+");
		String digits = digitsOnly(phoneNumber);
		if (international) {
			return "+" + digits;
		}
		if (digits.startsWith("00")) {
			// For example, "00 44 20 7946" gives digits "0044207946", which become "+44207946".
			return "+" + digits.substring(2);
		}
		if (digits.startsWith("0")) {
			// A single trunk 0 is dropped. With country code "84" stored, "0912 345 678" becomes
			// "+84912345678"; with no stored code, the result is "+" followed by the digits.
			digits = digits.substring(1);
		}
		SharedPreferences prefs = context.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
		String countryCode = prefs.getString("countryCode", "");
		if (!countryCode.startsWith("+")) {
			countryCode = "+" + countryCode;
		}
		return countryCode + digits;
	}

	/**
	 * Whether two numbers are the same line: equal digits, or one is the other with a dialing
	 * code or trunk prefix in front (the last 9 digits agree).
	 */
	public static boolean phoneNumbersMatch(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		String da = digitsOnly(a);
		String db = digitsOnly(b);
		if (da.length() == 0 || db.length() == 0) {
			return false;
		}
		if (da.equals(db)) {
			return true;
		}
		// n is 9 unless one number is shorter. For example, "+84 912 345 678" and "0912345678"
		// both end in "912345678" and match. A number under 9 digits matches any number that ends
		// in it.
		int n = Math.min(9, Math.min(da.length(), db.length()));
		return da.substring(da.length() - n).equals(db.substring(db.length() - n));
	}

	// ---------------------------------------------------------------- countries

	/**
	 * Every country with a calling code, sorted by name: code holds the name in the device
	 * language, name the ISO code (the flag asset is flags/<iso>.png), dialCode "+<code>".
	 */
	public static List<Country> loadCountries(Context context) {
		List<Country> countries = new ArrayList<Country>();
		// The list is parsed again on every call, and each lookup below calls this method again.
		for (String entry : DIAL_CODES.trim().split(" ")) {
			String iso = entry.substring(0, 2);
			Country country = new Country();
			country.setName(iso);
			// The display name comes from the device locale, so the sort order follows the device
			// language.
			country.setCode(new Locale("", iso).getDisplayCountry());
			country.setDialCode("+" + entry.substring(2));
			countries.add(country);
		}
		final Collator collator = Collator.getInstance();
		Collections.sort(countries, new Comparator<Country>() {
			@Override
			public int compare(Country lhs, Country rhs) {
				return collator.compare(lhs.getCode(), rhs.getCode());
			}
		});
		return countries;
	}

	/**
	 * The country with this ISO code (any case), or null.
	 */
	public static Country findCountryByCode(String isoCode, Context context) {
		if (isoCode == null) {
			return null;
		}
		for (Country country : loadCountries(context)) {
			if (country.getName().equalsIgnoreCase(isoCode)) {
				return country;
			}
		}
		return null;
	}

	/**
	 * The first country, by name, with this dialing code ("+84" or "84"), or null.
	 */
	public static Country findCountryByDialCode(String dialCode, Context context) {
		if (dialCode == null) {
			return null;
		}
		// Several countries share a code; "+1" belongs to CA and US, for example. The result is
		// the one whose name sorts first in the device language.
		String code = dialCode.startsWith("+") ? dialCode : "+" + dialCode;
		for (Country country : loadCountries(context)) {
			if (country.getDialCode().equals(code)) {
				return country;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- phone book

	/**
	 * Copies the device phone book into contact_devices: new numbers are added (user id 0 until
	 * the server names their user) and renamed entries get their new name. Numbers are kept in
	 * the form normalizePhoneNumber gives, the number as written in the phone book is kept too.
	 */
	public static void syncPhonebookContacts(Context context) {
		try {
			Map<String, String> phoneBook = AppState.dbHelper.loadPhoneBook(context);
			Map<String, String> stored = AppState.dbHelper.getDeviceNameMap();
			List<Contact> added = new ArrayList<Contact>();
			List<Contact> renamed = new ArrayList<Contact>();
			for (Map.Entry<String, String> entry : phoneBook.entrySet()) {
				// Phone-book keys are the raw numbers. The normalized form becomes the stored key,
				// and the raw one goes to realName.
				String number = normalizePhoneNumber(context, entry.getKey());
				// Entries whose normalized form is under two characters, such as a lone "+", are
				// skipped.
				if (number == null || number.length() < 2) {
					continue;
				}
				Contact contact = new Contact();
				contact.setUsername(number);
				contact.setName(entry.getValue());
				contact.setRealName(entry.getKey());
				if (!stored.containsKey(number)) {
					// Adding the number to stored means a second entry that normalizes to the same
					// number is not added twice. For example, "0912345678" and "+84912345678"
					// under code 84 are one number; if the second entry's name differs, it is
					// queued as a rename instead.
					stored.put(number, entry.getValue());
					added.add(contact);
				} else if (entry.getValue() != null && !entry.getValue().equals(stored.get(number))) {
					renamed.add(contact);
				}
			}
			AppState.dbHelper.insertDeviceContacts(added);
			AppState.dbHelper.updateDeviceContacts(renamed);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * At most once a day, asks the server which phone-book numbers belong to users
	 * (LIST_EXIST_CONTACT); the replies set their user ids.
	 */
	public static void syncContactsIfDue(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
		long last = prefs.getLong("com.bchat.last_contact_sync", 0);
		// The stored time starts at 0, so the first call always syncs.
		if (System.currentTimeMillis() - last < CONTACT_SYNC_INTERVAL) {
			return;
		}
		List<String> numbers = new ArrayList<String>(AppState.dbHelper.getDeviceNameMap().keySet());
		// Returning here leaves the last-sync time unchanged, so the next call checks again.
		if (numbers.isEmpty()) {
			return;
		}
		// For example, 250 numbers go out as packets of 100, 100 and 50, and only the last packet
		// carries done=1.
		for (int start = 0; start < numbers.size(); start += CONTACT_SYNC_CHUNK) {
			int end = Math.min(start + CONTACT_SYNC_CHUNK, numbers.size());
			JSONArray list = new JSONArray();
			for (int i = start; i < end; i++) {
				list.put(numbers.get(i));
			}
			Packet packet = new Packet(PacketType.LIST_EXIST_CONTACT);
			packet.putValue("list", list);
			packet.putValue("done", (end == numbers.size() ? 1 : 0));
			PacketSender.getInstance().enqueue(packet);
		}
		// The time is stored once all chunks are queued, not when the server answers.
		prefs.edit().putLong("com.bchat.last_contact_sync", System.currentTimeMillis()).commit();
	}

	// ---------------------------------------------------------------- Facebook

	/**
	 * Opens (or reopens) the Facebook session with the friends permission; callback hears the
	 * session state.
	 */
	public static void openFacebookSession(Activity activity, Session.StatusCallback callback) {
		List<String> permissions = Arrays.asList("user_friends", "public_profile", "email");
		Session session = Session.getActiveSession();
		// A missing session is created and made active before it is opened.
		if (session == null) {
			session = new Session(activity);
			Session.setActiveSession(session);
		}
		// A session that is neither opened nor closed is opened here with the callback. An opened
		// or closed one goes through openActiveSession, which may show the login screen.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback));
		} else {
			Session.openActiveSession(activity, true, permissions, callback);
		}
	}

	/**
	 * The request for the user's friends, with the fields FriendFacebookActivity reads.
	 */
	public static Request buildFriendsRequest(Session session) {
		Request request = Request.newMyFriendsRequest(session, null);
		Bundle parameters = new Bundle();
		// Only these fields are requested, so other GraphUser properties stay empty.
		parameters.putString("fields", "id,name,gender,picture,installed");
		request.setParameters(parameters);
		return request;
	}

	public static List<GraphUser> extractFriendList(Response response) {
		// The friends are the "data" list of the reply's graph object.
		return response.getGraphObject().getPropertyAsList("data", GraphUser.class);
	}
}
