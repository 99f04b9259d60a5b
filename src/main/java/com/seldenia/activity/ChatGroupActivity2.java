/*
 * Runs one group chat screen: it loads the stored messages for the group id held in userId, shows
 * them through MessageAdapter, and appends the messages the user sends (text, stickers, images,
 * files, video, voice, location) before storing and transmitting them. Slow work goes through
 * CallbackTask: each request passes a task-name string, onWork does the database and network work
 * for that name, and onFinish2 applies the results to the views. Local broadcasts registered in
 * onCreate feed incoming messages, deletions, sticker changes and group edits into the shared
 * messages list, which is handed back to the adapter after every change. sendFile, sendSticker,
 * onSend and onLocation refuse to send when the loaded group reports isPrivate() false. Outgoing
 * text, sticker, file and voice messages take their ids from AppState.lastSyncTime.
 */
package com.seldenia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.ThemeConfig;
import com.seldenia.adapter.EmotionPagerAdapter;
import com.seldenia.adapter.MessageAdapter;
import com.seldenia.adapter.StickerAdapter;
import com.seldenia.adapter.StickerColumnAdapter;
import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.MessageBuilder;
import com.seldenia.cache.MessageCache;
import com.seldenia.cache.ThumbUploadTask;
import com.seldenia.callback.AttachmentListener;
import com.seldenia.callback.Callbacks;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.database.model.SortKeyItem;
import com.seldenia.extralibs.draw.SavedDrawing;
import com.seldenia.extralibs.gallery.GalleryImage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.seldenia.sephiroth.widget.HListView;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.BitmapUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.DateUtils;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.PrefsHelper;
import com.seldenia.util.TaskCallback;
import com.seldenia.util.VoicePlayer;
import com.seldenia.view.CusListView;
import com.seldenia.view.chat.ChatInputController;
import com.seldenia.view.chat.CusEdittextChat;
import com.seldenia.view.chat.CusKeyboardWidget;
import com.seldenia.view.chat.CusRelativeLayout;
import com.seldenia.view.dialog.ConfirmDialog;
import com.seldenia.voice.VoiceRecordFragment;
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
 * Serves as the listener for the message adapter, both sticker adapters, CallbackTask, the voice
 * recorder and the input controller, so those components all call back into this one object and
 * share its fields.
 */
