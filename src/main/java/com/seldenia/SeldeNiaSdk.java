/*
 * Serves as the app-facing entry point of a chat and calling SDK. create sets up the shared
 * AppState once, login opens the socket connection on a background thread, and the send methods
 * store each outgoing message locally before handing it to ChatPacketSender or an upload task.
 * Most state lives in static fields of this class and of AppState, so create must run before the
 * other calls, and login must record the user before connect can reconnect. Contact lookups that
 * come back pass through syncContacts, which uses the request's purpose code to resume block,
 * relationship, group and queued-packet work. handlePush turns push bundles into delivery reports,
 * call reconnects and notifications.
 */
package com.seldenia;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.seldenia.activity.CallFromActivity;
import com.seldenia.activity.CallOutSentActivity;
import com.seldenia.activity.ChatActivity;
import com.seldenia.activity.FreeCallActivity;
import com.seldenia.activity.SelectContactChatGroupActivity;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.cache.MessageCache;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.callback.ActivityCallback;
import com.seldenia.callback.CallStateListener;
import com.seldenia.callback.ChatMemberCallback;
import com.seldenia.callback.CodeMessageCallback;
import com.seldenia.callback.DataCallback;
import com.seldenia.callback.DataListCallback;
import com.seldenia.callback.EmptyCallback;
import com.seldenia.callback.EntityCallback;
import com.seldenia.callback.GroupCallback;
import com.seldenia.callback.IdNameCallback;
import com.seldenia.callback.IndexCallback;
import com.seldenia.callback.IntEventCallback;
import com.seldenia.callback.ItemCallback;
import com.seldenia.callback.JsonCallback;
import com.seldenia.callback.NameCountCallback;
import com.seldenia.callback.NameFlagCountCallback;
import com.seldenia.callback.SimpleCallback;
import com.seldenia.callback.StringListCallback;
import com.seldenia.callback.TextCallback;
import com.seldenia.callback.TripleIntCallback;
import com.seldenia.callback.ValueCallback;
import com.seldenia.message.handler.ReceiveMessageHandler;
import com.seldenia.net.ChatSocketManager;
import com.seldenia.net.MainSocketHandler;
import com.seldenia.net.MasterHandler;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.database.model.MenuEntry;
import com.seldenia.database.storage.AzUserDbHelper;
import com.seldenia.database.storage.MessageDatabase;
import com.seldenia.exception.AzException;
import com.seldenia.push.PushRegistrar;
import com.seldenia.text.MessageTextFormatter;
import com.seldenia.util.AppController;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.Category;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;
import com.seldenia.util.PrefsHelper;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.obberex.voip.CallUtil;

/**
 * Identity values and the config are static, so they are shared by all callers; the instance holds
 * only the flags and listener fields.
 */
public class SeldeNiaSdk {
	/**
	 * Assigned only by initializeSdk on the first create call, so getInstance returns null until
	 * create has run.
	 */
	private static SeldeNiaSdk instance;
	private static String appId;
	private static String appKey;
	/**
	 * credentials, fullName and seldeNiaUserId are written by login, which also stores them in
	 * preferences.
	 */
	private static String credentials;
	private static String fullName;
	private static String seldeNiaUserId;

	/**
	 * Chosen on the first create call; later create calls do not replace it.
	 */
	private static ServerConfig config;
	
	/**
	 * Both flags are cleared together by disconnectTask, and login tears down the session first if
	 * either one is set.
	 */
	private boolean loggedIn;
	private boolean ready;

	private IndexCallback connectionListener;
	private ItemCallback serviceHandler;
	private ActivityCallback contactListener;
	private IdNameCallback accountConfig;
	private IntEventCallback groupListener;
	private CodeMessageCallback sessionListener;
	private JsonCallback connectionStateListener;

	/**
	 * When true, startFreeCall and startVideoCall go to the call screen; when false, startFreeCall
	 * opens FreeCallActivity and startVideoCall does nothing.
	 */
	private boolean callEnabled = true;
	private EntityCallback messageListener;
	
	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static String getCredentials() {
		return credentials;
	}

	public static String getFullName() {
		return fullName;
	}

	public static String getSeldeNiaUserId() {
		return seldeNiaUserId;
	}

	public ServerConfig getConfig() {
		return config;
	}

	public ItemCallback getServiceHandler() {
		return serviceHandler;
	}

	public void setServiceHandler(ItemCallback serviceHandler) {
		this.serviceHandler = serviceHandler;
	}

	public void setConnectionListener(IndexCallback callback) {
		// ChatPacketSender.getChargingBalance is called with 999 on every registration before the
		// callback is stored, even when the callback is null.
		ChatPacketSender.getChargingBalance(999);
		this.connectionListener = callback;
	}

	public void sendPresence(String seldeNiaUserId, int presence) {
		// Passes both arguments unchanged to ChatPacketSender.chargeTopUp.
		ChatPacketSender.chargeTopUp(seldeNiaUserId, presence);
	}

	public IndexCallback getConnectionListener() {
		return connectionListener;
	}

	public ActivityCallback getContactListener() {
		return contactListener;
	}


	public IdNameCallback getAccountConfig() {
		return accountConfig;
	}

	public JsonCallback getConnectionStateListener() {
		return connectionStateListener;
	}

	public CodeMessageCallback getSessionListener() {
		return sessionListener;
	}

	public void setSessionListener(CodeMessageCallback callback) {
		sessionListener = callback;
	}

	public IntEventCallback getGroupListener() {
		return groupListener;
	}

