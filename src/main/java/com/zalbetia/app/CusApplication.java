/*
 * Sets up process-wide state when the app starts. It fills the AppState statics: context, image
 * loaders, database helpers, preferences, screen sizes, sound pools and vibrator. It restores the
 * stored login settings and reconnects if they are present, and it gives a stored user a profile
 * with a default theme. For that user it then calls initSeldeNia, which starts the keep-alive and
 * configures and creates the SeldeNia SDK. That method registers callbacks that answer SDK
 * requests from ContactCache, open activities and update the unread badge, and then logs in.
 * AppState.appContext, dbHelper and contactDao must be set before initSeldeNia runs, because its
 * callbacks and ContactCache read them.
 */
package com.zalbetia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.ThemeConfig;
import com.seldenia.callback.ItemCallback;
import com.seldenia.callback.ValueCallback;
import com.seldenia.callback.EmptyCallback;
import com.seldenia.callback.JsonCallback;
import com.seldenia.callback.CodeMessageCallback;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.NotifyAction;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalbetia.activity.CalloutSettingActivity;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.InfoActivity;
import com.zalbetia.cache.ChatGroupSync;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.config.AppConfig;
import com.zalbetia.database.helper.ContactDao;
import com.zalbetia.database.helper.DatabaseHelper;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.UserProfile;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.net.KeepAliveThread;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.receiver.ContactsObserver;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.service.NotificationHelper;
import com.zalbetia.util.AppState;
import com.zalbetia.util.BubbleSettings;
import com.zalbetia.util.ServerConfig;
import com.zalbetia.util.SharedLoader;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CusApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        }
        AppState.isInBackground = true;
        AppState.appContext = this.getApplicationContext();
        AppState.imageLoader = SharedLoader.getInstance();
        // The database helper and the DAO are created before any user lookup. The profile load
        // below and ContactCache.getContact both read them.
        AppState.dbHelper = new DatabaseHelper(getApplicationContext());
        AppState.contactDao = ContactDao.getInstance(getApplicationContext());
        Point screenSize = SeldeNiaUtils.getScreenSize(AppState.appContext);

        AppState.screenSize = screenSize;
        AppState.screenWidth = screenSize.x * 6 / 10;
        AppState.screenHeight = screenSize.x * 5 / 10;

        AppState.screenDensity = screenSize.x * 6 / 10;
        AppState.layoutMode = screenSize.x * 5 / 10;
        // The same preference file is read again below into a local variable; this stored handle
        // is the shared one other code reads through AppState.
        AppState.prefs = getSharedPreferences("com.bchat.preference",
                Context.MODE_PRIVATE);
        AppState.appVersionCode = AppState.screenSize.y - SeldeNiaUtils.dpToPx(AppState.appContext, 320);

        //init bubble mode.
        BubbleSettings.applySettings();

        //Load app settings to cache
        SharedPreferences prefs = getSharedPreferences("com.bchat.preference",
                Context.MODE_PRIVATE);
        AppState.myUserId = prefs.getInt("com.bchat.userid", 0);
        ServerConfig.serverHost = prefs.getString("com.bchat.phone_number_extra", "");
        ServerConfig.serverToken = prefs.getString("com.bchat.phone_token", "");
        // The password entry is read into serverRegion only when no token is stored. With a token,
        // serverRegion keeps whatever value it already had.
        if (ServerConfig.serverToken.length() == 0) {
            ServerConfig.serverRegion = prefs.getString("com.bchat.password", "");
        }
        // A reconnect needs a non-empty host plus either a region or a token. For example, a
        // stored host and token with no password passes this check.
        if (ServerConfig.serverHost.length() > 0 && (ServerConfig.serverRegion.length() > 0 || ServerConfig.serverToken.length() > 0)) {
            // if user isn't muted then reconnect to server
            if (!AppState.isMuted && !ConnectionManager.slaveConnected) {
                ConnectionManager.loginWithCredentials(ServerConfig.serverHost, ServerConfig.serverRegion);
            }
        }
        // There are two pools, each limited to one stream, so the received and sent sounds each
        // get their own stream. One can play while the other is playing.
        AppState.alertSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        AppState.receiveSoundId = AppState.alertSoundPool.load(this, R.raw.msg_received, 1);
        AppState.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        AppState.sendSoundId = AppState.soundPool.load(this, R.raw.msg_sent, 1);
        AppState.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A stored user id of 0 means nobody is logged in. The profile, SeldeNia and keep-alive
        // setup are skipped.
        if (AppState.myUserId > 0) {
            AppState.myProfile = AppState.contactDao.getProfile(AppState.myUserId);
            // If no profile is stored for this id, a new one is built with the default background
            // theme and inserted. The rest of the app then always finds a profile for a logged-in
            // user.
            if (AppState.myProfile == null) {
                UserProfile userProfile = new UserProfile();
                userProfile.setTheme("assets://theme_fullscreens/bg_00.jpg");
                userProfile.setUserId(AppState.myUserId);
                AppState.myProfile = userProfile;
                AppState.contactDao.insertProfile(userProfile);
            }else if(AppState.myProfile.getTheme() == null || AppState.myProfile.getTheme().equals("")) {
                AppState.myProfile.setTheme("assets://theme_fullscreens/bg_00.jpg");
                AppState.contactDao.updateProfile(AppState.myProfile);
            }
            initSeldeNia();
        }
        initImageLoader(getApplicationContext());
        //create ContactObserver to listener contact change
        ContactsObserver contactsObserver = new ContactsObserver(
                getApplicationContext());
        // The second argument, true, means changes under any child URI of the contacts table also
        // reach the observer, not only changes to the table URI itself.
        getApplicationContext().getContentResolver().
                registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                        true,
                        contactsObserver);
        initGroupSync();
    }

    private void initGroupSync() {
        // The null check means the group sync object is created only once per process. A value
        // already set in AppState is kept.
        if (AppState.networkClient == null) {
            AppState.networkClient = new ChatGroupSync(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppState.isInBackground = false;
    }

    /**
     * Two loaders, ImageLoader.getInstance() and SharedLoader, each get their own config built the same way.
     */
    public static void initImageLoader(Context context) {
        // denyCacheImageMultipleSizesInMemory keeps only one decoded size per image URI in the
        // memory cache. Md5FileNameGenerator names each disk-cache file after the MD5 hash of its
        // URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        ImageLoader.getInstance().init(config);
        config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        SharedLoader.getInstance().init(config);
    }

    /**
     * Requires AppState.myUserId to be set. That id, as a decimal string, is the chat login.
     */
    public static void initSeldeNia() {
        // Every login path comes here (a stored login and a first one): start the keep-alive only
        // if it is not already running, so it is never started twice.
        if (!KeepAliveThread.getInstance().isRunning()) {
            KeepAliveThread.getInstance().start();
        }
        com.seldenia.ServerConfig serverConfig = new com.seldenia.ServerConfig();
        // The sender id from AppConfig is handed to the SDK as the server token.
        serverConfig.setToken(AppConfig.senderId);
        serverConfig.switchServer(999);
        ThemeConfig themeConfig = ThemeConfig.getInstance(AppState.appContext);
        themeConfig.setExtraColors(new int[] {1, 3, 7});
        themeConfig.setHeaderColor(0xFF327AD9);
        themeConfig.setIconColor(0xFFFFFFFF);
        themeConfig.setNotificationIcon(R.drawable.notify_icon);
        // The SDK instance is created with the app key, a key string passed through
        // ApiUrls.chatKey, and the server config built above. The setters below then attach the
        // app name and the callbacks before login is called at the end.
        SeldeNiaSdk azInstance = SeldeNiaSdk.create(AppState.appContext, AppConfig.appKey,com.seldenia.util.ApiUrls.chatKey("MIIBIjANBgkqhkiG9w0KTTQIBVBUHZ2BMGFQVxICHEVRjvGAqK1yr8fAmopGDRwE\neulQd5Mgc9cqPYVAYESlPty8P8sb9/lywIOL23FMKOM8ie/BsnHdRvAfOc+0gEZl\nsUpnEpt5s0/bbR+hFR188BpS5lrhh2hyed/jGybBTrgil7K3I7xN5UPh1yJbCAdH\nqOfIXepGVBkYcxvYXv9BiGEyQeIxDPHhwJDcMAhcBYKezXQMpog8ibbhjWX5YBUc\ndgtOq7VpPE48DjPoi7VJzYKA+ff1/RrqlLPGYa3IHh263Reb5qBCApdMnk+JQ8s6\ne25PXO4v0nEKOf6sBnZuLC9Ad9q+Eqj/H8HY5g0zVM14gAHMQEAbUt61Jt+ULF5k\nolZULNRP"),serverConfig);
        SeldeNiaSdk.getInstance().setCallEnabled(true);
        azInstance.setAppName(AppState.appContext.getString(R.string.app_name));
        // The nickname comes from ContactCache, which falls back to the database. If the user is
        // in neither, the login below sends an empty nickname.
        Contact user = ContactCache.getInstance().getContact(AppState.myUserId);
        String nickname = "";
        if (user != null) {
            nickname = user.getDisplayName();
        }
        // When the SDK reports an item added, an authenticate broadcast goes out. The other two
        // events are received and ignored.
        azInstance.setServiceHandler(new ItemCallback() {
            @Override
            public void onItemAdded(SeldeNiaSdk sdk) {
                BroadcastSender.sendAuthenticate();
            }

            @Override
            public void onItemAddedWith(SeldeNiaSdk sdk, com.seldenia.exception.AzException error) {

            }

            @Override
            public void onItemRemoved(SeldeNiaSdk sdk) {

            }
        });
        azInstance.setConnectionStateListener(new JsonCallback() {
            @Override
            public void onText(String userId) {
                // open the profile screen of the given user
                try {
                    // userId must be a decimal string. For example, "abc" throws
                    // NumberFormatException, which the catch below prints, and no screen opens.
                    int id = Integer.valueOf(userId);
                    // The user's own id opens InfoActivity; any other id opens FriendInfoActivity
                    // with the id in the "userId" extra. FLAG_ACTIVITY_NEW_TASK is set on both
                    // because they are started from the application context, not from an Activity.
                    if (id == AppState.myUserId) {
                        Intent it = new Intent(AppState.appContext, InfoActivity.class);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppState.appContext.startActivity(it);
                    } else {
                        Intent intent = new Intent(AppState.appContext, FriendInfoActivity.class);
                        intent.putExtra("userId", id);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppState.appContext.startActivity(intent);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public JSONArray provideJson() {
                // trả về danh sách liên lạc trong database
                JSONArray jsonArray = new JSONArray();
                // The list comes from ContactCache.getContactList, so it holds only the filtered
                // and sorted cached contacts. It reads the database only when that filter leaves
                // nothing.
                List<Contact> listContact = ContactCache.getInstance().getContactList();
                for (final Contact contact : listContact) {
                    // get list contact and send to AZST
                    JSONObject object = new JSONObject();
                    // Each contact gets its own try block, so a JSONException drops only that
                    // contact's entry and the rest are still added.
                    try {
                        object.put("name", contact.getDisplayName());
                        object.put("avatar", contact.getAvatarSmall());
                        object.put("seldeNiaUserId", contact.getUserId());
                        object.put("lastVisitDate",contact.getUpdateTime());
                        // The phone number sent to the SDK is the contact's username.
                        object.put("phoneNumber",contact.getUsername());

                        jsonArray.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                return jsonArray;
            }

            @Override
            public void onNamesCount(List<String> userIds, int callState) {
                // danh sách User Id lưu trong database của SDK

                JSONArray jsonArray = new JSONArray();
                Contact contact = null;
                for (String seldeNiaUserId : userIds) {
                    // get contact info from cache and send to AZST
                    int uid = Integer.valueOf(seldeNiaUserId).intValue();
                    contact = ContactCache.getInstance().getContact(uid);
                    if (contact != null) {
                        // The name is the nickname, or the contact's name when the nickname is
                        // null or empty.
                        String contactName = contact.getNickname();
                        if (contactName == null || contactName.length() == 0) {
                            contactName = contact.getName();
                        }
                        JSONObject object = new JSONObject();
                        try {
                            object.put("seldeNiaUserId", seldeNiaUserId);
                            object.put("name", contactName);
                            object.put("avatar", contact.getAvatarSmall());
                            object.put("status", contact.getAge());
                            object.put("lastVisitDate", contact.getUpdateTime());
                            object.put("phoneNumber", contact.getUsername());
                            jsonArray.put(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An id found neither in the cache nor in the database is left out of the
                        // reply. A USER_INFO request carrying callState as its purpose is queued
                        // for it instead.
                        Packet packet = new Packet(PacketType.USER_INFO);
                        packet.putValue("userId", uid);
                        packet.putValue("purpose", callState);
                        PacketSender.getInstance().enqueue(packet);
                    }
                }

                // Only the contacts that were found are synced. If none of the ids are known, the
                // SDK gets an empty array plus the queued requests.
                SeldeNiaSdk.getInstance().syncContacts(jsonArray, callState);
            }
        });

        SeldeNiaSdk.getInstance().setTypingListener(new EmptyCallback() {

            @Override
            public void onTopUp() {
                // open the call-out settings screen

                Intent setting = new Intent(AppState.appContext, CalloutSettingActivity.class);
                setting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppState.appContext.startActivity(setting);
            }
        });

        SeldeNiaSdk.getInstance().setUserListListener(new ValueCallback() {

            @Override
            public void onValue(int value) {
                // The unread total is stored, shown on the launcher badge and broadcast. For
                // example, a value of 5 sets unreadAllCount to 5, badges 5 and sends 5.
                AppState.unreadAllCount = value;
                NotificationHelper.setBadgeCount(AppState.appContext, value);
                BroadcastSender.sendCountNotify(value);
            }
        });

        SeldeNiaSdk.getInstance().setSessionListener(new CodeMessageCallback() {

            @Override
            public void onCode(int page) {
                // a page of friends for the SDK's contact picker: the whole friend list, as the last page
                sendFriendPage(NotifyAction.GET_LIST_FRIEND_PAGE.getKey(), "");
            }

            @Override
            public void onCodeMessage(int page, String name, String position) {
                // friends whose name holds the searched text
                sendFriendPage(NotifyAction.SEARCH_LIST_FRIEND_PAGE.getKey(), name);
            }

            private void sendFriendPage(String action, String name) {
                final Intent intent = new Intent(action);
                ArrayList<AzContact> contacts = new ArrayList<AzContact>();
                for (Contact contact : ContactCache.getInstance().getContactList()) {
                    // A null display name is treated as "". Such a contact then matches only the
                    // empty search.
                    String displayName = contact.getDisplayName() == null ? "" : contact.getDisplayName();
                    if (displayName.toLowerCase().contains(name.toLowerCase())) {
                        // The fields are filled as the picker reads them: state holds the numeric
                        // user id, remark holds the same id as a string, name holds the display
                        // name, and sortName holds the small avatar.
                        AzContact azContact = new AzContact();
                        azContact.setState(contact.getUserId());
                        azContact.setRemark(contact.getUserId() + "");
                        azContact.setName(displayName);
                        azContact.setSortName(contact.getAvatarSmall());
                        contacts.add(azContact);
                    }
                }
                // The whole filtered list goes out in one broadcast, and "done" set to 1 ends it.
                intent.putParcelableArrayListExtra("contacts", contacts);
                intent.putExtra("done", 1);
                // answered after the picker has registered its receivers (it asks in onCreate)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
                    }
                });
            }
        });

        azInstance.login(AppState.myUserId+"","", nickname); //login chat
    }
}
