/*
 * Runs the one-to-one chat screen: it finds the peer's SDK id, shows that chat's stored messages
 * with date separators, sends text, sticker, photo, file, video, drawing, location and voice
 * messages, and keeps the list and title current from local broadcasts. A send goes through three
 * steps in order. newOutgoing stamps a new id from the shared counter, saveOutgoing writes the
 * conversation row and then the message row, and appendMessage places the message in the list
 * before the call manager or an upload task takes it over. The static helpers take the activity as
 * an argument and read and write its fields directly, so peerId, messages, adapter, atBottom and
 * lastMsgSyncTime are state they all share. Sticker packs are read by a CallbackTask keyed by
 * taskLoadSticker: its onWork builds the page lists and its onFinish2 binds them to the pager and
 * the icon strip.
 */
package com.seldenia.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.adapter.EmotionPagerAdapter;
import com.seldenia.adapter.MessageAdapter;
import com.seldenia.adapter.StickerAdapter;
import com.seldenia.adapter.StickerColumnAdapter;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.MessageCache;
import com.seldenia.callback.AttachmentListener;
import com.seldenia.callback.Callbacks;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.database.model.SortKeyItem;
import com.seldenia.extralibs.draw.DrawStorage;
import com.seldenia.extralibs.draw.SavedDrawing;
import com.seldenia.extralibs.gallery.GalleryImage;
import com.seldenia.sephiroth.widget.HListView;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.BitmapUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.DateUtils;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.PrefsHelper;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.VoicePlayer;
import com.seldenia.view.CusListView;
import com.seldenia.view.chat.ChatInputController;
import com.seldenia.view.chat.CusEdittextChat;
import com.seldenia.view.chat.CusKeyboardWidget;
import com.seldenia.view.chat.CusRelativeLayout;
import com.seldenia.view.dialog.ProgressDialog;
import com.seldenia.voice.VoiceRecordFragment2;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One-to-one chat screen (chat type 1). The peer is an SDK user id: "userId" from the chat list,
 * the notifications and the contact pickers, or an app user id ("appUserId", with "fullname" and
 * "avatar") from SeldeNiaSdk.startChatActivity, which is resolved to the SDK id through the
 * contact cache or a LIST_USERINFO_BY_USERNAME request (purpose 2).
 * Its listeners and receivers are the ChatActivity$N classes; it holds no anonymous class of its
 * own, so javac's names for them stay free.
 */
