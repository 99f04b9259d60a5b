/*
 * Runs a group chat screen: it loads the group's stored messages on a background CallbackTask,
 * shows them with date separators and an unread marker, and sends text, stickers, photos, files,
 * video, voice and location. Most sends append a local IMMessage to the shared messages list,
 * refresh the adapter, then pass storage and network work to a CallbackTask labelled by its first
 * argument, which onWork runs off the UI thread and onFinish2 completes on it. Local broadcasts
 * registered in onCreate keep the list in step with incoming, delivered, deleted and recalled
 * messages, typing, presence and group changes. groupInfo loads asynchronously and gates the input
 * bar and most sends.
 */
package com.seldenia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.BitmapFactory;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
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
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.MessageBuilder;
import com.seldenia.cache.ThumbUploadTask;
import com.seldenia.cache.MessageCache;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.callback.AttachmentListener;
import com.seldenia.callback.Callbacks;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.database.model.SortKeyItem;
import com.seldenia.extralibs.draw.DrawStorage;
import com.seldenia.extralibs.draw.SavedDrawing;
import com.seldenia.extralibs.gallery.GalleryImage;
import com.seldenia.sephiroth.widget.HListView;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.ApiUrls;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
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
import com.seldenia.view.dialog.OkDialog;
import com.seldenia.voice.VoiceRecordFragment2;
import com.seldenia.voice.VoiceRecordFragment3;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Serves as the listener for the message adapter, the sticker pickers, CallbackTask (onWork and
 * onFinish2), voice recording and attachment choices, so most methods below are entered from those
 * components rather than called from inside this class.
 */