	/**
	 * Runs only from create when no instance exists. The instance is assigned first, so
	 * getInstance is already non-null while the rest runs. The order of the steps matters:
	 * appContext is set before httpPort reads resources through it, and prefs is opened before
	 * myUserId is read from it.
	 */
	private static void initializeSdk(Context context) {
		instance = new SeldeNiaSdk();
		AppState.appContext = context;
		initImageLoaders(context);
		AppState.dbHelper = MessageDatabase.getInstance(context);
		AppState.daoHelper = AzUserDbHelper.getInstance(context);
		AppState.screenSize = SeldeNiaUtils.getScreenSize(context);
		// Sizes derive from screen width with integer division. For a width of 1080 this gives
		// maxBubbleWidth 720 when TYPE_AUTO is 0 and 864 otherwise, unreadRooms 216, maxRowWidth 540,
		// retryDelay 756 and photoBoxSize 648.
		if (ServerConfig.TYPE_AUTO == 0) {
			AppState.maxBubbleWidth = (6 * AppState.screenSize.x) / 9;
		} else {
			AppState.maxBubbleWidth = (8 * AppState.screenSize.x) / 10;
		}
		AppState.unreadRooms = 2 * AppState.screenSize.x / 10;
		AppState.maxRowWidth = 5 * AppState.screenSize.x / 10;
		AppState.retryDelay = 7 * AppState.screenSize.x / 10;
		AppState.photoBoxSize = 6 * AppState.screenSize.x / 10;
		AppState.prefs = context.getSharedPreferences("com.seldenia.preference", Context.MODE_PRIVATE);
		// Takes the pixel size of the sticker dimension resource, so the value depends on screen
		// density.
		AppState.httpPort = AppState.appContext.getResources().getDimensionPixelSize(R.dimen.seldenia_message_sticker_size);


		// Half the screen height; a height of 1920 gives 960.
		AppState.serverPort = AppState.screenSize.y / 2;
		AppState.callManager = new ChatPacketSender();
		// Each pool plays one stream at a time; soundPoolTwo holds the received sound and
		// soundPoolOne holds the sent sound.
		AppState.soundPoolTwo = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		AppState.soundIdTwo = AppState.soundPoolTwo.load(context, R.raw.seldenia_msg_received, 1);

		AppState.soundPoolOne = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		AppState.soundIdOne = AppState.soundPoolOne.load(context, R.raw.seldenia_msg_sent, 1);

		AppState.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);


		// Defaults to 0 when no user id has been stored yet.
		AppState.myUserId = AppState.prefs.getInt("com.seldenia.userid", 0);
		CallStateListener listener = new CallStateListener();
		TelephonyManager telephonyManager = (TelephonyManager) AppState.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// From here on, the phone's call-state changes go to CallStateListener; nothing in this
		// class unregisters it.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * appId and appKey are overwritten on every call, but the setup and the config choice run only
	 * on the first call. For example, calling create twice with different configurations keeps the
	 * first configuration and the first Context, and returns the same instance.
	 */
	public static SeldeNiaSdk create(Context context, String appId, String appKey, ServerConfig configuration) {
		SeldeNiaSdk.appId = appId;
		SeldeNiaSdk.appKey = appKey;

		if (instance == null) {
			initializeSdk(context);
			config = configuration != null ? configuration : new ServerConfig();
			// The config token is stored under gcm_sender_id, and only during the first setup.
			PrefsHelper.putString("gcm_sender_id", config.getToken());
		}

		// Runs on every call, so the stored app id follows the latest appId argument.
		PrefsHelper.putString("com.seldenia.app_id", SeldeNiaSdk.appId);
		return instance;
	}

	public static SeldeNiaSdk getInstance() {
		return instance;
	}

	/**
	 * Reconnects with the values saved by the last login, and only when the session is not both
	 * logged in and ready. A session with loggedIn true but ready false is therefore rebuilt from
	 * the start.
	 */
	public void connect() throws AzException {
		if (seldeNiaUserId != null && fullName != null) {
			if (!isLoggedIn() || !isReady()) {
				login(seldeNiaUserId, credentials, fullName);
			}
		} else {
			// The exception is created and printed but not thrown, so connect returns normally
			// without connecting.
			new AzException("SeldeNiaUserId parameter and fullname parameter not null. You must call funtion setSeldeNiaAccount before connect").printStackTrace();
		}
	}

	/**
	 * Stores the identity first, then does the network work on a new thread, so the caller returns
	 * at once and learns the outcome only through the listeners.
	 */
	public void login(final String userId, final String credential, final String liveName) {
		// The values are stored and assigned before the null check below, so the stored identity
		// is replaced even when the login does not go ahead.
		PrefsHelper.putString("com.seldenia.current.seldenia.userid", userId);
		PrefsHelper.putString("com.seldenia.current.user.credentials", credential);
		PrefsHelper.putString("com.seldenia.current.fullname", liveName);

		seldeNiaUserId = userId;
		fullName = liveName;
		credentials = credential;
		if (userId != null && liveName != null) {

			new Thread(new Runnable() {
				@Override
				public void run() {

					// Any existing session is torn down first, synchronously on this thread, so
					// the new connection starts from cleared flags and an empty server host and
					// port.
					if (isLoggedIn() || isReady()) {
						SeldeNiaSdk.this.disconnectTask().run();
					}
					// Falls back to the built-in address list when none has been loaded, so the
					// random pick below has at least the defaults to choose from.
					if (com.seldenia.util.ServerConfig.serverAddresses.isEmpty()) {
						com.seldenia.util.ServerConfig.buildDefaultAddresses();
					}

					// The sender thread is started only when it is not already running; a running
					// thread is reused across logins.
					if (!PacketSenderThread.getInstance().running) {
						PacketSenderThread.getInstance().start();
					}
					// Picks an address at random, for example index 0, 1 or 2 from three
					// addresses. The index is kept in ChatSocketManager.serverIndex, and the
					// connection is handled by a new MasterHandler.
					ChatSocketManager.serverIndex = new Random().nextInt(com.seldenia.util.ServerConfig.serverAddresses.size());
					ChatSocketManager.connectDirect(com.seldenia.util.ServerConfig.serverAddresses.get(ChatSocketManager.serverIndex), new MasterHandler());
				}
			}).start();

		} else {
			new AzException("SeldeNiaUserId parameter and fullname parameter not null").printStackTrace();
		}
	}