public class ChatGroupActivity2 extends BaseActivity implements
        MessageAdapter.ItemClickListener, MessageAdapter.MessageActionListener,
        StickerAdapter.StickerClickListener, StickerColumnAdapter.ColumnClickListener,
        TaskCallback, VoiceRecordFragment2.RecordCallback, AttachmentListener, Callbacks.IndexListener {
    /**
     * Request codes for startActivityForResult. Their values overlap with the permission codes
     * below (both sets use 1 through 5), which works because results arrive in onActivityResult
     * and permission answers arrive separately in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 2;
    private static final int REQUEST_PICKED_IMAGE = 1;
    /**
     * Permission request codes, matched only in onRequestPermissionsResult; when granted, each one
     * repeats the action that asked for the permission.
     */
    private static final int REQUEST_PERMISSION_SHOW_CAMERA = 1;
    private static final int REQUEST_PERMISSION_SHOW_ALBUM = 2;
    private static final int REQUEST_PERMISSION_SHOW_FILE = 3;
    private static final int REQUEST_PERMISSION_VOICE = 4;
    private static final int REQUEST_PERMISSION_DRAW = 5;
    private static final int REQUEST_PERMISSION_LOCATION = 6;
    private static final int REQUEST_PERMISSION_VIDEO = 7;
    private static final int REQUEST_DRAW_IMAGE = 3;
    private static final int REQUEST_RESULT_LOCATION = 4;
    private static final int REQUEST_RESULT_MESSAGE = 5;
    private static final int REQUEST_PICK_IMAGE_PATH = 10;
    private static final int REQUEST_PICK_FILE = 9;
    private static final int REQUEST_PICK_VIDEO = 11;
    /**
     * Handled in onActivityResult by reloading the theme background image for this group.
     */
    private static final int REQUEST_CHANGE_BACKGROUND = 666;
    private static long refreshIntervalMillis = 5000L;
    //Download complete receiver
    private BroadcastReceiver downloadCompleteReceiver;
    //Update user information
    private BroadcastReceiver updateInfoReceiver;
    //Auth receiver
    private BroadcastReceiver authReceiver;
    //Update one page
    private BroadcastReceiver onePageReceiver;
    private int sex;
    /**
     * Horizontal strip of sticker group icons; picking one reaches onItemSelected, which turns the
     * emoticons pager to the same index.
     */
    private HListView stickerListView;
    //Sticker resource icons
    private List<String> stickerIconUris;
    //Sticker adapter
    StickerColumnAdapter stickerAdapter;
    View loadingView;
    View noMessagesView;
    private ViewPager emoticonsPager;
    /**
     * Created lazily by refreshMessageList, which is why several receivers and send paths check it
     * for null: broadcasts and results can arrive before the first load finishes.
     */
    MessageAdapter messageAdapter;
    private MenuItem muteMenuItem;
    private int chatMode;
    private EmotionPagerAdapter emoticonsAdapter;
    Vibrator vibrator;
    View newMessageView;
    AudioManager audioManager;
    TextView noConnectionView;
    View connectingView;
    private ImageButton emojiButton;
    private CusRelativeLayout rootView;
    private CusKeyboardWidget keyboardDrawer;
    ChatInputController keyboardController;
    private VoiceRecordFragment voiceFragment;
    private View dimVoiceView;
    private TextView typingView;
    /**
     * Set true when onVoice has to ask for permissions, so the onResume that follows the
     * permission dialog skips re-showing the keyboard once and then clears the flag.
     */
    private boolean voiceFragmentPending;
    private MenuItem favoriteMenuItem;
    private ImageView backgroundView;
    /**
     * Non-null only while message selection is active; updateSelection starts it on the first
     * checked row and onDestroyActionMode sets it back to null.
     */
    ActionMode actionMode;
    CusListView messageListView;
    CusEdittextChat inputEditText;
    /**
     * Path of the image being captured or of the last resized attachment. It is saved in
     * onSaveInstanceState and restored in onCreate so the camera result can still find the file
     * the camera app wrote, even if this activity was recreated meanwhile.
     */
    private String filePath;
    View attachMoreView;
    ImageButton sendButton;
    /**
     * Holds the id of the group this screen shows; onFinish2 overwrites it with
     * group.getGroupId(), and queries, packets and conversation rows all use it as the chat id.
     */
    int userId;
    //Callback update new message
    private BroadcastReceiver messageIncomeReceiver;
    //Message sent receiver
    private BroadcastReceiver messageSentReceiver;
    //Update user info
    private BroadcastReceiver userInfoReceiver;
    //Load sticker
    private BroadcastReceiver loadStickerReceiver;
    //Delete sticker
    private BroadcastReceiver deleteStickerReceiver;
    //Cancel message
    private BroadcastReceiver cancelMessageReceiver;
    //Edit user information
    private BroadcastReceiver editInfoReceiver;
    //Receive the presence of the other side
    private BroadcastReceiver presenceReceiver;
    //Receive connectivity
    private BroadcastReceiver connectivityReceiver;
    //Delete message
    private BroadcastReceiver deleteMessageReceiver;
    //Receive group invitations
    private BroadcastReceiver inviteReceiver;
    /**
     * Created on the thread that runs onCreate; used for the 200 ms delayed scrolls after list
     * changes and for hiding the typing label after 3 s.
     */
    final Handler handler = new Handler();
    /**
     * The list bound to messageAdapter. Every send, receive and delete path mutates it and passes
     * it back with setMessages; insertTimeSeparators returns a list that is assigned back to this
     * field, so nothing should keep an older reference to it.
     */
    List<IMMessage> messages = new ArrayList<>();
    /**
     * Filled by getMessageTask in onWork and copied into messages by refreshMessageList; an empty
     * result leaves the current messages as they are.
     */
    private List<IMMessage> cachedMessages = new ArrayList<>();
    int newMessageCount = 0;
    boolean hasLoadedHistory = false;
    /**
     * Task names passed as the first argument to CallbackTask; onWork and onFinish2 dispatch on
     * them with equals, so each string has to stay distinct.
     */
    private final String updateAllMessageTask = "update_all_message";
    private final String updateMessageTask = "update_message";
    private final String getMessageTask = "get_message";
    private final String getGroupInfoTask = "get_group_info";
    private final String deleteAllMessageTask = "delete_all_message";
    private final String loadStickerTask = "load_sticker";
    private final String cancelMessageTask = "cancel_message";
    private final String saveMessageTask = "save_msg";
    private final String saveFileTask = "save_file";
    private final String saveStickerTask = "save_sticker";
    private final String saveAudioTask = "save_audio";
    private final String getGroupUserTask = "get_group_user";
    String fullName = "";
    private String avatar = "";
    /**
     * Sticker pages keyed from 0: key 0 holds the built-in stickers and key i (i ≥ 1) matches
     * index i of stickerIconUris, which keeps each pager page and its icon in the strip at the
     * same position.
     */
    private Map<Integer, List<SortKeyItem>> stickerGroups = new HashMap<>();
    /**
     * True while the list shows its last row; addIncomingMessage scrolls down only when this is
     * set and otherwise shows the new-message banner.
     */
    boolean autoScroll = true;
    private long typingTimestamp = 0L;
    boolean scrollToBottom = true;
    boolean autoRefresh = true;
    /**
     * Loaded by getGroupInfoTask and null until that task finishes; its isPrivate() flag decides
     * whether the chat bar is shown and whether the send paths go ahead.
     */
    private ContactGroup group = null;
    /**
     * Replaced by getGroupUserTask; its size drives the member-count subtitle and how far
     * AppState.lastSyncTime advances after each outgoing message.
     */
    List<AzContact> members = new ArrayList<>();
    /**
     * Members keyed by getState(); deleteMessage looks up the sender of the new last message here
     * by that message's width field to prefix the conversation preview.
     */
    private Map<Integer, AzContact> membersById = new HashMap<>();
    // List of group members
    private List<AzContact> memberCache = new ArrayList<>();
    /**
     * -1 means nothing is pending; any other value is written as the group's owner id by onFinish2
     * once group info has loaded.
     */
    private int pendingGroupSetting = -1;
    /**
     * This user's own contact from ContactCache2, refreshed on UPDATE_INFO; its name prefixes the
     * conversation preview of every outgoing message.
     */
    private AzContact currentUser = null;
    /**
     * Passed to insertTimeSeparators and checked by refreshMessageList to jump to the unread
     * marker (type 21). removeUnreadMarker sets it to -1, so the marker is dropped at most once.
     */
    long unreadMessageCount = 0L;
    /**
     * True while server history is being fetched; setSubtitle ignores every call while it is set,
     * and the auth receiver clears it and reloads the member list.
     */
    boolean isUpdating = false;
    int conversationId = 0;

    /**
     * Reads the chat identity, binds views and listeners, registers one system and many local
     * broadcast receivers, then starts the sticker and message loads. The receivers stay
     * registered until onBackPressed or onDestroy removes them; chatMode falls back to 3 when
     * neither source carries it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set chat room view
        setContentView(R.layout.seldenia_activity_chat);
        //Get data passed
        Bundle extras = getIntent().getExtras();
        // Intent extras take precedence; saved state is read only when the intent carries no
        // extras, except that a saved file path is always kept.
        if (extras != null) {
            userId = extras.getInt("userId");
            fullName = extras.getString("fullname");
            sex = extras.getInt("sex");
            avatar = extras.getString("avatar");
            filePath = extras.getString("file_path");
            chatMode = extras.getInt("mode", 3);
        } else if (savedInstanceState != null) {
            //Restore state when the activity is rebuilt
            userId = savedInstanceState.getInt("userId");
            fullName = savedInstanceState.getString("fullname");
            sex = savedInstanceState.getInt("sex");
            avatar = savedInstanceState.getString("avatar");
            filePath = savedInstanceState.getString("file_path");
            chatMode = savedInstanceState.getInt("mode", 3);
        }
        // A saved path wins over the intent extra, so a camera shot taken while this activity was
        // destroyed still resolves to the file the camera wrote.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("file_path");
        }
        // Opening from a notification clears the cancel flag that updateAllMessageTask reads
        // before reposting the message summary.
        if (getIntent().getBooleanExtra("isNotificationDisplay", false)) {
            PrefsHelper.putBoolean("com.seldenia.is_notification_cancel", false);
        }
        //Current user contact
        currentUser = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
        //Resize the layout when the keyboard appears
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //Initialize background image
        backgroundView = (ImageView) findViewById(R.id.im_background);
        //Bind Emoji button
        emojiButton = (ImageButton) findViewById(R.id.menu_chat_attach_emoji);
        //Bind Attach more button
        attachMoreView = findViewById(R.id.menu_chat_attach_more);
        //Bind Widget for chat box
        inputEditText = (CusEdittextChat) findViewById(R.id.et_chat);
        sendButton = (ImageButton) findViewById(R.id.btn_send);
        rootView = (CusRelativeLayout) findViewById(R.id.root_view);
        noConnectionView = (TextView) findViewById(R.id.tv_no_connection);
        connectingView = findViewById(R.id.v_connect);
        newMessageView = findViewById(R.id.v_new_msg);
        //Pager of sticker groups
        emoticonsPager = (ViewPager) findViewById(R.id.emoticons_pager);
        stickerListView = (HListView) findViewById(R.id.lv_stickers);
        //Message list view
        messageListView = (CusListView) findViewById(R.id.lv_message);
        noMessagesView = findViewById(R.id.tv_no_messages);
        //Add loading view
        loadingView = findViewById(R.id.v_loading);
        TextView loadingTextView = (TextView) findViewById(R.id.tv_loading);
        loadingTextView.setText(R.string.seldenia_loading);
        loadingTextView.setVisibility(View.GONE);
        //Typing view
        typingView = (TextView) findViewById(R.id.v_typing);
        //Dim view shown while recording voice
        dimVoiceView = findViewById(R.id.v_dim_chat_voice);
        //Bind Keyboard widget
        keyboardDrawer = (CusKeyboardWidget) findViewById(R.id.drawer);
        newMessageView.setOnClickListener(this);
        newMessageView.setVisibility(View.GONE);
        //Theme background
        ImageLoader.getInstance().displayImage(SeldeNiaUtils.getThemeBase(userId, 4), backgroundView);
        // Replaces the listener set just above. Tapping the banner drops the unread marker, zeroes
        // the new-message count, rebinds the list and jumps to the last row with always-scroll
        // transcript mode.
        newMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeUnreadMarker();
                newMessageCount = 0;
                autoScroll = true;
                newMessageView.setVisibility(View.GONE);
                messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                messageAdapter.setMessages(messages);
                messageListView.setSelection(messageListView.getCount());
            }
        });
        // Example: firstVisibleItem 10, visibleItemCount 8, totalItemCount 18 gives 18 ≥ 18, so
        // autoScroll becomes true and the banner hides; scrolling up one row makes it 17 < 18 and
        // new messages stop pulling the list down.
        AbsListView.OnScrollListener scrollCallback = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //Follow new messages only while the list is at its bottom
                autoScroll = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (autoScroll) {
                    newMessageView.setVisibility(View.GONE);
                }
            }
        };
        // PauseOnScrollListener forwards scroll events to scrollCallback; with both flags false
        // image loading is not paused while the list scrolls or flings.
        messageListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false, scrollCallback));
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the input switches the send button back to the voice icon; non-empty
                // text does not change the icon here.
                if (s.length() == 0) {
                    sendButton.setImageResource(R.drawable.seldenia_ic_voice_chat);
                }
            }
        });
        inputEditText.setOnEditTextImeBackListener(new CusEdittextChat.OnImeBackListener() {
            @Override
            public void onImeBack() {
                // The IME back key closes the sticker drawer if it is open, so that press hides
                // the drawer instead of reaching onBackPressed.
                if (keyboardDrawer.isOpen) {
                    keyboardDrawer.closeDrawer();
                }
            }
        });
        // Initialize managers
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        keyboardController = new ChatInputController(this, rootView, keyboardDrawer, this, this);
        // Builds the sticker pages in onWork and attaches the pager and icon adapters in
        // onFinish2.
        requestStickers();
        //Listen for a new message
        IntentFilter intentFilter = new IntentFilter(NotifyAction.MESSAGE_INCOME.getKey());
        messageIncomeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                IMMessage message = intent.getParcelableExtra("im_message");
                // Only messages with msgStatus 4 in which this group id is the sender or the
                // recipient are taken; everything else belongs to other chats.
                if (message != null && message.msgStatus == 4
                        && (message.fromId == userId || message.toId == userId)) {
                    // A message read on screen is reported seen at once.
                    if (message.fromId == userId) {
                        ChatPacketSender.sendSeenMessage(userId, message.chatType, 4, message.width);
                    }
                    addIncomingMessage(message);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(messageIncomeReceiver, intentFilter);
        //Capture message sent
        IntentFilter messageSentIntentFilter = new IntentFilter();
        messageSentIntentFilter.addAction(NotifyAction.MESSAGE_SENT.getKey());
        messageSentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A sent confirmation only rebinds the list, so changed send states on existing
                // rows become visible.
                if (messageAdapter != null) {
                    messageAdapter.setMessages(messages);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(messageSentReceiver, messageSentIntentFilter);
        //Update user information
        IntentFilter intentFilter6 = new IntentFilter(NotifyAction.GET_USER_INFO.getKey());
        userInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(userInfoReceiver, intentFilter6);
        //Load sticker
        IntentFilter intentFilter7 = new IntentFilter(NotifyAction.DONE_LOAD_STICKER.getKey());
        loadStickerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestStickers();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(loadStickerReceiver, intentFilter7);
        //Reload stickers after one was deleted
        IntentFilter intentFilter8 = new IntentFilter(NotifyAction.DONE_DELETE_STICKER.getKey());
        deleteStickerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestStickers();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteStickerReceiver, intentFilter8);
        //Cancel message
        IntentFilter intentFilter9 = new IntentFilter(NotifyAction.CANCEL_MESSAGE.getKey());
        cancelMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //Fetch message id to cancel
                int id = intent.getIntExtra("message_id", 0);
                // The cancel runs as cancelMessageTask: the row is deleted and the conversation
                // may be rewritten in onWork, then onFinish2 dismisses the loading dialog. A
                // missing extra gives id 0.
                new CallbackTask(ChatGroupActivity2.this).execute(new Object[]{cancelMessageTask, id, userId});
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelMessageReceiver, intentFilter9);
        //Reload group information after it was edited
        IntentFilter intentFilter10 = new IntentFilter(NotifyAction.EDIT_INFO_BROADCAST.getKey());
        editInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestGroupInfo();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(editInfoReceiver, intentFilter10);
        //Show when the other side is typing
        IntentFilter intentFilter11 = new IntentFilter(NotifyAction.PRESENCE.getKey());
        presenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only presence from this group id shows the typing label, which is hidden 3 s
                // after each such broadcast.
                int from = intent.getIntExtra("fromId", 0);
                if (from != userId) {
                    return;
                }
                typingView.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        typingView.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver, intentFilter11);
        //Listen to network changes
        IntentFilter intentFilter12 = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                // A null active network counts as disconnected, so the no-connection banner shows
                // whenever nothing is connected.
                boolean connected = info != null && info.isConnected();
                noConnectionView.setVisibility(connected ? View.GONE : View.VISIBLE);
            }
        };
        // This receiver is registered with the system rather than LocalBroadcastManager, so it
        // must be removed with unregisterReceiver; a failed registration is ignored.
        try {
            registerReceiver(connectivityReceiver, intentFilter12);
        } catch (Exception ignored) {
        }
        //Delete message
        IntentFilter intentFilter13 = new IntentFilter(NotifyAction.DELETE_MESSAGE.getKey());
        deleteMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries a message's chatType value under the "msgId" key. The
                // search starts from the newest row, removes only the first match and deletes
                // locally only (forCloud false), so no new server delete is sent.
                int id = intent.getIntExtra("msgId", 0);
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (messages.get(i).chatType == id) {
                        deleteMessage(i, false);
                        break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteMessageReceiver, intentFilter13);
        //Reload group information on group invitations
        IntentFilter intentFilter14 = new IntentFilter(NotifyAction.INVITE_CHAT_GROUP_NOTIFY.getKey());
        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An invitation may change both the group record and its members, so both are
                // reloaded.
                requestGroupInfo();
                requestGroupUsers();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteReceiver, intentFilter14);
        IntentFilter downloadFilter = new IntentFilter(NotifyAction.DOWNLOAD_COMPLETE.getKey());
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(ChatGroupActivity2.this).registerReceiver(downloadCompleteReceiver, downloadFilter);
        //Update user information
        IntentFilter updateInfoFilter = new IntentFilter(NotifyAction.UPDATE_INFO.getKey());
        updateInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps currentUser current so later previews carry the new name.
                currentUser = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
            }
        };
        LocalBroadcastManager.getInstance(ChatGroupActivity2.this).registerReceiver(updateInfoReceiver, updateInfoFilter);
        //Authentication finished
        IntentFilter authFilter = new IntentFilter(NotifyAction.AUTHENDICATE.getKey());
        authReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clearing isUpdating before requesting members lets the member-count subtitle
                // replace the updating text.
                isUpdating = false;
                requestGroupUsers();
            }
        };
        LocalBroadcastManager.getInstance(ChatGroupActivity2.this).registerReceiver(authReceiver, authFilter);
        onePageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // forUpdate true makes refreshMessageList scroll to the bottom when there is no
                // unread marker.
                loadMessages(true);
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(onePageReceiver, new IntentFilter(NotifyAction.UPDATE_ONE_PAGE_MESSAGE.getKey()));
        AppState.dbHelper.findConversation(userId, 4);
        //Load message
        loadMessages(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.seldenia_menu_activity_chatgroup, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tints the overflow icon with the theme icon color using MULTIPLY. The later setVisible calls
     * settle the final state: the info item is shown and the theme, mute and favorite items are
     * hidden whatever the theme config lists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int color = ThemeConfig.getInstance(this).getIconColor();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        MenuItem moreItem = menu.findItem(R.id.seldenia_menu_more);
        MenuItem theme = menu.findItem(R.id.seldenia_menu_background);
        muteMenuItem = menu.findItem(R.id.seldenia_mute_notification);
        favoriteMenuItem = menu.findItem(R.id.seldenia_menu_favorite);
        MenuItem infoItem = menu.findItem(R.id.seldenia_menu_info);
        theme.setVisible(SeldeNiaUtils.contains2(ThemeConfig.getInstance(this).getExtraColorsList(), 7));
        favoriteMenuItem.setVisible(SeldeNiaUtils.contains2(ThemeConfig.getInstance(this).getExtraColorsList(), 9));
        muteMenuItem.setVisible(SeldeNiaUtils.contains2(ThemeConfig.getInstance(this).getExtraColorsList(), 8));
        infoItem.setVisible(true);
        theme.setVisible(false);
        muteMenuItem.setVisible(false);
        favoriteMenuItem.setVisible(false);
        Drawable moreDrawable = moreItem.getIcon();
        moreDrawable.setColorFilter(filter);
        return true;
    }

    /**
     * Up while recording asks to cancel the recording instead of leaving; the info item opens
     * GroupInfoActivity for this group id in mode 3. Every item is reported handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (voiceFragment != null && voiceFragment.isRecording()) {
                voiceFragment.confirmCancel();
            } else {
                onBackPressed();
            }
        } else if (id == R.id.seldenia_menu_info) {
            Intent gInfoIntent = new Intent(this, GroupInfoActivity.class);
            gInfoIntent.putExtra("userId", userId);
            gInfoIntent.putExtra("mode", 3);
            startActivity(gInfoIntent);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // allowed ends true only when there is at least one result and every one is granted.
        // Example: {GRANTED, DENIED} sets true at index 0, then breaks at index 1 with false; an
        // empty array leaves it false.
        boolean allowed = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allowed = false;
                break;
            }
            allowed = true;
        }
        // Each granted case repeats what the matching onCamera, onPhoto, onFile, onVoice, onDraw,
        // onLocation or onVideo would have launched; a denial does nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_SHOW_CAMERA:
                if (allowed) {
                    // Show camera
                    File imagePath = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), (System.currentTimeMillis()) + ".jpg");
                    // The path is kept in filePath before the camera starts because the capture
                    // result intent carries no path; onActivityResult reads it back.
                    filePath = imagePath.getPath();
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagePath));
                    startActivityForResult(captureIntent, REQUEST_CAPTURE_IMAGE);
                }
                break;
            case REQUEST_PERMISSION_SHOW_ALBUM:
                if (allowed) {
                    // Show image picker
                    Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
                    startActivityForResult(intent, REQUEST_PICKED_IMAGE);
                }
                break;
            case REQUEST_PERMISSION_SHOW_FILE:
                if (allowed) {
                    // Show file picker
                    Intent filePicker = new Intent(getBaseContext(), FileExplorerActivity.class);
                    filePicker.setType("*/*");
                    startActivityForResult(filePicker, REQUEST_PICK_FILE);
                }
                break;
            case REQUEST_PERMISSION_VOICE:
                if (allowed) {
                    // One recorder fragment is reused for the activity's lifetime and replaces
                    // whatever is in the voice container.
                    if (voiceFragment == null) {
                        voiceFragment = new VoiceRecordFragment(userId, this);
                    }
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.v_voice, voiceFragment);
                    transaction.commit();
                }
                break;
            case REQUEST_PERMISSION_DRAW:
                if (allowed) {
                    Intent intent = new Intent(getBaseContext(), GunDrawActivity.class);
                    startActivityForResult(intent, REQUEST_DRAW_IMAGE);
                }
                break;
            case REQUEST_PERMISSION_LOCATION:
                if (allowed) {
                    Intent intent = new Intent(this, SendLocationActivity.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("chatType", 4);
                    startActivityForResult(intent, REQUEST_RESULT_LOCATION);
                }
                break;
            case REQUEST_PERMISSION_VIDEO:
                if (allowed) {
                    Intent videoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    videoPickIntent.setType("video/*");
                    startActivityForResult(videoPickIntent, REQUEST_PICK_VIDEO);
                }
                break;
        }
    }

    /**
     * The key "4_" + userId in the process-wide idByName map records that server history was
     * requested for this group; e.g. group 57 uses "4_57", so later resumes skip the fetch.
     * Without a stored conversation nothing is fetched and the key is not stored, so the next
     * resume tries again.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Fetch messages from server once per group
        if (!AppState.idByName.containsKey("4_" + userId)) {
            Conversation conversation = AppState.dbHelper.findConversation(userId, 4);
            if (conversation != null) {
                conversationId = conversation.sessionType;
                long sinceTime = conversation.lastTime;
                //Get messages
                ChatPacketSender.getBroadcastMessages(userId, 4, sinceTime);
                AppState.idByName.put("4_" + userId, userId);
                // The subtitle is set before isUpdating becomes true so the updating text gets
                // through; afterwards setSubtitle ignores calls until the auth receiver clears the
                // flag.
                setSubtitle(getString(R.string.seldenia_updating));
                isUpdating = true;
            }
        }
        //Reload stickers if they changed
        if (AppState.hasNewFeeds) {
            // hasNewFeeds makes a resume rebuild the sticker pages once, then it is cleared.
            requestStickers();
            AppState.hasNewFeeds = false;
        }
        //Skip once after asking for voice permissions
        if (!voiceFragmentPending) {
            SeldeNiaUtils.hideKeyboard(this);
            keyboardController.showKeyboardIfNeeded();
        } else {
            voiceFragmentPending = false;
        }
        //Refresh group information
        requestGroupInfo();
        //Request group members
        requestGroupUsers();
        //Mark this chat as the one on screen
        AppState.isSyncing = true;
        // pendingMessages holds this group id and pendingFiles the constant 4; onPause resets all
        // three globals to mark that no chat is open.
        AppState.pendingMessages = userId;
        AppState.pendingFiles = 4;
        // Marks the chat read and resets its unread counts; true also clears or reposts the
        // notification, and onFinish2 then broadcasts the read state.
        new CallbackTask(this).execute(new Object[]{updateAllMessageTask, true});
    }

    /**
     * A recording in progress (state 1) is toggled off. Playback (state 3) is put back to state 2
     * with the play icon and elapsed time shown, its timer cancelled and purged, and the shared
     * media player stopped, released and set to null.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Stop recording or playback if paused in middle
        if (voiceFragment != null) {
            if (voiceFragment.state == 1) {
                voiceFragment.toggleRecording();
            } else if (voiceFragment.state == 3) {
                VoiceRecordFragment f = voiceFragment;
                f.state = 2;
                f.playButton.setImageResource(R.drawable.seldenia_play_icon);
                f.timeText.setText(SeldeNiaUtils.formatMinutesSeconds((long) f.elapsedMillis));
                if (f.timer != null) {
                    f.timer.cancel();
                    f.timer.purge();
                }
                VoiceRecordFragment.pausePlayback();
                try {
                    if (AppState.mediaPlayer != null) {
                        AppState.mediaPlayer.stop();
                        AppState.mediaPlayer.release();
                        AppState.mediaPlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The inverse of onResume: no chat is marked as open while this one is paused.
        AppState.isSyncing = false;
        AppState.pendingMessages = 0;
        AppState.pendingFiles = 0;
        // Voice player state is reset on every pause; releaseAll runs only once the adapter
        // exists.
        VoicePlayer.resetVoiceState();
        VoicePlayer.resetCurrentVoice();
        if (messageAdapter != null) {
            VoicePlayer.releaseAll();
        }
    }

    /**
     * Unregisters the same receivers as onBackPressed, so an exit that skips the back key still
     * removes them.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(messageIncomeReceiver);
        broadcastManager.unregisterReceiver(messageSentReceiver);
        broadcastManager.unregisterReceiver(userInfoReceiver);
        broadcastManager.unregisterReceiver(loadStickerReceiver);
        broadcastManager.unregisterReceiver(deleteStickerReceiver);
        broadcastManager.unregisterReceiver(cancelMessageReceiver);
        broadcastManager.unregisterReceiver(editInfoReceiver);
        broadcastManager.unregisterReceiver(presenceReceiver);
        broadcastManager.unregisterReceiver(deleteMessageReceiver);
        broadcastManager.unregisterReceiver(inviteReceiver);
        broadcastManager.unregisterReceiver(downloadCompleteReceiver);
        broadcastManager.unregisterReceiver(updateInfoReceiver);
        broadcastManager.unregisterReceiver(authReceiver);
        broadcastManager.unregisterReceiver(onePageReceiver);
        // Already released when the back key path ran, in which case this throws and is ignored.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Only userId is taken from the new extras; the name, avatar and mode stay from before until
     * the group info reload rewrites fullName and avatar.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            userId = extras.getInt("userId");
        }
        requestGroupInfo();
        loadMessages(false);
    }

    /**
     * Back first cancels a running recording, then closes an open drawer; only when neither
     * applies does it tear down the receivers and finish.
     */
    @Override
    public void onBackPressed() {
        if (voiceFragment != null && voiceFragment.isRecording()) {
            voiceFragment.confirmCancel();
        } else if (keyboardDrawer.isOpen) {
            keyboardDrawer.closeDrawer();
        } else {
            // isDownloading is set by the send paths, so leaving after a send tells the
            // conversation list to refresh; the flag is cleared afterwards.
            if (AppState.isDownloading) {
                Intent intent = new Intent(NotifyAction.UPDATE_CONVERSATION.getKey());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            //Hide keyboard
            SeldeNiaUtils.hideKeyboard((FragmentActivity) this);
            AppState.isDownloading = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageIncomeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageSentReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(userInfoReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadStickerReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteStickerReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelMessageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(editInfoReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                //Print error
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteMessageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadCompleteReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onePageReceiver);
            // The SDK's contact listener, if any, is told this activity is closing before
            // finish().
            if (SeldeNiaSdk.getInstance().getContactListener() != null) {
                SeldeNiaSdk.getInstance().getContactListener().onActivity(this);
            }
            finish();
        }
    }

    /**
     * Stores the values onCreate reads from saved state; mode is read back with 3 as its default.
     */
    @Override
    public void onSaveInstanceState(Bundle outStates) {
        outStates.putInt("userId", userId);
        outStates.putString("fullname", fullName);
        outStates.putInt("sex", sex);
        outStates.putString("avatar", avatar);
        outStates.putString("file_path", filePath);
    }

    /**
     * Only RESULT_OK results are handled, except a drawing that did not return OK, which triggers
     * a media scan of filePath.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICKED_IMAGE:
                    try {
                        // Each picked image is decoded with rotation applied, written as JPEG
                        // quality 70 to a new millisecond-named cache file and sent as kind 1,
                        // type 3. The catch is outside the loop, so one failing image stops the
                        // rest of the batch.
                        List<GalleryImage> imageFiles = new ArrayList<>();
                        imageFiles = (List<GalleryImage>) result.getSerializableExtra("listImageSelected");
                        for (GalleryImage data : imageFiles) {
                            String imagePath = data.getPath();
                            String fileName = data.getName();
                            //Resize the picked image
                            Bitmap resizedBitmap = BitmapUtils.loadRotatedBitmap(imagePath);
                            //Write bitmap into file path
                            File resizedFile = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"),
                                    (System.currentTimeMillis()) + ".jpg");
                            this.filePath = resizedFile.getPath();
                            FileOutputStream out = new FileOutputStream(resizedFile);
                            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            out.flush();
                            out.close();
                            StringBuilder builder = new StringBuilder();
                            builder.append("File: ").append(this.filePath).append("-").append(fileName);
                            sendFile(this.filePath, fileName, 1, 3, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CAPTURE_IMAGE:
                    try {
                        // The captured photo is re-encoded at quality 70 over the same file, and
                        // its name is the last path segment, e.g. ".../picture/123.jpg" gives
                        // "123.jpg".
                        Bitmap resizedImage = BitmapUtils.loadRotatedBitmap(filePath);
                        FileOutputStream fos = new FileOutputStream(filePath);
                        resizedImage.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.flush();
                        fos.close();
                        String fileName = "";
                        if (filePath != null) {
                            String[] images = filePath.split("/");
                            if (images != null && images.length > 0) {
                                fileName = images[images.length - 1];
                            }
                        }
                        StringBuilder builder = new StringBuilder();
                        builder.append("File: ").append(filePath).append("-").append(fileName);
                        sendFile(filePath, fileName, 1, 3, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_DRAW_IMAGE:
                    // SavedDrawing supplies both the path and the name, and the drawing is sent
                    // like a photo.
                    SavedDrawing data = new SavedDrawing();
                    data = (SavedDrawing) result.getSerializableExtra("image");
                    sendFile(data.filePath, data.fileName, 1, 3, null);
                    break;
                case REQUEST_RESULT_LOCATION:
                    // The location screen returns a finished message; it is shown here and then
                    // sent to the group by name. isDownloading marks that the conversation list
                    // needs a refresh on back.
                    AppState.isDownloading = true;
                    IMMessage locaMessage = (IMMessage) result.getParcelableExtra("message");
                    Log.e("1", "" + locaMessage.chatType);
                    if (messages != null) {
                        messages.add(locaMessage);
                    }
                    // When this is the only message, insertTimeSeparators builds the separator
                    // rows around it.
                    if (messages.size() == 1) {
                        messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMessageCount);
                    }
                    if (messageListView != null && messageAdapter != null) {
                        messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        messageAdapter.setMessages(messages);
                        if (messages.size() > 0) {
                            noMessagesView.setVisibility(View.GONE);
                        } else {
                            noMessagesView.setVisibility(View.VISIBLE);
                        }
                        // Selecting the last row is posted 200 ms later so it happens after the
                        // adapter has laid out the new row.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageListView.setSelection(messageListView.getCount());
                            }
                        }, 200);
                    }
                    //Send location message to the group
                    AppState.callManager.sendBroadcastLocation(locaMessage, group.getName());
                    break;
                case REQUEST_RESULT_MESSAGE:
                    AppState.isDownloading = true;
                    IMMessage resultMessage = (IMMessage) result.getParcelableExtra("message");
                    if (resultMessage != null) {
                        // A message with duration 1 is replaced by its database copy, looked up by
                        // msgId, before it is displayed and linked to the conversation.
                        if (resultMessage.duration == 1) {
                            resultMessage = AppState.dbHelper.findMessageById(String.valueOf(resultMessage.msgId));
                        }
                        if (messages != null) {
                            messages.add(resultMessage);
                        }
                        if (messages.size() == 1) {
                            messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMessageCount);
                        }
                        if (messageListView != null && messageAdapter != null) {
                            messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            messageAdapter.setMessages(messages);
                            if (messages.size() > 0) {
                                noMessagesView.setVisibility(View.GONE);
                            } else {
                                noMessagesView.setVisibility(View.VISIBLE);
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    messageListView.setSelection(messageListView.getCount());
                                }
                            }, 200);
                        }
                        saveAudio(resultMessage);
                    }
                    break;
                case REQUEST_PICK_FILE:
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            String path = result.getStringExtra("path");
                            // Example: "/sdcard/Docs/report.pdf" gives "report.pdf"; it is sent as
                            // kind 8, type 14, and sendFile stores that name as the message
                            // content.
                            String fileName = path.substring(path.lastIndexOf("/") + 1);
                            sendFile(path, fileName, 8, 14, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REQUEST_PICK_IMAGE_PATH:
                    if (resultCode == Activity.RESULT_OK) {
                        // A file that cannot be decoded shows the invalid-format toast, and the
                        // break leaves the case without sending anything.
                        String imagePath = result.getStringExtra("path");
                        try {
                            Bitmap resizedImage = BitmapUtils.loadRotatedBitmap(imagePath);
                            File resizedFile = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis() + ".jpg");
                            this.filePath = resizedFile.getPath();
                            FileOutputStream out = new FileOutputStream(resizedFile);
                            resizedImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            Toast.makeText(this, getString(R.string.seldenia_invalid_file_format), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            break;
                        }
                        String fileName = "";
                        if (this.filePath != null) {
                            String[] splits = this.filePath.split("/");
                            if (splits != null && splits.length > 0) {
                                fileName = splits[splits.length - 1];
                            }
                        }
                        StringBuilder builder = new StringBuilder();
                        builder.append("File: ").append(this.filePath).append("-").append(fileName);
                        sendFile(this.filePath, fileName, 1, 3, null);
                    }
                    break;
                case REQUEST_PICK_VIDEO:
                    try {
                        // The content URI is resolved to a file path through the DATA column; the
                        // projection names that column three times but only its index is read.
                        Uri selectedVideo = result.getData();
                        String videoPath = selectedVideo.getPath();
                        String fileName;
                        Bitmap bitmap;
                        String[] filePathColumn = {MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATA
                        };
                        CursorLoader loader = new CursorLoader(this, selectedVideo, filePathColumn, null, null, null);
                        Cursor cursor = loader.loadInBackground();
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        cursor.moveToFirst();
                        videoPath = cursor.getString(columnIndex);
                        fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1);
                        Log.e("path", videoPath + "--" + fileName);
                        // A MINI_KIND thumbnail is saved as PNG, and its path goes to sendFile as
                        // desFile, which makes saveFileTask start a thumbnail upload alongside the
                        // video upload (kind 9, type 22).
                        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                                MediaStore.Video.Thumbnails.MINI_KIND);
                        File storageDir = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"),
                                System.currentTimeMillis() + ".png");
                        this.filePath = storageDir.getPath();
                        FileOutputStream out = new FileOutputStream(storageDir);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
                        sendFile(videoPath, fileName, 9, 22, this.filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CHANGE_BACKGROUND:
                    // Background changes reload the theme image for this group id.
                    ImageLoader.getInstance().displayImage(
                            SeldeNiaUtils.getThemeBase(userId, 4),
                            backgroundView);
                    break;
                default:
                    break;
            }
        } else if (requestCode == REQUEST_DRAW_IMAGE) {
            SeldeNiaUtils.scanMediaFile(this.filePath, this);
        }
    }

    /**
     * Builds an outgoing file message, shows it at once, then hands it to saveFileTask, which
     * stores it, creates the attachment row and starts the uploads. Callers use kind/type pairs
     * 1/3 for images, 8/14 for files and 9/22 for video.
     */
    private void sendFile(String filePath, String fileName, int fileKind, int messageType, String desFile) {
        // isPrivate() false is the state in which onFinish2 hides the chat bar; sending is refused
        // with a toast.
        if (!group.isPrivate()) {
            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_not_member_of_group));
            return;
        }
        AppState.isDownloading = true;
        Date date = new Date();
        // The yyyyMMddHHmmss string becomes the message time, and DateUtils.formatTime(date)
        // supplies the display title.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentTime = format.format(date);
        //Message label
        String label = "";
        if (messageType == 3) {
            label = getString(R.string.seldenia_photo_message);
        }
        IMMessage messageItem = new IMMessage(AppState.myUserId, userId, label, currentTime,
                messageType, 4);
        // Example: with lastSyncTime at 100 and 3 members, the message gets id 101 and the counter
        // moves on to 104.
        messageItem.chatType = ++AppState.lastSyncTime;
        AppState.lastSyncTime += members.size();
        messageItem.duration = 6;
        messageItem.setSendState(1);
        messageItem.thumbnail = filePath;
        messageItem.title = DateUtils.formatTime(date);
        messageItem.width = AppState.myUserId;
        messageItem.retryCount = 2;
        messageItem.toId = userId;
        if (desFile != null && desFile.length() > 0) {
            messageItem.extJson = desFile;
        } else {
            messageItem.extJson = "";
        }
        //File size in KB
        int fileSize = (int) (new File(filePath).length() / 1024.0);
        // Size in KB, truncated: 250,000 bytes / 1024.0 = 244.1 gives 244; a missing file has
        // length 0 and gives 0.
        messageItem.offset = fileSize;
        // For files and videos the file name is the visible content; photos keep the photo label
        // set above.
        if (messageType == 14 || messageType == 22) {
            messageItem.content = fileName;
        }
        if (messages != null) {
            messages.add(messageItem);
        }
        if (messages.size() == 1) {
            messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMessageCount);
        }
        if (messageListView != null && messageAdapter != null) {
            messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            messageAdapter.setMessages(messages);
            if (messages.size() > 0) {
                noMessagesView.setVisibility(View.GONE);
            } else {
                noMessagesView.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageListView.setSelection(messageListView.getCount());
                }
            }, 200);
        }
        // The array order must match the indexes saveFileTask reads: 1 message, 2 path, 3 kind, 4
        // name, 5 type, 6 desFile.
        new CallbackTask(ChatGroupActivity2.this).execute(new Object[]{saveFileTask, messageItem, filePath, fileKind, fileName, messageType,
                desFile});
    }

    /**
     * Deletes the row both locally and on the server.
     */
    private void deleteMessageAt(int position) {
        deleteMessage(position, true);
    }

    /**
     * Removes the row at position from the list and the database, tidies separator rows, then
     * rewrites the conversation summary from the new last message or deletes it. With forCloud the
     * server delete is sent first, using the message's chatType and width.
     */
    private void deleteMessage(int position, boolean forCloud) {
        IMMessage message = this.messages.get(position);
        if (forCloud) {
            ChatPacketSender.deleteCloudMessage(userId, message.chatType, 4, message.width);
        }
        int chatId;
        // For the listed types the conversation is keyed by toId, for every other type by fromId.
        if (message.msgType == 1 || message.msgType == 18 || message.msgType == 3
                || message.msgType == 5 || message.msgType == 9
                || message.msgType == 7 || message.msgType == 14 || message.msgType == 22) {
            chatId = message.toId;
        } else {
            chatId = message.fromId;
        }
        int messageIdDel = message.msgId;
        //Date separators (type 0) are not stored
        if (message.msgType != 0) {
            AppState.dbHelper.deleteMessage(messageIdDel);
            //Remove from message list
            this.messages.remove(position);
            //Drop a separator left between two separators
            if (position > 0 && position < this.messages.size() - 1
                    && this.messages.get(position - 1).msgType == 0
                    && this.messages.get(position).msgType == 0) {
                // Example: [sep, A, sep, B] with A deleted at 1 becomes [sep, sep, B]; position 1
                // < size − 1 = 2 and rows 0 and 1 are both separators, so row 0 goes, leaving
                // [sep, B].
                this.messages.remove(position - 1);
            }
            //Delete attached file record
            int fileId = message.readState;
            // readState holds the attachment id (saveFileTask stores the insertAttachment result
            // there), so the attached record is deleted too.
            if (fileId > 0) {
                AppState.dbHelper.deleteAttachment(fileId);
            }
        }
        // If the list is empty after the removal, the conversation and the adapter are left
        // untouched.
        if (this.messages.size() > 0) {
            //Drop trailing separators
            for (int i = this.messages.size() - 1; i >= 0; i--) {
                // Trailing separators are dropped; if only separators were left the list ends
                // empty and the conversation row is deleted below.
                if (this.messages.get(i).msgType == 0) {
                    this.messages.remove(i);
                } else {
                    break;
                }
            }
            //Update the conversation with the new last message
            if (this.messages.size() > 0) {
                IMMessage destMessage = this.messages.get(this.messages.size() - 1);
                String lastMessage = "";
                int messageType = destMessage.msgType;
                // The preview text depends on the new last message's type; a type not listed here
                // gives an empty preview.
                switch (messageType) {
                    case 1:
                    case 2:
                    case 18:
                    case 19:
                        lastMessage = destMessage.content;
                        break;
                    case 3:
                    case 4:
                    case 11:
                        lastMessage = getString(R.string.seldenia_photo_message);
                        break;
                    case 5:
                    case 6:
                        lastMessage = destMessage.content;
                        break;
                    case 7:
                    case 8:
                    case 12:
                        lastMessage = (getString(R.string.seldenia_voice_msg));
                        break;
                    case 9:
                    case 10:
                        lastMessage = (getString(R.string.seldenia_emotion));
                        break;
                    case 14:
                    case 15:
                        lastMessage = destMessage.content;
                        break;
                }
                // An own last message is prefixed with currentUser's name and sendStatus 1; any
                // other gets sendStatus 2 and the sender's name from membersById, when that member
                // is known.
                int sendState = 2;
                if (destMessage.fromId == AppState.myUserId) {
                    lastMessage = currentUser.getName() + ": " + lastMessage;
                    sendState = 1;
                } else {
                    int ownerId = destMessage.width;
                    AzContact senderContact = membersById.get(ownerId);
                    if (senderContact != null && senderContact.getName() != null) {
                        lastMessage = senderContact.getName() + ": " + lastMessage;
                    }
                }
                // The summary row takes the last message's time string, type, id, duration and
                // formatted date, plus this group's name and avatar fields.
                Conversation conversation = AppState.dbHelper.findConversation(chatId, 4);
                if (conversation != null) {
                    conversation.title = lastMessage;
                    conversation.topFlag = destMessage.duration;
                    conversation.lastMessage = destMessage.localPath;
                    conversation.position = destMessage.msgType;
                    conversation.visibility = 4;
                    conversation.state = destMessage.msgId;
                    conversation.sendStatus = sendState;
                    conversation.draft = SeldeNiaUtils.formatMessageDate(destMessage.localPath, this);
                    conversation.avatarUrl = fullName;
                    conversation.extra = avatar;
                    AppState.dbHelper.updateConversation(conversation);
                }
            } else {
                AppState.dbHelper.deleteConversations(chatId);
            }
            // Normal transcript mode keeps a delete from pulling the list to the bottom.
            messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            messageAdapter.setMessages(this.messages);
        }
    }

    /**
     * The load runs as getMessageTask; onFinish2 then calls refreshMessageList with the same flag.
     */
    private void loadMessages(boolean forUpdate) {
        new CallbackTask(this).execute(new Object[]{getMessageTask, forUpdate});
    }

    /**
     * Copies cachedMessages into messages, creating the adapter on the first call, then chooses
     * the scroll target: the unread marker if unreadMessageCount > 0, otherwise the bottom when
     * forUpdate is true.
     */
    private void refreshMessageList(boolean forUpdate) {
        if (cachedMessages != null && cachedMessages.size() > 0) {
            // A copy, so later edits to messages do not change cachedMessages.
            messages = new ArrayList<IMMessage>(cachedMessages);
        }
        if (messageAdapter == null) {
            messageAdapter = new MessageAdapter(this, messages);
            messageListView.setAdapter(messageAdapter);
            messageListView.setSelection(messageListView.getCount());
        } else {
            messageAdapter.setMessages(messages);
        }
        messageListView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        if (messages.size() > 0) {
            //Jump to the unread marker if there is one
            if (unreadMessageCount > 0) {
                // indexOf finds the first row equal to the marker, and the jump is posted 200 ms
                // later so the adapter has laid out the rows first.
                for (final IMMessage message : messages) {
                    if (message.msgType == 21) {
                        final int index = messages.indexOf(message);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageListView.setSelection(index);
                            }
                        }, 200);
                        break;
                    }
                }
            } else if (forUpdate) {
                // On the first load the adapter creation already selected the last row; a plain
                // reload of an existing adapter does not scroll.
                messageListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageListView.setSelection(messageListView.getCount());
                    }
                }, 200);
            }
            noMessagesView.setVisibility(View.GONE);
        } else {
            noMessagesView.setVisibility(View.VISIBLE);
        }
    }

    //Request group information
    final void requestGroupInfo() {
        new CallbackTask(this).execute(new Object[]{getGroupInfoTask});
    }

    //Request group users
    final void requestGroupUsers() {
        new CallbackTask(this).execute(new Object[]{getGroupUserTask});
    }

    //Request sticker
    final void requestStickers() {
        new CallbackTask(this).execute(new Object[]{loadStickerTask});
    }

    //Load sticker groups: built-in ones first, then downloaded folders
    private void loadStickerList() {
        // Runs inside onWork for loadStickerTask and fills stickerGroups and stickerIconUris,
        // which onFinish2 turns into the pager and icon strip adapters.
        this.stickerGroups = new HashMap<Integer, List<SortKeyItem>>();
        this.stickerIconUris = new ArrayList<String>();
        stickerIconUris.add("drawable://" + R.drawable.seldenia_st_07);
        List<SortKeyItem> items = new ArrayList<SortKeyItem>();
        // Built-in names are zero-padded from the loop index, e.g. i = 7 gives "007.png" and i =
        // 12 gives "012.png"; letter holds the drawable URI of STICKER_RES_IDS[i − 1].
        for (int i = 1; i <= ApiUrls.Stickers.STICKER_RES_IDS.length; i++) {
            SortKeyItem item = new SortKeyItem();
            item.weight = 1;
            if (i < 10) {
                item.sortKey = "00" + i + ".png";
            } else {
                item.sortKey = "0" + i + ".png";
            }
            item.initial = item.sortKey;
            item.letter = "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[i - 1];
            items.add(item);
        }
        stickerGroups.put(0, items);
        // Each subfolder of the .sticker cache directory with a numeric name is one pack. "01" is
        // excluded, a name that fails Integer.parseInt is skipped, and an empty folder is skipped
        // without using a key.
        File[] listFile = SeldeNiaUtils.getCacheSubDir(this, ".sticker").listFiles();
        if (listFile != null && listFile.length > 0) {
            int count = 0;
            for (File file : listFile) {
                if (file.isDirectory() && file.getName() != null && !file.getName().equals("01")) {
                    String[] imagesList = file.list();
                    int folderId;
                    try {
                        folderId = Integer.parseInt(file.getName());
                    } catch (Exception ignore) {
                        continue;
                    }
                    if (imagesList != null && imagesList.length > 0) {
                        count++;
                        stickerIconUris.add("file://" + file.getAbsolutePath() + "/icon.png");
                        List categoryItems = new ArrayList<>();
                        for (int i = 0; i < imagesList.length; i++) {
                            String imageFileName = imagesList[i];
                            // Every .png except icon.png becomes an item whose weight is the
                            // folder id; sorting after each add keeps the list in SortKeyItem's
                            // natural order.
                            if (!imageFileName.equals("icon.png") && imageFileName.endsWith(".png")) {
                                SortKeyItem item = new SortKeyItem();
                                item.weight = folderId;
                                item.sortKey = imageFileName;
                                item.initial = imageFileName;
                                item.letter = "file://" + file.getAbsolutePath() + "/" + item.initial;
                                categoryItems.add(item);
                                Collections.sort(categoryItems);
                            }
                        }
                        // count only rises for folders that produced a page, so the keys stay 1,
                        // 2, 3… and line up with the icon URIs added above.
                        stickerGroups.put(count, categoryItems);
                    }
                }
            }
        }
    }

    //Send sticker
    private void sendSticker(SortKeyItem sticker) {
        // Builds a sticker message (type 9), shows it at once and queues saveStickerTask, which
        // stores it and sends it to the group.
        if (!group.isPrivate()) {
            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_not_member_of_group));
            return;
        }
        AppState.isDownloading = true;
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentTime = format.format(date);
        IMMessage messageItem = new IMMessage(AppState.myUserId, userId, getString(R.string.seldenia_emotion),
                currentTime, 9, 4);
        // Same id allocation as sendFile: the next counter value, then a skip by the member count.
        messageItem.chatType = ++AppState.lastSyncTime;
        AppState.lastSyncTime += members.size();
        messageItem.duration = 1;
        messageItem.setSendState(1);
        messageItem.title = DateUtils.formatTime(date);
        messageItem.extraType = sticker.weight;
        messageItem.tag = sticker.sortKey;
        messageItem.width = AppState.myUserId;
        messageItem.toId = userId;
        messageItem.thumbnail = sticker.weight == 1 ? "assets://01/" + messageItem.tag
                : "file://" + AppState.authToken + "/" + sticker.weight + "/" + sticker.sortKey;
        messages.add(messageItem);
        if (messages.size() == 1) {
            messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMessageCount);
        }
        //Scroll to the end
        messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageAdapter.setMessages(messages);
        if (messages.size() > 0) {
            noMessagesView.setVisibility(View.GONE);
        } else {
            noMessagesView.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageListView.setSelection(messageListView.getCount());
            }
        }, 200);
        int stickerGroupId = sticker.weight;
        String stickerName = sticker.sortKey;
        // The array order must match the indexes saveStickerTask reads: 1 message, 2 group id, 3
        // sticker name.
        new CallbackTask(ChatGroupActivity2.this).execute(new Object[]{saveStickerTask, messageItem, stickerGroupId, stickerName});
    }

    //Send a text message
    private void sendTextMessage(String text) {
        // The id is taken before the counter skips ahead by the member count, so a message gets
        // the same id it would in sendFile and sendSticker. No membership check is made here;
        // onSend makes it before calling.
        int messageId = ++AppState.lastSyncTime;
        int ownerId = userId;
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentTime = format.format(date);
        IMMessage messageItem = new IMMessage(AppState.myUserId, ownerId, text,
                currentTime, 1, 4);
        messageItem.address = "";
        messageItem.chatType = messageId;
        messageItem.setSendState(1);
        messageItem.duration = 1;
        messageItem.title = DateUtils.formatTime(date);
        messageItem.width = AppState.myUserId;
        messageItem.toId = userId;
        AppState.lastSyncTime += members.size();
        messageItem.fromId = AppState.myUserId;
        messages.add(messageItem);
        messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageAdapter.setMessages(messages);
        messageListView.setSelection(messageListView.getCount());
        // The input is cleared, which fires the watcher in onCreate and restores the voice icon.
        inputEditText.setText("");
        if (messages.size() > 0) {
            noMessagesView.setVisibility(View.GONE);
        } else {
            noMessagesView.setVisibility(View.VISIBLE);
        }
        // saveMessageTask stores the message and sends it; the shown row is the same object, so it
        // gains its database id when that task assigns msgId.
        new CallbackTask(ChatGroupActivity2.this).execute(new Object[]{saveMessageTask, messageItem});
    }

    // Save audio message
    private void saveAudio(IMMessage message) {
        // Used after a voice or resent message is already in the database; the task only links it
        // to the conversation row.
        new CallbackTask(this).execute(new Object[]{saveAudioTask, message});
    }

    /**
     * Nothing is done before a task starts.
     */
    @Override
    public void onStart2() {
    }

    // Background work of each task
    @Override
    @SuppressWarnings("unchecked")
    public void onWork(Object... params) {
        // Receives the execute arguments with the task name first and dispatches on it; results go
        // into fields that onFinish2 reads, and view work is left to onFinish2.
        String task = (String) params[0];
        if (task.equals(updateAllMessageTask)) {
            boolean notify = (Boolean) params[1];
            // The read state and unread counts are always reset; notify decides whether
            // notifications are touched.
            AppState.dbHelper.markChatRead(userId);
            AppState.dbHelper.resetUnreadCounts(userId, 4);
            if (notify) {
                // With an SDK pending intent the summary is reposted only when the cancel flag is
                // set; without one the system notification with id userId is cancelled.
                if (SeldeNiaSdk.getInstance().getPendingIntent() != null) {
                    if (PrefsHelper.getBoolean("com.seldenia.is_notification_cancel")) {
                        NotificationHelper.postMessageSummary(this, null, true, false);
                    }
                } else {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(userId);
                }
            }
        } else if (task.equals(updateMessageTask)) {
            IMMessage message = (IMMessage) params[1];
            AppState.dbHelper.updateMessage(message);
            AppState.dbHelper.resetUnreadCounts(message.fromId, 4);
        } else if (task.equals(getMessageTask)) {
            // authToken doubles as the sticker directory path used by sendSticker, so it is set
            // here before any sticker message is built.
            if (AppState.authToken == null) {
                AppState.authToken = SeldeNiaUtils.getCacheSubDir(this, ".sticker").getAbsolutePath();
            }
            //Get messages
            cachedMessages = AppState.dbHelper.loadChatMessages(userId, 4);
            // Reversed before separators are inserted; new messages are appended at the end of
            // messages elsewhere, so the newest row belongs last.
            Collections.reverse(cachedMessages);
            cachedMessages = SeldeNiaUtils.insertTimeSeparators(cachedMessages, unreadMessageCount);
        } else if (task.equals(getGroupInfoTask)) {
            //Get group information
            group = AppState.daoHelper.getBroadcast(userId);
        } else if (task.equals(getGroupUserTask)) {
            //Get group user list
            members = AppState.daoHelper.getBroadcastContacts(userId);
            // membersById is added to, not rebuilt, so entries from earlier loads stay.
            if (members != null) {
                for (AzContact contact : members) {
                    membersById.put(contact.getState(), contact);
                }
            }
        } else if (task.equals(deleteAllMessageTask)) {
            // Deletes the group's messages and conversation row, then broadcasts
            // DELETE_CONVERSATION with the group id.
            AppState.dbHelper.deleteMessagesBetween(userId);
            AppState.dbHelper.deleteConversations(userId);
            Intent intent = new Intent(NotifyAction.DELETE_CONVERSATION.getKey());
            intent.putExtra("userId", userId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (task.equals(loadStickerTask)) {
            loadStickerList();
        } else if (task.equals(cancelMessageTask)) {
            int messageId = (Integer) params[1];
            int ownerId = (Integer) params[2];
            // The row is read before it is deleted so its time, type and file path survive the
            // delete.
            IMMessage message = AppState.dbHelper.findMessageByMsgAndRecipient(messageId, ownerId);
            AppState.dbHelper.deleteMessage(messageId);
            String messageTime = message.localPath;
            Conversation conversation = AppState.dbHelper.findConversation(ownerId, 4);
            // The conversation is rewritten only when the cancelled message's time string sorts at
            // or after the conversation's last-message time.
            if (messageTime.compareTo(conversation.lastMessage) >= 0) {
                AppState.dbHelper.updateConversation(conversation);
            }
            //Delete local file of image and voice messages
            int messageType = message.msgType;
            // Types 3 and 7, which the previews label photo and voice, also lose their local file.
            if (messageType == 3 || messageType == 7) {
                SeldeNiaUtils.deleteFile(message.thumbnail);
            }
        } else if (task.equals(saveMessageTask)) {
            // Creates or updates the conversation row for the message's toId, inserts the message
            // with that conversation id and sends it to the group through callManager.
            IMMessage message = (IMMessage) params[1];
            Conversation conversation = AppState.dbHelper.findConversation(message.toId, 4);
            int conversationId = 0;
            boolean update = false;
            if (conversation != null) {
                conversationId = conversation.sessionType;
                update = true;
            } else {
                conversation = new Conversation();
            }
            conversation.chatId = message.toId;
            conversation.title = currentUser.getName() + ": " + message.content;
            conversation.lastMessage = message.localPath;
            conversation.position = 1;
            conversation.visibility = 4;
            conversation.state = message.chatType;
            conversation.sendStatus = 1;
            conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
            conversation.avatarUrl = this.fullName;
            conversation.extra = avatar;
            conversation.topFlag = message.duration;
            if (update) {
                AppState.dbHelper.updateConversation(conversation);
            } else {
                conversationId = AppState.dbHelper.insertConversation(conversation);
            }
            message.chatTarget = conversationId;
            message.msgId = AppState.dbHelper.insertMessage(message);
            // Sent only after the insert, so the outgoing message carries its database id.
            AppState.callManager.sendBroadcastMessage(message, group.getGroupId(), 0);
        } else if (task.equals(saveFileTask)) {
            //Save file to database and upload it
            IMMessage message = (IMMessage) params[1];
            // The same conversation upsert as saveMessageTask, keyed by userId, which equals the
            // toId sendFile sets; the preview uses the file label.
            String fileUrl = (String) params[2];
            int fileKind = (Integer) params[3];
            int messageType = (Integer) params[5];
            String desFile = (String) params[6];
            Conversation conversation = AppState.dbHelper.findConversation(userId, 4);
            int conversationId = 0;
            boolean update = false;
            if (conversation != null) {
                conversationId = conversation.sessionType;
                update = true;
            } else {
                conversation = new Conversation();
            }
            conversation.chatId = message.toId;
            conversation.title = (currentUser.getName() + ": " + getString(R.string.seldenia_file_message));
            conversation.lastMessage = message.localPath;
            conversation.position = messageType;
            conversation.visibility = 4;
            conversation.state = message.chatType;
            conversation.sendStatus = 1;
            conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
            conversation.avatarUrl = this.fullName;
            conversation.extra = avatar;
            conversation.topFlag = 1;
            if (update) {
                AppState.dbHelper.updateConversation(conversation);
            } else {
                conversationId = AppState.dbHelper.insertConversation(conversation);
            }
            // The attachment is inserted before the message so its id can go into readState; after
            // the message insert its msgId is written back into the attachment as width, linking
            // both rows.
            int fileSize = (int) (new File(fileUrl).length() / 1024.0);
            MediaItem mediaItem = new MediaItem();
            mediaItem.size = fileSize;
            mediaItem.state = 0;
            mediaItem.path = fileUrl;
            String fileName = "";
            if (fileUrl != null) {
                String[] splits = fileUrl.split("/");
                if (splits != null && splits.length > 0) {
                    fileName = splits[splits.length - 1];
                }
            }
            mediaItem.title = fileName;
            message.readState = AppState.dbHelper.insertAttachment(mediaItem);
            message.chatTarget = conversationId;
            mediaItem.width = message.msgId = AppState.dbHelper.insertMessage(message);
            AppState.dbHelper.updateAttachmentMsg(mediaItem);
            // Path and desFile are put back on the in-memory message after the inserts, and the
            // message is cached by chatType.
            message.thumbnail = fileUrl;
            message.extJson = desFile;
            MessageCache.MessageCacheHolder.getInstance().putMessage(message.chatType, message);
            // A thumbnail upload starts only when desFile is given, as for video; each task is
            // registered under the message's chatType, and the file upload uses the thread pool
            // from API 11 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (desFile != null && desFile.length() > 0) {
                    ThumbUploadTask upload2 = new ThumbUploadTask(message.chatType, fileUrl, message.toId, mediaItem, desFile);
                    upload2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, upload2);
                }
                FileUploadTask upload = new FileUploadTask(message.chatType, fileUrl, message.toId, mediaItem);
                upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, upload);
            } else {
                if (desFile != null && desFile.length() > 0) {
                    ThumbUploadTask upload2 = new ThumbUploadTask(message.chatType, fileUrl, message.toId, mediaItem, desFile);
                    upload2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, upload2);
                }
                FileUploadTask upload = new FileUploadTask(message.chatType, fileUrl, message.toId, mediaItem);
                upload.execute();
                DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, upload);
            }
        } else if (task.equals(saveStickerTask)) {
            // Same conversation upsert with position 9, then the sticker is sent with its group
            // id, name and the group's name.
            IMMessage message = (IMMessage) params[1];
            int stickerGroupId = (Integer) params[2];
            String stickerName = (String) params[3];
            Conversation conversation = AppState.dbHelper.findConversation(userId, 4);
            int conversationId = 0;
            boolean update = false;
            if (conversation != null) {
                conversationId = conversation.sessionType;
                update = true;
            } else {
                conversation = new Conversation();
            }
            conversation.chatId = message.toId;
            conversation.title = (currentUser.getName() + ": " + message.content);
            conversation.lastMessage = message.localPath;
            conversation.position = 9;
            conversation.visibility = 4;
            conversation.state = message.chatType;
            conversation.sendStatus = 1;
            conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
            conversation.avatarUrl = this.fullName;
            conversation.extra = avatar;
            conversation.topFlag = 1;
            if (update) {
                AppState.dbHelper.updateConversation(conversation);
            } else {
                conversationId = AppState.dbHelper.insertConversation(conversation);
            }
            message.chatTarget = conversationId;
            message.msgId = AppState.dbHelper.insertMessage(message);
            AppState.callManager.sendBroadcastSticker(message, stickerGroupId, stickerName, group.getName(), 0, 0);
        } else if (task.equals(saveAudioTask)) {
            // The message already has its database row, so only the conversation row is upserted
            // and the message's conversation link is updated.
            IMMessage message = (IMMessage) params[1];
            Conversation conversation = AppState.dbHelper.findConversation(userId, 4);
            int conversationId = 0;
            boolean update = false;
            if (conversation != null) {
                conversationId = conversation.sessionType;
                update = true;
            } else {
                conversation = new Conversation();
            }
            conversation.chatId = message.toId;
            conversation.title = (currentUser.getName() + ": " + getString(R.string.seldenia_voice_msg));
            conversation.lastMessage = message.localPath;
            conversation.position = 7;
            conversation.visibility = 4;
            conversation.state = message.chatType;
            conversation.sendStatus = 1;
            conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
            conversation.avatarUrl = this.fullName;
            conversation.extra = avatar;
            conversation.topFlag = message.duration;
            if (update) {
                AppState.dbHelper.updateConversation(conversation);
            } else {
                conversationId = AppState.dbHelper.insertConversation(conversation);
            }
            message.chatTarget = conversationId;
            AppState.dbHelper.updateMessageConversation(message);
        }
    }

    // UI work after each task
    @Override
    public void onFinish2(Object[] params) {
        // Gets the same arguments as onWork after it finishes and applies the results to views and
        // broadcasts.
        String task = (String) params[0];
        if (task.equals(updateAllMessageTask)) {
            // Tells the conversation list and the notification code that this chat is read, and
            // passes the new total unread count to the SDK listener if one is set.
            Intent intent = new Intent(NotifyAction.UPDATE_CON_READ.getKey());
            intent.putExtra("userId", userId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            Intent intentNoti = new Intent(NotifyAction.UPDATE_NOTIFY.getKey());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentNoti);
            if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
                SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
            }
        } else if (task.equals(updateMessageTask)) {
        } else if (task.equals(getMessageTask)) {
            boolean forUpdate = (Boolean) params[1];
            refreshMessageList(forUpdate);
        } else if (task.equals(getGroupInfoTask)) {
            if (group != null) {
                // A pending owner id is written to the group and stored before the group's fields
                // are copied.
                if (pendingGroupSetting != -1) {
                    group.setOwnerId(pendingGroupSetting);
                    AppState.daoHelper.updateGroup(group);
                }
                if (group != null) {
                    // userId, fullName and avatar are refreshed from the loaded group; the
                    // description is stored in avatar.
                    userId = group.getGroupId();
                    if (group.getName() != null) {
                        fullName = group.getName();
                        String title = fullName;
                        getSupportActionBar().setTitle(title);
                    }
                    if (group.getDescription() != null) {
                        avatar = group.getDescription();
                    }
                    // Show the chat bar only to group members
                    if (group.isPrivate()) {
                        findViewById(R.id.v_leave_group_help).setVisibility(View.GONE);
                        findViewById(R.id.v_chatbar).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.v_leave_group_help).setVisibility(View.VISIBLE);
                        findViewById(R.id.v_chatbar).setVisibility(View.GONE);
                    }
                }
            }
        } else if (task.equals(getGroupUserTask)) {
            // Example: 3 members give "3 members"; 1 or 0 give the singular form. setSubtitle
            // ignores this while isUpdating is set.
            if (members != null) {
                if (members.size() > 1) {
                    setSubtitle(members.size() + " " + getString(R.string.seldenia_members));
                } else {
                    setSubtitle(members.size() + " " + getString(R.string.seldenia_member));
                }
            }
        } else if (task.equals(loadStickerTask)) {
            // A fresh pager adapter is built from stickerGroups on every sticker load; turning a
            // page highlights the icon at the same index.
            emoticonsAdapter = new EmotionPagerAdapter(this, stickerGroups, this);
            emoticonsPager.setAdapter(emoticonsAdapter);
            emoticonsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    stickerAdapter.select(position);
                    stickerAdapter.notifyDataSetChanged();
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            //Create sticker icons adapter
            stickerAdapter = new StickerColumnAdapter(this, stickerIconUris, this);
            // The strip adapter reads stickerIconUris, whose index i matches pager page i.
            stickerListView.setAdapter(stickerAdapter);
        } else if (task.equals(cancelMessageTask)) {
            // The cancel flow's loading dialog is dismissed once the background delete is done.
            dismissLoadingDialog();
        } else if (task.equals(saveFileTask)) {
            try {
                if (messageAdapter != null) {
                    // The file message now has its database id, so the list is rebound.
                    messageAdapter.setMessages(messages);
                }
            } catch (Exception e) {
            }
        }
    }

    //Long click on a message, type 5 is not selectable
    @Override
    public final void onLongClick2(int position, int value) {
        // Rows with value 5 cannot be selected; any other long press toggles selection.
        if (value != 5) {
            updateSelection(position);
        }
    }

    //Handle sticker selection
    @Override
    public final void onStickerClick(SortKeyItem item) {
        // A tapped sticker is sent at once.
        sendSticker(item);
    }

    // Show the selected sticker group
    @Override
    public final void onItemSelected(int position) {
        // Keeps the pager on the page whose icon was picked.
        emoticonsPager.setCurrentItem(position);
    }

    //Set subtitle for action bar, unless updating
    private void setSubtitle(String status) {
        // Null text, or any text while isUpdating is set, leaves the subtitle unchanged.
        if (status != null && !this.isUpdating) {
            getSupportActionBar().setSubtitle(status);
        }
    }

    //Resend a text message and drop the old one
    @Override
    public final void onResend(IMMessage selectedMessage, int currentItemPosition) {
        // The copy is appended at the end before the old row is deleted, so currentItemPosition
        // still points at the old row.
        sendTextMessage(selectedMessage.content);
        deleteMessage(currentItemPosition, true);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends the stored image path as a new photo message (kind 1, type 3) and deletes the old
     * row on the server and locally.
     */
    @Override
    public final void onOpenFile(IMMessage selectedMessage, int currentItemPosition) {
        sendFile(selectedMessage.thumbnail, selectedMessage.thumbnail, 1, 3, null);
        deleteMessage(currentItemPosition, true);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends the stored path as a file message (kind 8, type 14) named after its last path
     * segment, then deletes the old row.
     */
    @Override
    public final void onPreview(IMMessage selectedMessage, int currentItemPosition) {
        String mediaUrl = selectedMessage.thumbnail;
        String fileName = "";
        if (mediaUrl != null) {
            String[] splits = mediaUrl.split("/");
            if (splits != null && splits.length > 0) {
                fileName = splits[splits.length - 1];
            }
        }
        sendFile(selectedMessage.thumbnail, fileName, 8, 14, null);
        deleteMessage(currentItemPosition, true);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends a voice message: builds a new type 7 message for the same file, stores it and its
     * attachment, starts the upload, shows it, then deletes the old row.
     */
    @Override
    public final void onDownload(IMMessage selectedMessage, int currentItemPosition) {
        if (!group.isPrivate()) {
            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_not_member_of_group));
            return;
        }
        int ownerId = userId;
        String audioUrl = selectedMessage.thumbnail;
        // Example: progress 6.5 gives (6.5 − 1.0) × 1000 = 5500 ms; the new message stores 5500 /
        // 1000 = 5 in progress through integer division. Size is kept in bytes here, not KB.
        int audioDuration = (int) (1000.0 * (selectedMessage.progress - 1.0));
        int audioSize = (int) (new File(audioUrl).length());
        MediaItem mediaItem = new MediaItem();
        mediaItem.size = audioSize;
        mediaItem.state = 0;
        mediaItem.path = audioUrl;
        String fileName = "";
        if (audioUrl != null) {
            String[] splits = audioUrl.split("/");
            if (splits != null && splits.length > 0) {
                fileName = splits[splits.length - 1];
            }
        }
        mediaItem.title = fileName;
        int mediaId = AppState.dbHelper.insertAttachment(mediaItem);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentTime = sdf.format(date);
        IMMessage messageItem = new IMMessage(AppState.myUserId, ownerId, SeldeNiaUtils.formatMinutesSeconds((long) audioDuration),
                currentTime, 7, 4);
        messageItem.chatType = ++AppState.lastSyncTime;
        AppState.lastSyncTime += members.size();
        messageItem.duration = 1;
        messageItem.setSendState(1);
        messageItem.readState = mediaId;
        messageItem.thumbnail = audioUrl;
        messageItem.width = AppState.myUserId;
        messageItem.title = DateUtils.formatTime(date);
        messageItem.progress = (float) (audioDuration / 1000);
        messageItem.retryCount = 2;
        // Same link as saveFileTask: message inserted, its id written into the attachment, the
        // message cached by chatType, then uploaded; here it all runs on the calling thread.
        mediaItem.width = messageItem.msgId = AppState.dbHelper.insertMessage(messageItem);
        AppState.dbHelper.updateAttachmentMsg(mediaItem);
        MessageCache.MessageCacheHolder.getInstance().putMessage(messageItem.chatType, messageItem);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            FileUploadTask task = new FileUploadTask(messageItem.chatType, audioUrl,
                    messageItem.toId, mediaItem);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(messageItem.chatType, task);
        } else {
            FileUploadTask task = new FileUploadTask(messageItem.chatType, audioUrl,
                    messageItem.toId, mediaItem);
            task.execute();
            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(messageItem.chatType, task);
        }
        AppState.isDownloading = true;
        IMMessage message = messageItem;
        // duration was set to 1 above, so the shown message is always the database copy.
        if (message.duration == 1) {
            message = AppState.dbHelper.findMessageById(String.valueOf(message.msgId));
        }
        if (messages != null) {
            messages.add(message);
        }
        if (messages.size() == 1) {
            messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMessageCount);
        }
        if (messageListView != null && messageAdapter != null) {
            messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            messageAdapter.setMessages(messages);
            if (messages.size() > 0) {
                noMessagesView.setVisibility(View.GONE);
            } else {
                noMessagesView.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageListView.setSelection(messageListView.getCount());
                }
            }, 200);
        }
        saveAudio(message);
        // The new row was appended, so the old row's position is unchanged when it is deleted.
        deleteMessageAt(currentItemPosition);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends a sticker rebuilt from the old message's extraType (group id) and tag (name), then
     * deletes the old row.
     */
    @Override
    public final void onRetry(IMMessage selectedMessage, int currentItemPosition) {
        if (!group.isPrivate()) {
            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_not_member_of_group));
            return;
        }
        SortKeyItem item = new SortKeyItem();
        item.weight = selectedMessage.extraType;
        item.sortKey = selectedMessage.tag;
        sendSticker(item);
        deleteMessage(currentItemPosition, true);
        try {
            messageListView.setSelection(messageListView.getCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends a location message built from the old one: localFile and remoteUrl are parsed as
     * doubles, and a non-numeric value throws NumberFormatException before anything changes.
     */
    @Override
    public final void onDelete(IMMessage selectedMessage, int currentItemPosition) {
        if (!group.isPrivate()) {
            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_not_member_of_group));
            return;
        }
        IMMessage messageItem = MessageBuilder.createLocationMessage(
                selectedMessage.toId, Double.parseDouble(selectedMessage.localFile),
                Double.parseDouble(selectedMessage.remoteUrl),
                selectedMessage.mimeType, 4);
        Log.e("2", "" + messageItem.chatType);
        AppState.isDownloading = true;
        if (messages != null) {
            messages.add(messageItem);
        }
        if (messages.size() == 1) {
            messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMessageCount);
        }
        if (messageListView != null && messageAdapter != null) {
            messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            messageAdapter.setMessages(messages);
            if (messages.size() > 0) {
                noMessagesView.setVisibility(View.GONE);
            } else {
                noMessagesView.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageListView.setSelection(messageListView.getCount());
                }
            }, 200);
        }
        AppState.callManager.sendBroadcastLocation(messageItem, group.getName());
        deleteMessageAt(currentItemPosition);
    }

    /**
     * Passes the tapped contact's remark to the SDK's connection-state listener; a missing contact
     * or listener throws, and the exception is logged.
     */
    @Override
    public final void onAvatarClick(int contactId) {
        try {
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(contactId);
            SeldeNiaSdk.getInstance().getConnectionStateListener().onText(contact.getRemark());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Voice message recorded: show and save it
    @Override
    public final void onMessageSent(IMMessage message) {
        // Called by the recorder with a finished voice message; the dim overlay is removed, the
        // message shown and then linked to the conversation.
        dimVoiceView.setVisibility(View.GONE);
        AppState.isDownloading = true;
        if (message != null) {
            if (message.duration == 1) {
                message = AppState.dbHelper.findMessageById(String.valueOf(message.msgId));
            }
            if (messages != null) {
                messages.add(message);
            }
            if (messages.size() == 1) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMessageCount);
            }
            if (messageListView != null && messageAdapter != null) {
                messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                messageAdapter.setMessages(messages);
                if (messages.size() > 0) {
                    noMessagesView.setVisibility(View.GONE);
                } else {
                    noMessagesView.setVisibility(View.VISIBLE);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageListView.setSelection(messageListView.getCount());
                    }
                }, 200);
            }
            saveAudio(message);
        }
    }

    /**
     * The dim overlay height comes from the "chat_top_offset" preference, defaulting to half the
     * screen height, e.g. 960 for a height of 1920.
     */
    @Override
    public final void onRecordStarted() {
        dimVoiceView.setVisibility(View.VISIBLE);
        //Swallow clicks while recording
        dimVoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        int topOffset = AppState.prefs.getInt("chat_top_offset", AppState.screenSize.y / 2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dimVoiceView.getLayoutParams();
        params.height = topOffset;
        dimVoiceView.setLayoutParams(params);
    }

    /**
     * The overlay goes away when a recording is dropped.
     */
    @Override
    public final void onRecordCancelled() {
        dimVoiceView.setVisibility(View.GONE);
    }

    /**
     * Applies the height computed by the layout callback to the message list.
     */
    @Override
    public final void onIndex(int layoutHeight) {
        ViewGroup.LayoutParams params = this.messageListView.getLayoutParams();
        params.height = layoutHeight;
        this.messageListView.setLayoutParams(params);
    }

    // Send button handler
    @Override
    public final void onSend() {
        // With no group loaded yet the send is allowed. Whitespace-only input is cleared and the
        // voice icon restored; empty input only swaps the emoji button image.
        if (group != null && !group.isPrivate()) {
            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_not_member_of_group));
            return;
        }
        String text = inputEditText.getText().toString();
        if (text.length() > 0) {
            String input = text.trim();
            if (input.length() > 0) {
                AppState.isDownloading = true;
                sendTextMessage(input);
                typingTimestamp = 0L;
            } else {
                inputEditText.setText("");
                sendButton.setImageResource(R.drawable.seldenia_ic_voice_chat);
            }
        } else {
            emojiButton.setImageResource(R.drawable.seldenia_emoji_disable);
        }
    }

    //Handle location button
    @Override
    public final void onLocation() {
        // Below API 23 the location screen opens directly; from 23 on, a missing fine-location
        // grant is requested first and onRequestPermissionsResult reopens it.
        if (!group.isPrivate()) {
            SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_not_member_of_group));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissions.size() == 0) {
                Intent intent = new Intent(this, SendLocationActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("chatType", 4);
                startActivityForResult(intent, REQUEST_RESULT_LOCATION);
            } else {
                String[] arr = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    arr[i] = permissions.get(i);
                }
                ActivityCompat.requestPermissions(this, arr, REQUEST_PERMISSION_LOCATION);
            }
        } else {
            Intent intent = new Intent(this, SendLocationActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("chatType", 4);
            startActivityForResult(intent, REQUEST_RESULT_LOCATION);
        }
    }

    //Handle voice button
    @Override
    public final void onVoice() {
        // Needs storage and audio grants on API 23+; when any is missing voiceFragmentPending is
        // set before asking, so the resume after the dialog keeps the keyboard state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissions.size() == 0) {
                if (voiceFragment == null) {
                    voiceFragment = new VoiceRecordFragment(userId, this);
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.v_voice, voiceFragment);
                transaction.commit();
            } else {
                String[] arr = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    arr[i] = permissions.get(i);
                }
                voiceFragmentPending = true;
                ActivityCompat.requestPermissions(this, arr, REQUEST_PERMISSION_VOICE);
            }
        } else {
            if (voiceFragment == null) {
                voiceFragment = new VoiceRecordFragment(userId, this);
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.v_voice, voiceFragment);
            transaction.commit();
        }
    }

    //Handle button draw
    @Override
    public final void onDraw() {
        // The drawing screen needs the storage write grant on API 23+; its result arrives as
        // REQUEST_DRAW_IMAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_DRAW);
            } else {
                Intent intent = new Intent(getBaseContext(), GunDrawActivity.class);
                startActivityForResult(intent, REQUEST_DRAW_IMAGE);
            }
        } else {
            Intent intent = new Intent(getBaseContext(), GunDrawActivity.class);
            startActivityForResult(intent, REQUEST_DRAW_IMAGE);
        }
    }

    //Handle gallery button
    @Override
    public final void onPhoto() {
        // The gallery needs read and write storage grants on API 23+; picked images come back as a
        // list in REQUEST_PICKED_IMAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.size() == 0) {
                Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
                startActivityForResult(intent, REQUEST_PICKED_IMAGE);
            } else {
                String[] arr = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    arr[i] = permissions.get(i);
                }
                ActivityCompat.requestPermissions(this, arr, REQUEST_PERMISSION_SHOW_ALBUM);
            }
        } else {
            Intent intent = new Intent(getBaseContext(), GunGGalleryActivity.class);
            startActivityForResult(intent, REQUEST_PICKED_IMAGE);
        }
    }

    //Handle camera
    @Override
    public final void onCamera() {
        // The output file is chosen and stored in filePath before the camera starts, because the
        // result reads that path; storage and camera grants are needed on API 23+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (permissions.size() == 0) {
                File imagePath = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), (System.currentTimeMillis()) + ".jpg");
                filePath = imagePath.getPath();
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagePath));
                startActivityForResult(captureIntent, REQUEST_CAPTURE_IMAGE);
            } else {
                String[] arr = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    arr[i] = permissions.get(i);
                }
                ActivityCompat.requestPermissions(this, arr, REQUEST_PERMISSION_SHOW_CAMERA);
            }
        } else {
            File imagePath = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), (System.currentTimeMillis()) + ".jpg");
            filePath = imagePath.getPath();
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagePath));
            startActivityForResult(captureIntent, REQUEST_CAPTURE_IMAGE);
        }
    }

    //Handle file selection
    @Override
    public final void onFile() {
        // The file explorer needs read and write storage grants on API 23+; it returns the chosen
        // path under "path".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.size() == 0) {
                Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_PICK_FILE);
            } else {
                String[] arr = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    arr[i] = permissions.get(i);
                }
                ActivityCompat.requestPermissions(this, arr, REQUEST_PERMISSION_SHOW_FILE);
            }
        } else {
            Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_PICK_FILE);
        }
    }

    /**
     * Opens the sticker list screen.
     */
    @Override
    public final void onDownload() {
        Intent intent = new Intent(this, StickerListActivity.class);
        startActivity(intent);
    }

    //Handle button video
    @Override
    public final void onVideo() {
        // The video picker needs storage grants on API 23+; its result is resolved to a file path
        // in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.size() == 0) {
                Intent videoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                videoPickIntent.setType("video/*");
                startActivityForResult(videoPickIntent, REQUEST_PICK_VIDEO);
            } else {
                String[] arr = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    arr[i] = permissions.get(i);
                }
                ActivityCompat.requestPermissions(this, arr, REQUEST_PERMISSION_VIDEO);
            }
        } else {
            Intent videoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            videoPickIntent.setType("video/*");
            startActivityForResult(videoPickIntent, REQUEST_PICK_VIDEO);
        }
    }

    /**
     * Opens the task screen.
     */
    @Override
    public final void onTask() {
        Intent intent = new Intent(this, TaskNewActivity.class);
        startActivity(intent);
    }

    /**
     * Toggles one row and keeps the action mode in step: it starts on the first selected row,
     * finishes when none remain, and otherwise shows the selected count as its title. Normal
     * transcript mode stops the list from jumping while selecting.
     */
    private void updateSelection(int position) {
        messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageAdapter.toggleSelection(position);
        boolean hasCheckedItems = messageAdapter.selectedItems.size() > 0;
        if (hasCheckedItems && actionMode == null) {
            actionMode = startSupportActionMode(new MessageActionCallback());
        } else if (!hasCheckedItems && actionMode != null) {
            actionMode.finish();
        }
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(messageAdapter.selectedItems.size()));
            actionMode.invalidate();
        }
    }

    //Click on a message toggles it while selecting
    @Override
    public final void onItemClick(int position) {
        // Plain taps only matter while selecting.
        if (actionMode != null) {
            updateSelection(position);
        }
    }

    //Drop the unread marker (type 21) once
    private void removeUnreadMarker() {
        // Setting the count to -1 first makes this run once; returning right after the remove ends
        // the loop before the iterator moves on.
        if (unreadMessageCount > 0L) {
            unreadMessageCount = -1L;
            for (IMMessage message : messages) {
                if (message.msgType == 21) {
                    messages.remove(message);
                    return;
                }
            }
        }
    }

    //Insert a received message in id order
    private void addIncomingMessage(IMMessage message) {
        // Ignores a msgId already in the list, otherwise inserts the message in msgId order,
        // rebuilds separators when the date prefix changes, and then scrolls or shows the banner
        // depending on autoScroll. Messages whose fromId equals this user's id raise
        // unreadMessageCount.
        if (message.fromId == AppState.myUserId) {
            unreadMessageCount += 1L;
        }
        boolean exists = false;
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).msgId == message.msgId) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            if (AppState.isSyncing) {
                message.setSendState(1);
            }
            if (messages.size() == 0) {
                messages.add(message);
            } else if (message.msgId > messages.get(messages.size() - 1).msgId) {
                messages.add(message);
            } else {
                int index;
                for (index = messages.size() - 1; index >= 0 && messages.get(index).msgId > message.msgId; index--) {
                }
                // Example: ids [5, 7, 9] and incoming 8: index moves from 2 (9 > 8) to 1 (7 is not
                // > 8), so 8 is inserted at 2, giving [5, 7, 8, 9].
                messages.add(index + 1, message);
            }
            if (messages.size() == 1) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMessageCount);
            }
            if (messages.size() > 0) {
                IMMessage lastMessage = messages.get(messages.size() - 1);
                IMMessage previousMessage = messages.get(messages.size() - 2);
                if (!DateUtils.isSameDatePrefix(lastMessage.localPath, previousMessage.localPath)) {
                    messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMessageCount);
                }
                noMessagesView.setVisibility(View.GONE);
            } else {
                noMessagesView.setVisibility(View.VISIBLE);
            }
            if (autoScroll) {
                if (messageListView != null && messageAdapter != null) {
                    messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    messageAdapter.setMessages(messages);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageListView.setSelection(messageListView.getCount());
                        }
                    }, 200);
                }
            } else {
                messageAdapter.setMessages(messages);
                newMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Context actions for selected rows: copy, delete and cancel, with visibility chosen from the
     * selected row's type and duration state.
     */
    private class MessageActionCallback implements ActionMode.Callback {
        /**
         * Inflates the group chat context menu once per action mode.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.seldenia_menu_context_chatgroup,
                    menu);
            return true;
        }

        /**
         * With several rows selected, only delete stays available. With one, keyAt(0) is its
         * position; in the end delivery is always hidden, cancel is shown only for the user's own
         * message, and copy depends on type and state.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem cancelItem = menu.findItem(R.id.seldenia_menu_cancel);
            MenuItem copyItem = menu.findItem(R.id.seldenia_menu_copy);
            MenuItem deliItem = menu.findItem(R.id.seldenia_menu_delivery);
            SparseBooleanArray selectedItems = messageAdapter.selectedItems;
            if (selectedItems.size() > 1) {
                cancelItem.setVisible(false);
                copyItem.setVisible(false);
                deliItem.setVisible(false);
            } else {
                deliItem.setVisible(true);
                int key = selectedItems.keyAt(0);
                IMMessage message = messages.get(key);
                int messageType = message.msgType;
                int state = message.duration;
                if (messageType == 1 || messageType == 18 || messageType == 3
                        || messageType == 5 || messageType == 7
                        || messageType == 9 || messageType == 14 || messageType == 22) {
                    if (messageType == 1 || messageType == 18) {
                        copyItem.setVisible(true);
                    } else {
                        copyItem.setVisible(false);
                    }
                    cancelItem.setVisible(true);
                    if (state == -1) {
                        cancelItem.setVisible(false);
                    } else if (state == -2) {
                        copyItem.setVisible(false);
                        cancelItem.setVisible(false);
                    } else if (state == -3) {
                        cancelItem.setVisible(false);
                        deliItem.setVisible(false);
                    }
                } else {
                    cancelItem.setVisible(false);
                    if (messageType == 2 || messageType == 19) {
                        if (state == -2) {
                            copyItem.setVisible(false);
                        } else if (state == -3) {
                            cancelItem.setVisible(false);
                            deliItem.setVisible(false);
                        }
                    } else {
                        copyItem.setVisible(false);
                    }
                }
                if ((messageType == 1 || messageType == 18 || messageType == 3
                        || messageType == 5 || messageType == 7
                        || messageType == 9 || messageType == 14 || messageType == 22) && state != -3) {
                    deliItem.setVisible(true);
                } else {
                    deliItem.setVisible(false);
                }
                // The visibility set just above is overridden: delivery is always hidden.
                deliItem.setVisible(false);
                //Only own messages can be canceled
                if (message.fromId == AppState.myUserId) {
                    cancelItem.setVisible(true);
                } else {
                    cancelItem.setVisible(false);
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final SparseBooleanArray selectedItems = messageAdapter.selectedItems;
            // Copy and cancel act on the first selected position; the delete dialog reads all of
            // them.
            final int key = selectedItems.keyAt(0);
            int id = item.getItemId();
            //Copy
            if (id == R.id.seldenia_menu_copy) {
                try {
                    IMMessage message = messages.get(key);
                    if (message != null) {
                        // Below API 11 the older text clipboard is used, otherwise a plain-text
                        // ClipData.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(message.content);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Messenger", message.content);
                            clipboard.setPrimaryClip(clip);
                        }
                        SeldeNiaUtils.showCenteredToast(ChatGroupActivity2.this, (getString(R.string.seldenia_copy)));
                        messageAdapter.clearSelection();
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //Delete
            else if (id == R.id.seldenia_menu_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatGroupActivity2.this);
                // The selection count is taken before the dialog opens, and the adapter's array is
                // read again when OK is pressed; keys are ascending, so the loop deletes from the
                // highest position down and earlier positions are not shifted.
                final int messageSize = selectedItems.size();
                if (messageSize > 1) {
                    builder.setMessage(R.string.seldenia_delete_messages);
                } else {
                    builder.setMessage(R.string.seldenia_delete_message);
                }
                builder.setNegativeButton(R.string.seldenia_cancel, null);
                builder.setPositiveButton(R.string.seldenia_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Reverse delete order to avoid row index shift
                                for (int i = messageSize - 1; i >= 0; i--) {
                                    int selectedKey = selectedItems.keyAt(i);
                                    deleteMessage(selectedKey, true);
                                }
                                messageAdapter.clearSelection();
                                if (actionMode != null) {
                                    actionMode.finish();
                                    actionMode = null;
                                }
                            }
                        }
                );
                builder.create().show();
            }
            //Cancel
            else if (id == R.id.seldenia_menu_cancel) {
                final ConfirmDialog dialog = new ConfirmDialog(ChatGroupActivity2.this);
                dialog.setMessage(getString(R.string.seldenia_cancel_msg_confirm));
                dialog.setNegativeButton(getString(R.string.seldenia_cancel), null);
                dialog.setPositiveButton(getString(R.string.seldenia_ok),
                        new ConfirmDialog.ButtonCallback() {
                            @Override
                            public void onClick() {
                                // The row is read when OK is pressed, at the position chosen when
                                // the menu item was tapped.
                                IMMessage message = messages.get(key);
                                // The recall goes to every recipient of the list.
                                Packet packet = new Packet(ServiceType.CHAT_GROUP_CANCEL_MESSAGE);
                                // The group id is sent both as "group" and as "chatId", with the
                                // message's chatType as its id and the mapped type of kind 4.
                                packet.putValue("group", userId);
                                packet.putValue("msgId", message.chatType);
                                packet.putValue("chatId", userId);
                                packet.putValue("type", ConversationListProcessor.mapLegacyType(4));
                                PacketSenderThread.getInstance().enqueue(packet);
                                // Status -1 is set on the local message and its database row; the
                                // action mode stays open.
                                message.duration = -1;
                                AppState.dbHelper.updateMessage(message);
                                messageAdapter.notifyDataSetChanged();
                                if (!isFinishing()) {
                                    dialog.cancel();
                                }
                            }
                        }
                );
                dialog.show();
            }
            // false is returned for every item, including the three handled here.
            return false;
        }

        /**
         * Runs for every exit from selection, including the finish() calls above, so the selection
         * and actionMode are cleared in one place.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            messageAdapter.clearSelection();
            actionMode = null;
        }
    }
}