public class ChatGroupActivity extends BaseActivity implements
        MessageAdapter.ItemClickListener, MessageAdapter.MessageActionListener,
        StickerAdapter.StickerClickListener, StickerColumnAdapter.ColumnClickListener,
        TaskCallback, VoiceRecordFragment2.RecordCallback, AttachmentListener,
        Callbacks.IndexListener {

    /**
     * Fields for typing indicator
     */
    static long typingTimeout = 5000L;
    /**
     * typingTimeout is a window in milliseconds: outgoing typing notices go out at most once per
     * 5000 ms, and incoming typing entries are checked for staleness at 80% of it, 4000 ms.
     * typingStartTime holds the time of the last notice sent; onSend resets it to 0 so the first
     * keystroke of the next message sends a notice at once.
     */
    long typingStartTime = 0L;
    private TextView typingView;
    /**
     * Members shown in the typing line; each contact's score is overwritten with the millisecond
     * time its notice arrived, which removeStaleTypingContact compares against.
     */
    List<AzContact> typingContacts = new ArrayList<>();

    /**
     * Each receiver below is created and registered in onCreate and removed in
     * unregisterAllReceivers; all but connectivityReceiver go through LocalBroadcastManager.
     */
    private BroadcastReceiver messageIncomeReceiver;
    private BroadcastReceiver messageSentReceiver;
    private BroadcastReceiver messageGroupDeliverReceiver;
    private BroadcastReceiver doneMakeCallReceiver;
    private BroadcastReceiver doneLoadStickerReceiver;
    private BroadcastReceiver doneDeleteStickerReceiver;
    private BroadcastReceiver cancelMessageReceiver;
    private BroadcastReceiver chatGroupRenameReceiver;
    private BroadcastReceiver presenceReceiver;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver groupTypingReceiver;
    private BroadcastReceiver leaveChatGroupReceiver;
    private BroadcastReceiver deleteMessageReceiver;
    private BroadcastReceiver inviteChatGroupNotifyReceiver;
    private BroadcastReceiver downloadCompleteReceiver;
    private BroadcastReceiver updateInfoReceiver;
    private BroadcastReceiver authenticateReceiver;
    private BroadcastReceiver refreshFavoriteReceiver;
    private BroadcastReceiver updateOnePageMessageReceiver;
    private BroadcastReceiver groupInfoReceiver;
    private BroadcastReceiver joinGroupReceiver;

    /**
     * Labels that onWork and onFinish2 compare with params[0]; callers build their argument arrays
     * with the same literal strings, so a renamed label has to change in both places.
     */
    private final String taskUpdateAllMessage = "update_all_message";
    private final String taskUpdateMessage = "update_message";
    private final String taskGetMessage = "get_message";
    private final String taskGetGroupInfo = "get_group_info";
    private final String taskLoadSticker = "load_sticker";
    private final String taskCancelMessage = "cancel_message";
    private final String taskSaveMsg = "save_msg";
    private final String taskSaveFile = "save_file";
    private final String taskSaveSticker = "save_sticker";
    private final String taskSaveAudio = "save_audio";
    private final String taskGetGroupUser = "get_group_user";

    CusListView messageListView;
    CusEdittextChat inputEditText;
    ImageButton sendButton;

    View connectView, newMessageView;
    TextView noConnectionView;

    View loadingView, noMessagesView;

    /**
     * Created by the first showMessages call; until then, paths that touch it either check for
     * null or expect the first load to have finished.
     */
    MessageAdapter messageAdapter;
    StickerColumnAdapter stickerAdapter;

    MenuItem favoriteMenuItem;
    private MenuItem muteMenuItem;

    private ImageButton emojiButton;

    View attachMoreView;

    /**
     * True while the last row is on screen; onIncomingMessage then scrolls to new rows instead of
     * showing newMessageView.
     */
    boolean autoScroll = true;

    /**
     * Main-thread handler for the 200 ms delayed scrolls, which run after the adapter has redrawn
     * so setSelection sees the new row count.
     */
    final Handler handler = new Handler();

    /**
     * Start as the intent's values and are replaced by the group's name and description when group
     * info loads; the save work writes them into the conversation row as avatarUrl and extra.
     */
    String fullname = "";
    private String avatar = "";

    // List tin nhan de dua len listview
    List<IMMessage> messages = new ArrayList<>();
    /**
     * Filled by the get_message work off the UI thread and copied into messages by showMessages on
     * the UI thread; a load with no rows leaves messages as it was.
     */
    private List<IMMessage> pendingMessages = new ArrayList<>();

    // Sticker groups: the built-in drawable pack first, then the packs stored on the SD card
    private Map<Integer, List<SortKeyItem>> stickerGroups = new HashMap<>();
    /**
     * Tab icons kept in step with stickerGroups: index 0 is the built-in pack, index n the
     * icon.png of the pack stored under key n.
     */
    private List<String> stickerIcons;

    /**
     * Taken from the "mode" extra; 4 hides the favorite item and is passed on to
     * GroupInfoActivity.
     */
    private int chatMode;
    /**
     * Holds the group's id: typing, leave, join and group-info broadcasts compare their "groupId"
     * extra with it, and the get_group_info finish overwrites it with groupInfo.getGroupId().
     */
    int userId;

    private AzContact myContact = null;

    /**
     * -1 means none; a GROUP_INFO broadcast stores its memberStatus here, and the next
     * get_group_info finish writes it into groupInfo with setOwnerId and saves the group.
     */
    private int pendingMemberStatus = -1;

    private int chatSex;

    /**
     * Conversation syncTime read in onCreate; while above zero it is passed to
     * insertTimeSeparators for the unread marker row (type 21), and clearUnreadMarker drops that
     * row and zeroes this value on the first send.
     */
    long unreadMarkerId = 0L;
    /**
     * True while the modified-messages request from onResume is pending; showSubtitle ignores
     * calls meanwhile, and the UPDATE_ONE_PAGE_MESSAGE receiver clears it.
     */
    boolean updatingFlag = false;
    /**
     * The conversation's sessionType, set only on the first resume that requests modified
     * messages; otherwise it stays 0, which is also the receiver's default when its extra is
     * missing.
     */
    int conversationId = 0;

    /**
     * Null until the get_group_info work returns; sendMediaMessage, sendSticker, onLocation and
     * the resend handlers call isPrivate() on it directly and expect it to be loaded.
     */
    ContactGroup groupInfo = null;
    /**
     * Looked up for typing members' names and for the sender named in the conversation summary
     * after a delete; the typing path falls back to ContactCache2.
     */
    Map<Integer, AzContact> contactsById = new HashMap<>();

    private CusRelativeLayout rootView;
    private CusKeyboardWidget keyboardWidget;
    ChatInputController chatInputController;

    private ViewPager emoticonsPager;
    private EmotionPagerAdapter emoticonsAdapter;

    Vibrator vibrator;
    AudioManager audioManager;
    /**
     * Set just before voice permissions are requested so the onResume that follows the permission
     * dialog leaves the keyboard alone once; cleared there.
     */
    private boolean pendingVoicePermission;
    private VoiceRecordFragment3 voiceFragment;
    private View voiceDimView;
    private HListView stickerList;
    /**
     * Path of the latest capture or re-encoded image; saved in instance state so a camera result
     * still finds it after the activity was recreated.
     */
    private String filePath;

    private ImageView backgroundView;

    ActionMode actionMode;

    int pageIndex = 0;
    boolean loadingMore = false;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.seldenia_activity_chat);

        // Get intent extras
        Bundle extras = getIntent().getExtras();
        // Intent extras take priority, except that a saved capture path is kept; otherwise saved
        // state is read only when the intent carries no extras.
        if (extras != null) {
            userId = extras.getInt("userId");
            fullname = extras.getString("fullname");
            chatSex = extras.getInt("sex");
            avatar = extras.getString("avatar");
            filePath = savedInstanceState != null && savedInstanceState.getString("file_path") != null
                    ? savedInstanceState.getString("file_path") : extras.getString("file_path");
            chatMode = extras.getInt("mode");

        } else if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("userId");
            fullname = savedInstanceState.getString("fullname");
            chatSex = savedInstanceState.getInt("sex");
            avatar = savedInstanceState.getString("avatar");
            filePath = savedInstanceState.getString("file_path");
            chatMode = savedInstanceState.getInt("mode");
        }

        // Opening from a notification clears the preference flag that the update_all_message work
        // checks before reposting the notification summary.
        boolean isNotificationDisplay = getIntent().getBooleanExtra("isNotificationDisplay", false);
        if (isNotificationDisplay) {
            PrefsHelper.putBoolean("com.seldenia.is_notification_cancel", false);
        }

        // Own contact; its name prefixes conversation titles for own messages, and UPDATE_INFO
        // reloads it.
        myContact = ContactCache2.SingletonHolder.getInstance()
                .getContactById(AppState.myUserId);

        // ADJUST_RESIZE shrinks the window for the soft keyboard so the input bar stays above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        backgroundView = (ImageView) findViewById(R.id.im_background);

        // Input controls
        emojiButton = (ImageButton) findViewById(R.id.menu_chat_attach_emoji);
        attachMoreView = findViewById(R.id.menu_chat_attach_more);
        inputEditText = (CusEdittextChat) findViewById(R.id.et_chat);
        sendButton = (ImageButton) findViewById(R.id.btn_send);
        rootView = (CusRelativeLayout) findViewById(R.id.root_view);

        // General UI controls
        noConnectionView = (TextView) findViewById(R.id.tv_no_connection);
        connectView = findViewById(R.id.v_connect);
        newMessageView = findViewById(R.id.v_new_msg);

        // Sticker controls
        emoticonsPager = (ViewPager) findViewById(R.id.emoticons_pager);
        stickerList = (HListView) findViewById(R.id.lv_stickers);

        // Loading indicators
        messageListView = (CusListView) findViewById(R.id.lv_message);
        noMessagesView = findViewById(R.id.tv_no_messages);
        loadingView = findViewById(R.id.v_loading);
        ((TextView) findViewById(R.id.tv_loading)).setText(R.string.seldenia_loading);

        typingView = (TextView) findViewById(R.id.v_typing);
        voiceDimView = findViewById(R.id.v_dim_chat_voice);
        keyboardWidget = (CusKeyboardWidget) findViewById(R.id.drawer);

        // A view holds one click listener, so this one is replaced by the anonymous listener set
        // just below.
        newMessageView.setOnClickListener(this);

        // The chat background comes from the theme setting for this chat and is reloaded when
        // BackGroundActivity returns under request 666.
        ImageLoader.getInstance().displayImage(
                SeldeNiaUtils.getThemeBase(userId, 3),
                backgroundView);

        // Hieu ung nhay xuong tin nhan moi
        newMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the row count clamps to the last row, jumping to the newest message.
                messageListView.setSelection(messageListView.getCount());
                newMessageView.setVisibility(View.GONE);
            }
        });

        // Follow the bottom of the list only while the user is looking at it
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Example: first visible 10, 8 visible, 18 total gives 18 >= 18, so autoScroll is
                // true; scrolled up to first visible 5, 13 < 18 makes it false.
                autoScroll = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (autoScroll) {
                    newMessageView.setVisibility(View.GONE);
                }
            }
        };
        // Universal Image Loader's PauseOnScrollListener with both pause flags false keeps image
        // loading running during scrolls and flings while forwarding each event to the listener
        // above.
        messageListView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(com.nostra13.universalimageloader.core.ImageLoader.getInstance(), false, false, listener));

        // Xu ly input controls
        inputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At most one typing notice per typingTimeout, and only once the group is known.
                long now = System.currentTimeMillis();
                // Example with 5000 ms: a keystroke at 12000 after a start of 0 sends; one at
                // 14000, 2000 later, does not; one at 17001, 5001 after the start, sends and moves
                // the start.
                if (now - typingStartTime > typingTimeout) {
                    typingStartTime = now;
                    // Before group info loads, the window still advances but no notice goes out.
                    if (groupInfo != null) {
                        ChatPacketSender.sendGroupTyping(userId);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Whitespace-only text still shows the send icon; onSend trims it and
                // restores the voice icon.
                if (text.length() > 0) {
                    sendButton.setImageResource(R.drawable.seldenia_ic_action_send);
                } else {
                    sendButton.setImageResource(R.drawable.seldenia_ic_voice_chat);
                }
            }
        });

        // Bat su kien hide keyboard
        inputEditText.setOnEditTextImeBackListener(new CusEdittextChat.OnImeBackListener() {

            @Override
            public void onImeBack() {
            }
        });

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        chatInputController = new ChatInputController(this, this.rootView, keyboardWidget, this, this);
        loadStickers();

        IntentFilter messageIncomeIntentFilter = new IntentFilter(NotifyAction.MESSAGE_INCOME.getKey());
        messageIncomeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    IMMessage message = intent.getParcelableExtra("im_message");
                    // Only messages with msgStatus 3 whose fromId or toId equals this chat's id
                    // are taken; broadcasts for other chats fall through silently.
                    if (message != null && message.msgStatus == 3
                            && (message.fromId == userId || message.toId == userId)) {
                        // A member's message read on screen is reported seen at once.
                        if (message.fromId == userId) {
                            ChatPacketSender.sendSeenMessage(userId, message.chatType, 3, message.width);
                        }
                        // onIncomingMessage skips a message whose msgId is already listed, so a
                        // repeated broadcast adds nothing.
                        onIncomingMessage(message);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(messageIncomeReceiver,
                messageIncomeIntentFilter);

        IntentFilter messageSentIntentFilter = new IntentFilter();
        messageSentIntentFilter.addAction(NotifyAction.MESSAGE_SENT.getKey());
        messageSentReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int userId = intent.getIntExtra("userId", 0);
                    IMMessage message = intent.getParcelableExtra("message");
                    // No message means the sender only reports a change, so the whole list is read
                    // again without forcing a scroll.
                    if (message == null) {
                        loadMessages(false);
                    } else {
                        if (ChatGroupActivity.this.userId != userId)
                            return;

                        // chatType carries the local counter value a send stamped on the row;
                        // searching from the newest end finds a just-sent row quickly, and only
                        // the first match is replaced.
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            if (messages.get(i).chatType == message.chatType) {
                                messages.set(i, message);
                                break;
                            }
                        }
                        // setMessages hands the adapter the list again so the replaced row redraws
                        // with its new state.
                        messageAdapter.setMessages(messages);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(messageSentReceiver,
                messageSentIntentFilter);

        IntentFilter messageDeliverIntentFilter = new IntentFilter(
                NotifyAction.MESSAGE_GROUP_DELIVER.getKey());
        messageGroupDeliverReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    IMMessage message = intent.getParcelableExtra("message");
                    if (message != null) {
                        // Unlike the sent receiver, no chat-id filter applies here: any row whose
                        // chatType matches is replaced.
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            IMMessage m = messages.get(i);
                            if (m.chatType == message.chatType) {
                                messages.set(i, message);
                                break;
                            }
                        }

                        messageAdapter.setMessages(messages);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(messageGroupDeliverReceiver,
                messageDeliverIntentFilter);

        IntentFilter doneMakeCallIntentFilter = new IntentFilter(
                NotifyAction.DONE_MAKE_CALL.getKey());
        doneMakeCallReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    IMMessage message = intent.getParcelableExtra("message");
                    if (message != null) {
                        // insertSentMessage keeps the list ordered by msgId and ignores a msgId
                        // already present.
                        insertSentMessage(message);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(doneMakeCallReceiver,
                doneMakeCallIntentFilter);

        // Load stickers
        IntentFilter doneMessageIntentFilter = new IntentFilter(NotifyAction.DONE_LOAD_STICKER
                .getKey());
        doneLoadStickerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Rebuilds both sticker adapters from a fresh background scan once a pack
                    // download finishes.
                    loadStickers();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(doneLoadStickerReceiver,
                doneMessageIntentFilter);

        // Delete stickers
        IntentFilter doneDeleteIntentFilter = new IntentFilter(NotifyAction.DONE_DELETE_STICKER
                .getKey());
        doneDeleteStickerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Deleted packs disappear the same way: the full sticker scan runs again.
                    loadStickers();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(doneDeleteStickerReceiver,
                doneDeleteIntentFilter);

        // cancel message
        IntentFilter cancelMessageFilter = new IntentFilter(NotifyAction.CANCEL_MESSAGE.getKey());
        cancelMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int userId = intent.getIntExtra("userId", 0);
                    if (ChatGroupActivity.this.userId != userId)
                        return;

                    // Reloads from the database, where the recalled row is already gone, and
                    // scrolls to the end.
                    loadMessages(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelMessageReceiver,
                cancelMessageFilter);

        // Edit group name or add group image
        IntentFilter chatGroupRenameIntentFilter = new IntentFilter(
                NotifyAction.CHAT_GROUP_RENAME.getKey());
        chatGroupRenameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the message list is reloaded; the title comes from groupInfo in the
                // get_group_info finish.
                loadMessages(true);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(chatGroupRenameReceiver,
                chatGroupRenameIntentFilter);

        // Thong tin presence
        IntentFilter presenceIntentFilter = new IntentFilter(NotifyAction.PRESENCE
                .getKey());
        presenceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A missing extra counts as 1, the connected case.
                    int presence = intent.getIntExtra("presence", 1);
                    if (presence == 1) {
                        noConnectionView.setVisibility(View.GONE);
                        connectView.setVisibility(View.VISIBLE);
                    } else {
                        connectView.setVisibility(View.GONE);
                        noConnectionView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver,
                presenceIntentFilter);

        // Kiem tra ket noi Internet
        IntentFilter connectivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A system broadcast, so this receiver is registered on the context rather
                    // than through LocalBroadcastManager; no active network, or one that is not
                    // connected, shows the banner.
                    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        noConnectionView.setVisibility(View.GONE);
                    } else {
                        noConnectionView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        try {
            // Registration failures are swallowed; the matching unregister is also wrapped in a
            // try.
            registerReceiver(connectivityReceiver, connectivityIntentFilter);
        } catch (Exception ex) {
        }

        // Thong tin Group_Typing
        IntentFilter groupTypingFilter = new IntentFilter(NotifyAction.GROUP_TYPING.getKey());
        groupTypingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int userId = intent.getIntExtra("userId", 0);
                    // userId here is the typing member and groupId the group; notices for other
                    // groups return early.
                    int threadNumber = intent.getIntExtra("groupId", -1);
                    if (ChatGroupActivity.this.userId != threadNumber)
                        return;

                    // A GROUP_TYPING notice means the member is typing (operation 1).
                    int operation = intent.getIntExtra("operation", 1);
                    if (operation == 1) {
                        // contactsById is tried first, then the process-wide ContactCache2; an
                        // unknown sender is skipped but the indicator still refreshes.
                        AzContact contact = contactsById.get(userId);
                        if (contact == null)
                            contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);

                        // A member already listed keeps its first stamp, so repeat notices do not
                        // extend its display; updateTypingIndicator still schedules another stale
                        // check.
                        if (contact != null && !typingContacts.contains(contact)) {
                            // The score keeps the time typing was seen, for the stale check.
                            contact.setScore((double) System.currentTimeMillis());
                            typingContacts.add(contact);
                        }
                        updateTypingIndicator();

                    } else {
                        // Any other operation removes the member, matched by getState() against
                        // the sender id.
                        removeTypingContact(userId);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(groupTypingReceiver,
                groupTypingFilter);

        // Sign out khoi group
        IntentFilter leaveChatGroupIntentFilter = new IntentFilter(NotifyAction.LEAVE_CHAT_GROUP.getKey());
        leaveChatGroupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int threadId = intent.getIntExtra("groupId", 0);
                    if (ChatGroupActivity.this.userId == threadId) {
                        // Runs the back-press exit path; if recording or the keyboard drawer is
                        // open, only that is handled and the screen stays.
                        onBackPressed();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(leaveChatGroupReceiver,
                leaveChatGroupIntentFilter);

        // Xoa tin nhan
        IntentFilter deleteMessageIntentFilter = new IntentFilter(
                NotifyAction.DELETE_MESSAGE.getKey());
        deleteMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int msgId = intent.getIntExtra("msgId", -1);
                    boolean sendDelete = intent.getBooleanExtra("sendDelete", true);
                    // The delete is matched by msgId, searching from the newest row; sendDelete is
                    // false when it already came from the server.
                    if (msgId != -1) {
                        int i = messages.size() - 1;
                        while (i >= 0) {
                            IMMessage currentMessage = messages.get(i);
                            if (currentMessage.chatType == msgId) {
                                // deleteMessage receives the row index and the sendDelete flag
                                // unchanged.
                                deleteMessage(i, sendDelete);
                                break;
                            }
                            i--;
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteMessageReceiver,
                deleteMessageIntentFilter);

        // Moi group chat
        IntentFilter inviteChatGroupNotifyIntentFilter = new IntentFilter(
                NotifyAction.INVITE_CHAT_GROUP_NOTIFY.getKey());
        inviteChatGroupNotifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteChatGroupNotifyReceiver,
                inviteChatGroupNotifyIntentFilter);

        IntentFilter downloadCompleteFilter = new IntentFilter(NotifyAction.DOWNLOAD_COMPLETE
                .getKey());
        downloadCompleteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // downloaded defaults to 0 and replaces retryCount on the row with matching
                    // chatType; the adapter is refreshed even when nothing matched.
                    int msgId = intent.getIntExtra("msgId", -1);
                    int downloaded = intent.getIntExtra("downloaded", 0);

                    for (int i = messages.size() - 1; i >= 0; i--) {
                        IMMessage m = messages.get(i);
                        if (m.chatType == msgId) {
                            m.retryCount = downloaded;
                            break;
                        }
                    }

                    messageAdapter.setMessages(messages);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadCompleteReceiver,
                downloadCompleteFilter);

        // Cap nhat thong tin ca nhan
        IntentFilter updateInfoIntentFilter = new IntentFilter(NotifyAction.UPDATE_INFO
                .getKey());
        updateInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Reloads the own contact so rows drawn from it pick up the changed details on
                    // the next redraw.
                    myContact = ContactCache2.SingletonHolder.getInstance().getContactById(
                            AppState.myUserId);
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver,
                updateInfoIntentFilter);

        // authenticate response
        IntentFilter authenticateIntentFilter = new IntentFilter(NotifyAction.AUTHENDICATE
                .getKey());
        authenticateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(authenticateReceiver,
                authenticateIntentFilter);

        // Refresh favorite
        IntentFilter refreshFavoriteFilter = new IntentFilter(NotifyAction.REFESH_FAVORITE
                .getKey());
        refreshFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Closes the loading dialog the favorite toggle opened and rebuilds the menu,
                    // so onPrepareOptionsMenu re-reads the badge and flips the title.
                    dismissLoadingDialog();
                    invalidateOptionsMenu();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshFavoriteReceiver,
                refreshFavoriteFilter);

        // Update trang tin nhan
        updateOnePageMessageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int threadId = intent.getIntExtra("conversationId", 0);
                    if (conversationId != threadId) {
                        return;
                    }

                    // updatingFlag is cleared before updateMemberCount, otherwise showSubtitle
                    // would drop the member count; the read marks and reload then pick up the
                    // synced page.
                    updatingFlag = false;
                    markAllMessagesRead(true);
                    loadMessages(true);
                    updateMemberCount();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(updateOnePageMessageReceiver,
                new IntentFilter(NotifyAction.UPDATE_ONE_PAGE_MESSAGE.getKey()));

        // Receive group Info
        groupInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int threadId = intent.getIntExtra("groupId", 0);
                    if (userId == threadId) {
                        int currentStatus = intent.getIntExtra("memberStatus", -1);
                        // -1 means the broadcast carried no status, leaving any earlier pending
                        // value in place.
                        if (currentStatus != -1) {
                            pendingMemberStatus = currentStatus;
                        }
                        requestGroupInfo();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(groupInfoReceiver,
                new IntentFilter(NotifyAction.GROUP_INFO.getKey()));

        // Join group
        joinGroupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int threadId = intent.getIntExtra("groupId", 0);
                if (userId == threadId) {
                    // Closes the loading dialog the join button opened; reloading group info swaps
                    // the join prompt for the input bar.
                    dismissLoadingDialog();
                    requestGroupInfo();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(joinGroupReceiver,
                new IntentFilter(NotifyAction.JOIN_GROUP.getKey()));

        Conversation conversation = AppState.dbHelper.findConversation(userId, 3);
        // The marker position is the stored conversation's syncTime; with no stored conversation
        // it stays 0.
        if (conversation != null && unreadMarkerId == 0L) {
            unreadMarkerId = conversation.syncTime;
        }

        // Load messages
        loadMessages(false);
    }

    // ***************************************** Option Menu
    // *****************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.seldenia_menu_activity_chatgroup, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // MULTIPLY tints the overflow icon with the theme's icon color.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(ThemeConfig
                .getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);

        MenuItem menuItem = menu.findItem(R.id.seldenia_menu_more);
        MenuItem backgroundItem = menu.findItem(R.id.seldenia_menu_background);
        muteMenuItem = menu.findItem(R.id.seldenia_mute_notification);
        favoriteMenuItem = menu.findItem(R.id.seldenia_menu_favorite);
        MenuItem infoMenuItem = menu.findItem(R.id.seldenia_menu_info);

        // Each optional item shows only when the theme's extra list contains its number: 7 for
        // background, 9 for favorite, 8 for mute.
        backgroundItem.setVisible(SeldeNiaUtils.contains2(
                ThemeConfig.getInstance(this).getExtraColorsList(), 7));
        favoriteMenuItem.setVisible(SeldeNiaUtils.contains2(
                ThemeConfig.getInstance(this).getExtraColorsList(), 9));
        muteMenuItem.setVisible(SeldeNiaUtils.contains2(
                ThemeConfig.getInstance(this).getExtraColorsList(), 8));
        infoMenuItem.setVisible(true);

        // The info item is always visible here, so this expression is always true and the overflow
        // item stays.
        menuItem.setVisible(favoriteMenuItem.isVisible()
                || muteMenuItem.isVisible() || backgroundItem.isVisible() || infoMenuItem.isVisible());

        Drawable drawable = menuItem.getIcon();
        drawable.setColorFilter(filter);

        if (muteMenuItem.isVisible()) {
            // A value of 1 is read as muted, so the title offers unmuting; any other value offers
            // muting.
            int notificationMute = SeldeNiaUtils.getNotificationMute(userId, 3);
            if (notificationMute == 1) {
                muteMenuItem.setTitle(R.string.seldenia_unmute_notification);

            } else {
                muteMenuItem.setTitle(R.string.seldenia_mute_notification);
            }
        }

        // Visitor mode cannot favorite the chat
        if (chatMode == 4) {
            favoriteMenuItem.setVisible(false);
        }

        // hide or show favorite
        if (favoriteMenuItem.isVisible()) {
            try {
                Conversation conversation = AppState.dbHelper.findConversation(userId, 3);
                // Badge 1 means the chat is already a favorite; a missing conversation throws
                // inside the try and leaves the title as it was.
                if (conversation.badge == 1) {
                    favoriteMenuItem.setTitle(R.string.seldenia_remove_favorite_chat);

                } else {
                    favoriteMenuItem.setTitle(R.string.seldenia_add_favorite_chat);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.seldenia_mute_notification) {
            // Flips the stored flag between 1 and 0 and updates the title right away, without
            // rebuilding the menu.
            int notificationMute = SeldeNiaUtils.getNotificationMute(userId, 3);
            if (notificationMute == 1) {
                SeldeNiaUtils.setNotificationMute(userId, 3, 0);
                muteMenuItem.setTitle(R.string.seldenia_mute_notification);

            } else {
                SeldeNiaUtils.setNotificationMute(userId, 3, 1);
                muteMenuItem.setTitle(R.string.seldenia_unmute_notification);
            }

        } else if (itemId == R.id.seldenia_menu_background) {
            Intent intent = new Intent(getBaseContext(), BackGroundActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("chatType", 3);
            // Request 666 brings the result back to onActivityResult, which reloads the
            // background.
            startActivityForResult(intent, 666);

        } else if (itemId == android.R.id.home) {
            if (voiceFragment != null && voiceFragment.isRecording()) {
                voiceFragment.confirmCancel();

            } else {
                if (AppState.isDownloading) {
                    // Send paths in this class set AppState.isDownloading; when set, the
                    // conversation list is told to refresh before leaving, then the flag is
                    // cleared.
                    BroadcastSender.broadcastConversationUpdated(userId, 3);
                }

                SeldeNiaUtils.hideKeyboard((FragmentActivity) this);
                Intent limitMessageBroadcast = new Intent(NotifyAction.UPDATE_NOTIFY.getKey());
                LocalBroadcastManager.getInstance(this).sendBroadcast(limitMessageBroadcast);

                AppState.isDownloading = false;
                // Receivers go before finish; the later onDestroy call repeats this harmlessly,
                // since LocalBroadcastManager ignores unknown receivers and the context
                // unregister's exception is caught.
                unregisterAllReceivers();

                if (SeldeNiaSdk.getInstance().getContactListener() != null) {
                    SeldeNiaSdk.getInstance().getContactListener().onActivity(this);
                }

                finish();
            }

        } else if (itemId == R.id.seldenia_menu_info) {
            Intent intent = new Intent(this, GroupInfoActivity.class);
            intent.putExtra("userId", userId);
            if (chatMode == 4) {
                intent.putExtra("mode", 4);
            }
            startActivity(intent);

        } else if (itemId == R.id.seldenia_menu_favorite) {
            try {
                Conversation conversation = AppState.dbHelper.findConversation(userId, 3);
                if (conversation.badge == 1) {
                    ChatPacketSender.editFavoriteConversation(userId, 2, 3);

                } else {
                    ChatPacketSender.editFavoriteConversation(userId, 1, 3);
                }

                showLoading(R.string.seldenia_loading);

            } catch (Exception ex) {
                ex.printStackTrace();
                SeldeNiaUtils.showCenteredToast(this,
                        getString(R.string.seldenia_favorite_fail));

            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {

        // granted ends true only when every result is granted; an empty array, as from an
        // interrupted request, leaves it false. Example: {GRANTED, DENIED} stops at the second
        // entry with false.
        boolean granted = false;

        // Check if request is granted or not
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                } else {
                    granted = true;
                }
            }
        }

        // Request codes pair with the attachment handlers: 1 camera, 2 gallery, 3 file, 4 voice, 5
        // draw, 6 location; each case repeats what its handler does when permission is already
        // held.
        switch (requestCode) {

            case 1: // Takephoto

                if (granted) {
                    File file = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"),
                            System.currentTimeMillis() + ".jpg");
                    // filePath must be set before the camera starts, because case 2 of
                    // onActivityResult reads the photo from it.
                    filePath = file.getPath();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    startActivityForResult(intent, 2);
                }
                break;

            case 2: // Choose Picture
                if (granted) {
                    startActivityForResult(new Intent(getBaseContext(), GunGGalleryActivity.class), 1);
                }
                break;

            case 3: // Choose file
                if (granted) {
                    Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
                    intent.setType("*/*");
                    startActivityForResult(intent, 9);
                }
                break;

            case 4: // Voice recorder
                if (granted) {
                    // One recorder fragment is kept and reused, so its state survives reopening.
                    if (voiceFragment == null) {
                        voiceFragment = new VoiceRecordFragment3(userId, this);
                    }
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.v_voice, voiceFragment);
                    ft.commit();
                }
                break;

            // Open Draw Editor
            case 5:
                if (granted) {
                    startActivityForResult(new Intent(getBaseContext(), GunDrawActivity.class), 3);

                }
                break;

            // Open Location Picker
            case 6:
                if (granted) {
                    Intent intent = new Intent(this, SendLocationActivity.class);
                    intent.putExtra("userId", userId);
                    intent.putExtra("chatType", 3);
                    startActivityForResult(intent, 4);
                }
                break;

            default:
                break;
        }
    }

    // ************************************ LifeCycle
    // **************************************************************

    @Override
    public void onResume() {
        super.onResume();

        // The "3_" plus id key in AppState.idByName marks that modified messages were already
        // requested for this chat in this process; the first resume requests them, later ones mark
        // messages seen and read.
        if (!AppState.idByName.containsKey("3_" + userId)) {
            Conversation con = AppState.dbHelper
                    .findConversation(userId, 3);
            if (con != null) {
                conversationId = con.sessionType;
                long last = con.version;
                int chatType = con.visibility;
                // Asks for messages changed since the stored version; the UPDATE_ONE_PAGE_MESSAGE
                // receiver handles the answer.
                ChatPacketSender.listModifiedMessages(con.chatId, chatType, last);
                AppState.idByName.put("3_" + userId, userId);

                // The subtitle is written before updatingFlag turns true, since showSubtitle
                // ignores calls while it is set.
                showSubtitle(getString(R.string.seldenia_updating));
                updatingFlag = true;
            }

        } else {
            markMessagesSeen();
            markAllMessagesRead(true);

        }

        if (AppState.hasNewFeeds) {
            // AppState.hasNewFeeds requests one sticker rescan and is cleared.
            loadStickers();
            AppState.hasNewFeeds = false;
        }

        if (!pendingVoicePermission) {
            // Unless returning from a voice permission dialog, the keyboard is hidden and the
            // input controller decides whether to show it again.
            SeldeNiaUtils.hideKeyboard(this);
            chatInputController.showKeyboardIfNeeded();

        } else {
            pendingVoicePermission = false;
        }

        // Start loading group info.
        requestGroupInfo();

        // Request update group member
        requestGroupUsers();

        // Mark this group chat as the one on screen
        AppState.isSyncing = true;
        // onPause resets these three, so they describe this chat only while the screen is in
        // front; onIncomingMessage reads isSyncing.
        AppState.pendingMessages = userId;
        AppState.pendingFiles = 3;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.voiceFragment != null) {
            VoiceRecordFragment3 voiceFragment = this.voiceFragment;
            // State 1 is ended through toggleRecording; state 3 moves to 2, with the play icon and
            // time text updated, the timer stopped and the shared media player released.
            if (voiceFragment.state == 1) {
                voiceFragment.toggleRecording();
            } else if (voiceFragment.state == 3) {
                // Pause playing
                voiceFragment.state = 2;
                voiceFragment.playButton.setImageResource(R.drawable.seldenia_play_icon);

                // Update timer
                voiceFragment.timeText
                        .setText(SeldeNiaUtils.formatMinutesSeconds((long) voiceFragment.elapsedMillis));

                // Cancel any existing timer.
                if (voiceFragment.timer != null) {
                    // cancel stops future runs and purge drops them from the timer's queue.
                    voiceFragment.timer.cancel();
                    voiceFragment.timer.purge();
                }

                VoiceRecordFragment3.pausePlayback();
                try {
                    // The shared player is released and nulled so nothing later reuses a released
                    // instance.
                    if (AppState.mediaPlayer != null) {
                        AppState.mediaPlayer.stop();
                        AppState.mediaPlayer.release();
                        AppState.mediaPlayer = null;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        AppState.isSyncing = false;
        AppState.pendingMessages = 0;
        AppState.pendingFiles = 0;

        VoicePlayer.resetVoiceState();
        VoicePlayer.resetCurrentVoice();
        if (messageAdapter != null) {
            // All voice players are released only once the adapter exists, that is after messages
            // have been shown.
            VoicePlayer.releaseAll();
        }
        // false marks rows read without touching notifications.
        markAllMessagesRead(false);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the superclass tears the activity down.
        unregisterAllReceivers();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only userId is replaced; fullname, avatar, chatMode and unreadMarkerId keep their
            // values from the previous chat until group info arrives.
            userId = extras.getInt("userId");
        }

        // Start loading group info.
        requestGroupInfo();

        loadMessages(false);
    }

    @Override
    public void onBackPressed() {

        // Recording takes priority, then the open drawer; only the third branch leaves the screen.
        if (voiceFragment != null && voiceFragment.isRecording()) {
            voiceFragment.confirmCancel();

        } else if (keyboardWidget.isOpen) {
            keyboardWidget.closeDrawer();

        } else {
            if (AppState.isDownloading) {
                BroadcastSender.broadcastConversationUpdated(userId, 3);
            }

            SeldeNiaUtils.hideKeyboard((FragmentActivity) this);

            Intent limitMessageBroadcast = new Intent(NotifyAction.UPDATE_NOTIFY.getKey());
            LocalBroadcastManager.getInstance(this).sendBroadcast(limitMessageBroadcast);

            AppState.isDownloading = false;

            unregisterAllReceivers();

            if (SeldeNiaSdk.getInstance().getContactListener() != null) {
                SeldeNiaSdk.getInstance().getContactListener().onActivity(this);
            }

            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back in onCreate when the intent carries no extras; file_path is read back in
        // either case.
        savedInstanceState.putInt("userId", userId);
        savedInstanceState.putString("fullname", fullname);
        savedInstanceState.putInt("sex", chatSex);
        savedInstanceState.putString("avatar", avatar);
        savedInstanceState.putString("file_path", filePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results go to the else branch, which handles only the draw editor's cancel.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: // Choose picture

                    try {
                        List<GalleryImage> pickedList = new ArrayList<>();
                        // The gallery returns a list; each image is re-encoded and sent as its own
                        // message.
                        pickedList = (List<GalleryImage>) data.getSerializableExtra("listImageSelected");
                        for (GalleryImage file : pickedList) {
                            String fileUrl = file.getPath();
                            String fileName = file.getName();
                            // Each image is decoded upright, written as a JPEG at quality 70 into
                            // a fresh cache file and sent under its original name; filePath ends
                            // on the last one.
                            Bitmap realImage = BitmapUtils.loadRotatedBitmap(fileUrl);

                            File output = new File(SeldeNiaUtils.getCacheSubDir(
                                    this, "picture"),
                                    System.currentTimeMillis() + ".jpg");
                            filePath = output.getPath();

                            // Save real image in file local then retrieve real bitmap from file
                            FileOutputStream fOut = new FileOutputStream(output);
                            realImage.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                            fOut.flush();
                            fOut.close();

                            new StringBuilder("File: ").append(filePath).append("-").append(fileName);
                            // Body type 1 with content type 3 is the photo pairing, the same one
                            // used for camera, drawing and path-picked images.
                            sendMediaMessage(filePath, fileName, 1, 3, null);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;

                case 2: // Take photo

                    try {
                        // The capture is rewritten in place: decoded upright and saved back to the
                        // same path as JPEG at quality 70.
                        Bitmap realImage = BitmapUtils.loadRotatedBitmap(filePath);
                        FileOutputStream fOut = new FileOutputStream(filePath);
                        realImage.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                        fOut.flush();
                        fOut.close();

                        String pictureName = "";
                        if (filePath != null) {
                            // The name is the last path segment: "/cache/picture/123.jpg" gives
                            // "123.jpg".
                            String[] separated = filePath.split("/");
                            if (separated != null && separated.length > 0) {
                                pictureName = separated[separated.length - 1];
                            }
                        }

                        new StringBuilder("File: ").append(filePath).append("-").append(pictureName);
                        sendMediaMessage(filePath, pictureName, 1, 3, null);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;

                case 3: { // Draw editor

                    SavedDrawing dwPulledImage = new SavedDrawing();
                    dwPulledImage = (SavedDrawing) data.getSerializableExtra("image");
                    // The draw editor returns the saved drawing's path and name, which are sent as
                    // a photo.
                    sendMediaMessage(dwPulledImage.filePath, dwPulledImage.fileName, 1, 3, null);

                    break;
                }

                case 4: { // Sendlocation
                    // The location message arrives ready-made in the picker's result; it is listed
                    // and then sent with the group name through the call manager, without a
                    // CallbackTask.
                    AppState.isDownloading = true;
                    IMMessage chosenLocation = data.getParcelableExtra("message");
                    if (messages != null) {
                        messages.add(chosenLocation);
                    }

                    // Bo marker (new message) neu co & them marker (ngay thang) neu can
                    clearUnreadMarker();

                    // Separators are added here only when the list was empty before; later day
                    // changes are not checked on this path.
                    if (messages.size() == 1) {
                        messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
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
                        }, 200L);
                    }

                    AppState.callManager.sendGroupLocation(chosenLocation, groupInfo.getName());
                    break;
                }

                case 5: { // Send audio
                    AppState.isDownloading = true;
                    IMMessage audioMessage = data.getParcelableExtra("message");
                    if (audioMessage != null) {

                        // A message with duration 1 is re-read from the database by msgId so the
                        // list holds the stored copy.
                        if (audioMessage.duration == 1) {
                            audioMessage = AppState.dbHelper.findMessageById(String
                                    .valueOf(audioMessage.msgId));
                        }

                        if (messages != null) {
                            messages.add(audioMessage);
                        }

                        if (messages.size() == 1) {
                            messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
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
                            }, 200L);
                        }

                        // save_audio updates the conversation row and links the message to it.
                        saveAudioMessage(audioMessage);
                    }

                    break;
                }

                // Send file
                case 9:
                    if (resultCode == RESULT_OK) {
                        try {
                            String filePath = data.getStringExtra("path");
                            // Example: "/sdcard/Download/report.pdf" gives "report.pdf"; body 8
                            // with content 14 sends it as a file.
                            String fileID = filePath.substring(filePath.lastIndexOf("/") + 1);
                            sendMediaMessage(filePath, fileID, 8, 14, null);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;

                // Send image picked by path
                case 10:
                    if (resultCode == RESULT_OK) {
                        String imagePath = data.getStringExtra("path");
                        try {
                            Bitmap realImage = BitmapUtils.loadRotatedBitmap(imagePath);
                            File output = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"),
                                    System.currentTimeMillis() + ".jpg");
                            filePath = output.getPath();
                            FileOutputStream fOut = new FileOutputStream(output);
                            realImage.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                            fOut.flush();
                            fOut.close();
                        } catch (Exception ex) {
                            Toast.makeText(this, getString(R.string.seldenia_invalid_file_format),
                                    Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                            // break inside the catch leaves the switch, so after a failed decode
                            // or write only the toast appears and nothing is sent.
                            break;
                        }

                        String pictureName = "";
                        if (filePath != null) {
                            String[] separated = filePath.split("/");
                            if (separated != null && separated.length > 0) {
                                pictureName = separated[separated.length - 1];
                            }
                        }

                        new StringBuilder("File: ").append(filePath).append("-").append(pictureName);
                        sendMediaMessage(filePath, pictureName, 1, 3, null);
                    }
                    break;

                // Select video
                case 11:
                    try {
                        Uri selectedVideo = data.getData();
                        selectedVideo.getPath();
                        String[] videoProjection = {MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATA,};
                        CursorLoader videoLoader = new CursorLoader(this, selectedVideo, videoProjection,
                                null, null, null);
                        // loadInBackground is called directly, so the MediaStore query runs on the
                        // UI thread; the DATA column gives the video's file path.
                        Cursor videoCursor = videoLoader.loadInBackground();
                        int pathcolum_index = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        videoCursor.moveToFirst();
                        String realPath = videoCursor.getString(pathcolum_index);
                        String fileID = realPath.substring(realPath.lastIndexOf("/") + 1);

                        Log.e("path", realPath + "--" + fileID);

                        // Send Preview
                        Bitmap previewImage = ThumbnailUtils.createVideoThumbnail(realPath,
                                MediaStore.Images.Thumbnails.MINI_KIND);

                        File output = new File(SeldeNiaUtils.getCacheSubDir(
                                this, "picture"),
                                System.currentTimeMillis() + ".png");
                        filePath = output.getPath();

                        FileOutputStream fOut = new FileOutputStream(output);
                        // The preview is written as PNG, which is lossless, so the quality
                        // argument has no effect.
                        previewImage.compress(Bitmap.CompressFormat.PNG, 70, fOut);

                        // The real video path, its name and the preview path go to save_file,
                        // which starts the preview upload before the video's.
                        sendMediaMessage(realPath, fileID, 9, 22, filePath);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case 666:
                    ImageLoader.getInstance().displayImage(
                            SeldeNiaUtils.getThemeBase(userId, 3),
                            backgroundView);
                    break;

                default:
                    break;
            }

        } else {
            // On cancel, only the draw editor's result removes its drawing's file.
            if (requestCode == 3) {
                SeldeNiaUtils.deleteImageFile(this, DrawStorage.savedFile.getPath());
            }
        }
    }

    @Override
    public final void onSend() {
        // Sending is allowed while group info is still loading (null) or when isPrivate() is true;
        // otherwise a not-member toast shows.
        if (groupInfo == null || this.groupInfo.isPrivate()) {
            String text = inputEditText.getText().toString();
            if (text.length() > 0) {
                // Example: "  hi " trims to "hi" and is sent; "   " trims to empty, so the field
                // is cleared and the voice icon returns.
                text = text.trim();
                if (text.length() > 0) {
                    AppState.isDownloading = true;
                    onThemeSelected(text);
                    // Zeroing restarts the typing throttle so the next keystroke sends a notice.
                    typingStartTime = 0L;

                } else {
                    inputEditText.setText("");
                    sendButton.setImageResource(R.drawable.seldenia_ic_voice_chat);
                }

            } else {
                // An empty field only changes the emoji button's image.
                emojiButton.setImageResource(R.drawable.seldenia_emoji_disable);
            }

        } else {
            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                    getString(R.string.seldenia_not_member_of_group));
        }
    }

    /**
     * Send photo, file and video
     *
     * @param filePath
     * @param fileName
     * @param messageBodyType
     * @param contentType
     * @param previewPath
     */
    private void sendMediaMessage(String filePath, String fileName, int messageBodyType,
            int contentType, String previewPath) {
        // Media goes out only when isPrivate() is true, so groupInfo must already be loaded.
        if (groupInfo.isPrivate()) {
            AppState.isDownloading = true;
            // lastSyncTime is bumped and stamped into chatType, the id that later broadcasts match
            // rows on.
            AppState.lastSyncTime++;

            Date nowDate = new Date();
            String currentDate = new SimpleDateFormat("yyyyMMddHHmmss").format(nowDate);
            // Only photos get the photo label as content; files and videos get their name below,
            // other types an empty string.
            String data = contentType == 3 ? getString(R.string.seldenia_photo_message) : "";

            IMMessage message = new IMMessage(AppState.myUserId, userId, data, currentDate, contentType, 3);
            message.chatType = AppState.lastSyncTime;
            message.duration = 6;

            message.setSendState(1);
            message.thumbnail = filePath;
            message.title = DateUtils.formatTime(nowDate);
            message.width = AppState.myUserId;
            message.retryCount = 2;
            message.expireTime = nowDate.getTime();

            if (contentType == 3) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds reads the size without pixels; a 1280x960 photo stores "1280"
                // in localFile and "960" in remoteUrl, and an undecodable file gives "-1" for
                // both.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                message.localFile = "" + options.outWidth;
                message.remoteUrl = "" + options.outHeight;
            }

            // Cau hinh param neu co anh thumbnail
            if (previewPath != null && previewPath.length() > 0) {
                message.extJson = previewPath;

            } else {
                message.extJson = "";
            }

            File sentFile = new File(filePath);
            // Size in whole kilobytes, truncated: 2560 bytes is 2.5 and is stored as 2; a missing
            // file gives 0.
            message.offset = (int) (sentFile.length() / 1024.0);

            // File and video messages show their file name
            if (contentType == 14 || contentType == 22) {
                message.content = fileName;
            }

            if (messages != null) {
                messages.add(message);
            }

            // Bo marker (new message) neu co & them marker (ngay thang) neu can
            clearUnreadMarker();
            if (messages.size() == 1) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
            }

            if (messageListView != null && messageAdapter != null) {
                // ALWAYS_SCROLL keeps the list at the bottom as the new row arrives.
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
                }, 200L);
            }

            // Order matters: onWork reads the message at [1], path at [2], content type at [5] and
            // preview path at [6].
            Object[] arg = {"save_file", message, filePath, messageBodyType, fileName, contentType,
                    previewPath};

            CallbackTask task = new CallbackTask(this);
            task.execute(arg);
        } else {
            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                    getString(R.string.seldenia_not_member_of_group));
        }
    }

    /**
     * Must mirror every registration in onCreate. Called from the back and home exit paths and
     * from onDestroy.
     */
    private void unregisterAllReceivers() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageIncomeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageSentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageGroupDeliverReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneMakeCallReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneLoadStickerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneDeleteStickerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatGroupRenameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
        try {
            unregisterReceiver(connectivityReceiver);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupTypingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveChatGroupReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteChatGroupNotifyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authenticateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshFavoriteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateOnePageMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(joinGroupReceiver);

    }

    /**
     * Delete message
     */
    private void deleteMessageAt(int position) {
        // Always reports the delete to the server.
        deleteMessage(position, true);
    }

    /**
     * Delete message at position
     *
     * @param position
     * @param sendDeleteNotify - whether the deletion is also sent to the server
     */
    private void deleteMessage(int position, boolean sendDeleteNotify) {
        IMMessage message = messages.get(position);

        if (sendDeleteNotify) {
            // The server delete is keyed by the row's chatType and width.
            ChatPacketSender.deleteCloudMessage(userId, message.chatType, 3, message.width);
        }

        // Get the id
        int type = message.msgType;
        int peerId;
        // For these types the peer is toId, for all others fromId; that id finds or deletes the
        // conversation row below. Example: type 2 uses fromId.
        if (type != 1 && type != 18 && type != 3 && type != 5 && type != 9 && type != 7 && type != 14 && type != 22) {
            peerId = message.fromId;
        } else {
            peerId = message.toId;
        }
        int messageId = message.msgId;

        // Type 0 rows are date headers
        if (message.msgType != 0) {
            AppState.dbHelper.deleteMessage(messageId);
            messages.remove(position);
            // Removes a header left with nothing under it. Example: [H, A, H, B] deleting A at 1
            // gives [H, H, B]; position 1 is below 2 and both neighbours are headers, so the first
            // goes, leaving [H, B].
            if (position > 0 && position < messages.size() - 1
                    && messages.get(position - 1).msgType == 0 && messages.get(position).msgType == 0) {
                messages.remove(position - 1);
            }

            // Remove media item
            int mediaId = message.readState;
            if (mediaId > 0) {
                AppState.dbHelper.deleteAttachment(mediaId);
            }
        }

        if (messages.size() > 0) {
            // Trailing header rows are dropped so the last row is a real message to summarise.
            for (int i = messages.size() - 1; i >= 0 && messages.get(i).msgType == 0; i--) {
                messages.remove(i);
            }

            if (messages.size() > 0) {
                IMMessage preMessage = messages.get(messages.size() - 1);
                String messageContent;
                // Builds the conversation preview: text-like types keep their content, others a
                // fixed label, unknown types an empty string.
                switch (preMessage.msgType) {
                    case 1:
                    case 2:
                    case 18:
                    case 19:
                        messageContent = preMessage.content;
                        break;

                    case 3:
                    case 4:
                    case 11:
                        messageContent = getString(R.string.seldenia_photo_message);
                        break;

                    case 5:
                    case 6:
                        messageContent = preMessage.content;
                        break;

                    case 7:
                    case 8:
                    case 12:
                        messageContent = getString(R.string.seldenia_voice_msg);
                        break;

                    case 9:
                    case 10:
                        messageContent = getString(R.string.seldenia_emotion);
                        break;

                    case 14:
                    case 15:
                        messageContent = preMessage.content;
                        break;

                    default:
                        messageContent = "";
                        break;
                }

                int messageStatus;
                if (preMessage.fromId == AppState.myUserId) {
                    // Own messages get the own name as prefix and status 1; others get the sender
                    // found by width in contactsById, if known, and status 2.
                    messageContent = myContact.getName() + ": " + messageContent;
                    messageStatus = 1;

                } else {
                    int chosenId = preMessage.width;
                    AzContact from = contactsById.get(chosenId);
                    if (from != null && from.getName() != null) {
                        messageContent = from.getName() + ": " + messageContent;
                    }
                    messageStatus = 2;
                }

                Conversation con = AppState.dbHelper.findConversation(peerId, 3);
                if (con != null) {
                    con.title = messageContent;
                    con.topFlag = preMessage.duration;
                    con.lastMessage = preMessage.localPath;
                    con.position = preMessage.msgType;
                    con.visibility = 3;
                    con.state = preMessage.msgId;
                    con.sendStatus = messageStatus;
                    con.draft = SeldeNiaUtils.formatMessageDate(preMessage.localPath, this);
                    con.avatarUrl = fullname;
                    con.extra = avatar;

                    AppState.dbHelper.updateConversation(con);
                }

            } else {
                // With no real message left, the conversation row is removed.
                AppState.dbHelper.deleteConversations(peerId);
            }

            // NORMAL mode scrolls on a data change only if the last row is already visible, so a
            // delete does not jump the list.
            messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            messageAdapter.setMessages(messages);
        }

        // Sent whether or not a row was removed.
        BroadcastSender.broadcastConversationDeleted(userId, 3);
    }

    /**
     * Update read message with asyn task.
     */
    private void markAllMessagesRead(boolean toggle) {
        // true also updates notifications in the work.
        Object[] args = {"update_all_message", toggle};
        CallbackTask updateMessageTask = new CallbackTask(this);
        updateMessageTask.execute(args);
    }

    final void markMessagesSeen() {
        List messagesUnread = AppState.dbHelper.loadUnreadMessages(userId);
        SeldeNiaUtils.getInitials("+++++++++++++++++++seenMessage: messagesUnreadSize=" + messagesUnread.size());
        if (messagesUnread.size() > 0) {
            // Sends the unread rows together with the first row's expireTime.
            ChatPacketSender.sendSeenMessages(messagesUnread, userId,
                    ((IMMessage) messagesUnread.get(0)).expireTime, 3);
        }
    }

    /**
     * Load all messages with asyn task
     *
     * @param scroll
     */
    private void loadMessages(boolean scroll) {

        Object[] args = {"get_message", scroll};
        CallbackTask task = new CallbackTask(this);
        task.execute(args);
    }

    private void showMessages(boolean scroll) {

        if (pendingMessages != null && pendingMessages.size() > 0) {
            // A new ArrayList, so later edits to messages leave pendingMessages untouched.
            messages = new ArrayList<>(pendingMessages);
        }

        // Set/update messages into listview
        if (this.messageAdapter == null) {
            // The first call builds the adapter and jumps to the last row; later calls only swap
            // the data.
            this.messageAdapter = new MessageAdapter(this, messages);
            messageListView.setAdapter(this.messageAdapter);
            messageListView.setSelection(messageListView.getCount());

        } else {
            this.messageAdapter.setMessages(messages);
        }

        messageListView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        if (messages.size() > 0) {
            // Scroll to the unread marker (type 21) if there is one
            if (unreadMarkerId > 0L) {
                // With a marker present, the list scrolls to the first type 21 row and the scroll
                // flag is ignored. Example: a marker at index 14 gives setSelection(14) after 200
                // ms.
                for (IMMessage message : messages) {
                    if (message.msgType == 21) {
                        final int position = messages.indexOf(message);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageListView.setSelection(position);
                            }
                        }, 200L);
                        break;
                    }
                }

            } else if (scroll) {
                messageListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageListView.setSelection(messageListView.getCount());
                    }
                }, 200L);
            }

            noMessagesView.setVisibility(View.GONE);
        } else {
            noMessagesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update membercount
     */
    final void updateMemberCount() {
        if (groupInfo != null) {
            // Example: 5 gives "5 members", 1 gives "1 member", 0 or less an empty subtitle;
            // nothing changes while groupInfo is null.
            if (groupInfo.getCachedCount() > 1) {
                showSubtitle(groupInfo.getCachedCount() + " "
                        + getString(R.string.seldenia_members));

            } else if (groupInfo.getCachedCount() == 1) {
                showSubtitle(groupInfo.getCachedCount() + " "
                        + getString(R.string.seldenia_member));

            } else {
                showSubtitle("");
            }
        }
    }

    /**
     * Load group info with asyn task
     */
    final void requestGroupInfo() {

        Object[] args = {"get_group_info"};
        CallbackTask task = new CallbackTask(this);
        // The background work assigns groupInfo; onFinish2 applies it to the UI.
        task.execute(args); // Async execute method
    }

    /**
     * Load group member
     */
    final void requestGroupUsers() {

        Object[] args = {"get_group_user"};
        CallbackTask task = new CallbackTask(this);
        // No background step exists for this label; the finish updates the member count from the
        // current groupInfo.
        task.execute(args); // Async execute method
    }

    // Load sticker with asyn task
    final void loadStickers() {
        Object[] args = {"load_sticker"};
        CallbackTask task = new CallbackTask(this);
        // Rebuilds stickerGroups and stickerIcons off the UI thread; the finish swaps in new
        // adapters.
        task.execute(args);
    }

    // Send sticker
    private void sendSticker(SortKeyItem sticker) {
        // Same membership gate as for media.
        if (groupInfo.isPrivate()) {
            AppState.isDownloading = true;

            Date nowDate = new Date();
            String currentDate = new SimpleDateFormat("yyyyMMddHHmmss").format(nowDate);

            IMMessage message = new IMMessage(AppState.myUserId, userId,
                    getString(R.string.seldenia_emotion), currentDate, 9, 3);
            // Pre-incrementing stamps the new counter value, as the media path does in two steps.
            message.chatType = ++AppState.lastSyncTime;
            message.duration = 1;
            message.setSendState(1);
            message.title = DateUtils.formatTime(nowDate);
            message.extraType = sticker.weight;
            message.tag = sticker.sortKey;
            message.width = AppState.myUserId;
            message.expireTime = nowDate.getTime();

            // Pack 1 is bundled in the assets
            if (sticker.weight == 1) {
                message.thumbnail = "assets://01/" + message.tag;
            } else {
                message.thumbnail = "file://" + AppState.authToken + "/" + sticker.weight
                        + "/" + sticker.sortKey;
            }

            messages.add(message);

            clearUnreadMarker();

            if (messages.size() == 1) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
            }

            messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            messageAdapter.setMessages(messages);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageListView.setSelection(messageListView.getCount());
                }
            }, 200L);

            int stickerPack = sticker.weight;
            String stickerName = sticker.sortKey;
            // onWork reads the message at [1], the pack at [2] and the name at [3].
            Object[] arg = {"save_sticker", message, stickerPack, stickerName};

            CallbackTask task = new CallbackTask(this);
            task.execute(arg);
        } else {
            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                    getString(R.string.seldenia_not_member_of_group));
        }
    }

    private void onThemeSelected(String messageText) {
        // Same counter as the other sends, so each message gets a new chatType.
        int currentId = ++AppState.lastSyncTime;
        int targetId = this.userId;
        Date nowDate = new Date();
        String currentDate = new SimpleDateFormat("yyyyMMddHHmmss").format(nowDate);

        IMMessage message = new IMMessage(AppState.myUserId, targetId, messageText, currentDate, 1, 3);
        message.address = "";
        message.chatType = currentId;
        message.setSendState(1);
        message.duration = 1;
        message.title = DateUtils.formatTime(nowDate);
        message.width = AppState.myUserId;
        message.expireTime = nowDate.getTime();

        message.fromId = AppState.myUserId;
        messages.add(message);

        // Bo marker (new message) neu co & them marker (ngay thang) neu can
        clearUnreadMarker();

        if (messages.size() == 1) {
            messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
        }

        if (messages.size() > 0) {
            IMMessage lastMessage = messages.get(messages.size() - 1);
            IMMessage preMessage = messages.get(messages.size() - 2);
            String lastMessageDate = lastMessage.localPath;
            String preMessageDate = preMessage.localPath;

            // When the new row's date prefix differs from the previous row's, separators are
            // rebuilt so a new-day header appears.
            if (!DateUtils.isSameDatePrefix(lastMessageDate, preMessageDate)) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
            }
        }
        messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messageAdapter.setMessages(messages);
        messageListView.setSelection(messageListView.getCount());
        // Clearing the field fires afterTextChanged, which restores the voice icon.
        inputEditText.setText("");
        if (messages.size() > 0) {
            noMessagesView.setVisibility(View.GONE);
        } else {
            noMessagesView.setVisibility(View.VISIBLE);
        }

        // The save_msg work stores the conversation and message, then sends the text.
        Object[] arg = {"save_msg", message};
        CallbackTask task = new CallbackTask(this);
        task.execute(arg);
    }

    private void saveAudioMessage(IMMessage audioMessage) {
        // Unlike text, save_audio does not send; it updates the conversation and the message's
        // link to it.
        Object[] arg = {"save_audio", audioMessage};
        CallbackTask task = new CallbackTask(this);
        task.execute(arg);
    }

    private void cancelMessage(int messageId, int groupId) {
        // The recall goes to every member; the local copy is removed by the task below.
        Packet packet = new Packet(ServiceType.CHAT_GROUP_CANCEL_MESSAGE);
        packet.putValue("group", groupId);
        packet.putValue("msgId", messageId);
        packet.putValue("chatId", groupId);
        // The type is the value 3 mapped through ConversationListProcessor.mapLegacyType.
        packet.putValue("type", ConversationListProcessor.mapLegacyType(3));
        // The packet is queued before the local removal starts.
        PacketSenderThread.getInstance().enqueue(packet);
        Object[] arg = {"cancel_message", messageId, groupId};
        CallbackTask task = new CallbackTask(this);
        task.execute(arg);
    }

    // **************************************************************
    // ***************************** Task
    // **************************************************************

    @Override
    public void onStart2() {
    }

    @Override
    public void onWork(Object... params) {
        // Runs off the UI thread
        int isUpdateFlag = 0;
        // Every label reaches this method; the matching branch runs, and onFinish2 later receives
        // the same params.
        String location = (String) params[0];

        if (location.equals("update_all_message")) {
            boolean toggle = (Boolean) params[1];
            // Marks this chat read and zeroes its unread counts in the database.
            AppState.dbHelper.markChatRead(userId);
            AppState.dbHelper.resetUnreadCounts(userId, 3);

            if (toggle) {
                // With an SDK pending intent set, the summary notification is reposted only while
                // the notification-cancel preference is true; without one, the notification whose
                // id is this chat's id is cancelled.
                if (SeldeNiaSdk.getInstance().getPendingIntent() != null) {
                    if (PrefsHelper.getBoolean("com.seldenia.is_notification_cancel")) {
                        // Cap nhat notification
                        NotificationHelper.postMessageSummary(this, null, true, false);
                    }
                } else {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(userId);
                }
            }

        } else if (location.equals("update_message")) {
            IMMessage message = (IMMessage) params[1];
            AppState.dbHelper.updateMessage(message);
            AppState.dbHelper.resetUnreadCounts(message.fromId, 3);

        } else if (location.equals("get_message")) {
            if (AppState.authToken == null) {
                // Sticker paths are later built on authToken, so it defaults to the sticker cache
                // directory.
                AppState.authToken = SeldeNiaUtils.getCacheSubDir(
                        this, ".sticker").getAbsolutePath();
            }

            // Rows are reversed, then date separators and the unread marker are inserted relative
            // to unreadMarkerId.
            pendingMessages = AppState.dbHelper.loadChatMessages(userId, 3);
            Collections.reverse(pendingMessages);
            pendingMessages = SeldeNiaUtils.insertTimeSeparators(pendingMessages, unreadMarkerId);

        } else if (location.equals("get_group_info")) {
            // Assigned on the worker thread and read by onFinish2 on the UI thread.
            groupInfo = AppState.daoHelper.getGroup(userId);

        } else if (location.equals("get_group_user")) {
            // Nothing to load in the background; the member count is shown on finish

        } else if (location.equals("load_sticker")) {
            // Fresh collections are built each time and replace the fields wholesale.
            stickerGroups = new HashMap<>();
            stickerIcons = new ArrayList<>();
            stickerIcons.add("drawable://" + R.drawable.seldenia_st_07);

            List<SortKeyItem> itemsDrawableRes = new ArrayList<>();
            for (int i = 1; i <= ApiUrls.Stickers.STICKER_RES_IDS.length; i++) {
                SortKeyItem item = new SortKeyItem();
                item.weight = 1;

                // Names are zero-padded to three digits: 7 gives "007.png", 12 gives "012.png";
                // from 100 on the extra 0 makes "0100.png".
                if (i < 10) {
                    item.sortKey = "00" + i + ".png";
                } else {
                    item.sortKey = "0" + i + ".png";
                }

                item.sortKey = item.sortKey;
                // letter holds the drawable URI of the bundled resource id for display; sortKey is
                // the name that is sent.
                item.letter = "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[i - 1];
                itemsDrawableRes.add(item);
            }

            // Key 0 is the built-in pack, matching the first icon.
            stickerGroups.put(0, itemsDrawableRes);

            // Get stickers from SD
            File[] listFolders = SeldeNiaUtils.getCacheSubDir(this, ".sticker").listFiles();
            if (listFolders != null && listFolders.length > 0) {
                int countStickers = 0;
                for (File folder : listFolders) {
                    // Folder "01" is skipped; the built-in items already carry pack id 1.
                    if (folder.isDirectory() && folder.getName() != null
                            && !folder.getName().equals("01")) {
                        String[] stickerNames = folder.list();
                        int packId;
                        try {
                            // Non-numeric folder names are skipped; the number becomes each
                            // sticker's pack id.
                            packId = Integer.parseInt(folder.getName());

                        } catch (Exception e) {
                            continue;
                        }
                        if (stickerNames != null && stickerNames.length > 0) {
                            // Keys count only folders with files, in listing order, matching the
                            // icon index; a folder holding only icon.png still takes a key with an
                            // empty list.
                            countStickers++;
                            stickerIcons.add("file://"
                                    + folder.getAbsolutePath() + "/icon.png");
                            List<SortKeyItem> sources = new ArrayList<>();
                            for (int j = 0; j < stickerNames.length; j++) {
                                String stickerName = stickerNames[j];
                                // icon.png is the tab icon, not a sticker; only other .png files
                                // become items. Example: folder "03" with icon.png, 002.png and
                                // 001.png yields pack 3 with 001.png then 002.png.
                                if (!stickerName.equals("icon.png") && stickerName.endsWith(".png")) {
                                    SortKeyItem item = new SortKeyItem();
                                    item.weight = packId;
                                    item.sortKey = stickerName;
                                    item.sortKey = stickerName;
                                    item.letter = "file://" + folder.getAbsolutePath() + "/" + item.sortKey;
                                    sources.add(item);

                                    // Sorting after each add gives the same final order as sorting
                                    // once after the loop.
                                    Collections.sort(sources);
                                }
                            }

                            stickerGroups.put(countStickers, sources);
                        }
                    }
                }

            }

        } else if (location.equals("cancel_message")) {

            // params[1] holds the message id and params[2] the group id, as cancelMessage passes
            // them.
            int chatId = (Integer) params[1];
            int chatMode = (Integer) params[2];

            IMMessage message = AppState.dbHelper.findMessageByMsgAndRecipient(chatId, chatMode);

            //Remove from messages
            AppState.dbHelper.deleteMessagesByMsg(chatMode, chatId);
            String messageDate = message.localPath;
            Conversation conversation = AppState.dbHelper.findConversation(chatMode, 3);
            // When the recalled message's date is at or after the conversation's last message,
            // compared as strings, the conversation row is removed.
            if (messageDate.compareTo(conversation.lastMessage) >= 0) {
                AppState.dbHelper.deleteConversations(conversation.chatId);
            }

            int msgType = message.msgType;
            // For types 3 and 7 the cached file at the thumbnail path is deleted too.
            if (msgType == 3 || msgType == 7) {
                //Remove cached file
                SeldeNiaUtils.deleteFile(message.thumbnail);
            }

            BroadcastSender.broadcastConversationUpdated(userId, 3);

        } else if (location.equals("save_msg")) {

            IMMessage message = (IMMessage) params[1];

            boolean isUpdate;
            Conversation con = AppState.dbHelper.findConversation(message.toId, 3);
            if (con != null) {
                // An existing conversation's sessionType becomes the message's chatTarget; a new
                // one takes the id insertConversation returns.
                isUpdateFlag = con.sessionType;
                isUpdate = true;
            } else {
                con = new Conversation();
                isUpdate = false;
            }

            con.chatId = message.toId;
            con.title = myContact.getName() + ": " + message.content;
            con.lastMessage = message.localPath;
            con.position = 1;
            con.visibility = 3;
            con.state = message.chatType;
            con.sendStatus = 1;
            con.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
            con.avatarUrl = fullname;
            con.extra = avatar;
            con.topFlag = message.duration;

            if (isUpdate) {
                // Update into Database
                AppState.dbHelper.updateConversation(con);

            } else {
                // Insert into Database (new message)
                isUpdateFlag = AppState.dbHelper.insertConversation(con);
            }

            // The conversation id is set before the insert so the stored message links to it.
            message.chatTarget = isUpdateFlag;

            // Insert message into db
            message.msgId = AppState.dbHelper.insertMessage(message);

            // Send message
            ContactGroup group = groupInfo;
            // Sends with the group's name, or with fullname while group info is not loaded.
            AppState.callManager.sendGroupText(message, group != null ? group.getName() : fullname);

        } else if (location.equals("save_file")) {
            //  Get params
            IMMessage message = (IMMessage) params[1];
            String filePath = (String) params[2];
            int contentType = (Integer) params[5];
            String previewPath = (String) params[6];
            int convId;

            // Looked up by this chat's id; chatId is then set from message.toId, the same id since
            // sendMediaMessage built the message with userId.
            Conversation con = AppState.dbHelper.findConversation(userId, 3);
            boolean isUpdate;
            if (con != null) { // Check neu thread nay da ton tai hay chua?
                convId = con.sessionType;
                isUpdate = true;
            } else {
                con = new Conversation();
                convId = 0;
                isUpdate = false;
            }

            con.chatId = message.toId;
            con.title = myContact.getName() + ": " + getString(R.string.seldenia_file_message);
            con.lastMessage = message.localPath;
            con.position = contentType;
            con.visibility = 3;
            con.state = message.chatType;
            con.sendStatus = 1;
            con.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
            con.avatarUrl = fullname;
            con.extra = avatar;
            con.topFlag = 1;

            if (isUpdate) {
                // Update into Database
                AppState.dbHelper.updateConversation(con);

            } else {
                // Insert into Database (new message)
                convId = AppState.dbHelper.insertConversation(con);
            }

            // Calculate length of file
            int fileLength = (int) (new File(filePath).length() / 1024.0);

            // Update info medias
            MediaItem media = new MediaItem();
            // Whole kilobytes, truncated, as in sendMediaMessage.
            media.size = fileLength;
            media.state = 0;
            media.path = filePath;

            String fileNames = "";
            if (filePath != null) {
                String[] eachWord = filePath.split("/");
                if (eachWord != null && eachWord.length > 0)
                    fileNames = eachWord[eachWord.length - 1];
            }
            media.title = fileNames;
            // The attachment is inserted first so its id can sit in readState; the message id then
            // goes back into the attachment, linking the two both ways.
            message.readState = AppState.dbHelper.insertAttachment(media);

            message.chatTarget = convId;
            media.width = message.msgId = AppState.dbHelper.insertMessage(message);
            AppState.dbHelper.updateAttachmentMsg(media);

            //Cache message
            message.thumbnail = filePath;
            message.extJson = previewPath;
            // Cached by chatType so the upload tasks can find the message.
            MessageCache.MessageCacheHolder.getInstance().putMessage(message.chatType, message);

            // Upload the preview first if there is one, then the file itself
            if (Build.VERSION.SDK_INT >= 11) {

                if (previewPath != null && previewPath.length() > 0) {
                    ThumbUploadTask thumbTask = new ThumbUploadTask(message.chatType, filePath, message.toId, media, previewPath);
                    thumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    // Registered by chatType so the running upload can be found later.
                    DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, thumbTask);
                }

                FileUploadTask task = new FileUploadTask(message.chatType, filePath, message.toId, media);
                // From API 11 AsyncTask.execute runs tasks one at a time, so executeOnExecutor
                // with the thread pool lets the preview and file uploads run in parallel; on older
                // releases execute already uses a pool.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, task);

            } else {
                if (previewPath != null && previewPath.length() > 0) {
                    ThumbUploadTask thumbTask = new ThumbUploadTask(message.chatType, filePath, message.toId, media, previewPath);
                    thumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, thumbTask);
                }

                FileUploadTask task = new FileUploadTask(message.chatType, filePath, message.toId, media);
                task.execute(new Void[0]);
                DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, task);
            }

        } else if (location.equals("save_sticker")) {
            //get params
            IMMessage message = (IMMessage) params[1];
            int stickerPack = (Integer) params[2];
            String stickerName = (String) params[3];

            int convId;
            Conversation con = AppState.dbHelper.findConversation(userId, 3);

            if (con != null) {
                convId = con.sessionType;
                // isUpdateFlag 1 marks an existing conversation to update; 0 inserts a new one.
                isUpdateFlag = 1;
            } else {
                con = new Conversation();
                convId = 0;
            }

            con.chatId = message.toId;
            con.title = myContact.getName() + ": " + message.content;
            con.lastMessage = message.localPath;
            con.position = 9;
            con.visibility = 3;
            con.state = message.chatType;
            con.sendStatus = 1;
            con.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
            con.avatarUrl = fullname;
            con.extra = avatar;
            con.topFlag = 1;

            if (isUpdateFlag != 0) {
                AppState.dbHelper.updateConversation(con);

            } else {
                convId = AppState.dbHelper.insertConversation(con);
            }

            message.chatTarget = convId;
            // The conversation id is set before the insert, and the returned id becomes msgId.
            message.msgId = AppState.dbHelper.insertMessage(message);

            // Send message
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds only, as in the photo path; a file that cannot be decoded leaves both sizes
            // -1.
            BitmapFactory.decodeFile(AppState.authToken + "/" + stickerPack
                    + "/" + stickerName, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            // Sends pack, name and size with the group name; groupInfo must be loaded.
            AppState.callManager.sendGroupSticker(message, stickerPack, stickerName,
                    groupInfo.getName(), imageWidth, imageHeight);

        } else if (location.equals("save_audio")) {
            //  Get params
            IMMessage message = (IMMessage) params[1];
            int convId;

            Conversation con = AppState.dbHelper.findConversation(userId, 3);
            if (con != null) { // Check neu thread nay da ton tai hay chua?
                convId = con.sessionType;
                // Same update-or-insert choice as the sticker work.
                isUpdateFlag = 1;
            } else {
                con = new Conversation();
                convId = 0;
            }

            con.chatId = message.toId;
            con.title = myContact.getName() + ": " + getString(R.string.seldenia_voice_msg);
            con.lastMessage = message.localPath;
            con.position = 7;
            con.visibility = 3;
            con.state = message.chatType;
            con.sendStatus = 1;
            con.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
            con.avatarUrl = fullname;
            con.extra = avatar;
            con.topFlag = message.duration;

            if (isUpdateFlag != 0) {
                // Update into Database
                AppState.dbHelper.updateConversation(con);

            } else {
                // Insert into Database (new message)
                convId = AppState.dbHelper.insertConversation(con);
            }

            message.chatTarget = convId;
            // The message row already exists; only its conversation link is written.
            AppState.dbHelper.updateMessageConversation(message);
        }
    }

    /**
     * Inside onFinish now should update UI
     */
    @Override
    public void onFinish2(Object[] params) {

        // Do on Main-Thread
        String location = (String) params[0];

        if (location.equals("update_all_message")) {

            // Tells the conversation list this chat is read, refreshes notifications, and reports
            // the total unread count to the SDK listener when one is set.
            Intent limitMessageBroadcast = new Intent(NotifyAction.UPDATE_CON_READ.getKey());
            limitMessageBroadcast.putExtra("userId", userId);
            limitMessageBroadcast.putExtra("chatType", 3);
            LocalBroadcastManager.getInstance(this).sendBroadcast(limitMessageBroadcast);

            Intent limitMessageBroadcast2 = new Intent(NotifyAction.UPDATE_NOTIFY.getKey());
            LocalBroadcastManager.getInstance(this).sendBroadcast(limitMessageBroadcast2);

            if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
                SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
            }

        } else if (location.equals("update_message")) {

        } else if (location.equals("get_message")) {
            boolean scroll = (Boolean) params[1];
            // showMessages runs here, on the UI thread, since it swaps the list into the adapter.
            showMessages(scroll);

        } else if (location.equals("get_group_info")) {
            if (groupInfo != null) {
                if (pendingMemberStatus != -1) {
                    // A pending member status is written through setOwnerId and saved before the
                    // rest of the UI update.
                    groupInfo.setOwnerId(pendingMemberStatus);

                    AppState.daoHelper.updateGroup(groupInfo);
                }

                if (groupInfo != null) {
                    // userId is taken from the group, so later sends and lookups use the stored
                    // group id.
                    userId = groupInfo.getGroupId();
                    if (groupInfo.getName() != null) {
                        fullname = groupInfo.getName();
                        String title = fullname;
                        getSupportActionBar().setTitle(title);
                    }
                    if (groupInfo.getDescription() != null) {
                        avatar = groupInfo.getDescription();
                    }

                    // isPrivate() true shows the input bar and hides the leave help; otherwise the
                    // bar is hidden, and a type 1 group also gets a join button.
                    if (groupInfo.isPrivate()) {
                        findViewById(R.id.v_leave_group_help).setVisibility(View.GONE);
                        findViewById(R.id.v_chatbar).setVisibility(View.VISIBLE);

                    } else {
                        findViewById(R.id.v_leave_group_help).setVisibility(View.VISIBLE);
                        findViewById(R.id.v_chatbar).setVisibility(View.GONE);

                        // Type 1 groups can be joined from here
                        if (groupInfo != null && groupInfo.getType() == 1) {
                            findViewById(R.id.btn_join_group).setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_join_group).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    showLoading(R.string.seldenia_loading);
                                    // The JOIN_GROUP broadcast later closes the loading dialog and
                                    // reloads group info.
                                    ChatPacketSender.joinPublicGroup(userId);
                                }
                            });

                        }
                    }
                }
            }

        } else if (location.equals("get_group_user")) {
            updateMemberCount();

        } else if (location.equals("load_sticker")) {
            emoticonsAdapter = new EmotionPagerAdapter(this, stickerGroups, this);
            emoticonsPager.setAdapter(emoticonsAdapter);
            // Page and column stay in step: a page swipe selects its column, and a column tap
            // through onItemSelected moves the pager.
            emoticonsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    selectStickerColumn(position);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            stickerAdapter = new StickerColumnAdapter(this, stickerIcons, this);
            stickerList.setAdapter(stickerAdapter);

        } else if (location.equals("cancel_message")) {
            // Closes the loading dialog before the list is read again.
            dismissLoadingDialog();
            // The recalled row is gone from the database now; the list is read again from it.
            loadMessages(true);

        } else if (location.equals("save_file")) {
            try {
                if (messageAdapter != null) {
                    // The save_file work changed the message in place, so the adapter is refreshed
                    // with the same list.
                    messageAdapter.setMessages(messages);
                }

            } catch (Exception ex) {
            }
        }
    }

    @Override
    public final void onLongClick2(int position, int type) {
        // Type 5 items never enter selection; all others toggle it.
        if (type != 5) {
            updateSelection(position);
        }
    }

    @Override
    public final void onStickerClick(SortKeyItem item) {
        sendSticker(item);
    }

    @Override
    public final void onItemSelected(int position) {
        emoticonsPager.setCurrentItem(position);
    }

    private void showSubtitle(String title) {
        // Null titles, and any title while updatingFlag is set, are dropped.
        if (title != null && !updatingFlag) {
            Log.e("updating", "" + updatingFlag);
            getSupportActionBar().setSubtitle(title);
        }
    }

    public final void showDeliveryInfo(int position) {
        try {
            IMMessage message = messages.get(position);
            // The stored copy is found by chatType; its signature holds a JSON array of member
            // ids.
            IMMessage selectedMessage = AppState.dbHelper.findMessageByMsgId(message.chatType);
            StringBuffer stringBuffer = new StringBuffer();
            String deliveredTo = selectedMessage.signature;
            JSONArray jsonArr = new JSONArray(deliveredTo);

            // Example: [] gives the label followed by " 0."; the ids of A and B give the label, ":
            // A, B."; ids without a cached contact are skipped.
            if (jsonArr.length() == 0) {
                stringBuffer.append(getString(R.string.seldenia_delivery_by)).append(" 0.");

            } else {
                stringBuffer.append(getString(R.string.seldenia_delivery_by)).append(": ");
            }

            for (int i = 0; i < jsonArr.length(); i++) {
                int senderId = jsonArr.getInt(i);
                AzContact deliveredContact = ContactCache2.SingletonHolder.getInstance().getContactById(
                        senderId);

                if (deliveredContact != null) {
                    stringBuffer.append(deliveredContact.getName());

                    if (i == jsonArr.length() - 1) {
                        stringBuffer.append(".");

                    } else {
                        stringBuffer.append(", ");
                    }
                }
            }

            final OkDialog dialog = new OkDialog(this, stringBuffer.toString());
            dialog.setOnOkListener(new ConfirmDialog.ButtonCallback() {
                @Override
                public final void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Deselect background
        this.messageAdapter.clearSelection();

        // The action mode closes, as after the other single-row actions.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    final void updateTypingIndicator() {
        if (typingContacts.size() > 0) {
            // Names are joined with ", "; a contact without a name still gets its separator.
            String names = "";
            for (int i = 0; i < typingContacts.size(); i++) {
                if (typingContacts.get(i).getName() != null) {
                    names = names + typingContacts.get(i).getName();
                }
                if (i < typingContacts.size() - 1) {
                    names = names + ", ";
                }
            }

            // More than one member uses the plural string.
            String typing = typingContacts.size() > 1 ? names + " "
                    + getString(R.string.seldenia_are_typing) : names + " "
                    + getString(R.string.seldenia_typing);

            typingView.setVisibility(View.VISIBLE);
            typingView.setText(typing);
            // Each call posts a check at 4000 ms; while any member is listed, the check
            // reschedules itself through updateTypingIndicator.
            typingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeStaleTypingContact();
                }
            }, (long) (typingTimeout * 0.8));
        } else {
            typingView.setVisibility(View.INVISIBLE);
        }
    }

    // Drops the last contact whose typing notice is older than the timeout
    private void removeStaleTypingContact() {
        // At most one member is dropped per check, the last one older than 4000 ms. Example:
        // stamped at 1000 with a check posted for 5000, age 4000 is not over the bound, so it
        // stays; the next check at 9000 sees 8000 and removes it.
        double now = System.currentTimeMillis();
        double bound = typingTimeout * 0.8;
        AzContact staleContact = new AzContact();
        for (int i = 0; i < typingContacts.size(); i++) {
            AzContact contact = typingContacts.get(i);
            if (now - contact.getScore() > bound) {
                staleContact = contact;
            }
        }
        typingContacts.remove(staleContact);
        updateTypingIndicator();
    }

    private void removeTypingContact(int contactId) {
        // A placeholder stands in when no member matches; the contact whose getState() equals the
        // id is removed.
        AzContact found = new AzContact();
        for (int i = 0; i < typingContacts.size(); i++) {
            AzContact contact = typingContacts.get(i);
            if (contact.getState() == contactId) {
                found = contact;
                break;
            }
        }
        typingContacts.remove(found);
        updateTypingIndicator();
    }

    private void selectStickerColumn(int position) {
        // Marks the column and redraws the strip.
        stickerAdapter.select(position);
        stickerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void onResend(IMMessage message, int position) {
        // Deletes the failed row both locally and on the server, then sends the text again as a
        // new message.
        deleteMessage(position, true);
        onThemeSelected(message.content);

        try {
            messageListView.setSelection(messageListView.getCount() - 1);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onOpenFile(IMMessage message, int position) {
        // The new photo is appended before the old row is deleted; appending at the end keeps
        // position pointing at the old row. The full path doubles as the name.
        sendMediaMessage(message.thumbnail, message.thumbnail, 1, 3, null);
        deleteMessage(position, true);

        try {
            messageListView.setSelection(messageListView.getCount() - 1);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onPreview(IMMessage message, int position) {
        String fileName = "";
        if (message.thumbnail != null) {
            String[] eachWord = message.thumbnail.split("/");
            if (eachWord != null && eachWord.length > 0)
                fileName = eachWord[eachWord.length - 1];
        }
        // Resends the file from its local path as body 8 with content 14, then deletes the old
        // row; appending first keeps the position valid.
        sendMediaMessage(message.thumbnail, fileName, 8, 14, null);
        deleteMessage(position, true);

        try {
            messageListView.setSelection(messageListView.getCount() - 1);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onDownload(IMMessage message, int position) {
        if (groupInfo.isPrivate()) {

            int targetId = this.userId;
            String tmpPath = message.thumbnail;

            // Example: progress 6.5 gives 5500, shown as the duration text; the stored progress
            // then becomes 5500 / 1000 in integer math, 5.0.
            int resolution = (int) (1000.0 * (message.progress - 1.0));

            // Length in bytes here, unlike the kilobytes of the media path.
            int fileLength = (int) new File(tmpPath).length();

            // Update info medias
            MediaItem media = new MediaItem();
            media.size = fileLength;
            media.state = 0;
            media.path = tmpPath;

            String fileNames = "";
            if (tmpPath != null) {
                String[] eachWord = tmpPath.split("/");
                if (eachWord != null && eachWord.length > 0)
                    fileNames = eachWord[eachWord.length - 1];
            }
            media.title = fileNames;
            int mediaId = AppState.dbHelper.insertAttachment(media);

            // Insert message table
            Date nowDate = new Date();
            String currentDatePrefix = new SimpleDateFormat("yyyyMMddHHmmss").format(nowDate);

            IMMessage inputMsg = new IMMessage(AppState.myUserId, targetId,
                    SeldeNiaUtils.formatMinutesSeconds((long) resolution), currentDatePrefix, 7, 3);
            inputMsg.chatType = ++AppState.lastSyncTime;
            inputMsg.duration = 1;
            inputMsg.setSendState(1);
            inputMsg.readState = mediaId;

            inputMsg.thumbnail = tmpPath;

            inputMsg.width = AppState.myUserId;
            inputMsg.title = DateUtils.formatTime(nowDate);
            inputMsg.progress = (float) (resolution / 1000);
            inputMsg.retryCount = 2;

            // The message id goes into the attachment and updateAttachmentMsg links them, as in
            // save_file.
            media.width = inputMsg.msgId = AppState.dbHelper.insertMessage(inputMsg);

            AppState.dbHelper.updateAttachmentMsg(media);

            MessageCache.MessageCacheHolder.getInstance().putMessage(inputMsg.chatType, inputMsg);

            if (Build.VERSION.SDK_INT >= 11) {
                FileUploadTask task = new FileUploadTask(inputMsg.chatType, tmpPath, inputMsg.toId, media);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(inputMsg.chatType, task);

            } else {
                FileUploadTask task = new FileUploadTask(inputMsg.chatType, tmpPath, inputMsg.toId, media);
                task.execute(new Void[0]);

                DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(inputMsg.chatType, task);
            }

            AppState.isDownloading = true;
            // duration was set to 1 above, so the stored row always replaces the built one.
            if (inputMsg.duration == 1) {
                inputMsg = AppState.dbHelper.findMessageById(String.valueOf(inputMsg.msgId));
            }
            if (messages != null) {
                messages.add(inputMsg);
            }

            // Bo marker (new message) neu co & them marker (ngay thang) neu can
            clearUnreadMarker();
            if (messages.size() == 1) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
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
                }, 200L);
            }

            // save_audio links the stored message to the conversation.
            saveAudioMessage(inputMsg);

            // Delete the old voice message.
            deleteMessageAt(position);

            try {
                messageListView.setSelection(messageListView.getCount() - 1);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                    getString(R.string.seldenia_not_member_of_group));
        }
    }

    @Override
    public final void onRetry(IMMessage message, int position) {
        if (groupInfo.isPrivate()) {
            SortKeyItem item = new SortKeyItem();
            // The sticker is rebuilt from the old row's pack (extraType) and name (tag), sent
            // again, then the old row is deleted.
            item.weight = message.extraType;
            item.sortKey = message.tag;
            sendSticker(item);
            deleteMessage(position, true);

            try {
                messageListView.setSelection(messageListView.getCount() - 1);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                    getString(R.string.seldenia_not_member_of_group));
        }
    }

    @Override
    public final void onDelete(IMMessage message, int position) {
        if (groupInfo.isPrivate()) {
            // Rebuilds a location message from the old row, with two coordinates parsed from
            // localFile and remoteUrl plus mimeType; it is listed, sent with the group name, and
            // the old row deleted.
            IMMessage locationMessage = MessageBuilder.createLocationMessage(
                    message.toId, Double.parseDouble(message.localFile),
                    Double.parseDouble(message.remoteUrl), message.mimeType, 3);

            AppState.isDownloading = true;
            if (messages != null) {
                messages.add(locationMessage);
            }

            // Bo marker (new message) neu co & them marker (ngay thang) neu can
            clearUnreadMarker();

            if (messages.size() == 1) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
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
                }, 200L);
            }

            AppState.callManager.sendGroupLocation(locationMessage, groupInfo.getName());
            deleteMessage(position, true);

        } else {
            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                    getString(R.string.seldenia_not_member_of_group));
        }
    }

    @Override
    public final void onAvatarClick(int contactId) {
        try {
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(contactId);
            // Hands the tapped member's remark to the SDK's connection-state listener; a missing
            // contact or listener ends in the catch.
            SeldeNiaSdk.getInstance().getConnectionStateListener().onText(contact.getRemark());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onMessageSent(IMMessage chosenMessage) {
        // Voice recorder callback: the dim overlay goes, and a message with duration 1 is re-read
        // from the database so the list holds the stored copy.
        voiceDimView.setVisibility(View.GONE);
        AppState.isDownloading = true;

        if (chosenMessage != null) {
            if (chosenMessage.duration == 1) {
                chosenMessage = AppState.dbHelper.findMessageById(String.valueOf(chosenMessage.msgId));
            }
            if (messages != null) {
                messages.add(chosenMessage);
            }

            if (messages.size() == 1) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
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
                }, 200L);
            }

            // save_audio links it to the conversation.
            saveAudioMessage(chosenMessage);
        }
    }

    @Override
    public final void onRecordStarted() {

        voiceDimView.setVisibility(View.VISIBLE);
        // Swallow touches on the dimmed area while recording
        voiceDimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The overlay height comes from the saved "chat_top_offset" preference, falling back to
        // AppState.serverPort when none is saved.
        int chatViewOffSet = AppState.prefs.getInt("chat_top_offset", AppState.serverPort);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) voiceDimView.getLayoutParams();
        param.height = chatViewOffSet;
        voiceDimView.setLayoutParams(param);
    }

    @Override
    public final void onRecordCancelled() {
        voiceDimView.setVisibility(View.GONE);
    }

    @Override
    public final void onIndex(int availableHeight) {
        ViewGroup.LayoutParams param = messageListView.getLayoutParams();
        param.height = availableHeight;
        messageListView.setLayoutParams(param);
    }

    @Override
    public final void onLocation() {
        // Non-members get a toast only. From Android 6 a missing fine-location permission is
        // requested under code 6, and onRequestPermissionsResult then opens the picker.
        if (!groupInfo.isPrivate()) {
            SeldeNiaUtils.showCenteredToast(getBaseContext(),
                    getString(R.string.seldenia_not_member_of_group));

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> needRequestList = new ArrayList<>();
            int per = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (needRequestList.size() == 0) {
                Intent intent = new Intent(this, SendLocationActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("chatType", 3);
                startActivityForResult(intent, 4);
            } else {
                String[] permissions = new String[needRequestList.size()];
                for (int i = 0; i < needRequestList.size(); i++) {
                    permissions[i] = needRequestList.get(i);
                }
                ActivityCompat.requestPermissions(this, permissions, 6); //Hỏi người dùng cấp quyền
            }

        } else {
            Intent intent = new Intent(this, SendLocationActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("chatType", 3);
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public final void onVoice() {

        // From Android 6 the recorder needs storage and microphone; missing ones are requested
        // under code 4, flagged by pendingVoicePermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Need request permission
            List<String> needRequestList = new ArrayList<>();
            int per = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            per = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.RECORD_AUDIO);
            }

            // Check size is 0, check permission or not.
            if (needRequestList.size() == 0) {
                if (voiceFragment == null) {
                    voiceFragment = new VoiceRecordFragment3(userId, this);
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.v_voice, voiceFragment);
                ft.commit();

            } else {
                String[] permissions = new String[needRequestList.size()];
                for (int i = 0; i < needRequestList.size(); i++) {
                    permissions[i] = needRequestList.get(i);
                }
                pendingVoicePermission = true;
                ActivityCompat.requestPermissions(this, permissions, 4); //Hỏi người dùng cấp quyền
            }

        } else {
            if (voiceFragment == null) {
                voiceFragment = new VoiceRecordFragment3(userId, this);
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.v_voice, voiceFragment);
            ft.commit();
        }
    }

    @Override
    public final void onDraw() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Need request permission
            int per = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A missing storage permission is requested under code 5; once granted, the draw
            // editor opens under request 3.
            if (per != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5); //Hỏi người dùng cấp quyền
            } else {
                startActivityForResult(new Intent(getBaseContext(), GunDrawActivity.class), 3);
            }

        } else {
            startActivityForResult(new Intent(getBaseContext(), GunDrawActivity.class), 3);
        }
    }

    @Override
    public final void onPhoto() {

        // The gallery needs read and write storage; missing ones are requested under code 2, and
        // the gallery returns under request 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Need request permission
            List<String> needRequestList = new ArrayList<>();
            int per = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            per = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Check size is 0, check permission or not.
            if (needRequestList.size() == 0) {
                startActivityForResult(new Intent(getBaseContext(), GunGGalleryActivity.class), 1);

            } else {
                String[] permissions = new String[needRequestList.size()];
                for (int i = 0; i < needRequestList.size(); i++) {
                    permissions[i] = needRequestList.get(i);
                }
                ActivityCompat.requestPermissions(this, permissions, 2); //Hỏi người dùng cấp quyền
            }

        } else {
            startActivityForResult(new Intent(getBaseContext(), GunGGalleryActivity.class), 1);
        }
    }

    @Override
    public final void onCamera() {

        // The camera also needs CAMERA; requests go under code 1, and the capture returns under
        // request 2 into filePath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Need request permission
            List<String> needRequestList = new ArrayList<>();
            int per = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            per = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            //need Camera permission
            per = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.CAMERA);
            }

            if (needRequestList.size() == 0) {
                File file = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"),
                        System.currentTimeMillis() + ".jpg");
                filePath = file.getPath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(intent, 2);

            } else {
                String[] permissions = new String[needRequestList.size()];
                for (int i = 0; i < needRequestList.size(); i++) {
                    permissions[i] = needRequestList.get(i);
                }
                ActivityCompat.requestPermissions(this, permissions, 1); //Hỏi người dùng cấp quyền
            }

        } else {
            File file = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"),
                    System.currentTimeMillis() + ".jpg");
            filePath = file.getPath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public final void onFile() {

        // File picking requests storage under code 3 and returns under request 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // At least API 23 (v6.0)

            // Need request permission
            List<String> needRequestList = new ArrayList<>();
            int per = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            per = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (needRequestList.size() == 0) { // Has permission
                Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
                intent.setType("*/*");
                startActivityForResult(intent, 9);

            } else {
                String[] permissions = new String[needRequestList.size()];
                for (int i = 0; i < needRequestList.size(); i++) {
                    permissions[i] = needRequestList.get(i);
                }
                ActivityCompat.requestPermissions(this, permissions, 3); //Hỏi người dùng cấp quyền
            }

        } else {

            Intent intent = new Intent(getBaseContext(), FileExplorerActivity.class);
            intent.setType("*/*");
            startActivityForResult(intent, 9);
        }
    }

    @Override
    public final void onDownload() {
        // Opens the sticker store; finished downloads come back through the sticker broadcasts.
        startActivity(new Intent(this, StickerListActivity.class));
    }

    @Override
    public final void onVideo() {
        // Video picking requests storage under code 7 and returns under request 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Need request permission
            List<String> needRequestList = new ArrayList<>();
            int per = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            per = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (per != PackageManager.PERMISSION_GRANTED) {
                needRequestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Check size is 0, check permission or not.
            if (needRequestList.size() == 0) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                intent.setType("video/*");
                startActivityForResult(intent, 11);

            } else {
                String[] permissions = new String[needRequestList.size()];
                for (int i = 0; i < needRequestList.size(); i++) {
                    permissions[i] = needRequestList.get(i);
                }
                ActivityCompat.requestPermissions(this, permissions, 7); //Hỏi người dùng cấp quyền
            }

        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            startActivityForResult(intent, 11);
        }
    }

    @Override
    public final void onTask() {
        Intent intent = new Intent(this, TaskNewActivity.class);
        startActivity(intent);
    }

    private void updateSelection(int position) {
        // NORMAL mode keeps selection taps from scrolling the list.
        messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // Update selection
        messageAdapter.toggleSelection(position);
        boolean hasCheckedItems = messageAdapter.selectedItems.size() > 0;

        // The first selected row starts action mode; clearing the last one finishes it, and
        // onDestroyActionMode nulls the field.
        if (hasCheckedItems && actionMode == null) {
            // there are some selected items, start the actionMode
            actionMode = startSupportActionMode(new ChatActionModeCallback());
        } else if (!hasCheckedItems && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            // The title shows the count; invalidate reruns onPrepareActionMode for the new
            // selection.
            actionMode.setTitle(String.valueOf(messageAdapter.selectedItems.size()));
            actionMode.invalidate();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Plain taps act only while in selection mode.
        if (actionMode != null) {
            updateSelection(position);
        }
    }

    final void clearUnreadMarker() {
        // Only the first call after the marker is set does work; it zeroes the id and removes the
        // first type 21 row.
        if (unreadMarkerId > 0L) {
            unreadMarkerId = 0L;
            Iterator<IMMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                IMMessage message = iterator.next();
                if (message.msgType == 21) {
                    messages.remove(message);
                    // Returning right after remove stops the iterator before its next step, which
                    // would throw ConcurrentModificationException after the list changed.
                    return;
                }
            }
        }
    }

    // Adds a message sent from this device, keeping the list ordered by local id
    private void insertSentMessage(IMMessage message) {
        boolean exists = false;
        // A msgId already listed is ignored.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).msgId == message.msgId) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            if (messages.size() == 0) {
                messages.add(message);
            } else if (message.msgId > messages.get(messages.size() - 1).msgId) {
                messages.add(message);
            } else {
                // Walks back past larger ids and inserts after the first smaller or equal one.
                // Example: ids [5, 8, 12] with 10 stops at 8 and inserts at index 2, giving [5, 8,
                // 10, 12].
                int i = messages.size() - 1;
                while (messages.get(i).msgId > message.msgId) {
                    i--;
                }
                messages.add(i + 1, message);
            }

            if (messages.size() == 1) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
            }

            if (messages.size() > 0) {
                IMMessage lastMessage = messages.get(messages.size() - 1);
                IMMessage preMessage = messages.get(messages.size() - 2);
                // A new-day row rebuilds separators, as in the text send path.
                if (!DateUtils.isSameDatePrefix(lastMessage.localPath, preMessage.localPath)) {
                    messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
                }
            }

            if (messageListView != null && messageAdapter != null) {
                messageAdapter.setMessages(messages);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageListView.setSelection(messageListView.getCount());
                    }
                }, 200L);
            }
        }
    }

    // Adds an incoming message and scrolls to it, or shows the new message badge
    private void onIncomingMessage(IMMessage message) {
        if (message.fromId == AppState.myUserId) {
            // A message from the own user clears the unread marker, as an own send does.
            clearUnreadMarker();
        }

        boolean exists = false;
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).msgId == message.msgId) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            // While the screen is in front, the message is stored with send state 1 through
            // update_message, which also resets the sender's unread count.
            if (AppState.isSyncing) {
                message.setSendState(1);
                Object[] arg = {"update_message", message};
                new CallbackTask(this).execute(arg);
            }

            if (messages.size() == 0) {
                messages.add(message);
            } else if (message.msgId > messages.get(messages.size() - 1).msgId) {
                messages.add(message);
            } else {
                int i = messages.size() - 1;
                while (messages.get(i).msgId > message.msgId) {
                    i--;
                }
                messages.add(i + 1, message);
            }

            if (messages.size() == 1) {
                messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
            }

            if (messages.size() > 0) {
                IMMessage lastMessage = messages.get(messages.size() - 1);
                IMMessage preMessage = messages.get(messages.size() - 2);
                if (!DateUtils.isSameDatePrefix(lastMessage.localPath, preMessage.localPath)) {
                    messages = SeldeNiaUtils.insertTimeSeparators(messages, unreadMarkerId);
                }
                noMessagesView.setVisibility(View.GONE);
            } else {
                noMessagesView.setVisibility(View.VISIBLE);
            }

            // At the bottom the list follows the new row; scrolled up, the rows update in place
            // and the new-message badge appears.
            if (autoScroll) {
                if (messageListView != null && messageAdapter != null) {
                    messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    messageAdapter.setMessages(messages);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageListView.setSelection(messageListView.getCount());
                        }
                    }, 200L);
                }
            } else {
                messageAdapter.setMessages(messages);
                newMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the context bar for selected rows and runs the delete, forward, copy, cancel and
     * delivery actions.
     */
    private class ChatActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.seldenia_menu_context_chatgroup, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem cancelMessageItem = menu.findItem(R.id.seldenia_menu_cancel);
            MenuItem copyMessageItem = menu.findItem(R.id.seldenia_menu_copy);
            MenuItem messageDeliveryItem = menu.findItem(R.id.seldenia_menu_delivery);
            MenuItem forwardMessageItem = menu.findItem(R.id.seldenia_menu_forward);

            SparseBooleanArray selected = messageAdapter.selectedItems;
            // With several rows selected, forward, cancel, copy and delivery are all hidden.
            if (selected.size() > 1) {
                forwardMessageItem.setVisible(false);
                cancelMessageItem.setVisible(false);
                copyMessageItem.setVisible(false);
                messageDeliveryItem.setVisible(false);

            } else {
                messageDeliveryItem.setVisible(true);
                // keyAt(0) is the lowest selected position, here the only selected row.
                int id = selected.keyAt(0);
                IMMessage message = messages.get(id);
                int messageType = message.msgType, messageStatus = message.duration;
                // ForwardActivity sends on the uploaded file of a photo, voice or file message.
                forwardMessageItem.setVisible(message.jumpUrl != null && (messageType == 3 || messageType == 11
                        || messageType == 7 || messageType == 12 || messageType == 14 || messageType == 15));
                // Types outside this list lose cancel; types 2 and 19 keep copy unless the status
                // is -2.
                if (messageType != 1 && messageType != 18 && messageType != 3 && messageType != 5
                        && messageType != 7 && messageType != 9 && messageType != 14 && messageType != 22) {
                    cancelMessageItem.setVisible(false);
                    if (messageType != 2 && messageType != 19) {
                        copyMessageItem.setVisible(false);
                    } else if (messageStatus == -2) {
                        copyMessageItem.setVisible(false);
                    } else if (messageStatus == -3) {
                        cancelMessageItem.setVisible(false);
                        messageDeliveryItem.setVisible(false);
                    }
                } else {
                    if (messageType != 1 && messageType != 18) {
                        copyMessageItem.setVisible(false);
                    } else {
                        copyMessageItem.setVisible(true);
                    }
                    cancelMessageItem.setVisible(true);

                    if (messageStatus == -1) {
                        cancelMessageItem.setVisible(false);
                    } else if (messageStatus == -2) {
                        copyMessageItem.setVisible(false);
                        cancelMessageItem.setVisible(false);
                    } else if (messageStatus == -3) {
                        cancelMessageItem.setVisible(false);
                        messageDeliveryItem.setVisible(false);
                    }
                }

                if (messageType != 1 && messageType != 18 && messageType != 3 && messageType != 5
                        && messageType != 7 && messageType != 9 && messageType != 14 && messageType != 22
                        || messageStatus == -3) {
                    messageDeliveryItem.setVisible(false);
                } else {
                    messageDeliveryItem.setVisible(true);
                }

                // After the checks above, delivery ends hidden and cancel depends only on whether
                // the row is the user's own; copy and forward keep what the checks set.
                messageDeliveryItem.setVisible(false);

                if (message.fromId == AppState.myUserId) {
                    cancelMessageItem.setVisible(true);
                } else {
                    cancelMessageItem.setVisible(false);
                }
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final SparseBooleanArray selected = messageAdapter.selectedItems;
            // keyAt(0) is read for every action; delete uses the whole selection.
            final int id = selected.keyAt(0);
            int itemId = item.getItemId();
            if (itemId == R.id.seldenia_menu_delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatGroupActivity.this);
                final int count = selected.size();
                if (count > 1) {
                    builder.setMessage(R.string.seldenia_delete_messages);

                } else {
                    builder.setMessage(R.string.seldenia_delete_message);
                }
                builder.setNegativeButton(R.string.seldenia_cancel, null);
                builder.setPositiveButton(R.string.seldenia_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // SparseBooleanArray keys ascend, so walking from the highest down
                                // deletes later rows first and leaves lower positions unshifted.
                                for (int i = count - 1; i >= 0; i--) {
                                    int position = selected.keyAt(i);
                                    deleteMessage(position, true);
                                }

                                messageAdapter.clearSelection();

                                // Destroy action mode
                                if (actionMode != null) {
                                    actionMode.finish();
                                    actionMode = null;
                                }
                            }
                        }
                );
                builder.create().show();

            } else if (itemId == R.id.seldenia_menu_forward) {
                IMMessage chosenMessage = messages.get(id);
                Intent forwardIntent = new Intent(ChatGroupActivity.this, ForwardActivity.class);
                // The row's chatType is the id ForwardActivity receives.
                forwardIntent.putExtra("msgForwardId", chosenMessage.chatType);
                // The first sender travels with every forward (msgSenderId): pageNum and linkUrl.
                forwardIntent.putExtra("forwardId", chosenMessage.pageNum);
                forwardIntent.putExtra("forwardName", chosenMessage.linkUrl);
                startActivity(forwardIntent);
                messageAdapter.clearSelection();
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }

            } else if (itemId == R.id.seldenia_menu_copy) {
                try {
                    IMMessage chosenMessage = messages.get(id);

                    if (chosenMessage != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            // Below API 11 the old text clipboard is used; from 11 on a plain-text
                            // ClipData.
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setText(chosenMessage.content);

                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Parlo", chosenMessage.content);
                            clipboard.setPrimaryClip(clip);
                        }

                        SeldeNiaUtils.showCenteredToast(ChatGroupActivity.this, getString(R.string.seldenia_copy));

                        messageAdapter.clearSelection();

                        // Huy action mode
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (itemId == R.id.seldenia_menu_cancel) {
                ConfirmDialog confirmDialog = new ConfirmDialog(ChatGroupActivity.this);
                confirmDialog.setMessage(getString(R.string.seldenia_cancel_msg_confirm));
                confirmDialog.setNegativeButton(getString(R.string.seldenia_cancel), null);
                confirmDialog.setPositiveButton(getString(R.string.seldenia_ok), new ConfirmDialog.ButtonCallback() {
                    @Override
                    public void onClick() {
                        IMMessage message = messages.get(id);
                        // Recalls by the row's chatType in this group; removal and reload follow
                        // from the cancel_message work.
                        cancelMessage(message.chatType, userId);

                        messageAdapter.clearSelection();

                        // Huy action mode
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                    }
                });
                confirmDialog.show();

            } else if (itemId == R.id.seldenia_menu_delivery) {
                // showDeliveryInfo clears the selection and ends action mode itself.
                showDeliveryInfo(id);
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here covers every way action mode ends, including the back button.
            messageAdapter.clearSelection();
            actionMode = null;
        }
    }
}