public class ChatActivity extends BaseActivity implements MessageAdapter.ItemClickListener,
        MessageAdapter.MessageActionListener, StickerAdapter.StickerClickListener,
        StickerColumnAdapter.ColumnClickListener, VoiceRecordFragment2.RecordCallback,
        AttachmentListener, Callbacks.IndexListener {

    /**
     * At most one typing notice per interval; a shown "typing" line is cleared after it.
     */
    static final long TYPING_INTERVAL_MS = 5000L;

    // The peer
    int peerId;
    /**
     * Starts as an empty string rather than null, so the action bar title and the conversation row
     * never get null; bindContact replaces it only with a non-empty contact name, and onNewIntent
     * falls back to an empty string.
     */
    String peerName = "";
    /**
     * Written into conversation.extra by saveOutgoing and into the saved state; bindContact fills
     * it from the contact's sort name whenever that is not null.
     */
    String peerAvatar = "";
    /** The peer's app user id (AzContact remark). */
    String chatUserRemark;
    /**
     * The last contact read from the cache for this peer, set by the app-id lookup in onCreate and
     * by refreshUserInfo; it keeps its old value when the cache has no entry.
     */
    AzContact chatContact;

    // Views
    CusRelativeLayout contentView;
    /**
     * Hidden while the peer's SDK id is still unknown; refreshChat makes it visible.
     */
    View chatContainer;
    CusListView listView;
    /**
     * Null until the first refreshMessageList. Row clicks come from this adapter, so
     * toggleSelection and the action mode use it without a null check.
     */
    MessageAdapter adapter;
    /**
     * Rows in display order, oldest first, mixing real messages with separator rows of msgType 0.
     * Adapter positions index straight into this list. Several helpers replace the whole list
     * instead of editing it, so a reference held across them goes stale.
     */
    List<IMMessage> messages = new ArrayList<>();
    /**
     * Shown by appendMessage when a message arrives while the user is scrolled up.
     */
    View scrollToBottomButton;
    View loadMoreProgress;
    /**
     * Shown by setLoading while the peer is being looked up; every refreshMessageList hides it
     * again.
     */
    View loadingView;
    /**
     * Visible only when messages is empty after a list refresh.
     */
    View noMessagesView;
    View statusBar;
    TextView statusText;
    /**
     * The typing line. showTypingName shows it; TypingClearRunnable and showChatName hide it.
     */
    TextView statusTextView;
    CusEdittextChat inputEdit;
    ImageButton sendButton;
    View voiceButton;
    private ImageView backgroundView;
    /**
     * Dims the chat while a voice recording runs: shown on record start, hidden when the recorder
     * sends or cancels.
     */
    private View voiceDimView;
    /**
     * The input drawer; back presses close it before they leave the screen.
     */
    private CusKeyboardWidget keyboardWidget;
    /**
     * Created once in onCreate; onResume asks it to bring up the keyboard unless a voice
     * permission request has just been answered.
     */
    ChatInputController panelManager;
    /**
     * Shown only while the server resolves an app user id to an SDK id.
     */
    ProgressDialog progressDialog;
    /**
     * Captured in onPrepareOptionsMenu and null until the menu is first prepared.
     */
    MenuItem favoriteMenuItem;
    /**
     * Same lifetime as favoriteMenuItem; the mute option retitles it directly on each toggle.
     */
    private MenuItem muteMenuItem;
    /**
     * Non-null while rows are selected. onItemClick toggles rows only while it is set, and
     * clearSelection resets it when the mode ends.
     */
    ActionMode actionMode;

    // List state
    boolean atBottom = true;
    boolean scrollingUp = false;
    int lastFirstVisible = 0;
    /**
     * Copied from the conversation's syncTime in refreshChat and used to place the unread marker.
     * updateChatState zeroes the stored value but not this copy, so the marker stays for the
     * current visit.
     */
    long lastMsgSyncTime = 0L;
    /**
     * The row id of this chat's conversation, which is kept in its sessionType field; set by
     * refreshChat, or by saveOutgoing on the first send.
     */
    int conversationId = 0;
    /**
     * Set when refreshChat asks for modified messages; while it is true, refreshUserInfo leaves
     * the updating subtitle in place instead of writing presence.
     */
    boolean syncing = false;

    // Typing
    long lastTypingTime = 0L;
    /**
     * Created with the activity, so it posts to the main thread; it only times the typing line.
     */
    Handler typingHelper = new Handler();
    /**
     * One shared instance, so removeCallbacks can cancel a pending clear before a new one is
     * posted.
     */
    private final TypingClearRunnable typingClearRunnable = new TypingClearRunnable();

    AudioManager audioManager;
    Vibrator vibrator;

    // Stickers
    private ViewPager emoticonsPager;
    private EmotionPagerAdapter emoticonsAdapter;
    private HListView stickerListView;
    private StickerColumnAdapter stickerColumnAdapter;
    /**
     * Maps each page index to the stickers on that page. Key 0 is the built-in pack and keys 1 and
     * up are downloaded packs in folder-listing order. onWork replaces the whole map.
     */
    private Map<Integer, List<SortKeyItem>> stickerGroups = new HashMap<>();
    /**
     * One strip icon per page, in the same order as the stickerGroups keys, so strip position and
     * pager page always match.
     */
    private List<String> stickerIcons = new ArrayList<>();
    /**
     * Passed as the task's first parameter, so onWork and onFinish2 can tell the sticker load
     * apart from tasks the base class handles.
     */
    private final String taskLoadSticker = "load_sticker";

    /**
     * Reused across openings of the recorder as long as the peer stays the same.
     */
    private VoiceRecordFragment2 voiceFragment;
    /**
     * The peer the current voiceFragment was built for; if onNewIntent changes peerId, the next
     * opening builds a new fragment.
     */
    private int voicePeerId;
    /**
     * Set when the voice permission dialog is raised, so the onResume that follows the dialog does
     * not force the keyboard up; that onResume clears it.
     */
    private boolean pendingVoicePermission;
    /**
     * The camera output path, kept in saved state because the capture result can reach a recreated
     * activity. sendPhotoFile then overwrites it with the path of the compressed copy.
     */
    private String filePath;

    /**
     * Kept in fields so that unregisterReceivers removes the same instances it registered.
     */
    private BroadcastReceiver messageSentReceiver, messageDeliverReceiver, doneMakeCallReceiver,
            getUserInfoReceiver, updateConReadReceiver, authenticateReceiver, cancelMessageReceiver,
            typingReceiver, presenceReceiver, connectivityReceiver, updateUserInfoReceiver,
            downloadCompleteReceiver, deleteMessageReceiver, connectedReceiver,
            refreshFavoriteReceiver, updateOnePageMessageReceiver, messageIncomeReceiver,
            stickerChangeReceiver;

    /**
     * Reads the peer from the extras or saved state, wires the views and listeners, starts the
     * sticker load and registers the receivers. It then either shows the chat at once or hides it
     * and asks the server for the peer's SDK id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_chat);

        // Intent extras win over saved state, as in the other chat screens; the camera file
        // path always comes from saved state.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = savedInstanceState;
        }
        if (extras != null) {
            peerId = extras.getInt("userId", 0);
            chatUserRemark = extras.getString("appUserId");
            // A missing extra leaves name and avatar as empty strings, so the title is never set
            // to null.
            if (extras.getString("fullname") != null) {
                peerName = extras.getString("fullname");
            }
            if (extras.getString("avatar") != null) {
                peerAvatar = extras.getString("avatar");
            }
            filePath = extras.getString("file_path");
        }
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("file_path");
        }

        // Opened from a notification: the summary notification is no longer to be cancelled.
        if (getIntent().getBooleanExtra("isNotificationDisplay", false)) {
            PrefsHelper.putBoolean("com.seldenia.is_notification_cancel", false);
        }

        // The window resizes for the soft keyboard instead of panning, so the message list shrinks
        // rather than being pushed off screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        contentView = (CusRelativeLayout) findViewById(R.id.root_view);
        chatContainer = findViewById(R.id.v_chat_container);
        backgroundView = (ImageView) findViewById(R.id.im_background);
        inputEdit = (CusEdittextChat) findViewById(R.id.et_chat);
        sendButton = (ImageButton) findViewById(R.id.btn_send);
        voiceButton = findViewById(R.id.btn_voice);
        statusText = (TextView) findViewById(R.id.tv_no_connection);
        statusBar = findViewById(R.id.v_connect);
        scrollToBottomButton = findViewById(R.id.v_new_msg);
        emoticonsPager = (ViewPager) findViewById(R.id.emoticons_pager);
        stickerListView = (HListView) findViewById(R.id.lv_stickers);
        listView = (CusListView) findViewById(R.id.lv_message);
        noMessagesView = findViewById(R.id.tv_no_messages);
        loadingView = findViewById(R.id.v_loading);
        loadMoreProgress = findViewById(R.id.pb_load_more);
        ((TextView) findViewById(R.id.tv_loading)).setText(R.string.seldenia_loading);
        statusTextView = (TextView) findViewById(R.id.v_typing);
        voiceDimView = findViewById(R.id.v_dim_chat_voice);
        keyboardWidget = (CusKeyboardWidget) findViewById(R.id.drawer);

        scrollToBottomButton.setVisibility(View.GONE);
        loadMoreProgress.setVisibility(View.GONE);
        // Empty input: the voice button shows instead of send (ChatActivity$22 swaps them).
        sendButton.setVisibility(View.GONE);
        voiceButton.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.GONE);
        scrollToBottomButton.setOnClickListener(new ChatActivity$1(this));
        voiceButton.setOnClickListener(this);
        // With both flags false, image loading keeps running during scrolls and flings; the
        // wrapped listener still gets every scroll event.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false, new ChatActivity$12(this)));
        inputEdit.addTextChangedListener(new ChatActivity$22(this));
        inputEdit.setOnEditTextImeBackListener(new ChatActivity$33(this));

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        panelManager = new ChatInputController(this, contentView, keyboardWidget, this, this);
        // The pager and strip stay empty until the task finishes and onFinish2 binds them.
        loadStickers();

        // The title starts as the name from the extras; bindContact replaces it once the contact
        // is known.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(peerName);
        }

        // Registered before the lookup request below is sent, so the answer has a receiver waiting
        // for it.
        registerReceivers();

        // The peer is known by its SDK id, or by its app id through the contact cache (which
        // falls back to the user table). Otherwise the chat waits for the server's answer, which
        // ChatActivity$5 handles.
        if (peerId <= 0 && chatUserRemark != null) {
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactByKey(chatUserRemark);
            // getState holds the contact's SDK id, since bindContact copies it into peerId; a
            // value of 0 or less leaves the lookup to the server.
            if (contact != null && contact.getState() > 0) {
                chatContact = contact;
                bindContact(this, contact);
            }
        }
        // Example: opened with userId 0 and an appUserId whose cached contact has state 57.
        // bindContact sets peerId to 57, and this branch shows the chat without any request.
        if (peerId > 0) {
            refreshChat();
        } else {
            // The chat stays hidden behind the loading view and a progress dialog until the lookup
            // answer binds the peer.
            chatContainer.setVisibility(View.GONE);
            setLoading(this, true);
            progressDialog = new ProgressDialog(this);
            progressDialog.show();
            ChatPacketSender.listUserInfoByUsername(chatUserRemark, 2);
        }
    }

    /**
     * Every receiver except the connectivity one goes through the local broadcast manager, so only
     * broadcasts from within this app reach them. Each one registered here must have a matching
     * removal in unregisterReceivers.
     */
    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        messageSentReceiver = new ChatActivity$2(this);
        lbm.registerReceiver(messageSentReceiver, new IntentFilter(NotifyAction.MESSAGE_SENT.getKey()));
        messageDeliverReceiver = new ChatActivity$3(this);
        lbm.registerReceiver(messageDeliverReceiver, new IntentFilter(NotifyAction.MESSAGE_DELIVER.getKey()));
        doneMakeCallReceiver = new ChatActivity$4(this);
        lbm.registerReceiver(doneMakeCallReceiver, new IntentFilter(NotifyAction.DONE_MAKE_CALL.getKey()));
        getUserInfoReceiver = new ChatActivity$5(this);
        lbm.registerReceiver(getUserInfoReceiver, new IntentFilter(NotifyAction.GET_USER_INFO.getKey()));
        updateConReadReceiver = new ChatActivity$6(this);
        lbm.registerReceiver(updateConReadReceiver, new IntentFilter(NotifyAction.UPDATE_CON_READ.getKey()));
        authenticateReceiver = new ChatActivity$7(this);
        lbm.registerReceiver(authenticateReceiver, new IntentFilter(NotifyAction.AUTHENDICATE.getKey()));
        cancelMessageReceiver = new ChatActivity$8(this);
        lbm.registerReceiver(cancelMessageReceiver, new IntentFilter(NotifyAction.CANCEL_MESSAGE.getKey()));
        typingReceiver = new ChatActivity$9(this);
        lbm.registerReceiver(typingReceiver, new IntentFilter(NotifyAction.TYPING.getKey()));
        presenceReceiver = new ChatActivity$10(this);
        lbm.registerReceiver(presenceReceiver, new IntentFilter(NotifyAction.PRESENCE.getKey()));
        updateUserInfoReceiver = new ChatActivity$13(this);
        lbm.registerReceiver(updateUserInfoReceiver, new IntentFilter(NotifyAction.UPDATE_USER_INFO.getKey()));
        downloadCompleteReceiver = new ChatActivity$14(this);
        lbm.registerReceiver(downloadCompleteReceiver, new IntentFilter(NotifyAction.DOWNLOAD_COMPLETE.getKey()));
        deleteMessageReceiver = new ChatActivity$15(this);
        lbm.registerReceiver(deleteMessageReceiver, new IntentFilter(NotifyAction.DELETE_MESSAGE.getKey()));
        connectedReceiver = new ChatActivity$16(this);
        lbm.registerReceiver(connectedReceiver, new IntentFilter(NotifyAction.CONNECTED.getKey()));
        refreshFavoriteReceiver = new ChatActivity$17(this);
        lbm.registerReceiver(refreshFavoriteReceiver, new IntentFilter(NotifyAction.REFESH_FAVORITE.getKey()));
        updateOnePageMessageReceiver = new ChatActivity$18(this);
        lbm.registerReceiver(updateOnePageMessageReceiver, new IntentFilter(NotifyAction.UPDATE_ONE_PAGE_MESSAGE.getKey()));
        messageIncomeReceiver = new ChatActivity$37(this);
        lbm.registerReceiver(messageIncomeReceiver, new IntentFilter(NotifyAction.MESSAGE_INCOME.getKey()));
        // One receiver serves both sticker actions, since either one only needs the packs read
        // again.
        stickerChangeReceiver = new StickerChangeReceiver();
        IntentFilter stickerFilter = new IntentFilter(NotifyAction.DONE_LOAD_STICKER.getKey());
        stickerFilter.addAction(NotifyAction.DONE_DELETE_STICKER.getKey());
        lbm.registerReceiver(stickerChangeReceiver, stickerFilter);
        // Connectivity is a system broadcast, registered on the activity itself.
        connectivityReceiver = new ChatActivity$11(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * closeChat and onDestroy both call this. The platform's unregisterReceiver throws when the
     * receiver is no longer registered, and the catch below absorbs that.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(messageSentReceiver);
        lbm.unregisterReceiver(messageDeliverReceiver);
        lbm.unregisterReceiver(doneMakeCallReceiver);
        lbm.unregisterReceiver(getUserInfoReceiver);
        lbm.unregisterReceiver(updateConReadReceiver);
        lbm.unregisterReceiver(authenticateReceiver);
        lbm.unregisterReceiver(cancelMessageReceiver);
        lbm.unregisterReceiver(typingReceiver);
        lbm.unregisterReceiver(presenceReceiver);
        lbm.unregisterReceiver(updateUserInfoReceiver);
        lbm.unregisterReceiver(downloadCompleteReceiver);
        lbm.unregisterReceiver(deleteMessageReceiver);
        lbm.unregisterReceiver(connectedReceiver);
        lbm.unregisterReceiver(refreshFavoriteReceiver);
        lbm.unregisterReceiver(updateOnePageMessageReceiver);
        lbm.unregisterReceiver(messageIncomeReceiver);
        lbm.unregisterReceiver(stickerChangeReceiver);
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ************************************ Chat state

    /**
     * Shows the chat of the known peer: header, background, stored messages, read state, and the
     * cloud sync of this conversation on its first opening in this process.
     */
    final void refreshChat() {
        chatContainer.setVisibility(View.VISIBLE);
        // The background address depends only on the peer and the chat type, so it is loaded here
        // and again when the background screen returns with request 666.
        ImageLoader.getInstance().displayImage(SeldeNiaUtils.getThemeBase(peerId, 1), backgroundView);
        refreshHeader();
        // Without a stored conversation no sync request goes out, and conversationId and
        // lastMsgSyncTime keep their earlier values.
        Conversation conversation = AppState.dbHelper.findConversation(peerId, 1);
        if (conversation != null) {
            conversationId = conversation.sessionType;
            lastMsgSyncTime = conversation.syncTime;
            // "1_" + peerId marks that this chat's modified messages were already asked for.
            if (!AppState.idByName.containsKey("1_" + peerId)) {
                AppState.idByName.put("1_" + peerId, peerId);
                syncing = true;
                setStatusText(this, getString(R.string.seldenia_updating));
                // Asks for the messages changed since the conversation's stored version.
                ChatPacketSender.listModifiedMessages(peerId, 1, conversation.version);
            }
        }
        // The stored messages are shown and scrolled to the end; the unread marker uses the
        // lastMsgSyncTime read above.
        refreshMessages(this, true);
        // Must run after the list is built, because it clears the stored syncTime that the marker
        // was computed from.
        updateChatState();
        // The connectivity receiver is run once by hand with a built intent, so its handling
        // applies to the current state instead of waiting for the next system broadcast.
        ChatActivity$11 connectivity = new ChatActivity$11(this);
        connectivity.onReceive(this, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Title, avatar-free header and presence line of the peer.
     */
    final void refreshHeader() {
        refreshUserInfo(this);
    }

    /**
     * Marks the chat read: database rows, the conversation's unread count, seen reports for the
     * unread messages, and the unread total shown by the host.
     */
    final void updateChatState() {
        // Nothing can be marked before the peer is known; onResume checks the same condition
        // before calling.
        if (peerId <= 0) {
            return;
        }
        // Seen reports are sent before the rows are marked read below, because after marking this
        // query would return nothing. The first unread row's expireTime goes with the whole batch.
        List<IMMessage> unread = AppState.dbHelper.loadUnreadMessages(peerId);
        if (unread.size() > 0) {
            ChatPacketSender.sendSeenMessages(unread, peerId, unread.get(0).expireTime, 1);
        }
        // Clears both the message rows and the conversation's counter, for chat type 1 only.
        AppState.dbHelper.markChatRead(peerId);
        AppState.dbHelper.resetUnreadCounts(peerId, 1);
        Conversation conversation = AppState.dbHelper.findConversation(peerId, 1);
        // Zeroing syncTime removes the unread marker for the next opening; the write is skipped
        // when the value is already 0.
        if (conversation != null && conversation.syncTime != 0) {
            conversation.syncTime = 0;
            AppState.dbHelper.updateConversation(conversation);
        }
        // Tells other screens that this chat is read; this activity's own updateConReadReceiver
        // receives it as well.
        Intent readIntent = new Intent(NotifyAction.UPDATE_CON_READ.getKey());
        readIntent.putExtra("userId", peerId);
        readIntent.putExtra("chatType", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(readIntent);
        Intent notifyIntent = new Intent(NotifyAction.UPDATE_NOTIFY.getKey());
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
        // If the host app set a user-list listener, it gets the new unread total across all chats.
        if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
            SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
        }
    }

    /**
     * Reloads the stored messages without moving the list.
     */
    final void reloadMessages() {
        refreshMessages(this, false);
    }

    /**
     * Binds the current messages to the list and shows the list, or the empty text.
     */
    final void refreshMessageList() {
        // The adapter is made once; later calls hand it the new list object, because the helpers
        // replace messages instead of editing it.
        if (adapter == null) {
            adapter = new MessageAdapter(this, messages);
            listView.setAdapter(adapter);
        } else {
            adapter.setMessages(messages);
        }
        listView.setVisibility(View.VISIBLE);
        // Hidden in every case, so any list refresh also ends the lookup's loading state.
        loadingView.setVisibility(View.GONE);
        noMessagesView.setVisibility(messages.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The newest 100 messages of this chat, oldest first, with date separators and the unread
     * marker from lastMsgSyncTime.
     */
    static void refreshMessages(ChatActivity a, boolean scroll) {
        // Without a peer there is no query, and the list keeps what it shows.
        if (a.peerId <= 0) {
            return;
        }
        // The database returns the newest messages first, and reversing puts the oldest at the top
        // as the list expects.
        List<IMMessage> list = AppState.dbHelper.loadChatMessages(a.peerId, 1);
        Collections.reverse(list);
        // Separators go into the reversed list, and lastMsgSyncTime tells insertTimeSeparators
        // where the unread marker belongs.
        a.messages = SeldeNiaUtils.insertTimeSeparators(list, a.lastMsgSyncTime);
        a.refreshMessageList();
        // ALWAYS_SCROLL makes the list follow the new data, and the task posted 200 ms later runs
        // after the adapter change has been laid out. NORMAL keeps the reading position on a
        // reload.
        if (scroll) {
            a.listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            a.listView.postDelayed(new ChatActivity$19(a), 200L);
        } else {
            a.listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        }
    }

    /**
     * Copies the contact into the peer fields: getState is the SDK id, getRemark the app id and
     * getSortName the avatar. An empty contact name keeps the current name.
     */
    static void bindContact(ChatActivity a, AzContact contact) {
        a.peerId = contact.getState();
        a.chatUserRemark = contact.getRemark();
        if (contact.getName() != null && contact.getName().length() > 0) {
            a.peerName = contact.getName();
        }
        if (contact.getSortName() != null) {
            a.peerAvatar = contact.getSortName();
        }
        showChatName(a);
    }

    /**
     * Re-reads the peer from the contact cache and shows its name and presence: online, last
     * seen, or nothing.
     */
    static void refreshUserInfo(ChatActivity a) {
        // Looked up by SDK id; when the cache has no entry, only the title is shown again and the
        // subtitle is left as it is.
        AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(a.peerId);
        if (contact != null) {
            a.chatContact = contact;
            bindContact(a, contact);
            if (!a.syncing) {
                // Example: index 0 and a timestamp from two hours ago. The subtitle becomes the
                // last-online text, a space, then whatever formatTimeAgo returns for that time.
                if (contact.getIndex() != 0) {
                    setStatusText(a, a.getString(R.string.seldenia_online));
                } else if (contact.getTimestamp() > 0L) {
                    setStatusText(a, a.getString(R.string.seldenia_last_online) + " "
                            + SeldeNiaUtils.formatTimeAgo(contact.getTimestamp(), a));
                } else {
                    setStatusText(a, "");
                }
            }
        } else {
            showChatName(a);
        }
    }

    /**
     * Writes the subtitle line; without an action bar the text is dropped.
     */
    static void setStatusText(ChatActivity a, String text) {
        ActionBar actionBar = a.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(text);
        }
    }

    /**
     * Shows the peer's name as the title and ends a shown typing line.
     */
    static void showChatName(ChatActivity a) {
        ActionBar actionBar = a.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(a.peerName);
        }
        // Cancelling the pending clear along with hiding the line leaves no stray clear queued on
        // the handler.
        a.typingHelper.removeCallbacks(a.typingClearRunnable);
        a.statusTextView.setVisibility(View.GONE);
    }

    /**
     * Shows the typing line for the given name until TYPING_INTERVAL_MS passes without another
     * typing notice.
     */
    static void showTypingName(ChatActivity a, String name) {
        a.statusTextView.setText(name + " " + a.getString(R.string.seldenia_typing));
        a.statusTextView.setVisibility(View.VISIBLE);
        // Removing before posting restarts the timer. Notices 2 s apart keep the line up, and it
        // disappears 5 s after the last one.
        a.typingHelper.removeCallbacks(a.typingClearRunnable);
        a.typingHelper.postDelayed(a.typingClearRunnable, TYPING_INTERVAL_MS);
    }

    static void setLoading(ChatActivity a, boolean loading) {
        a.loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * A message of this chat that arrived through DONE_MAKE_CALL (a call row).
     */
    static void onMessageReceived(ChatActivity a, IMMessage message) {
        // msgStatus 1 with the peer on either side limits this to this chat; messages for other
        // chats, or with another status, are ignored.
        if (message != null && message.msgStatus == 1
                && (message.fromId == a.peerId || message.toId == a.peerId)) {
            appendMessage(a, message);
        }
    }

    /**
     * Adds a message at the end with its date separator. At the bottom the list follows it;
     * scrolled up, the new-message button shows instead.
     */
    static void appendMessage(ChatActivity a, IMMessage message) {
        // A separator is needed when this is the first row, or when isSameDatePrefix finds the
        // localPath dates differ. Example: the previous row is from one day and the new one from
        // the next. A null localPath on the previous row also counts as a new day. In those cases
        // the whole list is rebuilt with marker time 0.
        a.messages.add(message);
        if (a.messages.size() == 1) {
            a.messages = SeldeNiaUtils.insertTimeSeparators(a.messages, 0);
        } else {
            IMMessage previous = a.messages.get(a.messages.size() - 2);
            if (previous.localPath == null || !DateUtils.isSameDatePrefix(message.localPath, previous.localPath)) {
                a.messages = SeldeNiaUtils.insertTimeSeparators(a.messages, 0);
            }
        }
        a.refreshMessageList();
        // Your own messages always scroll into view, even while scrolled up; someone else's keep
        // the position and raise the button instead.
        if (a.atBottom || message.fromId == AppState.myUserId) {
            a.listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            a.listView.postDelayed(new ChatActivity$20(a), 200L);
        } else {
            a.listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            a.scrollToBottomButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the row at index off the list; sendDelete also removes it from the database (the
     * server's delete has already done that when it is false). Date separators left without a
     * message are dropped.
     */
    static void deleteMessageAt(ChatActivity a, int index, boolean sendDelete) {
        // Positions outside the list are ignored, so a stale index from an older list does
        // nothing.
        if (index < 0 || index >= a.messages.size()) {
            return;
        }
        IMMessage message = a.messages.remove(index);
        if (sendDelete) {
            AppState.dbHelper.deleteMessage(message.msgId);
        }
        // After the removal, index points at the row that followed. If both it and the row before
        // are separators, the earlier one has lost its last message. Example: [sep A, msg, sep B,
        // msg2] with index 1 deleted becomes [sep A, sep B, msg2], then sep A goes, leaving [sep
        // B, msg2].
        if (index > 0 && index < a.messages.size()
                && a.messages.get(index - 1).msgType == 0 && a.messages.get(index).msgType == 0) {
            a.messages.remove(index - 1);
        }
        // Separators left at the end are removed too. Example: deleting the only message of the
        // last day, [sep, msg] at index 1, leaves [sep], and this loop then removes it.
        for (int i = a.messages.size() - 1; i >= 0 && a.messages.get(i).msgType == 0; i--) {
            a.messages.remove(i);
        }
        // NORMAL, so the list does not jump to the bottom after a delete.
        a.listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        a.refreshMessageList();
        BroadcastSender.broadcastConversationUpdated(a.peerId, 1);
    }

    /**
     * Stores the recall of msgId: the row keeps its place with the deleted text and state -2.
     */
    static void removeMessageRecord(ChatActivity a, int msgId, int peerId) {
        AppState.dbHelper.markMessageDeleted(msgId);
        BroadcastSender.broadcastConversationUpdated(peerId, 1);
    }

    static void clearSelection(ChatActivity a) {
        if (a.adapter != null) {
            a.adapter.clearSelection();
        }
        // Dropping the reference lets the next long press start a new action mode.
        a.actionMode = null;
    }

    /**
     * Keeps the sticker strip on the pager's page.
     */
    static void onPageChanged(ChatActivity a, int position) {
        if (a.stickerColumnAdapter != null) {
            // The highlight and the strip's scroll follow the page; before onFinish2 has built the
            // strip, nothing happens.
            a.stickerColumnAdapter.select(position);
            a.stickerListView.setSelection(position);
        }
    }

    /**
     * After the list area changed height, the last row stays in view while the user is at the
     * bottom.
     */
    static void refreshView(ChatActivity a) {
        if (a.atBottom) {
            // Selecting at the item count puts the list at its end; a user scrolled up keeps their
            // position.
            a.listView.setSelection(a.listView.getCount());
        }
    }

    // ************************************ Sending

    /**
     * Saves an outgoing message of this chat: the conversation first (its row id becomes the
     * message's chatTarget), then the message itself.
     */
    private void saveOutgoing(IMMessage message, String lastText) {
        // Marks that a send happened in this visit, so closeChat broadcasts a conversation update
        // when leaving.
        AppState.isDownloading = true;
        // Reuses this chat's conversation row if one exists, otherwise starts a new one.
        Conversation conversation = AppState.dbHelper.findConversation(peerId, 1);
        boolean exists = conversation != null;
        if (!exists) {
            conversation = new Conversation();
        }
        conversation.chatId = peerId;
        // The row stores a preview of the last message: title is the preview text, lastMessage the
        // message's localPath, position its type, state its server id, topFlag its row state,
        // draft the date formatted from localPath. avatarUrl and extra hold the peer's name and
        // avatar.
        conversation.title = lastText;
        conversation.lastMessage = message.localPath;
        conversation.position = message.msgType;
        conversation.visibility = 1;
        conversation.state = message.chatType;
        conversation.sendStatus = 1;
        conversation.topFlag = message.duration;
        conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
        conversation.avatarUrl = peerName;
        conversation.extra = peerAvatar;
        if (exists) {
            AppState.dbHelper.updateConversation(conversation);
        } else {
            // Only a new row gets its id here: insertConversation's result is stored in
            // sessionType.
            conversation.sessionType = AppState.dbHelper.insertConversation(conversation);
        }
        conversationId = conversation.sessionType;
        // chatTarget ties the message to its conversation, which is why the conversation is
        // written first. insertMessage's result becomes msgId, which later deletes use.
        message.chatTarget = conversation.sessionType;
        message.msgId = AppState.dbHelper.insertMessage(message);
    }

    private IMMessage newOutgoing(String content, int msgType, int state) {
        Date date = new Date();
        // A 14-digit local timestamp: the date digits followed by hour, minute and second, so
        // 3:05:09 pm ends in 150509.
        String sentAt = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        IMMessage message = new IMMessage(AppState.myUserId, peerId, content, sentAt, msgType, 1);
        // The server message id comes from the shared counter, as for every 1:1 send.
        message.chatType = ++AppState.lastSyncTime;
        // duration carries the row state: 1 for text, stickers and locations, 6 for uploads still
        // running.
        message.duration = state;
        message.setSendState(1);
        message.title = DateUtils.formatTime(date);
        // The send time in milliseconds.
        message.expireTime = date.getTime();
        message.width = AppState.myUserId;
        return message;
    }

    private void sendText(String text) {
        // The order matters. The message is saved first to get msgId and chatTarget, then shown;
        // the input is cleared and lastTypingTime reset to 0 so the typing interval check starts
        // over; only then does the call manager get it.
        IMMessage message = newOutgoing(text, 1, 1);
        saveOutgoing(message, text);
        appendMessage(this, message);
        inputEdit.setText("");
        lastTypingTime = 0L;
        AppState.callManager.resendMessage(message);
        listView.postDelayed(new ChatActivity$30(this), 200L);
    }

    private void sendSticker(SortKeyItem sticker) {
        // Type 9 with the emotion text as content. extraType is the pack id and tag the file name;
        // onRetry rebuilds the sticker from these two fields.
        IMMessage message = newOutgoing(getString(R.string.seldenia_emotion), 9, 1);
        message.extraType = sticker.weight;
        message.tag = sticker.sortKey;
        String stickerPath;
        if (sticker.weight == 1) {
            message.thumbnail = "assets://01/" + sticker.sortKey;
            stickerPath = null;
        } else {
            stickerPath = AppState.authToken + "/" + sticker.weight + "/" + sticker.sortKey;
            message.thumbnail = "file://" + stickerPath;
        }
        saveOutgoing(message, message.content);
        appendMessage(this, message);
        int width = 0;
        int height = 0;
        // Only the bounds are decoded, so no pixels are loaded. A built-in sticker goes out as 0
        // by 0, and a file that cannot be decoded reports -1 for both.
        if (stickerPath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(stickerPath, options);
            width = options.outWidth;
            height = options.outHeight;
        }
        AppState.callManager.sendStickerMessage(message, sticker.weight, sticker.sortKey, width, height);
    }

    /**
     * Photos (3), files (14) and videos (22): the message is shown with its progress ring while
     * FileUploadTask uploads the file and then sends the file message to the peer.
     */
    private void sendFile(String path, String name, int fileType) {
        // Photos show the generic photo text; files and videos show their own name.
        String content = fileType == 3 ? getString(R.string.seldenia_photo_message) : name;
        IMMessage message = newOutgoing(content, fileType, 6);
        message.thumbnail = path;
        message.retryCount = 2;
        File file = new File(path);
        // The size in whole KiB, truncated: a 2,500,000-byte file gives 2441. A missing file has
        // length 0.
        message.offset = (int) (file.length() / 1024d);
        if (fileType == 3) {
            // For photos, a bounds-only decode gives the size, stored as text: width in localFile,
            // height in remoteUrl. A 1280 by 960 photo stores "1280" and "960".
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            message.localFile = options.outWidth + "";
            message.remoteUrl = options.outHeight + "";
        }
        // The conversation preview is the photo text for photos and the generic file text for
        // files and videos.
        saveOutgoing(message, fileType == 3 ? content : getString(R.string.seldenia_file_message));
        appendMessage(this, message);

        // The upload item carries the byte count in position, the path, the display name and state
        // 0.
        MediaItem uploadItem = new MediaItem();
        uploadItem.position = (int) file.length();
        uploadItem.state = 0;
        uploadItem.path = path;
        uploadItem.title = name;
        // The message, the task and the registry entry all use the server id (chatType) as their
        // key. The task runs on the shared thread pool, so several uploads can run at once.
        MessageCache.MessageCacheHolder.getInstance().putMessage(message.chatType, message);
        FileUploadTask task = new FileUploadTask(message.chatType, path, message.toId, uploadItem);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, task);
    }

    private void sendPhotoFile(String sourcePath) {
        try {
            // Every gallery or camera photo is re-encoded. It is loaded through loadRotatedBitmap,
            // written as a JPEG at quality 70 to a new millisecond-named file in the picture
            // cache, and that copy is sent, not the source. Any exception is logged, and nothing
            // is sent.
            Bitmap bitmap = BitmapUtils.loadRotatedBitmap(sourcePath);
            File photo = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(photo);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.flush();
            fos.close();
            // filePath now points at the compressed copy.
            filePath = photo.getPath();
            sendFile(filePath, photo.getName(), 3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ************************************ Lifecycle

    @Override
    public void onResume() {
        super.onResume();
        // Sticker packs may have changed while the screen was away; the flag is cleared once the
        // reload has started.
        if (AppState.hasNewFeeds) {
            loadStickers();
            AppState.hasNewFeeds = false;
        }
        // After a voice permission dialog, this resume is just the dialog closing: the keyboard is
        // not forced up, and the flag is used up.
        if (!pendingVoicePermission) {
            panelManager.showKeyboardIfNeeded();
        } else {
            pendingVoicePermission = false;
        }
        if (peerId > 0) {
            updateChatState();
        }
        // This chat is on screen: no notifications for it, and its messages are read at once.
        AppState.isSyncing = true;
        AppState.pendingMessages = peerId;
        AppState.pendingFiles = 1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A recording still running is stopped through its record-button handler, as a tap would
        // stop it, instead of continuing in the background.
        if (voiceFragment != null && voiceFragment.isRecording()) {
            voiceFragment.onRecordButtonClick();
        }
        // Undoes the on-screen markers set in onResume, once the chat is no longer showing.
        AppState.isSyncing = false;
        AppState.pendingMessages = 0;
        AppState.pendingFiles = 0;
        // Voice playback is reset whenever the screen leaves; releaseAll runs only once the list
        // has an adapter.
        VoicePlayer.resetCurrentVoice();
        if (adapter != null) {
            VoicePlayer.releaseAll();
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before super, so no broadcast is handled by a destroyed activity.
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras.
        setIntent(intent);
        int newPeer = intent.getIntExtra("userId", 0);
        // With the same peer or no id, the open chat stays as it is. Only the name comes from the
        // new intent; the avatar and app id are refreshed only if refreshUserInfo finds the
        // contact.
        if (newPeer > 0 && newPeer != peerId) {
            peerId = newPeer;
            peerName = intent.getStringExtra("fullname") != null ? intent.getStringExtra("fullname") : "";
            // Reset so that a peer with no stored conversation does not inherit the previous
            // peer's unread marker.
            lastMsgSyncTime = 0L;
            refreshChat();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first offers to cancel a recording, then closes the drawer, and only after that
        // leaves the chat.
        if (voiceFragment != null && voiceFragment.isRecording()) {
            voiceFragment.showCancelDialog();
        } else if (keyboardWidget.isOpen) {
            keyboardWidget.closeDrawer();
        } else {
            closeChat();
        }
    }

    private void closeChat() {
        // Set by a send during this visit; the conversation list is told once, when leaving.
        if (AppState.isDownloading) {
            BroadcastSender.broadcastConversationUpdated(peerId, 1);
        }
        SeldeNiaUtils.hideKeyboard(this);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NotifyAction.UPDATE_NOTIFY.getKey()));
        AppState.isDownloading = false;
        // Receivers are removed before finish, so broadcasts arriving before onDestroy are not
        // handled.
        unregisterReceivers();
        // If the host app set a contact listener, it gets this activity just before it finishes.
        if (SeldeNiaSdk.getInstance().getContactListener() != null) {
            SeldeNiaSdk.getInstance().getContactListener().onActivity(this);
        }
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the resolved SDK id, so a restored chat skips the app-id lookup, together with the
        // pending camera path.
        outState.putInt("userId", peerId);
        outState.putString("fullname", peerName);
        outState.putString("avatar", peerAvatar);
        outState.putString("file_path", filePath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The group chat menu is reused; onPrepareOptionsMenu hides its info item.
        getMenuInflater().inflate(R.menu.seldenia_menu_activity_chatgroup, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        favoriteMenuItem = menu.findItem(R.id.seldenia_menu_favorite);
        muteMenuItem = menu.findItem(R.id.seldenia_mute_notification);
        menu.findItem(R.id.seldenia_menu_info).setVisible(false);
        // badge 1 on the conversation marks a favourite; having no conversation counts as not
        // being a favourite.
        Conversation conversation = AppState.dbHelper.findConversation(peerId, 1);
        if (conversation != null && conversation.badge == 1) {
            favoriteMenuItem.setTitle(R.string.seldenia_remove_favorite_chat);
        } else {
            favoriteMenuItem.setTitle(R.string.seldenia_add_favorite_chat);
        }
        // Mute state is stored per peer and chat type, and 1 means muted.
        if (SeldeNiaUtils.getNotificationMute(peerId, 1) == 1) {
            muteMenuItem.setTitle(R.string.seldenia_unmute_notification);
        } else {
            muteMenuItem.setTitle(R.string.seldenia_mute_notification);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up acts like back, except that an open drawer is not closed first.
        if (itemId == android.R.id.home) {
            if (voiceFragment != null && voiceFragment.isRecording()) {
                voiceFragment.showCancelDialog();
            } else {
                closeChat();
            }
        } else if (itemId == R.id.seldenia_mute_notification) {
            if (SeldeNiaUtils.getNotificationMute(peerId, 1) == 1) {
                SeldeNiaUtils.setNotificationMute(peerId, 1, 0);
                muteMenuItem.setTitle(R.string.seldenia_mute_notification);
            } else {
                SeldeNiaUtils.setNotificationMute(peerId, 1, 1);
                muteMenuItem.setTitle(R.string.seldenia_unmute_notification);
            }
        } else if (itemId == R.id.seldenia_menu_background) {
            // Request 666 is answered in onActivityResult by loading the background again.
            Intent intent = new Intent(getBaseContext(), BackGroundActivity.class);
            intent.putExtra("userId", peerId);
            intent.putExtra("chatType", 1);
            startActivityForResult(intent, 666);
        } else if (itemId == R.id.seldenia_menu_favorite) {
            // The title tells which way the favourite goes; ChatActivity$17 turns it on the answer.
            boolean isFavorite = getString(R.string.seldenia_remove_favorite_chat).equals(String.valueOf(item.getTitle()));
            // 2 asks to remove the favourite and 1 to add it; the loading indicator is shown while
            // the answer is pending.
            ChatPacketSender.editFavoriteConversation(peerId, isFavorite ? 2 : 1, 1);
            showLoading(R.string.seldenia_loading);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when at least one result came back and all of them are granted;
        // an empty array, as from a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (!granted) {
            return;
        }
        // The codes match the hasPermissions calls: 1 camera, 2 gallery, 3 files, 4 voice, 5
        // drawing, 6 location. Each case reruns the action that asked.
        switch (requestCode) {
            case 1:
                openCamera();
                break;
            case 2:
                startActivityForResult(new Intent(getBaseContext(), GunGGalleryActivity.class), 1);
                break;
            case 3:
                openFileExplorer();
                break;
            case 4:
                openVoiceRecorder();
                break;
            case 5:
                startActivityForResult(new Intent(getBaseContext(), GunDrawActivity.class), 3);
                break;
            case 6:
                openLocationPicker();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            // A cancelled drawing leaves no file behind.
            if (requestCode == 3) {
                SeldeNiaUtils.deleteImageFile(this, DrawStorage.savedFile.getPath());
            }
            return;
        }
        switch (requestCode) {
            case 1: // gallery
                // Each selected image is re-encoded and sent as its own message, in the order the
                // gallery returned them.
                List<GalleryImage> images = (List<GalleryImage>) data.getSerializableExtra("listImageSelected");
                if (images != null) {
                    for (GalleryImage image : images) {
                        sendPhotoFile(image.getPath());
                    }
                }
                break;
            case 2: // camera
                // openCamera set filePath before the capture; if the activity was recreated in the
                // meantime, it was restored from saved state.
                sendPhotoFile(filePath);
                break;
            case 3: // drawing
                SavedDrawing drawing = (SavedDrawing) data.getSerializableExtra("image");
                if (drawing != null) {
                    // A drawing is already a file, so it is sent as a photo without re-encoding.
                    sendFile(drawing.filePath, drawing.fileName, 3);
                }
                break;
            case 4: // location, already stored by SendLocationActivity
                IMMessage location = (IMMessage) data.getParcelableExtra("message");
                if (location != null) {
                    AppState.isDownloading = true;
                    // Not saved here; the message is only appended and handed to the call manager.
                    appendMessage(this, location);
                    AppState.callManager.sendLocationMessage(location);
                }
                break;
            case 9: // file
                String path = data.getStringExtra("path");
                if (path != null) {
                    // The display name is everything after the last slash. A path with no slash
                    // keeps the whole string, since lastIndexOf returns -1 and adding 1 gives 0.
                    sendFile(path, path.substring(path.lastIndexOf("/") + 1), 14);
                }
                break;
            case 11: // video
                Uri uri = data.getData();
                // Only a Uri whose path names an existing file is sent; otherwise nothing happens.
                String videoPath = uri != null ? uri.getPath() : null;
                if (videoPath != null && new File(videoPath).exists()) {
                    sendFile(videoPath, videoPath.substring(videoPath.lastIndexOf("/") + 1), 22);
                }
                break;
            case 666: // background
                ImageLoader.getInstance().displayImage(SeldeNiaUtils.getThemeBase(peerId, 1), backgroundView);
                break;
            default:
                break;
        }
    }

    // ************************************ Input bar and attach panel

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_voice) {
            onVoice();
        }
    }

    @Override
    public final void onSend() {
        // Trimmed text is sent only once the peer is known, and whitespace-only input is cleared.
        // Text typed before the lookup ends stays in the box.
        String text = inputEdit.getText().toString().trim();
        if (text.length() > 0 && peerId > 0) {
            sendText(text);
        } else if (text.length() == 0) {
            inputEdit.setText("");
        }
    }

    /**
     * Asks for the missing permissions under requestCode; true when all are held already.
     */
    private boolean hasPermissions(int requestCode, String... permissions) {
        // Before Android 6.0 permissions are granted at install, so nothing needs asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.size() == 0) {
            return true;
        }
        // Only the missing permissions are requested. The answer reaches
        // onRequestPermissionsResult under the same code, which then reruns the action.
        ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }

    @Override
    public final void onPhoto() {
        if (hasPermissions(2, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startActivityForResult(new Intent(getBaseContext(), GunGGalleryActivity.class), 1);
        }
    }

    @Override
    public final void onCamera() {
        if (hasPermissions(1, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            openCamera();
        }
    }

    private void openCamera() {
        // The output file is named by the current milliseconds in the picture cache. Its path is
        // stored before launch, because the camera writes to the given output and the result does
        // not name the file.
        File file = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis() + ".jpg");
        filePath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, 2);
    }

    @Override
    public final void onLocation() {
        if (hasPermissions(6, Manifest.permission.ACCESS_FINE_LOCATION)) {
            openLocationPicker();
        }
    }

    private void openLocationPicker() {
        // The picker gets the peer and chat type and answers under request 4.
        Intent intent = new Intent(this, SendLocationActivity.class);
        intent.putExtra("userId", peerId);
        intent.putExtra("chatType", 1);
        startActivityForResult(intent, 4);
    }

    @Override
    public final void onFile() {
        if (hasPermissions(3, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openFileExplorer();
        }
    }

    private void openFileExplorer() {
        Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
        intent.setType("*/*");
        startActivityForResult(intent, 9);
    }

    @Override
    public final void onVoice() {
        if (hasPermissions(4, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)) {
            openVoiceRecorder();
        } else {
            pendingVoicePermission = true;
        }
    }

    private void openVoiceRecorder() {
        // The peer is fixed when the fragment is built, so a fragment made for another peer is
        // replaced.
        if (voiceFragment == null || voicePeerId != peerId) {
            voiceFragment = new VoiceRecordFragment2(peerId, this);
            voicePeerId = peerId;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the v_voice container.
        transaction.replace(R.id.v_voice, voiceFragment);
        transaction.commit();
    }

    @Override
    public final void onDraw() {
        if (hasPermissions(5, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startActivityForResult(new Intent(getBaseContext(), GunDrawActivity.class), 3);
        }
    }

    @Override
    public final void onDownload() {
        // Packs downloaded from that screen come back through the sticker broadcasts that
        // StickerChangeReceiver listens to.
        startActivity(new Intent(this, StickerListActivity.class));
    }

    @Override
    public final void onVideo() {
        if (hasPermissions(8, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 11);
        }
    }

    @Override
    public final void onTask() {
        startActivity(new Intent(this, TaskNewActivity.class));
    }

    /**
     * The list takes the height left above the input drawer.
     */
    @Override
    public final void onIndex(int height) {
        // The given height goes onto the list's own layout params; the posted task runs after the
        // list has been laid out again.
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = height;
        listView.setLayoutParams(layoutParams);
        listView.post(new ChatActivity$27(this));
    }

    // ************************************ Voice recorder

    @Override
    public final void onRecordStarted() {
        voiceDimView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onMessageSent(IMMessage message) {
        voiceDimView.setVisibility(View.GONE);
        // The recorder hands over a message it has already prepared. It is only shown here, with
        // the flag set so closeChat broadcasts; a null message just removes the dim.
        if (message != null) {
            AppState.isDownloading = true;
            appendMessage(this, message);
        }
    }

    @Override
    public final void onRecordCancelled() {
        voiceDimView.setVisibility(View.GONE);
    }

    // ************************************ Stickers

    final void loadStickers() {
        new CallbackTask(this).execute(new Object[]{taskLoadSticker});
    }

    @Override
    public void onWork(Object... params) {
        // Tasks with other keys go to the base class.
        if (!taskLoadSticker.equals(params[0])) {
            super.onWork(params);
            return;
        }
        // Pack 1 is built in; downloaded packs live in .sticker/<id>/ with an icon.png each.
        // authToken holds that folder's path, as the group screens set it.
        if (AppState.authToken == null) {
            // Computed once and kept in AppState for every later load and for sendSticker's paths.
            AppState.authToken = SeldeNiaUtils.getCacheSubDir(this, ".sticker").getAbsolutePath();
        }
        Map<Integer, List<SortKeyItem>> groups = new HashMap<>();
        List<String> icons = new ArrayList<>();
        // The first icon is the built-in pack's tab and belongs to page 0.
        icons.add("drawable://" + R.drawable.seldenia_st_07);
        List<SortKeyItem> builtIn = new ArrayList<>();
        // Built-in stickers are numbered from 1 and padded to three digits, so 1 becomes 001.png
        // and 12 becomes 012.png; each one draws from the resource id at the same position.
        for (int i = 1; i <= ApiUrls.Stickers.STICKER_RES_IDS.length; i++) {
            SortKeyItem item = new SortKeyItem();
            item.weight = 1;
            item.sortKey = (i < 10 ? "00" : "0") + i + ".png";
            item.letter = "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[i - 1];
            builtIn.add(item);
        }
        groups.put(0, builtIn);
        File[] packs = SeldeNiaUtils.getCacheSubDir(this, ".sticker").listFiles();
        int index = 0;
        if (packs != null) {
            for (File pack : packs) {
                // Folder 01 is skipped, because the built-in pack comes from resources; plain
                // files are skipped too.
                if (!pack.isDirectory() || pack.getName().equals("01")) {
                    continue;
                }
                int packId;
                // Only folders with numeric names are packs, and the number becomes the pack id
                // stored as weight: folder 12 gives weight 12.
                try {
                    packId = Integer.parseInt(pack.getName());
                } catch (NumberFormatException ex) {
                    continue;
                }
                String[] names = pack.list();
                // Empty or unreadable folders add neither a page nor an icon, which keeps icons
                // and pages aligned.
                if (names == null || names.length == 0) {
                    continue;
                }
                // The icon is added before the names are filtered, so a folder holding only
                // icon.png still gets a page, an empty one.
                icons.add("file://" + pack.getAbsolutePath() + "/icon.png");
                List<SortKeyItem> list = new ArrayList<>();
                for (String name : names) {
                    // icon.png and any non-PNG file are not stickers.
                    if (!name.equals("icon.png") && name.endsWith(".png")) {
                        SortKeyItem item = new SortKeyItem();
                        item.weight = packId;
                        item.sortKey = name;
                        item.letter = "file://" + pack.getAbsolutePath() + "/" + name;
                        list.add(item);
                    }
                }
                // Folder listings have no set order, so each pack is sorted by SortKeyItem's own
                // ordering; the packs themselves keep the listing's order.
                Collections.sort(list);
                // Page numbers run on from 1 without gaps, whatever folders were skipped.
                index++;
                groups.put(index, list);
            }
        }
        // Both are replaced whole at the end, and onFinish2 reads them.
        stickerGroups = groups;
        stickerIcons = icons;
    }

    @Override
    public void onFinish2(Object[] params) {
        if (!taskLoadSticker.equals(params[0])) {
            super.onFinish2(params);
            return;
        }
        // Each load builds new adapters, so a pack change rebuilds both the pager and the strip.
        emoticonsAdapter = new EmotionPagerAdapter(this, stickerGroups, this);
        emoticonsPager.setAdapter(emoticonsAdapter);
        emoticonsPager.setOnPageChangeListener(new ChatActivity$25(this));
        stickerColumnAdapter = new StickerColumnAdapter(this, stickerIcons, this);
        stickerListView.setAdapter(stickerColumnAdapter);
    }

    @Override
    public final void onStickerClick(SortKeyItem item) {
        // Ignored until the peer is known.
        if (peerId > 0) {
            sendSticker(item);
        }
    }

    @Override
    public final void onItemSelected(int position) {
        emoticonsPager.setCurrentItem(position);
    }

    // ************************************ Message rows

    @Override
    public final void onLongClick2(int position, int state) {
        toggleSelection(position);
    }

    @Override
    public final void onItemClick(int position) {
        // Outside selection mode a plain tap does nothing here.
        if (actionMode != null) {
            toggleSelection(position);
        }
    }

    private void toggleSelection(int position) {
        // NORMAL, so new rows do not scroll the list away from the rows being selected.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        adapter.toggleSelection(position);
        // The mode starts with the first selected row and ends when the last one is deselected;
        // finishing it runs onDestroyActionMode, which clears actionMode.
        boolean hasSelection = adapter.selectedItems.size() > 0;
        if (hasSelection && actionMode == null) {
            actionMode = startSupportActionMode(new ActionModeCallback());
        } else if (!hasSelection && actionMode != null) {
            actionMode.finish();
        }
        if (actionMode != null) {
            // The title is the selection count; invalidate reruns onPrepareActionMode, so copy and
            // recall show only when a single row is selected.
            actionMode.setTitle(String.valueOf(adapter.selectedItems.size()));
            actionMode.invalidate();
        }
    }

    /**
     * A failed row is sent again as a new message and the failed one leaves the list and the
     * database.
     */
    private void resendFailed(int position) {
        // Removes the failed row from the list and the database at that list position; each caller
        // then sends a fresh copy, which gets a new id.
        deleteMessageAt(this, position, true);
    }

    @Override
    public final void onResend(IMMessage msg, int position) {
        // A text resend reuses only the content.
        resendFailed(position);
        sendText(msg.content);
    }

    @Override
    public final void onOpenFile(IMMessage msg, int position) {
        resendFailed(position);
        // For these rows the thumbnail holds the local file path; this one is sent again as a
        // photo (type 3).
        sendFile(msg.thumbnail, new File(msg.thumbnail).getName(), 3);
    }

    @Override
    public final void onPreview(IMMessage msg, int position) {
        resendFailed(position);
        // The same file is sent again as a plain file (type 14).
        sendFile(msg.thumbnail, new File(msg.thumbnail).getName(), 14);
    }

    @Override
    public final void onDownload(IMMessage msg, int position) {
        resendFailed(position);
        // Sent again with the row's own type, so a video goes out as a video.
        sendFile(msg.thumbnail, new File(msg.thumbnail).getName(), msg.msgType);
    }

    @Override
    public final void onRetry(IMMessage msg, int position) {
        resendFailed(position);
        // Rebuilt from the pack id in extraType and the file name in tag, the two fields
        // sendSticker set.
        SortKeyItem sticker = new SortKeyItem();
        sticker.weight = msg.extraType;
        sticker.sortKey = msg.tag;
        sendSticker(sticker);
    }

    @Override
    public final void onDelete(IMMessage msg, int position) {
        resendFailed(position);
        // Rebuilt as type 5 with mimeType as its text and the same localFile and remoteUrl. Unlike
        // the location result in onActivityResult, this path saves the message itself before
        // sending.
        IMMessage location = newOutgoing(msg.mimeType, 5, 1);
        location.localFile = msg.localFile;
        location.remoteUrl = msg.remoteUrl;
        location.mimeType = msg.mimeType;
        saveOutgoing(location, location.content);
        appendMessage(this, location);
        AppState.callManager.sendLocationMessage(location);
    }

    @Override
    public final void onAvatarClick(int userId) {
    }

    // ************************************ Member classes (listeners no ChatActivity$N covers)

    /**
     * Ends the typing line once no typing notice came for TYPING_INTERVAL_MS.
     */
    final class TypingClearRunnable implements Runnable {
        /**
         * Posted only by showTypingName; showChatName and every new notice cancel it first.
         */
        @Override
        public void run() {
            statusTextView.setVisibility(View.GONE);
        }
    }

    /**
     * A sticker pack was downloaded or deleted: the strip and the pager are built again.
     */
    final class StickerChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either sticker action reloads every pack from disk.
            loadStickers();
        }
    }

    /**
     * Context actions on the selected rows: copy a text, recall one of my messages for both
     * sides (ChatActivity$28 sends DELETE_MESSAGE), or delete rows on this device and in the
     * cloud.
     */
    final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The group chat context menu is reused; the delivery item is hidden when the mode is
            // prepared.
            mode.getMenuInflater().inflate(R.menu.seldenia_menu_context_chatgroup, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem cancelItem = menu.findItem(R.id.seldenia_menu_cancel);
            MenuItem copyItem = menu.findItem(R.id.seldenia_menu_copy);
            MenuItem deliveryItem = menu.findItem(R.id.seldenia_menu_delivery);
            deliveryItem.setVisible(false);
            SparseBooleanArray selection = adapter.selectedItems;
            // With several rows selected only delete stays; copy and recall need exactly one row.
            if (selection.size() != 1) {
                cancelItem.setVisible(false);
                copyItem.setVisible(false);
            } else {
                // keyAt(0) is the selected list position, an index into messages.
                IMMessage message = messages.get(selection.keyAt(0));
                // Copy is offered for types 1, 2, 18 and 19, unless the row was recalled (state
                // -2).
                copyItem.setVisible((message.msgType == 1 || message.msgType == 2
                        || message.msgType == 18 || message.msgType == 19) && message.duration != -2);
                // Recall is offered only for your own rows that are neither recalled (-2) nor in
                // state -3.
                cancelItem.setVisible(message.fromId == AppState.myUserId && message.duration != -2
                        && message.duration != -3);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The first selected position. Copy and recall use only this one, because they are
            // shown only for a single row.
            int position = adapter.selectedItems.keyAt(0);
            IMMessage message = messages.get(position);
            if (item.getItemId() == R.id.seldenia_menu_copy) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clip carries the message content as plain text.
                clipboard.setPrimaryClip(ClipData.newPlainText("Messenger", message.content));
                SeldeNiaUtils.showCenteredToast(ChatActivity.this, getString(R.string.seldenia_copy));
                mode.finish();
            } else if (item.getItemId() == R.id.seldenia_menu_cancel) {
                // Recall asks for confirmation first, and the OK handler gets the position read
                // above.
                new AlertDialog.Builder(ChatActivity.this)
                        .setMessage(R.string.seldenia_msg_deleted_text)
                        .setPositiveButton(R.string.seldenia_ok, new ChatActivity$28(ChatActivity.this, position))
                        .setNegativeButton(R.string.seldenia_cancel, null)
                        .show();
            } else if (item.getItemId() == R.id.seldenia_menu_delete) {
                // Rows are deleted from the highest position down, because each deleteMessageAt
                // shifts the rows after it. Example: with 2 and 5 selected, deleting 5 first
                // leaves row 2 where it was.
                List<Integer> positions = new ArrayList<>();
                for (int i = 0; i < adapter.selectedItems.size(); i++) {
                    positions.add(adapter.selectedItems.keyAt(i));
                }
                Collections.sort(positions, Collections.<Integer>reverseOrder());
                for (int index : positions) {
                    IMMessage selected = messages.get(index);
                    // The cloud delete uses the row's server id and sender, and is sent before the
                    // local row is removed.
                    ChatPacketSender.deleteCloudMessage(peerId, selected.chatType, 1, selected.fromId);
                    deleteMessageAt(ChatActivity.this, index, true);
                }
                // Finishing the mode clears the adapter's selection through onDestroyActionMode.
                mode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearSelection(ChatActivity.this);
        }
    }
}