	/**
	 * Sends only while loggedIn is set; otherwise the request is dropped without notice.
	 */
	public void requestNonce() {
		if (loggedIn) {
			Packet packet = new Packet(ServiceType.GET_NONCE);
			packet.putValue("seldeNiaUserId", getSeldeNiaUserId());
			// Goes straight out on chatSocket rather than through the PacketSenderThread queue
			// that the other requests here use.
			ChatSocketManager.chatSocket.sendPacket(packet);
		}
	}

	public void disconnect() {
		// Runs the teardown on its own thread; login runs the same task inline instead.
		new Thread(disconnectTask()).start();
	}

	private Runnable disconnectTask() {
		return new Runnable() {
			
			@Override
			public void run() {
				// Each socket is checked for null, so the task also completes when no connection
				// was ever made.
				if (ChatSocketManager.chatSocket != null) {
					ChatSocketManager.chatSocket.close();
				}
				if (ChatSocketManager.masterSocket != null) {
					MainSocketHandler handler = (MainSocketHandler) ChatSocketManager.masterSocket.listener;
					if (handler != null) {
						handler.running = false;
					}
					ChatSocketManager.masterSocket.close();
					// Its reader thread reports the drop in onLoop; it is waited for, so that the
					// report can't clear the flags after the next login.
					try {
						ChatSocketManager.masterSocket.join(2000);
					} catch (InterruptedException ignore) {
					}
					// Runs only when a master socket existed, and needs a handler set earlier
					// through setServiceHandler.
					getInstance().getServiceHandler().onItemRemoved(getInstance());
				}
				getInstance().setLoggedIn(false);
				getInstance().setReady(false);
				// With host and port cleared, verifySocket rejects any socket until they are set
				// again, because the address comparison no longer matches.
				ChatSocketManager.serverPort = 0;
				ChatSocketManager.serverHost = null;
			}
		};
		
	}

