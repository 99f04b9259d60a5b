/*
 * Runs one group chat room screen for the room held in ChatState: it joins that room, builds the
 * message list, the input bar, the emoticon pager and the sticker strip, and registers broadcast
 * receivers. Those receivers refresh the list, show connection status, add or drop sticker packs,
 * or close the screen. Each outgoing message (text, sticker, image, file, video, voice or
 * location) is appended to the static messageList, shown through MessageAdapter and copied into
 * ChatState's conversation. It is then either sent with ChatPacketSender or handed to upload tasks
 * stored in DownloadTaskRegistry under the message's chatType. Attachment screens start from the
 * AttachmentListener callbacks, after runtime permission checks from Android 6.0 on, and their
 * results return through onActivityResult, dispatched by request code. Sticker data is rebuilt by
 * CallbackTask calling onWork and then onFinish2. Long-pressing a message opens an action mode
 * whose copy item puts the text on the clipboard.
 */
package com.seldenia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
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
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.adapter.EmotionPagerAdapter;
import com.seldenia.adapter.MessageAdapter;
import com.seldenia.adapter.StickerAdapter;
import com.seldenia.adapter.StickerColumnAdapter;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ChatState;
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
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.database.model.SortKeyItem;
import com.seldenia.extralibs.draw.DrawStorage;
import com.seldenia.extralibs.draw.SavedDrawing;
import com.seldenia.extralibs.gallery.GalleryImage;
import com.seldenia.sephiroth.widget.HListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.BitmapUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.DateUtils;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.TaskCallback;
import com.seldenia.util.VoicePlayer;
import com.seldenia.view.CusListView;
import com.seldenia.view.chat.ChatInputController;
import com.seldenia.view.chat.CusEdittextChat;
import com.seldenia.view.chat.CusKeyboardWidget;
import com.seldenia.view.chat.CusRelativeLayout;
import com.seldenia.view.dialog.ConfirmDialog;
import com.seldenia.voice.SendVoiceFragment;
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
 * One object serves as the listener for the message adapter, the sticker adapters, the voice
 * recorder, the input controller and CallbackTask, so every callback below acts on the same fields
 * and on the static messageList.
 */