	/**
	 * On a background thread, unregisters the stored push token (an empty string when none is
	 * stored) and then calls SeldeNiaUtils.logout.
	 */
	public static void registerGcmToken() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				PushRegistrar.unregister(PrefsHelper.getString("com.seldenia.gcm.token", ""));
				SeldeNiaUtils.logout();
			}
		}).start();
	}

	/**
	 * Accepts the chat socket only when its remote host and port equal
	 * ChatSocketManager.serverHost and serverPort. A match promotes it to masterSocket with a new
	 * MainSocketHandler and logs in. A mismatch closes it and reconnects. Any exception, such as
	 * one from a missing socket, is printed and the method returns.
	 */
	public void verifySocket() {
		try {
			InetSocketAddress address = (InetSocketAddress) ChatSocketManager.chatSocket.socket.getRemoteSocketAddress();
			if (address.getAddress().getHostAddress().equals(ChatSocketManager.serverHost) && address.getPort() == ChatSocketManager.serverPort) {
				ChatSocketManager.masterSocket = ChatSocketManager.chatSocket;
				ChatSocketManager.masterSocket.listener = new MainSocketHandler();
				ChatSocketManager.login();
			} else {
				ChatSocketManager.chatSocket.close();
				ChatSocketManager.reconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds two configurations with the same settings, one for the library's global ImageLoader
	 * and one for AppController. Each keeps one cached size per image in memory and names disk
	 * files by MD5 hash.
	 */
	private static void initImageLoaders(Context context) {
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration defaultConfig = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
				.build();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(defaultConfig);
		
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration appConfig = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
				.build();
		AppController.getInstance().init(appConfig);
	}

	public void startChatActivity(Context context, String id, String name, String avatar) {
		// A null or empty name falls back to the no-name string; id and avatar are passed on
		// unchecked.
		if (name == null || name.length() == 0)
			name = AppState.appContext.getString(R.string.seldenia_noname);
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("appUserId", id);
		intent.putExtra("fullname", name);
		intent.putExtra("avatar", avatar);
		context.startActivity(intent);
	}

	public void startFreeCall(Context context, String id, String name, String avatar) {
		if (name == null || name.length() == 0)
			name = AppState.appContext.getString(R.string.seldenia_noname);


			// mediaType 1 is passed when calls are enabled; otherwise FreeCallActivity receives
			// the same three extras under shorter keys.
			if (callEnabled) {
				startCallActivity(context, id, name, avatar, 1);
			} else {
				Intent intent = new Intent(context, FreeCallActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("name", name);
				intent.putExtra("avatar", avatar);
				context.startActivity(intent);
			}

	}

	public void startVideoCall(Context context, String id, String name, String avatar) {
		if (name == null || name.length() == 0)
			name = AppState.appContext.getString(R.string.seldenia_noname);


			// mediaType 2 is passed; when calls are disabled, nothing is started.
			if (callEnabled) {
				startCallActivity(context, id, name, avatar, 2);
			}
	}

	public void setCallEnabled(boolean enabled) {
		callEnabled = enabled;
	}

	public void startCallActivity(Context context, String id, String name, String avatar, int mediaType) {
		// AppState.isBusy stops a second call screen from opening. It is set before the activity
		// starts, and nothing in this class clears it.
		if (!AppState.isBusy) {
			AppState.isBusy = true;
			Intent intent = new Intent(context, CallFromActivity.class);
			intent.putExtra("seldeNiaUserId", id);
			intent.putExtra("name", name);
			intent.putExtra("avatar", avatar);
			intent.putExtra("mediaType", mediaType);
			context.startActivity(intent);
		}
	}

	public void startCallOut(Context context, String id, String name, String avatar, String phoneNumber) {
		if (name == null || name.length() == 0)
			name = AppState.appContext.getString(R.string.seldenia_noname);
		// An empty id or "0" becomes null, so the call-out screen receives a null id.
		if (id != null) {
			if (id.length() == 0 || id.equals("0")) {
				id = null;
			}
		}
		Intent intent = new Intent(context, CallOutSentActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("avatar", avatar);
		intent.putExtra("phoneNumber", phoneNumber);
		context.startActivity(intent);
	}

	public void setConnectionStateListener(JsonCallback callback) {
		connectionStateListener = callback;
	}

	// "source" is the purpose code of the request that produced this user list
	public void syncContacts(final JSONArray contacts, final int source) {
		final List<AzContact> contactList = new ArrayList<AzContact>();
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject json = null;
			try {
				json = contacts.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String key;
			String name;
			String avatar;
			try {
				// A missing seldeNiaUserId ends processing of the array.
				key = json.getString("seldeNiaUserId");
				name = json.optString("name", AppState.appContext.getString(R.string.seldenia_no_name));
				avatar = json.optString("avatar", "");
			} catch (JSONException e) {
				new AzException(R.string.seldenia_exception_azstackuserid_required).printStackTrace();
				return;
			}

			// The in-memory map is checked first and getContactByKey second. A contact found by
			// neither is not created here, so the update and the per-source work below are skipped
			// for it.
			AzContact info = ContactCache2.SingletonHolder.getInstance().contactsByKey.get(key);
			if (info == null) {
				info = ContactCache2.SingletonHolder.getInstance().getContactByKey(key);
			}

			if (info != null) {
				// The cached contact's fields are overwritten from this entry, through the setters
				// as named: the key, the name, a normalized form of the name, and the avatar.
				info.setRemark(key);
				info.setName(name);
				info.setPhone(MessageTextFormatter.normalize(name));
				info.setSortName(avatar);
				ContactCache2.SingletonHolder.getInstance().addContact(info);
				contactList.add(info);
				// The database row is keyed by info.getState(): it is inserted when no row has
				// that value and updated otherwise.
				if (AppState.daoHelper.getContactByUserId(info.getState()) == null) {
					AppState.daoHelper.insertContact(info);
				} else {
					AppState.daoHelper.updateContact(info);
				}

				if (source == 3) {
					// Packets parked until this user's info arrived are dispatched one by one to
					// the master socket's listener, and then their queue is removed.
					Queue<Packet> pendingPackets = PendingPacketQueues.getUserInfoWaiters(info.getState());
					if (pendingPackets != null) {
						while (!pendingPackets.isEmpty()) {
							Packet pendingPacket = pendingPackets.remove();
							ChatSocketManager.masterSocket.listener.dispatch(pendingPacket, ChatSocketManager.masterSocket);
						}
						PendingPacketQueues.removeUserInfoWaiters(info.getState());
					}
				}

				else if (source == 50) {
					// Marks the stored records for this key with the value 1.
					PendingPacketQueues.updateRecords(key, 1);
				}

				else if (source == 2) {
					// Broadcasts the refreshed contact, together with the source code.
					BroadcastSender.broadcastGetUserInfo(info, source);
				}

				else if (source == 1) {
					if (AppState.socketClient != null) {
						// Skipped when AppState.socketClient is null.
						AppState.socketClient.onIdText(info.getState(), key);
					}
				}

				else if (source == 5) {
					// This is the reply to setUserBlocked's lookup (purpose 5). Now that the
					// contact is cached, setUserBlocked is called again and sends BLOCK_USER when
					// info.getSource() is 0, and UNBLOCK_USER otherwise. The flag from the first
					// call is not carried over.
					if (getInstance().blockListener != null) {

						if (info.getSource() == 0) {
							getInstance().setUserBlocked(key, true, getInstance().blockListener);
						} else {
							getInstance().setUserBlocked(key, false, getInstance().blockListener);
						}
					}
				}


				else if (source == 14) {
					// Broadcasts presence from the cached state, index and timestamp.
					BroadcastSender.broadcastPresence(info.getState(), info.getIndex(), info.getTimestamp());
				}
			}

			// This is the reply to fetchRelationship's lookup (purpose 6). It runs even when no
			// contact was found and calls fetchRelationship again for each key.
			if (source == 6 && getInstance().relationshipListener != null) {
				getInstance().fetchRelationship(key, getInstance().relationshipListener);
			}
		}

		// Larger codes identify a queue of packets waiting for this user list
		if (source >= 100000000) {
			// Waiting packets are dispatched in queue order to the master socket's listener, and
			// then the queue itself is removed.
			Queue<Packet> pendingPackets = PendingPacketQueues.getPacketWaiters(source);
			if (pendingPackets != null) {
				while (!pendingPackets.isEmpty()) {
					Packet pendingPacket = pendingPackets.remove();
					ChatSocketManager.masterSocket.listener.dispatch(pendingPacket, ChatSocketManager.masterSocket);
				}
				PendingPacketQueues.removePacketWaiters(source);
			}
		}
		
		else if (source == 51) {
			// Every name in a category must resolve to a cached contact with a non-zero state; one
			// miss skips that category. A group is created only with more than two members, so
			// three resolved names create one and two do not.
			for (Category cat : Category.allCategories) {
				try {
					boolean encoded = true;
					List<Integer> members = new ArrayList<Integer>();
					for (String key : cat.names) {
						AzContact info = ContactCache2.SingletonHolder.getInstance().getContactByKey(key);
						if (info != null && info.getState() != 0) {
							members.add(new Integer(info.getState()));
						} else {
							encoded = false;
							break;
						}
					}
					
					if (encoded && members.size() > 2) {
						AppState.callManager.createGroup(cat.title, members);
					}
				} catch (Exception e) {
					// A failure in one category is printed, and the loop moves on to the next
					// category.
					e.printStackTrace();
				}
			}
		}
	}

	public void openCreateGroup(Context context) {
		Intent intent = new Intent(context, SelectContactChatGroupActivity.class);
		intent.putExtra("mode", 1);
		// NEW_TASK lets a non-Activity context start the screen; openSelectContact does not add
		// it, so it needs an Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void openSelectContact(Context context) {
		Intent intent = new Intent(context, SelectContactChatGroupActivity.class);
		intent.putExtra("mode", 2);
		context.startActivity(intent);
	}

	public EntityCallback getMessageListener() {
		return messageListener;
	}

	private DataListCallback presenceListener;

	public DataListCallback getPresenceListener() {
		return presenceListener;
	}

	private GroupCallback statusListener;

	public GroupCallback getStatusListener() {
		return statusListener;
	}

	private TripleIntCallback conversationListener;

	public TripleIntCallback getConversationListener() {
		return conversationListener;
	}

	private DataCallback callEventListener;

	public DataCallback getCallEventListener() {
		return callEventListener;
	}

	private ChatMemberCallback notificationListener;

	public ChatMemberCallback getNotificationListener() {
		return notificationListener;
	}

	private ValueCallback userListListener;

	public ValueCallback getUserListListener() {
		return userListListener;
	}

	public void setUserListListener(ValueCallback callback) {
		this.userListListener = callback;
		// The new callback is given the current total unread count at once, but only after create
		// has opened the database.
		if (AppState.dbHelper != null) {
			callback.onValue(AppState.dbHelper.totalUnreadCount());
		}
	}

	private SimpleCallback chatEventListener;

	public SimpleCallback getChatEventListener() {
		return chatEventListener;
	}

	private boolean initialized = false;

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * For an unknown contact or group, the message is parked as a pending record and nothing is
	 * sent. Otherwise the conversation and message rows are written, the message is handed off
	 * according to msgType, and the message and call-event listeners are notified. groupId is 0
	 * for one-to-one sends and partner is empty for group sends.
	 */
	private void saveMessage(String partner, int groupId, String text, long timestamp, int chatType, int msgType, int stickerId, String stickerName, String path, String longitude, String latitude, double duration) {
		AzContact userInfo = ContactCache2.SingletonHolder.getInstance().getContactByKey(partner);
		ContactGroup groupInfo = GroupInfoCache.GroupInfoCacheHolder.getInstance().getGroupInfo(groupId);
		int targetId = 0;
		String name;
		String shortName;
		// chatType 1 is one-to-one: the target is the contact's state, and the contact's name and
		// sort name go into the conversation.
		if (chatType == 1) {
			if (userInfo == null) {
				// Contact not known yet: keep the message until its info arrives
				MenuEntry pending = new MenuEntry();
				pending.title = partner;
				pending.profile = new UserProfile();
				pending.profile.setNickname(text);
				pending.profile.setLastSeen(System.currentTimeMillis());
				pending.profile.setAge(msgType);
				pending.profile.setLocation(path);
				pending.profile.setRating(duration);
				pending.profile.setDisplayName(longitude);
				pending.profile.setSignature(latitude);
				pending.profile.setScore(stickerId);
				pending.profile.setAvatarUrl(stickerName);
				PendingPacketQueues.addRecord(pending);
				return;
			}
			targetId = userInfo.getState();
			name = userInfo.getName();
			shortName = userInfo.getSortName();
		} else if (chatType == 3) {
			if (groupInfo == null) {
				// Group not known yet: keep the message until its info arrives
				MenuEntry pending = new MenuEntry();
				pending.title = "group_" + groupId;
				pending.count = groupId;
				pending.profile = new UserProfile();
				pending.profile.setNickname(text);
				pending.profile.setLastSeen(System.currentTimeMillis());
				pending.profile.setAge(msgType);
				pending.profile.setLocation(path);
				pending.profile.setRating(duration);
				pending.profile.setDisplayName(longitude);
				pending.profile.setSignature(latitude);
				pending.profile.setScore(stickerId);
				pending.profile.setAvatarUrl(stickerName);
				PendingPacketQueues.addRecord(pending);
				return;
			}
			targetId = groupInfo.getGroupId();
			name = groupInfo.getName();
			shortName = groupInfo.getDescription();
		} else {
			// Any other chatType keeps target 0 with empty names.
			shortName = "";
			name = "";
		}

		Date date = new Date(timestamp);
		String dateText = DateUtils.formatTimestamp(date);
		IMMessage msg = new IMMessage(AppState.myUserId, targetId, text, dateText, msgType, chatType);
		// Each send increments AppState.lastSyncTime and stores the new value here. It later keys
		// the message cache and the upload registry and becomes conv.state.
		msg.chatType = ++AppState.lastSyncTime;
		msg.setSendState(1);
		msg.direction = 1;
		msg.title = DateUtils.formatTime(date);
		msg.extraType = stickerId;
		msg.tag = stickerName;
		msg.thumbnail = path;
		msg.localFile = latitude;
		msg.remoteUrl = longitude;
		msg.progress = duration;
		msg.content = text;


		// For an existing file, the byte size goes into msg.offset; for example, a 2048-byte audio
		// file gives 2048.
		if (path != null && path.length() > 0) {
			File f = new File(path);
				if (f.exists()) {
					msg.offset = (int) f.length();
				}

		}


		boolean exists = true;
		// The conversation is looked up by target and chat type, so one-to-one and group chats
		// with the same id stay separate.
		Conversation conv = AppState.dbHelper.findConversation(targetId, chatType);
		if (conv == null) {
			exists = false;
			conv = new Conversation();
		}

		conv.chatId = targetId;
		conv.title = text;
		conv.lastMessage = dateText;
		conv.position = msgType;
		conv.visibility = chatType;
		conv.state = msg.chatType;
		conv.topFlag = 1;
		conv.draft = SeldeNiaUtils.formatMessageDate(msg.localPath, AppState.appContext);
		conv.avatarUrl = name;
		conv.extra = shortName;
		conv.sendStatus = msg.direction;
		// The conversation must be written before the message so that a new row's id exists. That
		// id is copied into msg.chatTarget.
		if (exists) {
			AppState.dbHelper.updateConversation(conv);
		} else {
			conv.sessionType = AppState.dbHelper.insertConversation(conv);
		}
		msg.chatTarget = conv.sessionType;
		msg.msgId = AppState.dbHelper.insertMessage(msg);

		// Text-like types 1, 2, 18 and 19 are sent at once through ChatPacketSender, using the
		// group name for groups.
		if (msgType == 1 || msgType == 18 || msgType == 2 || msgType == 19) {

			if (chatType == 1) {
				AppState.callManager.resendMessage(msg);
			} else if (chatType == 3) {
				AppState.callManager.sendGroupText(msg, groupInfo.getName());
			}
		} else if (msgType == 9 || msgType == 10) {

			if (chatType == 1) {
				// inJustDecodeBounds reads only the image size, without decoding pixels; for a
				// missing file, the reported width and height are -1.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The path is AppState.authToken, then the sticker id, then the name; for example,
				// id 4 and name a.png give authToken/4/a.png.
				BitmapFactory.decodeFile(AppState.authToken + "/" + stickerId + "/" + stickerName, options);
				int width = options.outWidth;
				int height = options.outHeight;
				AppState.callManager.sendStickerMessage(msg, stickerId, stickerName, width, height);
			} else if (chatType == 3) {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(AppState.authToken + "/" + stickerId + "/" + stickerName, options);
				int width = options.outWidth;
				int height = options.outHeight;
				AppState.callManager.sendGroupSticker(msg, stickerId, stickerName, groupInfo.getName(), width, height);
			}
		} else if (msgType == 8 || msgType == 7 || msgType == 12 || msgType == 4 || msgType == 3
				|| msgType == 11 || msgType == 14 || msgType == 15) {

			// Media and file types go through an upload task instead of a direct send; the file
			// size is taken again for the upload item.
			int size = (int) new File(path).length();
			MediaItem item = new MediaItem();
			item.position = size;
			item.height = 0;
			item.path = path;
			String path_right = "";
			if (path != null) {
				// Keeps the last path segment as the item title; /sdcard/rec/b.mp3 gives b.mp3.
				String[] tmp = path.split("/");
				if (tmp != null && tmp.length > 0) {
					path_right = tmp[tmp.length - 1];
				}
			}
			item.title = path_right;
			// The message and its task are both keyed by msg.chatType, the value just taken from
			// lastSyncTime.
			MessageCache.MessageCacheHolder.getInstance().putMessage(msg.chatType, msg);
			// From Honeycomb on, the thread pool executor is used so that uploads run side by
			// side.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				FileUploadTask task = new FileUploadTask(msg.chatType, path, targetId, item);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(msg.chatType, task);
			} else {
				FileUploadTask task = new FileUploadTask(msg.chatType, path, targetId, item);
				task.execute();
				DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(msg.chatType, task);
			}
		} else if (msgType == 5 || msgType == 6) {

			// Location types 5 and 6 carry the coordinates in remoteUrl and localFile, set above.
			if (chatType == 1) {
				AppState.callManager.sendLocationMessage(msg);
			} else if (chatType == 3) {
				AppState.callManager.sendGroupLocation(msg, groupInfo.getName());
			}
		}
		// Listeners are told only after the rows are written, so the items they receive carry the
		// new message id and session id.
		if (getInstance().getMessageListener() != null) {
			UserProfile messageItem = SeldeNiaUtils.toMessageItem(msg);
			getInstance().getMessageListener().onEntity(messageItem);
		}

		if (getInstance().getCallEventListener() != null) {
			MediaInfo item = SeldeNiaUtils.toSessionItem(conv);
			getInstance().getCallEventListener().onData(item);
		}
	}

	/**
	 * The public send methods all map onto saveMessage. chatType is 1 with a partner id or 3 with
	 * a group id; msgType is 1 for text, 9 for a sticker, 7 for audio, 14 for a file and 5 for a
	 * location. Text has no overload without a timestamp.
	 */
	public void sendText(String seldeNiaUserId, String message, long timestamp) {
		saveMessage(seldeNiaUserId, 0, message, timestamp, 1, 1, 0, "", "", "", "", 0.0);
	}

	public void sendSticker(String seldeNiaUserId, int stickerId, String stickerPath) {
		// Overloads without a timestamp use the current time.
		sendSticker(seldeNiaUserId, stickerId, stickerPath, new Date().getTime());
	}

	public void sendSticker(String seldeNiaUserId, int stickerId, String stickerPath, long timestamp) {
		// The message text is the sticker resource string, and stickerPath is passed as
		// stickerName, which forms part of the image path read for dimensions.
		saveMessage(seldeNiaUserId, 0, AppState.appContext.getString(R.string.seldenia_sticker), timestamp, 1, 9, stickerId, stickerPath, "", "", "", 0.0);
	}

	public void sendAudio(String seldeNiaUserId, double duration, String audioPath) {
		sendAudio(seldeNiaUserId, duration, audioPath, new Date().getTime());
	}

	public void sendAudio(String seldeNiaUserId, double duration, String audioPath, long timestamp) {
		// The audio path is passed as the file path, so its size is read and the upload branch
		// handles it; the duration goes into msg.progress.
		saveMessage(seldeNiaUserId, 0, AppState.appContext.getString(R.string.seldenia_audio), timestamp, 1, 7, 0, "", audioPath, "", "", duration);
	}

	public void sendFile(String seldeNiaUserId, String fileName, String filePath) {
		sendFile(seldeNiaUserId, fileName, filePath, new Date().getTime());
	}

	public void sendFile(String seldeNiaUserId, String fileName, String filePath, long timestamp) {
		// A null or empty file name falls back to the generic file string.
		if (fileName == null || fileName.length() == 0)
			fileName = AppState.appContext.getString(R.string.seldenia_file_message);
		saveMessage(seldeNiaUserId, 0, fileName, timestamp, 1, 14, 0, "", filePath, "", "", 0.0);
	}

	public void sendLocation(String seldeNiaUserId, String title, String longitude, String latitude) {
		sendLocation(seldeNiaUserId, title, longitude, latitude, new Date().getTime());
	}

	public void sendLocation(String seldeNiaUserId, String title, String longitude, String latitude, long timestamp) {
		// A null or empty title falls back to the location string.
		if (title == null || title.length() == 0)
			title = AppState.appContext.getString(R.string.seldenia_location);
		saveMessage(seldeNiaUserId, 0, title, timestamp, 1, 5, 0, "", "", longitude, latitude, 0.0);
	}

	public void sendText(int groupId, String message, long timestamp) {
		// Group sends pass an empty partner, so only the groupId lookup decides whether the
		// message is parked or sent.
		saveMessage("", groupId, message, timestamp, 3, 1, 0, "", "", "", "", 0.0);
	}

	public void sendSticker(int groupId, int stickerId, String stickerPath) {
		sendSticker(groupId, stickerId, stickerPath, new Date().getTime());
	}

	public void sendSticker(int groupId, int stickerId, String stickerPath, long timestamp) {
		saveMessage("", groupId, AppState.appContext.getString(R.string.seldenia_sticker), timestamp, 3, 9, stickerId, stickerPath, "", "", "", 0.0);
	}

	public void sendAudio(int groupId, double duration, String audioPath) {
		sendAudio(groupId, duration, audioPath, new Date().getTime());
	}

	public void sendAudio(int groupId, double duration, String audioPath, long timestamp) {
		saveMessage("", groupId, AppState.appContext.getString(R.string.seldenia_audio), timestamp, 3, 7, 0, "", audioPath, "", "", duration);
	}

	public void sendFile(int groupId, String fileName, String filePath) {
		sendFile(groupId, fileName, filePath, new Date().getTime());
	}

	public void sendFile(int groupId, String fileName, String filePath, long timestamp) {
		if (fileName == null || fileName.length() == 0)
			fileName = AppState.appContext.getString(R.string.seldenia_file_message);
		saveMessage("", groupId, fileName, timestamp, 3, 14, 0, "", filePath, "", "", 0.0);
	}

	public void sendLocation(int groupId, String title, String longitude, String latitude) {
		sendLocation(groupId, title, longitude, latitude, new Date().getTime());
	}

	public void sendLocation(int groupId, String title, String longitude, String latitude, long timestamp) {
		if (title == null || title.length() == 0)
			title = AppState.appContext.getString(R.string.seldenia_location);
		saveMessage("", groupId, title, timestamp, 3, 5, 0, "", "", longitude, latitude, 0.0);
	}

	public EmptyCallback typingListener;

	public void setTypingListener(EmptyCallback callback) {
		typingListener = callback;
	}


	public NameFlagCountCallback blockListener;

	/**
	 * When the contact is unknown, this only asks for its info with purpose 5. The block itself is
	 * sent later from syncContacts, through a second call to this method. The listener is stored
	 * for the reply in either case.
	 */
	public void setUserBlocked(final String seldeNiaUserId, final boolean blocked, NameFlagCountCallback listener) {
		blockListener = listener;
		AzContact info = ContactCache2.SingletonHolder.getInstance().getContactByKey(seldeNiaUserId);
		// A cached contact whose state is 0 is treated the same as an unknown one.
		if (info == null || info.getState() == 0) {
			Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
			packet.putValue("purpose", Integer.valueOf(5));
			packet.putValue("appId", getAppId());
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(seldeNiaUserId);
			packet.putValue("usernameList", jsonArray);
			PacketSenderThread.getInstance().enqueue(packet);
		} else {
			if (blocked) {
				Packet packet = new Packet(ServiceType.BLOCK_USER);
				packet.putValue("targetUser", Integer.valueOf(info.getState()));
				// BLOCK_USER carries type 3 and UNBLOCK_USER carries type 0, and both name the
				// target by its numeric state.
				packet.putValue("type", Integer.valueOf(3));
				PacketSenderThread.getInstance().enqueue(packet);
			} else {
				Packet packet = new Packet(ServiceType.UNBLOCK_USER);
				packet.putValue("targetUser", Integer.valueOf(info.getState()));
				packet.putValue("type", Integer.valueOf(0));
				PacketSenderThread.getInstance().enqueue(packet);
			}
		}
	}

	public NameCountCallback relationshipListener;

	/**
	 * Works like setUserBlocked, with purpose 6. A known contact gets an immediate answer from
	 * local data, followed by a server request for the current relationship.
	 */
	public void fetchRelationship(String seldeNiaUserId, NameCountCallback listener) {
		relationshipListener = listener;
		AzContact info = ContactCache2.SingletonHolder.getInstance().getContactByKey(seldeNiaUserId);
		if (info == null || info.getState() == 0) {
			Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
			packet.putValue("purpose", Integer.valueOf(6));
			packet.putValue("appId", getAppId());
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(seldeNiaUserId);
			packet.putValue("usernameList", jsonArray);
			PacketSenderThread.getInstance().enqueue(packet);
		} else {
			// The listener first receives the block status stored in the local database for this
			// contact.
			relationshipListener.onNameCount(seldeNiaUserId, AppState.daoHelper.getBlockStatus(info.getState()));
			Packet packet = new Packet(ServiceType.GET_RELATIONSHIP_WITH_USER);
			packet.putValue("targetUser", Integer.valueOf(info.getState()));
			PacketSenderThread.getInstance().enqueue(packet);
		}
	}

	public StringListCallback lockedUserListener;

	public void fetchLockedUsers(StringListCallback listener) {
		lockedUserListener = listener;
		Packet packet = new Packet(ServiceType.LIST_LOCKED_USER);
		// Only page 1 is requested; the reply goes to the stored listener.
		packet.putValue("page", Integer.valueOf(1));
		PacketSenderThread.getInstance().enqueue(packet);
	}

	public TextCallback chatListener;

	public void setChatListener(TextCallback callback) {
		chatListener = callback;
	}

	/**
	 * Parses the sender, the message id and the group from the push bundle. It then sends a
	 * delivery report, honours mute settings and ends a silent call or reconnects for a call
	 * invite; for any other type it posts a new-message notification.
	 */
	public void handlePush(Context context, Bundle bundle) {

		String fromId = bundle.getString("pushFromId");
		// A missing pushMsgId counts as 0, which skips the delivery report below.
		int notificationId = Integer.parseInt(bundle.getString("pushMsgId", "0"));
		int sender = 0;
		try {
			sender = Integer.parseInt(fromId);


			// Pushes for the user's own messages are dropped; a sender id that is not a number
			// stays 0 and does not match.
			if (sender == AppState.myUserId)
				return;
		} catch (NumberFormatException e) {
		}
		String group = bundle.getString("group");
		int groupId = 0;
		try {
			groupId = Integer.parseInt(group);
		} catch (NumberFormatException e) {
		}
		// A positive group id selects the group path, with mute checked for chat type 3; otherwise
		// mute is checked for the sender with chat type 1.
		if (groupId > 0) {

			if (notificationId > 0 && sender > 0) {
				ChatPacketSender.reportGroupMessageById(notificationId, groupId, sender);
			}

			// A mute value of 1 stops here, after the delivery report has already been sent.
			if (SeldeNiaUtils.getNotificationMute(groupId, 3) == 1) {
				return;
			}
		} else {

			if (notificationId > 0 && sender > 0) {
				ReceiveMessageHandler.sendMessageReport(notificationId, sender);
			}

			if (SeldeNiaUtils.getNotificationMute(sender, 1) == 1) {
				return;
			}
		}
		String packetType = bundle.getString("pushPacketType");
		int type = 0;
		try {
			type = Integer.parseInt(packetType);
		} catch (NumberFormatException e) {

		}

		String message = bundle.getString("pushMessage", "");
		int slient = bundle.getInt("isSlient", 0);
		// A silent push only acts on an active call whose retries value is between 100 and 200
		// inclusive. It reports to backupService with code 700 and ends the call, and both steps
		// are skipped when backupService is null.
		if (slient == 1) {
			if (CallUtil.callSettings != null) {
				if (CallUtil.callSettings.retries <= 200 && CallUtil.callSettings.retries >= 100) {
					if (AppState.backupService != null) {
						AppState.backupService.onPairTriple(CallUtil.callSettings.mode, 700, 0);
						CallUtil.endCall();
					}

				}

			}
		} else {
			if (type == ServiceType.CALL_INVITE.code || type == ServiceType.WEBRTC_CALL_INVITE.code) {
				System.out.println("Push call");
				// A call invite only reconnects with the saved account; no notification is shown.
				getInstance().connect();
			} else {
				// msgType stays 2 whenever no mapping below matches.
				int msgType = 2;
				int chatType;
				if (type == ServiceType.HAVE_MESSAGE_CHAT_GROUP.code) {
					chatType = 3;
					// The group sub-type maps as follows: 0 to 2, 1 to 11, 2 to 12, 3 to 10, 4 to
					// 6, and 8 or 9 to 15. For example, type 4 is shown as a location.
					int msgT = bundle.getInt("type");
					if (msgT == 0) {
						msgType = 2;
					} else if (msgT == 1) {
						msgType = 11;
					} else if (msgT == 2) {
						msgType = 12;
					} else if (msgT == 3) {
						msgType = 10;
					} else if (msgT == 4) {
						msgType = 6;
					} else if (msgT == 9 || msgT == 8) {
						msgType = 15;
					}
				} else {
					chatType = 1;
					if (type == ServiceType.HAVE_MESSAGE.code) {
						msgType = 2;
					} else if (type == ServiceType.MESSAGE_STICKER.code) {
						msgType = 10;
					} else if (type == ServiceType.MESSAGE_FILE_URL.code) {
						// For one-to-one file pushes, pushMsgType maps 1 to 11, 2 to 12, and 8 or
						// 9 to 15; a missing or non-numeric value leaves 2.
						String msg_type = bundle.getString("pushMsgType", "");
						int msgT = 0;
						try {
							msgT = Integer.parseInt(msg_type);
						} catch (NumberFormatException e) {
						}
						if (msgT == 1) {
							msgType = 11;
						} else if (msgT == 2) {
							msgType = 12;
						} else if (msgT == 9 || msgT == 8) {
							msgType = 15;
						}
					} else if (type == ServiceType.SEND_LOCATION.code) {
						msgType = 6;
					}
				}
				// The sender and group display names come straight from the bundle and may be
				// null.
				NotificationHelper.notifyNewMessage(context, sender, groupId, chatType, msgType, message, bundle.getString("pushFrom"), bundle.getString("groupName"));
			}
		}
	}

	public void cancelNotifications() {
		// Only the summary and missed-call notifications are cancelled here.
		NotificationManager mNotificationManager = (NotificationManager) AppState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NotificationHelper.summaryNotificationId);
		mNotificationManager.cancel(NotificationHelper.missedCallNotificationId);
	}

	private Intent pendingIntent;

	public Intent getPendingIntent() {
		return pendingIntent;
	}

	private String pendingName;

	public String getPendingName() {
		return pendingName;
	}

	/**
	 * Static, so the name is shared by all callers and defaults to MyApp.
	 */
	private static String appName = "MyApp";

	public void setAppName(String name) {
		// A null or empty name is ignored, and the previous name is kept.
		if (name != null && name.length() != 0)
			appName = name;
	}

	public String getAppName() {
		return appName;
	}

}