public class ChatRoomActivity extends BaseActivity implements MessageAdapter.ItemClickListener,
        MessageAdapter.MessageActionListener, StickerAdapter.StickerClickListener,
        StickerColumnAdapter.ColumnClickListener, TaskCallback, VoiceRecordFragment2.RecordCallback,
        AttachmentListener, Callbacks.IndexListener {

    /**
     * Static, so one list is shared by every instance of this screen and lives on after it
     * finishes. Several methods replace it with the result of SeldeNiaUtils.insertTimeSeparators,
     * so each change is followed by chatAdapter.setMessages(messageList), which hands the adapter
     * the current reference.
     */
    public static List<IMMessage> messageList = new ArrayList<>();
    /**
     * Copied from the ChatState room in onCreate and used as the target of outgoing messages,
     * joinRoom, leaveRoom and the AppState.pendingMessages marker. It stays 0 when no room was
     * set.
     */
    int roomId;
    private String roomName;
    CusListView listView;
    TextView noConnectionText;
    private View emptyMessagesView, loadingView, newMsgView, voiceDimView;
    View connectView;
    private ViewPager emoticonsPager;
    StickerColumnAdapter stickerAdapter;
    private EmotionPagerAdapter emoticonAdapter;
    private HListView stickerListView;
    AudioManager audioManager;
    private SendVoiceFragment voiceFragment;

    MessageAdapter chatAdapter;
    ActionMode actionMode;
    CusEdittextChat inputEdit;
    private ImageButton emojiButton;
    View attachMoreButton;
    ImageButton sendButton;

    Vibrator vibrator;
    private CusRelativeLayout rootView;
    private CusKeyboardWidget keyboardWidget;
    /**
     * The only operation name passed to CallbackTask. Both onWork and onFinish2 act only when
     * their first parameter equals it.
     */
    private final String stickerLoadTag = "load_sticker";
    /**
     * The cached contact for AppState.myUserId. Its getName() prefixes conversation titles and its
     * getState() is compared with ids arriving in broadcasts. It is read again on UPDATE_INFO and
     * on a successful AUTHENDICATE.
     */
    private AzContact partnerContact;
    /**
     * Each receiver except connectivityReceiver is registered with LocalBroadcastManager.
     * connectivityReceiver listens for a system broadcast, so it goes through the Context and is
     * removed in unregisterReceivers inside a try block.
     */
    private BroadcastReceiver messageIncomeReceiver,
            messageSentReceiver,
            stickerLoadedReceiver,
            stickerDeletedReceiver,
            leaveRoomReceiver,
            downloadCompleteReceiver,
            updateInfoReceiver,
            authReceiver,
            leaveRoomResponseReceiver,
            joinRoomResponseReceiver,
            connectivityReceiver;

    /**
     * Set only by onVoice just before it asks for permissions. The permission dialog pauses the
     * activity, and the onResume that follows clears the flag and skips the network check and
     * keyboard for that one pass.
     */
    private boolean waitingForPermission;
    /**
     * Path of the image being prepared for sending. onCamera points it at the capture target
     * before starting the camera, and it is saved in onSaveInstanceState so case 2 of
     * onActivityResult can still find the photo if the activity was recreated.
     */
    private String filePath;
    ChatInputController chatInputHelper;
    /**
     * A Handler made with no arguments binds to the looper of the thread that creates it, here the
     * main thread, so the delayed setSelection runnables run on the UI thread.
     */
    final Handler uiHandler = new Handler();
    // whether the list keeps following new messages
    boolean autoScroll = true;

    //sticker list
    private Map<Integer, List<SortKeyItem>> stickerGroups = new HashMap<>();
    /**
     * Icon URLs for the sticker column strip, parallel to stickerGroups: the icon at index i
     * belongs to the group stored under key i. Index 0 is the built-in pack.
     */
    private List<String> stickerIcons;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below; every view lookup depends on it.
        setContentView(R.layout.seldenia_activity_chat);

        // A file path kept in saved state wins over the intent's extras.
        if (getIntent().getExtras() != null) {
            filePath = getIntent().getExtras().getString("file_path");
        }
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("file_path");
        }

        // With no room in ChatState, nothing below runs: no views are bound, no receivers
        // registered and chatInputHelper stays null.
        if (ChatState.ChatStateHolder.getInstance().room != null) {
            roomId = ChatState.ChatStateHolder.getInstance().room.id;
            roomName = ChatState.ChatStateHolder.getInstance().room.name;
            // Shows the loading state until refreshChatList at the end of this branch hides
            // loadingView.
            showLoading(R.string.seldenia_loading);

            // The join request goes out before the views are built. joinRoomResponseReceiver,
            // registered further down, does nothing with the reply.
            AppState.callManager.joinRoom(roomId);

            partnerContact = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
            // With ADJUST_RESIZE the window shrinks when the soft keyboard opens, so the input bar
            // stays above the keyboard instead of being covered.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            int color = Color.parseColor("#f9f9f9");
            ColorDrawable colorDrawable = new ColorDrawable(color);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(colorDrawable);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(roomName);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            emojiButton = (ImageButton) findViewById(R.id.menu_chat_attach_emoji);
            attachMoreButton = findViewById(R.id.menu_chat_attach_more);
            inputEdit = (CusEdittextChat) findViewById(R.id.et_chat);
            sendButton = (ImageButton) findViewById(R.id.btn_send);
            rootView = (CusRelativeLayout) findViewById(R.id.root_view);
            noConnectionText = (TextView) findViewById(R.id.tv_no_connection);
            connectView = findViewById(R.id.v_connect);
            emoticonsPager = (ViewPager) findViewById(R.id.emoticons_pager);
            stickerListView = (HListView) findViewById(R.id.lv_stickers);
            listView = (CusListView) findViewById(R.id.lv_message);

            emptyMessagesView = findViewById(R.id.tv_no_messages);
            loadingView = findViewById(R.id.v_loading);
            newMsgView = findViewById(R.id.v_new_msg);

            // The new-message banner starts hidden. In this class only the scroll listener changes
            // its visibility, and it only hides it.
            newMsgView.setVisibility(View.GONE);
            TextView loadingTxt = (TextView) findViewById(R.id.tv_loading);
            loadingTxt.setText(R.string.seldenia_loading);

            voiceDimView = findViewById(R.id.v_dim_chat_voice);
            keyboardWidget = (CusKeyboardWidget) findViewById(R.id.drawer);

            AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // autoScroll turns off once two or more rows lie below the last visible row.
                    // Example: 50 rows, first visible 40, 8 visible gives 50 - 40 - 8 = 2, so
                    // autoScroll becomes false. With first visible 41 the result is 1 and it turns
                    // back on. updateMessageList reads this flag.
                    if (totalItemCount - firstVisibleItem - visibleItemCount >= 2) {
                        autoScroll = false;
                    } else {
                        autoScroll = true;
                    }
                    // Hides the banner once the user is near the end. Example: 50 rows, first
                    // visible 40, 8 visible: 50 - 40 = 10 is below 8 + 5 = 13, so the banner is
                    // hidden.
                    if (totalItemCount - firstVisibleItem < visibleItemCount + 5 && newMsgView.getVisibility() == View.VISIBLE) {
                        newMsgView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            };
            // The two false flags tell Universal Image Loader's PauseOnScrollListener not to pause
            // loading during scroll or fling, so it only forwards events to onScrollListener.
            listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false, onScrollListener));

            inputEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any text enables the emoji icon and shows the send button with the send
                    // image. An empty field hides the send button and swaps its image back to the
                    // voice icon.
                    if (s.length() > 0) {
                        emojiButton.setImageResource(R.drawable.seldenia_emoji_selector);
                        // The image is changed only when the button was hidden, so typing further
                        // characters does not reset it each time.
                        if (sendButton.getVisibility() == View.INVISIBLE) {
                            sendButton.setVisibility(View.VISIBLE);
                            sendButton.setImageResource(R.drawable.seldenia_send);
                        }
                    } else {
                        emojiButton.setImageResource(R.drawable.seldenia_emoji_disable);
                        sendButton.setVisibility(View.INVISIBLE);
                        sendButton.setImageResource(R.drawable.seldenia_ic_voice_chat);
                    }
                }
            });

            inputEdit.setOnEditTextImeBackListener(new CusEdittextChat.OnImeBackListener() {
                @Override
                public void onImeBack() {
                    // The back key while the keyboard is up also closes the attachment and
                    // emoticon drawer, so neither stays open once the keyboard goes.
                    keyboardWidget.closeDrawer();
                }
            });

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The controller receives the root layout and drawer together with this activity as
            // its callbacks. onSend, the attachment callbacks and onIndex below are called from
            // it.
            chatInputHelper = new ChatInputController(this, rootView, keyboardWidget, this, this);
            // Starts the first sticker load. The pager and strip have no adapters until onFinish2
            // runs, so the sticker receivers below use stickerAdapter and emoticonAdapter only
            // after that.
            loadStickers();
            IntentFilter iff = new IntentFilter(NotifyAction.MESSAGE_INCOME.getKey());
            messageIncomeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A closed connection only shows the banner; no message handling happens in
                    // that case.
                    boolean closed = intent.getBooleanExtra("connect_closed", false);
                    if (closed) {
                        noConnectionText.setText(R.string.seldenia_no_connection);
                        noConnectionText.setVisibility(View.VISIBLE);
                    } else {
                        noConnectionText.setVisibility(View.GONE);
                        boolean playSound = intent.getBooleanExtra("setting", false);
                        // Defaults: "setting" false means no vibration unless the sender asks for
                        // it. "isAdmin" defaults to 2, which by itself passes the refresh check
                        // below.
                        int isAdmin = intent.getIntExtra("isAdmin", 2);

                        if (playSound) {
                            // Only vibrate mode reacts. The pattern waits 100 ms, vibrates 400 ms,
                            // waits 100 ms and vibrates 400 ms, and -1 plays it once with no
                            // repeat. Normal and silent modes do nothing here.
                            switch (audioManager.getRingerMode()) {
                                case AudioManager.RINGER_MODE_NORMAL:
                                    break;
                                case AudioManager.RINGER_MODE_SILENT:
                                    break;
                                case AudioManager.RINGER_MODE_VIBRATE:
                                    long[] pattern = {100, 400, 100, 400};
                                    vibrator.vibrate(pattern, -1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The sender's id is the width of the message BroadcastSender puts under
                        // "im_message"; 0 (no sender) never refreshes the list.
                        IMMessage incoming = intent.getParcelableExtra("im_message");
                        int fromId = incoming != null ? incoming.width : 0;
                        // Example: fromId 15 with isAdmin 1 or 2 refreshes. fromId 15 with isAdmin
                        // 0 refreshes only when 15 equals partnerContact.getState(). A missing
                        // message gives fromId 0, which never refreshes.
                        if (fromId > 0 && (isAdmin == 1 || isAdmin == 2 || fromId == partnerContact.getState())) {
                            updateMessageList();
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(messageIncomeReceiver, iff);

            IntentFilter messageSentFilter = new IntentFilter();
            messageSentFilter.addAction(NotifyAction.MESSAGE_SENT.getKey());
            messageSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The filter holds a single action, so this check only guards against a
                    // mismatched intent.
                    if (intent.getAction().equals(NotifyAction.MESSAGE_SENT.getKey())) {
                        boolean closed = intent.getBooleanExtra("connect_closed", false);

                        if (closed) {
                            noConnectionText.setText(R.string.seldenia_no_connection);
                            noConnectionText.setVisibility(View.VISIBLE);
                        } else {
                            noConnectionText.setVisibility(View.GONE);
                            int fromId = intent.getIntExtra("from_id", 0);
                            // Only a from_id equal to this room's id redraws the list; sends for
                            // other chats only clear or set the banner.
                            if (fromId == roomId) {
                                refreshChatList();
                            }
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(messageSentReceiver, messageSentFilter);

            IntentFilter stickerLoadedFilter = new IntentFilter(NotifyAction.DONE_LOAD_STICKER.getKey());
            stickerLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(NotifyAction.DONE_LOAD_STICKER.getKey())) {
                        String path = intent.getStringExtra("result");
                        String icon = intent.getStringExtra("icon");
                        // A result of exactly ".sticker" asks for a full rebuild through
                        // CallbackTask. Any other result is taken as the directory of one pack,
                        // which is added here without rescanning the rest.
                        if (path.equals(".sticker")) {
                            loadStickers();
                        } else {
                            File file = new File(path);
                            // code starts at 2 and is set to 1 when an existing icon URL ends with
                            // the icon name. The pack is added only while code is still 2.
                            int code = 2;
                            if (file.exists()) {
                                try {
                                    File[] files = file.listFiles();
                                    if (files != null && files.length > 0) {
                                        String[] fileNames = file.list();
                                        // An empty icon name is replaced with the last name that
                                        // File.list returns for the directory. The order of that
                                        // array is not specified by File.list.
                                        if (fileNames != null && fileNames.length > 0 && icon.length() <= 0) {
                                            icon = fileNames[fileNames.length - 1];
                                        }

                                        if (icon.length() > 0) {
                                            // The key is taken before the icon is appended, so it
                                            // equals the index the new icon gets in stickerIcons.
                                            // Example: with 3 icons already listed the key is 3
                                            // and the new icon lands at index 3.
                                            int groupKey = stickerIcons.size();
                                            for (int i = 0; i < stickerIcons.size(); i++) {
                                                String url = stickerIcons.get(i);
                                                // A pack is treated as already listed when any
                                                // existing icon URL ends with the icon name; the
                                                // scan stops at the first match.
                                                if (url.endsWith(icon)) {
                                                    code = 1;
                                                    break;
                                                }
                                            }
                                            if (code == 2) {
                                                stickerIcons.add("file://" + path + "/" + icon);
                                                List<SortKeyItem> additionalList = new ArrayList<>();
                                                String[] newFileNames = file.list();

                                                if (newFileNames != null && newFileNames.length > 0) {
                                                    for (int j = 0; j < newFileNames.length; j++) {
                                                        String name = newFileNames[j];
                                                        // Every .png except icon.png becomes a sticker. The
                                                        // directory name parsed as an integer becomes the
                                                        // item's weight, so a pack in ".../12" gives weight
                                                        // 12.
                                                        if (!name.equals("icon.png") && name.endsWith(".png")) {
                                                            SortKeyItem item = new SortKeyItem();
                                                            item.weight = Integer.parseInt(file.getName());
                                                            item.sortKey = name;
                                                            item.sortKey = name;
                                                            item.letter = "file://" + path + "/" + item.sortKey;
                                                            additionalList.add(item);
                                                            // The list is re-sorted after each insertion using
                                                            // SortKeyItem's natural order, so it is in that
                                                            // order once the loop ends.
                                                            Collections.sort(additionalList);
                                                        }
                                                    }
                                                }
                                                stickerGroups.put(groupKey, additionalList);
                                                // Both adapters are given the whole updated list and
                                                // map, not only the new pack.
                                                stickerAdapter.appendItems(stickerIcons);
                                                emoticonAdapter.appendGroups(stickerGroups);
                                            }
                                        }
                                    }
                                } catch (NumberFormatException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(stickerLoadedReceiver, stickerLoadedFilter);

            IntentFilter stickerDeletedFilter = new IntentFilter(NotifyAction.DONE_DELETE_STICKER.getKey());
            stickerDeletedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(NotifyAction.DONE_DELETE_STICKER.getKey())) {
                        String path = intent.getStringExtra("result");
                        String url = intent.getStringExtra("icon");
                        // An icon URL that starts with "drawable" belongs to the built-in set, and
                        // that case rebuilds everything through CallbackTask.
                        if (url.startsWith("drawable")) {
                            loadStickers();
                        } else {
                            // The "result" extra must be a number here; it is used as the group
                            // key to drop.
                            if (stickerGroups.containsKey(Integer.parseInt(path))) {
                                stickerGroups.remove(Integer.parseInt(path));
                            }

                            int iconIndex = -1;
                            for (int i = 0; i < stickerIcons.size(); i++) {
                                File f = new File(url);
                                if (f.exists()) {
                                    if (stickerIcons.get(i).equals("file://" + f.getAbsolutePath())) {
                                        iconIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (iconIndex >= 0) {
                                stickerIcons.remove(iconIndex);
                            }
                            // The adapters are refreshed even when no icon matched, so a removed
                            // group still disappears from the pager.
                            stickerAdapter.appendItems(stickerIcons);
                            emoticonAdapter.appendGroups(stickerGroups);
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(stickerDeletedReceiver, stickerDeletedFilter);

            IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // EXTRA_NO_CONNECTIVITY is true when the system reports no network at all. Its
                    // banner text differs from the server-connection one used by the other
                    // receivers.
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (noConnectivity) {
                        noConnectionText.setText(R.string.seldenia_network_unreachable);
                        noConnectionText.setVisibility(View.VISIBLE);
                    } else {
                        noConnectionText.setVisibility(View.GONE);
                    }
                }
            };

            // This is a system broadcast, which LocalBroadcastManager never delivers, so it is
            // registered on the Context.
            registerReceiver(connectivityReceiver, connectivityFilter);

            IntentFilter leaveFilter = new IntentFilter(NotifyAction.LEAVE_ROOM.getKey());
            leaveRoomReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(NotifyAction.LEAVE_ROOM.getKey())) {
                        String leaveId = intent.getStringExtra("to_id");

                        // to_id must be numeric before parsing. A non-numeric or missing value is
                        // ignored instead of throwing from Integer.parseInt.
                        if (SeldeNiaUtils.isNumeric(leaveId)) {
                            // The screen closes only when the id equals partnerContact.getState();
                            // receivers are removed before finish so no further broadcasts reach
                            // this instance.
                            if (Integer.parseInt(leaveId) == partnerContact.getState()) {
                                unregisterReceivers();
                                finish();
                            }
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(leaveRoomReceiver, leaveFilter);

            IntentFilter downloadFilter = new IntentFilter(NotifyAction.DOWNLOAD_COMPLETE.getKey());
            downloadCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(NotifyAction.DOWNLOAD_COMPLETE.getKey())) {
                        boolean closed = intent.getBooleanExtra("connect_closed", false);
                        if (closed) {
                            noConnectionText.setText(R.string.seldenia_no_connection);
                            noConnectionText.setVisibility(View.VISIBLE);
                        } else {
                            noConnectionText.setVisibility(View.GONE);

                            // Unlike the message receiver, a missing "setting" extra defaults to
                            // true here, so the device vibrates in vibrate mode unless the sender
                            // turns it off.
                            boolean playSound = intent.getBooleanExtra("setting", true);
                            int roomId = intent.getIntExtra("room_id", 0);
                            int fromId = intent.getIntExtra("from_id", 0);

                            if (playSound) {
                                switch (audioManager.getRingerMode()) {
                                    case AudioManager.RINGER_MODE_NORMAL:
                                        break;
                                    case AudioManager.RINGER_MODE_SILENT:
                                        break;
                                    case AudioManager.RINGER_MODE_VIBRATE:
                                        long[] pattern = {100, 400, 100, 400};
                                        vibrator.vibrate(pattern, -1);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Refreshes when a positive room_id matches the room currently in
                            // ChatState, or when from_id equals partnerContact.getState(). A
                            // room_id of 0 relies only on the second test.
                            if ((roomId > 0 && roomId == ChatState.ChatStateHolder.getInstance().room.id) || fromId == partnerContact.getState()) {
                                updateMessageList();
                            }
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(downloadCompleteReceiver, downloadFilter);

            IntentFilter updateInfoFilter = new IntentFilter(NotifyAction.UPDATE_INFO.getKey());
            updateInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(NotifyAction.UPDATE_INFO.getKey())) {
                        // Picks up changed contact data so later conversation titles use the
                        // current name.
                        partnerContact = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver, updateInfoFilter);

            IntentFilter receiveAuthFilter = new IntentFilter(NotifyAction.AUTHENDICATE.getKey());
            authReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(NotifyAction.AUTHENDICATE.getKey())) {
                        boolean closed = intent.getBooleanExtra("connect_closed", false);
                        if (closed) {
                            noConnectionText.setText(R.string.seldenia_no_connection);
                            noConnectionText.setVisibility(View.VISIBLE);
                        } else {
                            noConnectionText.setVisibility(View.GONE);
                            boolean result = intent.getBooleanExtra("result", false);
                            // Only a successful authentication reloads the contact and redraws the
                            // list; a failed one only hides the banner.
                            if (result) {
                                partnerContact = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
                                refreshChatList();
                            }
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(authReceiver, receiveAuthFilter);

            IntentFilter leaveRoomFilter = new IntentFilter(NotifyAction.LEAVE_ROOM_RESPONSE.getKey());
            leaveRoomResponseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int status = intent.getIntExtra("status", 0);
                    // A status of 0, which is also what a missing extra gives, closes the screen.
                    // This is how the leave confirmation in onOptionsItemSelected finally ends the
                    // activity.
                    if (status == 0) {
                        unregisterReceivers();
                        finish();
                    }
                }
            };
            // LocalBroadcastManager.getInstance returns one manager per process, so registering
            // through getBaseContext() here and unregistering through this later reach the same
            // manager.
            LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(leaveRoomResponseReceiver, leaveRoomFilter);

            IntentFilter joinRoomFilter = new IntentFilter(NotifyAction.JOIN_ROOM_RESPONE.getKey());
            // The receiver is registered but ignores every join response.
            joinRoomResponseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };

            LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(joinRoomResponseReceiver, joinRoomFilter);

            // Creates the adapter on the current messageList and jumps to its end.
            refreshChatList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.seldenia_menu_activity_chat_room, menu);
        // The menu holds the leave-room and room-members items handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true without consulting super keeps the menu shown every time it opens.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            // While recording, the up button only cancels the recording and the screen stays open,
            // the same as onBackPressed.
            if (voiceFragment != null && voiceFragment.isRecording()) {
                voiceFragment.onCancelClicked();
            } else {
                if (AppState.isDownloading) {
                    // A pending send or download flag makes this screen announce a conversation
                    // update for the room before leaving. The flag is then cleared for the next
                    // screen.
                    BroadcastSender.broadcastConversationUpdated(roomId, 2);
                }
                SeldeNiaUtils.hideKeyboard(this);
                AppState.isDownloading = false;
                unregisterReceivers();
                finish();
            }

        } else if (i == R.id.seldenia_menu_leave_room) {
            ConfirmDialog leaveRoomConfirmDialog =
                                new ConfirmDialog(ChatRoomActivity.this);
            // The confirmation text is formatted with the room name.
            leaveRoomConfirmDialog.setMessage(getString(R.string.seldenia_content_leave_room, roomName));
            leaveRoomConfirmDialog.setNegativeButton(getString(R.string.seldenia_cancel), new ConfirmDialog.ButtonCallback() {
                @Override
                public void onClick() {
                }
            });
            leaveRoomConfirmDialog.setPositiveButton(getString(R.string.seldenia_ok), new ConfirmDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    showLoading(R.string.seldenia_loading);
                    // The activity is not closed here. It finishes when leaveRoomResponseReceiver
                    // gets status 0, and the loading view stays up until then.
                    ChatPacketSender.leaveRoom(AppState.myUserId, roomId);
                }
            });
            leaveRoomConfirmDialog.setCanceledOnTouchOutside(false);
            leaveRoomConfirmDialog.show();

        } else if (i == R.id.seldenia_menu_room_member) {
            Intent i1 = new Intent(this, RoomMembersActivity.class);
            startActivity(i1);
        }
        return true;
    }

    //check request permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted = false;
        // permissionGranted ends true only when at least one result arrived and every result is
        // GRANTED. Example: [GRANTED, DENIED] stops at the second entry with false. An empty
        // array, as when the request was interrupted, leaves it false.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                } else {
                    permissionGranted = true;
                }
            }
        }

        // Permission codes do not equal the activity-result codes they lead to: 1 (camera) starts
        // result 2, 2 (gallery) starts result 1, 3 (files) starts 9, 5 (drawing) starts 3 and 8
        // (video) starts 11. Codes 4 and 6 from onVoice and onLocation reach default and start
        // nothing here.
        switch (requestCode) {
            case 1: {
                if (permissionGranted) {
                    // A new timestamped JPEG path in the picture cache is stored in filePath
                    // before the camera starts, because the camera writes to that file and case 2
                    // reads it from filePath.
                    File file = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis() + ".jpg");
                    filePath = file.getPath();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    startActivityForResult(intent, 2);
                }
                break;
            }
            case 2: {
                if (permissionGranted) {
                    Intent galleryIntent = new Intent(getBaseContext(), GunGGalleryActivity.class);
                    startActivityForResult(galleryIntent, 1);
                }
                break;
            }
            case 3: {
                if (permissionGranted) {
                    Intent intentAttachFile = new Intent(getBaseContext(), FileExplorerActivity.class);
                    intentAttachFile.setType("*/*");
                    startActivityForResult(intentAttachFile, 9);
                }
                break;
            }
            case 5: {
                if (permissionGranted) {
                    Intent intentAttachDraw = new Intent(getBaseContext(), GunDrawActivity.class);
                    startActivityForResult(intentAttachDraw, 3);
                }
                break;
            }
            case 8: {
                if (permissionGranted) {
                    Log.e("video", "1");
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath() + "/IRCMS_video.3gp")));
                    // The size limit is 40 * 1024 * 1024 = 41,943,040 bytes. The duration limit is
                    // in seconds and quality 0 asks for low quality.
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 40 * 1024 * 1024);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

                    startActivityForResult(intent, 11);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A global flag set elsewhere asks for a sticker reload; it is cleared after the load
        // starts so the next resume does not repeat it.
        if (AppState.hasNewFeeds) {
            loadStickers();
            AppState.hasNewFeeds = false;
        }

        // The resume that follows a permission dialog neither checks the network nor opens the
        // keyboard; it only clears the flag.
        if (!waitingForPermission) {
            SeldeNiaUtils.isNetworkAvailable(this);
            chatInputHelper.showKeyboardIfNeeded();
        } else {
            waitingForPermission = false;
        }

        // While this screen is in front, these globals mark it as active for this room; onPause
        // resets them to false, 0 and 0.
        AppState.isSyncing = true;
        AppState.pendingMessages = roomId;
        AppState.pendingFiles = 2;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (voiceFragment != null) {
            // State 1 is handed to onRecordClicked. State 3 is moved to 2 here, the play icon and
            // elapsed time are restored, the progress timer is stopped and playback and the shared
            // MediaPlayer are released.
            if (voiceFragment.state == 1) {
                voiceFragment.onRecordClicked();
            } else if (voiceFragment.state == 3) {
                voiceFragment.state = 2;
                voiceFragment.playButton.setImageResource(R.drawable.seldenia_play_icon);
                voiceFragment.timeText.setText(SeldeNiaUtils.formatMinutesSeconds((long) voiceFragment.elapsedMillis));

                if (voiceFragment.timer != null) {
                    voiceFragment.timer.cancel();
                    voiceFragment.timer.purge();
                }

                SendVoiceFragment.pausePlayback();
                try {
                    if (AppState.mediaPlayer != null) {
                        AppState.mediaPlayer.stop();
                        // The MediaPlayer is released and the global field is set to null so a
                        // later user creates a new one; errors from stop on a player in an
                        // unexpected state are only printed.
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
        // Only the player release depends on the adapter having been created; the two reset calls
        // above run in every pause.
        if (chatAdapter != null)
            VoicePlayer.releaseAll();
    }

    @Override
    public void onDestroy() {
        // Runs even when an exit path already removed the receivers; unregisterReceivers tolerates
        // repeated calls.
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. Only the list is redrawn; the
        // room and filePath are not read again.
        setIntent(intent);
        refreshChatList();
    }

    @Override
    public void onBackPressed() {
        // Back steps out in layers: first a running recording is cancelled, then an open drawer is
        // closed, and only after that does the screen leave.
        if (voiceFragment != null && voiceFragment.isRecording()) {
            voiceFragment.onCancelClicked();
        } else if (keyboardWidget.isOpen) {
            keyboardWidget.closeDrawer();
        } else {
            if (AppState.isDownloading) {
                BroadcastSender.broadcastConversationUpdated(roomId, 2);
            }
            SeldeNiaUtils.hideKeyboard(this);
            // UPDATE_NOTIFY is sent to local receivers on every leave through back, not through
            // the up button.
            Intent iff = new Intent(NotifyAction.UPDATE_NOTIFY.getKey());
            LocalBroadcastManager.getInstance(this).sendBroadcast(iff);
            AppState.isDownloading = false;
            unregisterReceivers();
            // The SDK's contact listener, when one is set, is told about this activity just before
            // it finishes.
            if (SeldeNiaSdk.getInstance().getContactListener() != null) {
                SeldeNiaSdk.getInstance().getContactListener().onActivity(this);
            }
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only filePath is saved; onCreate reads it back before the room setup.
        outState.putString("file_path", filePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Every cancelled or failed result skips the sending paths; only the drawing cleanup in
        // the else branch runs.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1://choose by gallery
                    try {
                        Bitmap portraitBitmap;
                        File portraitFile;
                        List<GalleryImage> imgList = new ArrayList<>();
                        // Each selected gallery image is re-encoded as a JPEG at quality 70 into a
                        // new timestamped cache file and sent as type 3 with its gallery name. An
                        // exception stops the images still left in the list.
                        imgList = (List<GalleryImage>) intent.getSerializableExtra("listImageSelected");
                        for (GalleryImage g : imgList) {
                            String path = g.getPath();
                            String name = g.getName();
                            portraitBitmap = BitmapUtils.loadRotatedBitmap(path);
                            // The name comes from System.currentTimeMillis(), so two images
                            // handled within the same millisecond would get the same file name.
                            portraitFile = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis() + ".jpg");
                            filePath = portraitFile.getPath();

                            final FileOutputStream fos = new FileOutputStream(portraitFile);
                            portraitBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                            fos.flush();
                            fos.close();

                            new StringBuilder().append("File: ").append(filePath).append("-").append(name);
                            sendFileMessage(filePath, name, 3);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;

                case 2://choose by camera
                    try {
                        Bitmap portraitBitmap;
                        // The bitmap returned by BitmapUtils.loadRotatedBitmap is written back
                        // over the same camera file at JPEG quality 70, so the file sent is the
                        // re-encoded one.
                        portraitBitmap = BitmapUtils.loadRotatedBitmap(filePath);

                        final FileOutputStream fos = new FileOutputStream(filePath);
                        portraitBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.flush();
                        fos.close();

                        String name = "";

                        if (filePath != null) {
                            String[] output = filePath.split("/");
                            if (output != null && output.length > 0) {
                                // The name is the last path segment. Example:
                                // ".../picture/123.jpg" gives "123.jpg".
                                name = output[output.length - 1];
                            }
                        }
                        new StringBuilder().append("File: ").append(filePath).append("-").append(name);
                        sendFileMessage(filePath, name, 3);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;

                case 3: //draw frag
                    SavedDrawing iC = new SavedDrawing();
                    iC = (SavedDrawing) intent.getSerializableExtra("image");
                    // The drawing screen returns a SavedDrawing whose path and name are sent as a
                    // type 3 image.
                    sendFileMessage(iC.filePath, iC.fileName, 3);
                    break;
                case 4: // picked location
                    // The location screen builds the message itself; here it is appended, shown
                    // and sent as it comes.
                    AppState.isDownloading = true;
                    IMMessage imMessage = (IMMessage) intent.getParcelableExtra("message");
                    if (messageList != null) {
                        messageList.add(imMessage);
                    }
                    if (messageList.size() == 1) {
                        // When the new message is the only entry, insertTimeSeparators is applied
                        // and its result replaces the list.
                        messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
                    }
                    if (listView != null && chatAdapter != null) {
                        // ALWAYS_SCROLL makes the list follow new rows, and the delayed jump lets
                        // the adapter finish laying out before scrolling to the last row.
                        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        chatAdapter.setMessages(messageList);
                        if (messageList.size() > 0) {
                            emptyMessagesView.setVisibility(View.GONE);
                        } else {
                            emptyMessagesView.setVisibility(View.VISIBLE);
                        }

                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(listView.getCount());
                            }
                        }, 200);
                    }

                    ChatPacketSender.sendRoomMessage(imMessage, roomId);
                    break;
                case 5:
                    AppState.isDownloading = true;
                    IMMessage mMessage = (IMMessage) intent.getParcelableExtra("message");
                    if (mMessage != null) {
                        // A message marked with duration 1 is replaced by the copy stored in the
                        // database under its msgId before it is shown.
                        if (mMessage.duration == 1) {
                            mMessage = AppState.dbHelper.findMessageById(String.valueOf(mMessage.msgId));
                        }
                        if (messageList != null) {
                            messageList.add(mMessage);
                        }
                        if (messageList.size() == 1) {
                            messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
                        }
                        if (listView != null && chatAdapter != null) {
                            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            chatAdapter.setMessages(messageList);
                            if (messageList.size() > 0) {
                                emptyMessagesView.setVisibility(View.GONE);
                            } else {
                                emptyMessagesView.setVisibility(View.VISIBLE);
                            }

                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelection(listView.getCount());
                                }
                            }, 200);
                        }

                        // Voice messages coming back through this result only update the
                        // conversation summary; no packet is sent from here.
                        updateVoiceConversation(mMessage);
                    }
                    break;
                case 9: //choose by attach file
                    if (resultCode == RESULT_OK) {
                        try {
                            String path = intent.getStringExtra("path");
                            // The name is everything after the last "/", and the file is sent as
                            // type 14. A missing "path" extra throws and is caught below.
                            int ind = path.lastIndexOf("/");
                            String name = path.substring(ind + 1);
                            sendFileMessage(path, name, 14);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } break;
                case 10:
                    if (resultCode == RESULT_OK) {
                        String path = intent.getStringExtra("path");
                        Bitmap portraitBitmap;
                        File portraitFile;
                        try {
                            portraitBitmap = BitmapUtils.loadRotatedBitmap(path);
                            portraitFile = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis() + ".jpg");
                            filePath = portraitFile.getPath();

                            final FileOutputStream fos = new FileOutputStream(portraitFile);
                            portraitBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                            fos.flush();
                            fos.close();
                        } catch (Exception ex) {
                            // A picture that cannot be decoded or written shows an invalid-format
                            // toast and returns before any message is built.
                            Toast.makeText(this, getString(R.string.seldenia_invalid_file_format), Toast.LENGTH_LONG).show();
                            ex.printStackTrace();
                            return;
                        }

                        String name = "";

                        if (filePath != null) {
                            String[] output = filePath.split("/");
                            if (output != null && output.length > 0) {
                                name = output[output.length - 1];
                            }
                        }
                        new StringBuilder().append("File: ").append(filePath).append("-").append(name);
                        sendFileMessage(filePath, name, 3);
                    }
                    break;
                case 11:
                    try {
                        Uri uri = intent.getData();
                        // The returned URI is queried for its DATA column to get a file path. The
                        // projection repeats that column under three names, and only
                        // MediaStore.Video.Media.DATA is read.
                        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Video.Media.DATA, "_data"};
                        CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
                        Cursor cursor = loader.loadInBackground();
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        cursor.moveToFirst();
                        String path = cursor.getString(column_index).toString();
                        String name = path.substring((path.lastIndexOf("/") + 1));
                        Log.e("path", path);
                        // A MINI_KIND video thumbnail is saved as PNG in the picture cache, and
                        // that path travels in extJson while thumbnail holds the video path
                        // itself.
                        Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                        File portraitFile = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis() + ".png");
                        filePath = portraitFile.getPath();
                        FileOutputStream fos = new FileOutputStream(portraitFile);
                        bmThumbnail.compress(Bitmap.CompressFormat.PNG, 70, fos);
                        fos.flush();
                        fos.close();
                        String photo = filePath;
                        AppState.isDownloading = true;
                        Date date = new Date();

                        String sentAt = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                        // Type 22 marks a video. chatType comes from the shared nextId counter and
                        // becomes the key for the cache entry and both upload tasks below.
                        IMMessage message = new IMMessage(AppState.myUserId, roomId, "", sentAt, 22, 2);
                        message.chatType = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();
                        message.duration = 6;
                        message.setSendState(1);
                        message.thumbnail = path;
                        message.title = DateUtils.formatTime(date);
                        message.width = AppState.myUserId;
                        message.retryCount = 2;
                        message.extJson = photo;
                        File file = new File(path);

                        // Size in whole kilobytes, truncated: a 2,500,000-byte file gives 2500000
                        // / 1024 = 2441.4, stored as 2441.
                        message.offset = (int) (file.length() / 1024d);

                        message.content = name;
                        messageList.add(message);
                        if (messageList.size() == 1) {
                            messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
                        }

                        if (messageList.size() > 0) {
                            IMMessage currentMessage = messageList.get(messageList.size() - 1);
                            // After the append, the newest message is compared with the one before
                            // it by the date prefix of localPath. When they differ, the list is
                            // passed through insertTimeSeparators again and replaced with its
                            // result.
                            IMMessage previousMessage = messageList.get(messageList.size() - 2);

                            if (!DateUtils.isSameDatePrefix(currentMessage.localPath, previousMessage.localPath)) {
                                messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
                            }
                        }
                        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        chatAdapter.setMessages(messageList);
                        listView.setSelection(listView.getCount());
                        // The shared conversation summary is filled with this message's type (22),
                        // id, time and the room's name and extra, so the conversation list can
                        // show it as the latest entry.
                        Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
                        conversation.chatId = message.toId;
                        conversation.title = partnerContact.getName() + ": " + getString(R.string.seldenia_file_message);
                        conversation.lastMessage = message.localPath;
                        conversation.position = 22;
                        conversation.visibility = 2;
                        conversation.state = message.chatType;
                        conversation.sendStatus = 1;
                        conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
                        conversation.avatarUrl = ChatState.ChatStateHolder.getInstance().room.name;
                        conversation.extra = ChatState.ChatStateHolder.getInstance().room.extra;
                        conversation.topFlag = message.duration;
                        int fileSize = (int) (file.length() / 1024d);
                        MediaItem uploadItem = new MediaItem();
                        uploadItem.position = fileSize;
                        uploadItem.state = 0;
                        uploadItem.path = path;

                        String title = "";

                        if (path != null) {
                            String[] output = path.split("/");
                            if (output != null && output.length > 0) {
                                title = output[output.length - 1];
                            }
                        }
                        uploadItem.title = title;
                        // The message is cached under its chatType before the tasks start, using
                        // the same key the registry gets for the tasks.
                        MessageCache.MessageCacheHolder.getInstance().putMessage(message.chatType, message);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            ThumbUploadTask thumbUploadTask = new ThumbUploadTask(message.chatType, path, message.toId, uploadItem, photo);
                            // From Honeycomb on, plain execute() runs AsyncTasks one after
                            // another, so the thread pool executor lets the thumbnail and file
                            // uploads run side by side.
                            thumbUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // Both tasks are stored under the same chatType key, one after the
                            // other.
                            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, thumbUploadTask);

                            FileUploadTask uploadTask1 = new FileUploadTask(message.chatType, path, message.toId, uploadItem);
                            uploadTask1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, uploadTask1);
                        } else {
                            ThumbUploadTask thumbUploadTask = new ThumbUploadTask(message.chatType, path, message.toId, uploadItem, photo);
                            thumbUploadTask.execute();
                            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, thumbUploadTask);

                            FileUploadTask uploadTask1 = new FileUploadTask(message.chatType, path, message.toId, uploadItem);
                            uploadTask1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, uploadTask1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A cancelled drawing deletes its drawing's file. Other cancelled requests leave
            // files alone.
            if (requestCode == 3) {
                SeldeNiaUtils.deleteImageFile(this, DrawStorage.savedFile.getPath());
            }
        }
    }

    // sends a text message to the room
    private void onThemeSelected(final String text) {
        // The send time uses the pattern yyyyMMddHHmmss. Example: 3:04:05 PM on day 7 of month 2
        // in a year 2000 formats as 20000207150405.
        Date date = new Date();

        String sentAt = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        // Type 1 is plain text. The nextId counter gives each outgoing message a unique chatType
        // within the process.
        IMMessage message = new IMMessage(AppState.myUserId, roomId, text, sentAt, 1, 2);
        message.address = "";
        message.chatType = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();
        message.setSendState(1);
        message.duration = 1;
        message.title = DateUtils.formatTime(date);
        message.width = AppState.myUserId;
        messageList.add(message);
        if (messageList.size() == 1) {
            messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
        }

        if (messageList.size() > 0) {
            IMMessage currentMessage = messageList.get(messageList.size() - 1);
            IMMessage previousMessage = messageList.get(messageList.size() - 2);

            // The newest and previous messages are compared by the date prefix of localPath. When
            // the days differ, separators are inserted and the list reference is replaced.
            if (!DateUtils.isSameDatePrefix(currentMessage.localPath, previousMessage.localPath)) {
                messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
            }
        }

        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatAdapter.setMessages(messageList);
        listView.setSelection(listView.getCount());
        // The input is cleared after the message is queued, which also triggers the TextWatcher
        // that hides the send button.
        inputEdit.setText("");
        Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
        conversation.chatId = message.toId;
        // The conversation summary is titled with the contact's name and the message text, and
        // position records the message type, 1.
        conversation.title = partnerContact.getName() + ": " + message.content;
        conversation.lastMessage = message.localPath;
        conversation.position = 1;
        conversation.visibility = 2;
        conversation.state = message.chatType;
        conversation.sendStatus = 1;
        conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
        conversation.avatarUrl = ChatState.ChatStateHolder.getInstance().room.name;
        conversation.extra = ChatState.ChatStateHolder.getInstance().room.extra;
        conversation.topFlag = message.duration;
        // Text goes straight out as a room packet; no upload task is involved.
        ChatPacketSender.sendRoomMessage(message, roomId);
    }

    /**
     * Builds and shows a media message of the given type and starts its upload. Type 3 is an image
     * and gets photo text and decoded bounds, while types 14 and 22 carry the file name as
     * content. The file must exist for the size fields to be non-zero.
     */
    private void sendFileMessage(String path, String name, int fileType) {
        AppState.isDownloading = true;
        Date date = new Date();
        String sentAt = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        String content = "";

        if (fileType == 3) {
            content = getString(R.string.seldenia_photo_message);
        }

        IMMessage message = new IMMessage(AppState.myUserId, roomId, content, sentAt, fileType, 2);
        message.chatType = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();
        message.duration = 6;
        message.setSendState(1);
        message.thumbnail = path;
        message.title = DateUtils.formatTime(date);
        message.width = AppState.myUserId;
        message.retryCount = 2;
        File file = new File(path);
        // File.length() returns 0 for a missing file, so the kilobyte size is 0 in that case.
        message.offset = (int) (file.length() / 1024d);
        if (fileType == 14 || fileType == 22) {
            message.content = name;
        }
        if (fileType == 3) {
            BitmapFactory.Options bmpFac = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the image header, so the width and height are known
            // without decoding the pixels. They are stored as strings in localFile and remoteUrl.
            bmpFac.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bmpFac);
            message.localFile = bmpFac.outWidth + "";
            message.remoteUrl = bmpFac.outHeight + "";
        }
        messageList.add(message);
        if (messageList.size() == 1) {
            messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
        }

        if (messageList.size() > 0) {
            IMMessage currentMessage = messageList.get(messageList.size() - 1);
            IMMessage previousMessage = messageList.get(messageList.size() - 2);

            if (!DateUtils.isSameDatePrefix(currentMessage.localPath, previousMessage.localPath)) {
                messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
            }
        }
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatAdapter.setMessages(messageList);
        listView.setSelection(listView.getCount());
        Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
        conversation.chatId = message.toId;
        conversation.title = partnerContact.getName() + ": " + getString(R.string.seldenia_file_message);
        conversation.lastMessage = message.localPath;
        // position records the message type, so the conversation list sees 3, 14 or whatever type
        // was passed.
        conversation.position = fileType;
        conversation.visibility = 2;
        conversation.state = message.chatType;
        conversation.sendStatus = 1;
        conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
        conversation.avatarUrl = ChatState.ChatStateHolder.getInstance().room.name;
        conversation.extra = ChatState.ChatStateHolder.getInstance().room.extra;
        conversation.topFlag = message.duration;
        int fileSize = (int) (file.length() / 1024d);
        MediaItem uploadItem = new MediaItem();
        uploadItem.position = fileSize;
        uploadItem.state = 0;
        uploadItem.path = path;

        String title = "";

        if (path != null) {
            String[] output = path.split("/");
            if (output != null && output.length > 0) {
                title = output[output.length - 1];
            }
        }
        uploadItem.title = title;
        // The message is cached under its chatType before the upload starts, and the task is
        // stored in the registry under the same key.
        MessageCache.MessageCacheHolder.getInstance().putMessage(message.chatType, message);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            FileUploadTask uploadTask = new FileUploadTask(message.chatType, path, message.toId, uploadItem);
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, uploadTask);
        } else {
            FileUploadTask uploadTask = new FileUploadTask(message.chatType, path, message.toId, uploadItem);
            uploadTask.execute();
            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, uploadTask);
        }
    }

    /**
     * Builds a type 9 sticker message from a sticker item: weight selects the pack and sortKey the
     * file name. The message is shown, summarised and sent as a room packet.
     */
    private void sendStickerMessage(SortKeyItem item) {
        AppState.isDownloading = true;
        Date date = new Date();
        String sentAt = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        IMMessage message = new IMMessage(AppState.myUserId, roomId, getString(R.string.seldenia_emotion), sentAt, 9, 2);
        message.chatType = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();
        message.duration = 1;
        message.setSendState(1);
        message.title = DateUtils.formatTime(date);
        message.extraType = item.weight;
        message.tag = item.sortKey;
        message.width = AppState.myUserId;
        if (item.weight == 1)
            message.thumbnail = "assets://01/" + message.tag;
        else
            message.thumbnail = "file://" + AppState.authToken + "/" + item.weight + "/" + item.sortKey;
        messageList.add(message);
        if (messageList.size() == 1) {
            messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
        }

        if (messageList.size() > 0) {
            IMMessage currentMessage = messageList.get(messageList.size() - 1);
            IMMessage previousMessage = messageList.get(messageList.size() - 2);

            if (!DateUtils.isSameDatePrefix(currentMessage.localPath, previousMessage.localPath)) {
                messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
            }
        }
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatAdapter.setMessages(messageList);
        listView.setSelection(listView.getCount());
        Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
        conversation.chatId = message.toId;
        conversation.title = partnerContact.getName() + ": " + message.content;
        conversation.lastMessage = message.localPath;
        conversation.position = 9;
        conversation.visibility = 2;
        conversation.state = message.chatType;
        conversation.sendStatus = 1;
        conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
        conversation.avatarUrl = ChatState.ChatStateHolder.getInstance().room.name;
        conversation.extra = ChatState.ChatStateHolder.getInstance().room.extra;
        conversation.topFlag = message.duration;
        ChatPacketSender.sendRoomMessage(message, roomId);
    }

    /**
     * Fills the conversation summary for a voice message with type 7 and the voice-message label.
     * It is called from onMessageSent, onDownload and result code 5.
     */
    private void updateVoiceConversation(IMMessage message) {
        Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
        conversation.chatId = message.toId;
        conversation.title = partnerContact.getName() + ": " + getString(R.string.seldenia_voice_msg);
        conversation.lastMessage = message.localPath;
        conversation.position = 7;
        conversation.visibility = 2;
        conversation.state = message.chatType;
        conversation.sendStatus = 1;
        conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
        conversation.avatarUrl = ChatState.ChatStateHolder.getInstance().room.name;
        conversation.extra = ChatState.ChatStateHolder.getInstance().room.extra;
        conversation.topFlag = message.duration;
    }

    /**
     * This mirrors every registration in onCreate and is called from back, home, leave,
     * leave-response and destroy. LocalBroadcastManager ignores unknown receivers. The Context unregister
     * would throw on a second call, so it is wrapped.
     */
    final void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageIncomeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageSentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stickerLoadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stickerDeletedReceiver);
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadCompleteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(authReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomResponseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(joinRoomResponseReceiver);
    }

    /**
     * The first call creates the adapter on the current messageList and jumps to the last row.
     * Later calls only hand the adapter the current list. Either way the list becomes visible and
     * the loading view is hidden.
     */
    final void refreshChatList() {
        if (chatAdapter == null) {
            chatAdapter = new MessageAdapter(this, messageList);
            listView.setAdapter(chatAdapter);
            listView.setSelection(listView.getCount());
        } else {
            chatAdapter.setMessages(messageList);
        }
        listView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        messageList.size();
    }

    // refreshes the list, following the newest message only while auto scrolling
    final void updateMessageList() {
        // While the user is near the bottom, the list is switched to always-scroll and moved to
        // the end after 200 ms. Otherwise the data changes but the scroll position is kept.
        if (autoScroll) {
            if (listView != null && chatAdapter != null) {
                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                chatAdapter.setMessages(messageList);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount());
                    }
                }, 200);
            }
        } else {
            chatAdapter.setMessages(messageList);
        }
    }

    final void selectStickerColumn(int position) {
        // select marks the column and notifyDataSetChanged redraws it. onPageScrolled in onFinish2
        // calls select alone, without the redraw.
        stickerAdapter.select(position);
        stickerAdapter.notifyDataSetChanged();
    }

    final void loadStickers() {
        // Hands the tag to a CallbackTask whose callback is this activity; onWork builds the
        // sticker data and onFinish2 binds it to the pager and strip.
        Object[] tasks = {stickerLoadTag};
        new CallbackTask(this).execute(tasks);
    }

    @Override
    public void onStart2() {
        //NO-OP
    }

    @Override
    public void onWork(Object... params) {
        String operation = (String) params[0];
        if (operation.equals(stickerLoadTag)) {
            // Fresh map and list objects are built instead of clearing the old ones, and they
            // replace the fields when this method runs.
            stickerGroups = new HashMap<>();
            List<SortKeyItem> list;
            stickerIcons = new ArrayList<>();
            // Index 0 of the icons and key 0 of the groups hold the built-in pack, one item per
            // entry in STICKER_RES_IDS.
            stickerIcons.add("drawable://" + R.drawable.seldenia_st_07);
            list = new ArrayList<>();
            for (int i = 1; i <= ApiUrls.Stickers.STICKER_RES_IDS.length; i++) {
                SortKeyItem item = new SortKeyItem();
                item.weight = 1;
                if (i < 10) {
                    item.sortKey = "00" + i + ".png";
                } else {
                    item.sortKey = "0" + i + ".png";
                }
                item.letter = "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[i - 1];
                list.add(item);
            }
            stickerGroups.put(0, list);

            // Downloaded packs are subdirectories of the ".sticker" cache. "01" is skipped because
            // that name belongs to the built-in set, and directories whose names are not integers
            // are skipped through the continue in the catch.
            File stickerRoot = SeldeNiaUtils.getCacheSubDir(this, ".sticker");
            File[] files = stickerRoot.listFiles();
            if (files != null && files.length > 0) {
                int index = 0;
                for (File f : files) {
                    if (f.isDirectory()) {
                        if (f.getName() != null && !f.getName().equals("01")) {
                            int code;
                            String[] fileNames = f.list();
                            try {
                                code = Integer.parseInt(f.getName());
                            } catch (Exception ex) {
                                continue;
                            }

                            if (fileNames != null && fileNames.length > 0) {
                                // The key is raised only for non-empty packs and an icon is added
                                // in the same step, so group key i always matches icon index i.
                                index++;
                                // Each pack's strip icon is expected at icon.png inside its
                                // directory; that file is excluded from the sticker items below.
                                stickerIcons.add("file://" + f.getAbsolutePath() + "/" + "icon.png");
                                List<SortKeyItem> additionalList = new ArrayList<>();
                                for (int j = 0; j < fileNames.length; j++) {
                                    String name = fileNames[j];
                                    if (!name.equals("icon.png") && name.endsWith(".png")) {
                                        SortKeyItem item = new SortKeyItem();
                                        item.weight = code;
                                        item.sortKey = name;
                                        item.sortKey = name;
                                        item.letter = "file://" + f.getAbsolutePath() + "/" + item.sortKey;
                                        additionalList.add(item);
                                        Collections.sort(additionalList);
                                    }
                                }
                                stickerGroups.put(index, additionalList);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFinish2(Object[] params) {
        String operation = (String) params[0];
        if (operation.equals(stickerLoadTag)) {
            // New adapters are created on every load, replacing any earlier ones along with the
            // page listener.
            emoticonAdapter = new EmotionPagerAdapter(this, stickerGroups, this);
            emoticonsPager.setAdapter(emoticonAdapter);
            emoticonsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Selecting a page highlights the matching column and scrolls the strip to
                        // it, since pager pages and strip columns share indices.
                        selectStickerColumn(position);
                        stickerListView.setSelection(position);
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                        stickerAdapter.select(arg0);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            // The strip adapter gets this activity as its column listener, so a tapped column
            // reaches onItemSelected and turns the pager.
            stickerAdapter = new StickerColumnAdapter(this, stickerIcons, this);
            stickerListView.setAdapter(stickerAdapter);
        }
    }

    @Override
    public final void onLongClick2(int position, int type) {
        // Long presses on type 5 items never start or change the selection.
        if (type != 5) {
            toggleMessageSelection(position);

        }
    }

    @Override
    public final void onStickerClick(SortKeyItem item) {
        sendStickerMessage(item);
    }

    @Override
    public final void onItemSelected(int item) {
        // Column taps turn the pager; onPageSelected then updates the strip highlight.
        emoticonsPager.setCurrentItem(item);
    }

    /**
     * Resends a text message: a new copy of the content is queued at the end and the entry at
     * position is removed. A negative selection index from the jump is caught and only printed.
     */
    @Override
    public final void onResend(final IMMessage msg, final int position) {
        onThemeSelected(msg.content);
        removeMessageAt(position);
        try {
            listView.setSelection(listView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resends an image as a new type 3 message using the stored path as both path and name, then
     * removes the old entry.
     */
    @Override
    public final void onOpenFile(final IMMessage msg, final int position) {
        sendFileMessage(msg.thumbnail, msg.thumbnail, 3);
        removeMessageAt(position);
        try {
            listView.setSelection(listView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resends a file as a new type 14 message named after the last segment of its stored path,
     * then removes the old entry.
     */
    @Override
    public final void onPreview(final IMMessage msg, final int position) {
        String title = "";

        if (msg.thumbnail != null) {
            String[] output = msg.thumbnail.split("/");
            if (output != null && output.length > 0) {
                title = output[output.length - 1];
            }
        }
        sendFileMessage(msg.thumbnail, title, 14);
        removeMessageAt(position);
        try {
            listView.setSelection(listView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resends a voice message: the stored path is uploaded again as a new type 7 message, and the
     * old entry is removed after the new one is queued.
     */
    @Override
    public final void onDownload(final IMMessage msg, final int position) {
        int toId = roomId;
        String audioPath = msg.thumbnail;
        // progress holds seconds plus one. Example: progress 6.0 gives 1000 * (6.0 - 1.0) = 5000
        // ms, which is formatted for the content and stored back as 5000 / 1000 = 5.
        int duration = (int) (1000.0 * (msg.progress - 1.0));
        // Here the size is in bytes, not kilobytes as in sendFileMessage.
        int fileSize = (int) new File(audioPath).length();

        String content = SeldeNiaUtils.formatMinutesSeconds(duration);
        Date date = new Date();
        String sentAt = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        IMMessage message = new IMMessage(AppState.myUserId, toId, content, sentAt, 7, 2);
        message.chatType = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();
        message.duration = 1;
        message.setSendState(1);
        message.thumbnail = audioPath;
        message.width = AppState.myUserId;
        message.title = DateUtils.formatTime(date);
        message.progress = duration / 1000;
        message.retryCount = 2;
        message.offset = fileSize;
        messageList.add(message);
        if (messageList.size() == 1) {
            messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
        }

        if (messageList.size() > 0) {
            IMMessage currentMessage = messageList.get(messageList.size() - 1);
            IMMessage previousMessage = messageList.get(messageList.size() - 2);

            if (!DateUtils.isSameDatePrefix(currentMessage.localPath, previousMessage.localPath)) {
                messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
            }
        }
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatAdapter.setMessages(messageList);
        listView.setSelection(listView.getCount());
        MediaItem uploadItem = new MediaItem();
        uploadItem.position = fileSize;
        uploadItem.state = 0;
        uploadItem.path = audioPath;

        uploadItem.title = getString(R.string.seldenia_voice_msg);
        MessageCache.MessageCacheHolder.getInstance().putMessage(message.chatType, message);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            FileUploadTask uploadTask = new FileUploadTask(message.chatType, audioPath, message.toId, uploadItem);
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, uploadTask);
        } else {
            FileUploadTask uploadTask =  new FileUploadTask(message.chatType, audioPath, message.toId, uploadItem);
            uploadTask.execute();
            DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(message.chatType, uploadTask);
        }
        updateVoiceConversation(message);
        removeMessageAt(position);

        try {
            listView.setSelection(listView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resends a sticker: the old message's extraType and tag rebuild the pack weight and file
     * name, and sendStickerMessage queues the new copy before the old one is removed.
     */
    @Override
    public final void onRetry(final IMMessage msg, final int position) {
        SortKeyItem sticker = new SortKeyItem();
        sticker.weight = msg.extraType;
        sticker.sortKey = msg.tag;
        sendStickerMessage(sticker);
        removeMessageAt(position);

        try {
            listView.setSelection(listView.getCount() - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resends a location: localFile and remoteUrl are parsed as the two coordinates and, with
     * mimeType, passed to MessageBuilder. A non-numeric value makes Double.parseDouble throw.
     */
    @Override
    public final void onDelete(final IMMessage msg, final int position) {
        IMMessage message = MessageBuilder.createLocationMessage(msg.toId, Double.parseDouble(msg.localFile), Double.parseDouble(msg.remoteUrl), msg.mimeType, 2);

        AppState.isDownloading = true;
        if (messageList != null) {
            messageList.add(message);
        }
        if (messageList.size() == 1) {
            messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
        }
        if (listView != null && chatAdapter != null) {
            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            chatAdapter.setMessages(messageList);
            if (messageList.size() > 0) {
                emptyMessagesView.setVisibility(View.GONE);
            } else {
                emptyMessagesView.setVisibility(View.VISIBLE);
            }

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(listView.getCount());
                }
            }, 200);
        }

        ChatPacketSender.sendRoomMessage(message, roomId);

        // The old entry is removed after the new message is appended, sent and scheduled for
        // display.
        removeMessageAt(position);
    }

    @Override
    public final void onAvatarClick(int userId) {
        try {
            // The tapped member's remark is passed to the SDK's connection-state listener. A
            // missing contact or listener throws inside the try and is only printed.
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
            SeldeNiaSdk.getInstance().getConnectionStateListener().onText(contact.getRemark());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onMessageSent(IMMessage message) {
        // Called when the voice fragment finishes a send: the dim overlay goes away and the
        // message is shown and summarised. The upload is not started here.
        voiceDimView.setVisibility(View.GONE);
        AppState.isDownloading = true;
        if (message != null) {
            if (messageList != null) {
                messageList.add(message);
            }
            if (messageList.size() == 1) {
                messageList = SeldeNiaUtils.insertTimeSeparators(messageList, 0);
            }
            if (listView != null && chatAdapter != null) {
                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                chatAdapter.setMessages(messageList);
                if (messageList.size() > 0) {
                    emptyMessagesView.setVisibility(View.GONE);
                } else {
                    emptyMessagesView.setVisibility(View.VISIBLE);
                }

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount());
                    }
                }, 200);
            }
            updateVoiceConversation(message);
        }
    }

    @Override
    public final void onRecordStarted() {
        voiceDimView.setVisibility(View.VISIBLE);
        // An empty click listener makes the overlay clickable, so taps on it are consumed instead
        // of reaching the list and input underneath.
        voiceDimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The overlay height comes from the "chat_top_offset" preference, falling back to
        // AppState.serverPort when that key was never stored.
        int height = AppState.prefs.getInt("chat_top_offset", AppState.serverPort);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) voiceDimView.getLayoutParams();
        rp.height = height;
        voiceDimView.setLayoutParams(rp);
    }

    @Override
    public final void onRecordCancelled() {
        voiceDimView.setVisibility(View.GONE);
    }

    @Override
    public final void onIndex(int height) {
        // The input controller reports a height and the list is resized to it, so the list shrinks
        // or grows with the keyboard and drawer.
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = height;
        listView.setLayoutParams(layoutParams);
    }

    @Override
    public final void onSend() {
        String sendText = inputEdit.getText().toString();

        // Surrounding whitespace is trimmed before sending. Example: "  hi " is sent as "hi",
        // while "   " is trimmed to empty, so the field is cleared and the voice icon restored
        // with nothing sent.
        if (sendText.length() > 0) {
            sendText = sendText.trim();
            if (sendText.length() > 0) {
                AppState.isDownloading = true;
                onThemeSelected(sendText);
            } else {
                inputEdit.setText("");
                sendButton.setImageResource(R.drawable.seldenia_ic_voice_chat);
            }
        } else {
            emojiButton.setImageResource(R.drawable.seldenia_emoji_disable);
        }
    }

    /**
     * Opens the location picker as result 4 with this room's id and chat type 2. From Android 6.0
     * fine location is checked first and, when missing, requested under code 6.
     */
    @Override
    public final void onLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> reqList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (reqList.size() == 0) {
                Intent locationIntent = new Intent(this, SendLocationActivity.class);
                locationIntent.putExtra("userId", roomId);
                locationIntent.putExtra("chatType", 2);
                startActivityForResult(locationIntent, 4);
            } else {
                String[] newPermissions = new String[reqList.size()];
                for (int i = 0; i < reqList.size(); i++) {
                    newPermissions[i] = reqList.get(i);
                }
                ActivityCompat.requestPermissions(this, newPermissions, 6);
            }
        } else {
            Intent locationIntent = new Intent(this, SendLocationActivity.class);
            locationIntent.putExtra("userId", roomId);
            locationIntent.putExtra("chatType", 2);
            startActivityForResult(locationIntent, 4);
        }
    }

    /**
     * Shows the voice recorder in the v_voice container. The fragment is created once and reused,
     * so its state persists between openings. From Android 6.0 storage and audio permissions are
     * checked first.
     */
    @Override
    public final void onVoice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> reqList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (reqList.size() == 0) {
                if (voiceFragment == null) {
                    voiceFragment = new SendVoiceFragment(roomId, this);
                }
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.v_voice, voiceFragment);
                transaction.commit();
            } else {
                String[] newPermissions = new String[reqList.size()];
                for (int i = 0; i < reqList.size(); i++) {
                    newPermissions[i] = reqList.get(i);
                }
                // Set before the request so the onResume that follows the permission dialog skips
                // the keyboard.
                waitingForPermission = true;
                ActivityCompat.requestPermissions(this, newPermissions, 4);
            }
        } else {
            if (voiceFragment == null) {
                voiceFragment = new SendVoiceFragment(roomId, this);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.v_voice, voiceFragment);
            transaction.commit();
        }
    }

    /**
     * Opens the drawing screen as result 3, after a storage permission check from Android 6.0 that
     * uses request code 5.
     */
    @Override
    public final void onDraw() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> reqList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (reqList.size() == 0) {
                Intent intentAttachDraw = new Intent(getBaseContext(), GunDrawActivity.class);
                startActivityForResult(intentAttachDraw, 3);
            } else {
                String[] newPermissions = new String[reqList.size()];
                for (int i = 0; i < reqList.size(); i++) {
                    newPermissions[i] = reqList.get(i);
                }

                ActivityCompat.requestPermissions(this, newPermissions, 5);
            }
        } else {
            Intent intentAttachDraw = new Intent(getBaseContext(), GunDrawActivity.class);
            startActivityForResult(intentAttachDraw, 3);
        }
    }

    /**
     * Opens the gallery picker as result 1. From Android 6.0 read and write storage are checked
     * first and requested under code 2.
     */
    @Override
    public final void onPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> reqList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (reqList.size() == 0) {
                Intent galleryIntent = new Intent(getBaseContext(), GunGGalleryActivity.class);
                startActivityForResult(galleryIntent, 1);
            } else {
                String[] newPermissions = new String[reqList.size()];
                for (int i = 0; i < reqList.size(); i++) {
                    newPermissions[i] = reqList.get(i);
                }

                ActivityCompat.requestPermissions(this, newPermissions, 2);
            }
        } else {
            Intent galleryIntent = new Intent(getBaseContext(), GunGGalleryActivity.class);
            startActivityForResult(galleryIntent, 1);
        }
    }

    /**
     * Starts the camera as result 2 with a new timestamped cache file as output. filePath is set
     * first because the result handler reads it. From Android 6.0 storage and camera permissions
     * use request code 1.
     */
    @Override
    public final void onCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> reqList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.CAMERA);
            }

            if (reqList.size() == 0) {
                File file = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis() + ".jpg");
                filePath = file.getPath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(intent, 2);
            } else {
                String[] newPermissions = new String[reqList.size()];
                for (int i = 0; i < reqList.size(); i++) {
                    newPermissions[i] = reqList.get(i);
                }

                ActivityCompat.requestPermissions(this, newPermissions, 1);
            }
        } else {
            File file = new File(SeldeNiaUtils.getCacheSubDir(this, "picture"), System.currentTimeMillis() + ".jpg");
            filePath = file.getPath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Opens the file browser as result 9 for any type. From Android 6.0 storage permissions are
     * requested under code 3.
     */
    @Override
    public final void onFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> reqList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (reqList.size() == 0) {
                Intent intentAttachFile = new Intent(getBaseContext(), FileExplorerActivity.class);
                intentAttachFile.setType("*/*");
                startActivityForResult(intentAttachFile, 9);
            } else {
                String[] newPermissions = new String[reqList.size()];
                for (int i = 0; i < reqList.size(); i++) {
                    newPermissions[i] = reqList.get(i);
                }

                ActivityCompat.requestPermissions(this, newPermissions, 3);
            }
        } else {
            Intent intentAttachFile = new Intent(getBaseContext(), FileExplorerActivity.class);
            intentAttachFile.setType("*/*");
            startActivityForResult(intentAttachFile, 9);
        }
    }

    /**
     * Opens the sticker list. Pack changes made there reach this screen through the sticker
     * broadcasts and the AppState.hasNewFeeds check in onResume.
     */
    @Override
    public final void onDownload() {
        Intent intent = new Intent(this, StickerListActivity.class);
        startActivity(intent);
    }

    /**
     * From Android 6.0 with permissions held, a video capture is started. Below 6.0, and after a
     * permission grant in onRequestPermissionsResult, a picker over stored videos is opened. Both
     * return result 11, which reads the file path from the returned URI.
     */
    @Override
    public final void onVideo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> reqList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                reqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (reqList.size() == 0) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath() + "/IRCMS_video.3gp")));
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 40 * 1024 * 1024);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

                startActivityForResult(intent, 11);
            } else {
                String[] newPermissions = new String[reqList.size()];
                for (int i = 0; i < reqList.size(); i++) {
                    newPermissions[i] = reqList.get(i);
                }

                ActivityCompat.requestPermissions(this, newPermissions, 8);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath() + "/IRCMS_video.3gp")));
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 40 * 1024 * 1024);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

            startActivityForResult(intent, 11);
        }
    }

    @Override
    public final void onTask() {
        //NO-OP
    }

    /**
     * Normal transcript mode stops the list from jumping to the bottom while rows are being
     * selected. The first selected row starts the action mode, clearing the last one finishes it,
     * and the title shows the selection count.
     */
    private void toggleMessageSelection(int position) {
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

        chatAdapter.toggleSelection(position);
        boolean hasCheckedItems = chatAdapter.selectedItems.size() > 0;

        if (hasCheckedItems && actionMode == null) {
            // there are some selected items, start the actionMode
            actionMode = startSupportActionMode(new ActionModeCallback());
        } else if (!hasCheckedItems && actionMode != null) {
            // there no selected items, finish the actionMode
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(chatAdapter.selectedItems.size()));
            actionMode.invalidate();
        }
    }

    /**
     * Plain taps change the selection only while an action mode is already open; a long press is
     * needed to start one.
     */
    @Override
    public final void onItemClick(int position) {
        if (actionMode != null) {
            toggleMessageSelection(position);
        }
    }

    /**
     * Removes the entry at position and tidies msgType 0 entries around it, then redraws and
     * broadcasts a deletion for the room. An entry that itself has msgType 0 is not removed.
     */
    private void removeMessageAt(int position) {
        IMMessage temp = messageList.get(position);

        int state = temp.msgType;

        if (state == 1 || state == 18 || state == 3 ||
                state == 5 ||
                state == 9 ||
                state == 7 ||
                state == 14 ||
                state == 22) {
            state = temp.toId;
        } else {
            state = temp.fromId;
        }

        int id = temp.msgId;

        if (temp.msgType != 0) {
            messageList.remove(position);
            // Two msgType 0 entries left next to each other lose the first. Example: [0, A, 0, B,
            // C] without A becomes [0, 0, B, C], and index 0 is then dropped, giving [0, B, C].
            if (position > 0 && position < messageList.size() - 1) {
                if (messageList.get(position - 1).msgType == 0 &&
                        messageList.get(position).msgType == 0) {
                    messageList.remove(position - 1);
                }
            }
        }

        if (messageList.size() > 0) {
            // Trailing msgType 0 entries are stripped from the end. Example: [0, A, 0, B] without
            // B becomes [0, A, 0], and the loop removes the last 0, giving [0, A].
            for (int i = messageList.size() - 1; i >= 0; i--) {
                if (messageList.get(i).msgType == 0) {
                    messageList.remove(i);
                } else {
                    break;
                }
            }

            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            chatAdapter.setMessages(messageList);
        }

        // The deletion broadcast with code 3 goes out on every call, including when the list ended
        // up empty and was not redrawn.
        BroadcastSender.broadcastConversationDeleted(roomId, 3);
    }

    /**
     * Drives the contextual bar for selected messages: it inflates the chat-group context menu,
     * sets which items show for the current selection, handles copy and clears the selection when
     * the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.seldenia_menu_context_chatgroup, menu);
            return true;
        }

        // called whenever the action mode is (re)prepared
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final MenuItem cancelItem = menu.findItem(R.id.seldenia_menu_cancel);
            final MenuItem copyItem = menu.findItem(R.id.seldenia_menu_copy);
            final MenuItem deliveryItem = menu.findItem(R.id.seldenia_menu_delivery);
            SparseBooleanArray selection = chatAdapter.selectedItems;
            // With more than one row selected, cancel, copy and delivery are all hidden.
            if (selection.size() > 1) {
                cancelItem.setVisible(false);
                copyItem.setVisible(false);
                deliveryItem.setVisible(false);
            } else {
                deliveryItem.setVisible(true);
                int position = selection.keyAt(0);
                IMMessage temp = messageList.get(position);
                int messageType = temp.msgType;
                int requestState = temp.duration;

                if (messageType == 1 || messageType == 18 ||
                        messageType == 3 || messageType == 5 ||
                        messageType == 7 || messageType == 9 || messageType == 14 ||
                        messageType == 22) {
                    // Copy starts visible only for types 1 and 18, and a duration of -2 hides it
                    // again; types 2 and 19 keep their current copy visibility unless -2 hides it,
                    // and other types hide it.
                    if (messageType == 1 || messageType == 18) {
                        copyItem.setVisible(true);
                    } else {
                        copyItem.setVisible(false);
                    }

                    cancelItem.setVisible(true);

                    if (requestState == -1) {
                        cancelItem.setVisible(false);
                    } else if (requestState == -2) {
                        copyItem.setVisible(false);
                        cancelItem.setVisible(false);
                    } else if (requestState == -3) {
                        cancelItem.setVisible(false);
                        deliveryItem.setVisible(false);
                    }
                } else {
                    cancelItem.setVisible(false);

                    if (messageType == 2 || messageType == 19) {
                        if (requestState == -2) {
                            copyItem.setVisible(false);
                        }

                        else if (requestState == -3) {
                            cancelItem.setVisible(false);
                            deliveryItem.setVisible(false);
                        }
                    } else {
                        copyItem.setVisible(false);
                    }
                }

                if (messageType == 1 || messageType == 18 ||
                        messageType == 3 || messageType == 5 ||
                        messageType == 7 || messageType == 9 || messageType == 14 ||
                        messageType == 22) {
                    if (requestState != -3) {
                        deliveryItem.setVisible(true);
                    } else {
                        deliveryItem.setVisible(false);
                    }
                } else {
                    deliveryItem.setVisible(false);
                }

                // These last steps override what the type checks set for delivery and cancel:
                // delivery is hidden for every single selection and cancel shows only for messages
                // the user sent. Only copy keeps depending on the checks above.
                deliveryItem.setVisible(false);
                if (temp.fromId == AppState.myUserId) {
                    cancelItem.setVisible(true);
                } else {
                    cancelItem.setVisible(false);
                }
            }
            return true;
        }

        // called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only one row can reach a visible copy item, so the first selected key is taken as
            // the message to act on.
            int position = chatAdapter.selectedItems.keyAt(0);

            if (item.getItemId() == R.id.seldenia_menu_copy) {
                try {
                    IMMessage selectedMessage = messageList.get(position);

                    if (selectedMessage != null) {
                        // Below Honeycomb the older text ClipboardManager is used; from Honeycomb
                        // on the text goes in as a plain ClipData labelled "Messenger".
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboardManager.setText(selectedMessage.content);

                        } else {
                            android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("Messenger", selectedMessage.content);
                            clipboardManager.setPrimaryClip(clipData);
                        }

                        SeldeNiaUtils.showCenteredToast(ChatRoomActivity.this, getString(R.string.seldenia_copy));
                        // After a copy the selection is cleared and the mode finished, and the
                        // field is set to null so the next long press starts a new mode.
                        chatAdapter.clearSelection();

                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Returning false reports every item as unhandled; items other than copy leave the
            // selection and mode as they are.
            return false;
        }

        // called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode by any route clears the adapter selection and drops the reference,
            // so toggleMessageSelection starts a new mode on the next selection.
            chatAdapter.clearSelection();
            actionMode = null;
        }
    }

}
