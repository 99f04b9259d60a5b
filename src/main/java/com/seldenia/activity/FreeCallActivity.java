/*
 * Runs the screen for an outgoing voice call. It takes the callee from intent extras or saved
 * state and resolves them through the contact caches, or asks the server and waits. Once the
 * microphone permission is granted, startCall stores a call message and conversation, sets up
 * shared CallUtil settings and enqueues a call invite. Status events arrive through the callback
 * placed in AppState.mainService and are matched on callId. Each final code shows a message, may
 * play a busy tone, reports the outcome through CallbackTask into onWork, then clears the shared
 * AppState hooks, unregisters both receivers and finishes after 2 seconds. Two timers run
 * alongside: a once-per-second check that ends an unanswered call after 60 s, and an elapsed-time
 * display started on answer.
 */
package com.seldenia.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache;
import com.seldenia.cache.ContactCache2;
import com.seldenia.callback.IdTextCallback;
import com.seldenia.callback.IntPairCallback;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.DateUtils;
import com.seldenia.util.DebouncedClickListener;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.TaskCallback;
import com.seldenia.view.dialog.ConfirmDialog;
import com.seldenia.view.dialog.OkDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import vn.obberex.voip.CallSettings;
import vn.obberex.voip.CallUtil;

/**
 * Implements SensorEventListener so the proximity sensor can blank the screen, and TaskCallback so
 * each CallbackTask created here with a {message, duration, code} array reports back into onWork.
 */
public class FreeCallActivity extends BaseActivity implements SensorEventListener, TaskCallback {

    private SensorManager sensorManager;
    private Sensor proximitySensor;

    private AzContact contact;
    private ImageView avatarView;
    private TextView nameView;
    TextView statusView;
    private Button muteButton;
    private Button speakerButton;
    FrameLayout endButton;

    /**
     * Full-screen view with two uses: it covers the screen when the proximity sensor reads near,
     * and, with a black background, it locks the screen during the 2-second wind-down before
     * finish. It is also wired to controlListener, but its id matches no branch there, so clicks
     * on it only swallow touches.
     */
    View blackOverlay;

    /**
     * Callee key from the "id" extra. It is replaced by the cached contact's remark when one is
     * found, and user info replies are matched against it by username.
     */
    String contactId;
    private String avatarUrl;
    String displayName;
    /**
     * Callee user id, read from AzContact.getState(); it stays 0 until a cache hit or a server
     * reply sets it, and onCreate calls startCall directly only when it is positive.
     */
    int userId;
    /**
     * Assigned in startCall to the database row id of the inserted call message; every status
     * callback whose call id differs is ignored, so nothing reacts before startCall has run.
     */
    int callId;

    /**
     * Task scheduled on timeoutTimer; it checks elapsed time each second and tears the call down
     * once the 60-second limit is passed.
     */
    private TimerTask timeoutTask;

    /**
     * Runs timeoutTask every second from startCall; cancelled on any code of 200 or above or below
     * 0, on the timeout itself, on local end and in onDestroy.
     */
    Timer timeoutTimer;
    /**
     * Created only when the call is answered (code 200) and cancelled on codes 700 and 702, on
     * local end and in onDestroy.
     */
    Timer durationTimer;
    TimerTask durationTask;

    /**
     * Created once in onCreate; its completion listener releases it and nulls the field, so the
     * tone plays at most once per activity and every later start is guarded by a null check.
     */
    MediaPlayer busyPlayer;
    /**
     * Created lazily on the first command-0 event and looped; a final status code or the timeout
     * stops, releases and nulls it, so a later command 0 would build a fresh one.
     */
    MediaPlayer ringingPlayer;

    /**
     * Call log row inserted by startCall; passed to every CallbackTask so onWork can write the
     * duration and outcome code back into it.
     */
    IMMessage callMessage;
    /**
     * Conversation row found or created in startCall; onWork writes the outcome code into it, so
     * onWork depends on startCall having run first.
     */
    private Conversation conversation;

    AudioManager audioManager;
    Vibrator vibrator;

    BroadcastReceiver connectedReceiver;
    BroadcastReceiver disconnectedReceiver;

    /**
     * 1 while the call stream is considered up, 0 after disconnectedReceiver ended it; each
     * receiver acts only in its own phase, so one disconnect leads to at most one re-placed call
     * on the next connect.
     */
    int receiverPhase = 1;

    /**
     * Tracks the device microphone mute set by the mute button so onDestroy can undo it.
     */
    private boolean muted = false;
    private boolean speakerOn = false;

    /**
     * Constructed with the activity on the main thread, so every post from timer threads, worker
     * threads and the AppState callbacks runs its UI and player work on the main thread.
     */
    Handler handler = new Handler();
    /**
     * One listener instance serves all call buttons and the overlay; it routes by view id.
     */
    private CallControlListener controlListener = new CallControlListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.seldenia_activity_free_call);

        // Keeps the display awake for the whole call; the proximity overlay covers the screen
        // instead when the phone is held to the ear.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().hide();

        // Done before any packet is enqueued further down; isConnected stays true until an exit
        // path sets it false again.
        SeldeNiaSdk.getInstance().verifySocket();
        AppState.isConnected = true;

        // init proximity detector
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The same listener object is also the activity, so onSensorChanged receives the readings
        // and onDestroy unregisters it with a single call.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Intent extras take priority; saved state is read only when the intent carries no extras,
        // using the same three keys onSaveInstanceState writes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contactId = extras.getString("id");
            displayName = extras.getString("name");
            avatarUrl = extras.getString("avatar");
        }
        else if (savedInstanceState != null) {
            contactId = savedInstanceState.getString("id");
            displayName = savedInstanceState.getString("name");
            avatarUrl = savedInstanceState.getString("avatar");
        }

        avatarView = (ImageView) findViewById(R.id.im_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        statusView = (TextView) findViewById(R.id.tv_status);

        muteButton = (Button) findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(controlListener);
        speakerButton = (Button) findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(controlListener);
        endButton = (FrameLayout) findViewById(R.id.btn_end);
        endButton.setOnClickListener(controlListener);

        blackOverlay = findViewById(R.id.v_black);
        blackOverlay.setOnClickListener(controlListener);

        // Busy tone used by the busy, rejected, ended and blocked branches and by the timeout; it
        // plays at full volume on the music stream.
        busyPlayer = MediaPlayer.create(this, R.raw.seldenia_call_busy);
        busyPlayer.setVolume(1.0f, 1.0f);
        busyPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // On completion the speakerphone is switched off and the player is freed, so later
        // branches see null and skip starting it.
        busyPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                audioManager.setSpeakerphoneOn(false);
                busyPlayer.release();
                busyPlayer = null;
            }
        });

        // Assigned after the completion listener is set; the listener only reads it when playback
        // ends, by which time it is set.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // With no avatar URL the layout image stays. With one, the large contact placeholder is
        // shown while loading, for an empty URI and on failure, and the picture is cached in
        // memory and on disk; any exception from the loader is printed and does not stop onCreate.
        if (avatarUrl != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.seldenia_avatar_contact_large)
                    .showImageForEmptyUri(R.drawable.seldenia_avatar_contact_large)
                    .showImageOnFail(R.drawable.seldenia_avatar_contact_large)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            try {
                ImageLoader.getInstance().displayImage(avatarUrl, avatarView, options);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (displayName != null) {
            nameView.setText(displayName);
        }

        // Installs the call status listener in shared state. Every exit path in this class sets it
        // back to null, and both methods post to handler before touching views, players or timers.
        AppState.mainService = new IntPairCallback() {
            @Override
            public void onPair(final int cid, final int command) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Command 0 for the current call starts the ringback tone: the player is
                        // built once, set looping on the music stream and played through the
                        // speakerphone; a repeat while it is already playing does nothing.
                        if (callId == cid && command == 0) {

                            if (ringingPlayer == null) {
                                ringingPlayer = MediaPlayer.create(FreeCallActivity.this, R.raw.seldenia_call_ringing);
                                ringingPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                ringingPlayer.setVolume(1.0f, 1.0f);
                                ringingPlayer.setLooping(true);
                            }
                            if (!ringingPlayer.isPlaying()) {
                                audioManager.setSpeakerphoneOn(true);
                                ringingPlayer.start();
                            }
                        }
                    }
                });
            }

            @Override
            public final void onPairTriple(final int callid, final int code, int reason) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long duration;

                        // Events for any other call id are dropped, so a late event from an
                        // earlier call leaves this screen alone.
                        if (callId == callid) {

                            // A code of 200 or above, or a negative one, ends the ringing phase:
                            // the no-answer timer is cancelled and a playing ringback is stopped
                            // and released. Codes 100 and 180 fall outside this test and only
                            // change the status text.
                            if (code >= 200 || code < 0) {
                                if (timeoutTimer != null)
                                    timeoutTimer.cancel();

                                if (ringingPlayer != null && ringingPlayer.isPlaying()) {

                                    audioManager.setSpeakerphoneOn(false);
                                    ringingPlayer.stop();
                                    ringingPlayer.release();
                                    ringingPlayer = null;
                                }
                            }

                            switch (code) {
                                case 100:
                                    statusView.setText(R.string.seldenia_calling);
                                    break;

                                case 180:
                                    statusView.setText(R.string.seldenia_ringing);
                                    break;

                                case 200:

                                    // Answered: vibrate for 500 ms, then start a timer whose first
                                    // tick runs at once and then every 1000 ms, each tick showing
                                    // the time between now and CallUtil.callSettings.timestamp.
                                    vibrator.vibrate(500);

                                    durationTimer = new Timer();
                                    durationTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The null check lets a tick pass without error when
                                                    // callSettings is not set.
                                                    if (CallUtil.callSettings != null)
                                                        statusView.setText(SeldeNiaUtils.formatElapsed(System.currentTimeMillis(), CallUtil.callSettings.timestamp));
                                                }
                                            });

                                        }
                                    };

                                    durationTimer.schedule(durationTask, 0, 1000);
                                    break;

                                // The outcome is reported with zero duration and code 1 only while
                                // CallUtil.enabled is true; onWork clears that flag, so once a
                                // report has been processed, later branches skip their own report.
                                case 480:

                                    if (CallUtil.enabled) {
                                        new CallbackTask(FreeCallActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                new Object[]{callMessage, 0, 1});
                                    }

                                    // Lock-down used by every final branch: status text, disabled
                                    // end button with its pressed image, and the black overlay
                                    // shown over the screen until finish.
                                    statusView.setText(R.string.seldenia_call_time_out);
                                    endButton.setEnabled(false);
                                    endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);

                                    blackOverlay.setVisibility(View.VISIBLE);
                                    blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                    // After 2000 ms the speakerphone is turned off, the shared
                                    // AppState hooks this activity installed are cleared, both
                                    // receivers are unregistered and the activity finishes;
                                    // onDestroy then repeats the unregistering and clearing.
                                    handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                audioManager.setSpeakerphoneOn(false);
                                                                AppState.isConnected = false;
                                                                AppState.mainService = null;
                                                                AppState.socketClient = null;
                                                                LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(connectedReceiver);
                                                                LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(disconnectedReceiver);
                                                                FreeCallActivity.this.finish();
                                                            }
                                                        }
                                            , 2000);

                                    break;

                                // Busy: the same lock-down as a timeout, an outcome report with
                                // code 3 and zero duration, and the busy tone through the
                                // speakerphone if the player still exists.
                                case 600:

                                    statusView.setText(R.string.seldenia_call_busy);
                                    endButton.setEnabled(false);
                                    endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);

                                    blackOverlay.setVisibility(View.VISIBLE);
                                    blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                    if (CallUtil.enabled) {
                                        new CallbackTask(FreeCallActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                new Object[]{callMessage, 0, 3});
                                    }

                                    if (busyPlayer != null && !busyPlayer.isPlaying()) {
                                        audioManager.setSpeakerphoneOn(true);
                                        busyPlayer.start();
                                    }

                                    handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    audioManager.setSpeakerphoneOn(false);
                                                    AppState.isConnected = false;
                                                    AppState.mainService = null;
                                                    AppState.socketClient = null;
                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(connectedReceiver);
                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(disconnectedReceiver);
                                                    FreeCallActivity.this.finish();
                                                }
                                            }
                                            , 2000);

                                    break;

                                // Rejected: handled the same way as busy; only the status text
                                // differs.
                                case 603:

                                    statusView.setText(R.string.seldenia_reject);
                                    endButton.setEnabled(false);
                                    endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);

                                    blackOverlay.setVisibility(View.VISIBLE);
                                    blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                    if (CallUtil.enabled) {
                                        new CallbackTask(FreeCallActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                new Object[]{callMessage, 0, 3});
                                    }

                                    if (busyPlayer != null && !busyPlayer.isPlaying()) {
                                        audioManager.setSpeakerphoneOn(true);
                                        busyPlayer.start();
                                    }

                                    handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    audioManager.setSpeakerphoneOn(false);
                                                    AppState.isConnected = false;
                                                    AppState.mainService = null;
                                                    AppState.socketClient = null;
                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(connectedReceiver);
                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(disconnectedReceiver);
                                                    FreeCallActivity.this.finish();
                                                }
                                            }
                                            , 2000);

                                    break;

                                // Ended by the other side: lock-down, busy tone, finish scheduled
                                // after 2 s, then an outcome report with code 3 and the elapsed
                                // time, and both timers cancelled.
                                case 700:

                                    statusView.setText(R.string.seldenia_call_ended);
                                    endButton.setEnabled(false);
                                    endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);

                                    blackOverlay.setVisibility(View.VISIBLE);
                                    blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                    if (busyPlayer != null && !busyPlayer.isPlaying()) {
                                        audioManager.setSpeakerphoneOn(true);
                                        busyPlayer.start();
                                    }

                                    handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    audioManager.setSpeakerphoneOn(false);
                                                    AppState.isConnected = false;
                                                    AppState.mainService = null;
                                                    AppState.socketClient = null;

                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(connectedReceiver);
                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(disconnectedReceiver);

                                                    FreeCallActivity.this.finish();
                                                }
                                            }
                                            , 2000);

                                    if (CallUtil.enabled) {
                                        // Duration is 0 until callSettings has a positive
                                        // timestamp. For example, a timestamp 65 000 ms before now
                                        // gives 65000, and the int cast keeps that value exact for
                                        // any call shorter than about 24 days.
                                        duration = 0;

                                        if (CallUtil.callSettings != null && CallUtil.callSettings.timestamp > 0) {
                                            duration = System.currentTimeMillis() - CallUtil.callSettings.timestamp;
                                        }

                                        new CallbackTask(FreeCallActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                new Object[]{callMessage, (int) duration, 3});
                                    }

                                    if (timeoutTimer != null)
                                        timeoutTimer.cancel();

                                    if (durationTimer != null)
                                        durationTimer.cancel();

                                    break;

                                // Same steps as 700 with a different status text; here the busy
                                // tone starts without first turning the speakerphone on.
                                case 702:

                                    statusView.setText(R.string.seldenia_call_in_other);
                                    endButton.setEnabled(false);
                                    endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);

                                    blackOverlay.setVisibility(View.VISIBLE);
                                    blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                    if (busyPlayer != null && !busyPlayer.isPlaying()) {
                                        busyPlayer.start();
                                    }

                                    handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    audioManager.setSpeakerphoneOn(false);
                                                    AppState.isConnected = false;
                                                    AppState.mainService = null;
                                                    AppState.socketClient = null;

                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(connectedReceiver);
                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(disconnectedReceiver);

                                                    FreeCallActivity.this.finish();
                                                }
                                            }
                                            , 2000);

                                    if (CallUtil.enabled) {
                                        duration = 0;

                                        if (CallUtil.callSettings != null && CallUtil.callSettings.timestamp > 0) {
                                            duration = System.currentTimeMillis() - CallUtil.callSettings.timestamp;
                                        }

                                        new CallbackTask(FreeCallActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                new Object[]{callMessage, (int) duration, 3});
                                    }

                                    if (timeoutTimer != null)
                                        timeoutTimer.cancel();

                                    if (durationTimer != null)
                                        durationTimer.cancel();

                                    break;

                                case 703:
                                    // call ended

                                    showEndCall(true);

                                    break;

                                // Negative codes: -3 shows the blocked text and -2 the
                                // friends-only text, each formatted with displayName; the empty
                                // default is replaced in both cases.
                                case -2:
                                case -3:

                                    String message = "";
                                    if (code == -3) {
                                        message = getString(R.string.seldenia_call_block, displayName);
                                    }
                                    else if (code == -2) {
                                        message = getString(R.string.seldenia_call_friend_only, displayName);
                                    }

                                    statusView.setText(message);
                                    endButton.setEnabled(false);
                                    endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);

                                    blackOverlay.setVisibility(View.VISIBLE);
                                    blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                    // This wind-down clears the shared hooks and finishes after 2
                                    // s without touching the speakerphone; the speakerphone is
                                    // switched off a few lines below, right after the busy tone
                                    // starts.
                                    handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppState.isConnected = false;
                                                    AppState.mainService = null;
                                                    AppState.socketClient = null;

                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(connectedReceiver);
                                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(disconnectedReceiver);

                                                    FreeCallActivity.this.finish();
                                                }
                                            }
                                            , 2000);

                                    if (busyPlayer != null && !busyPlayer.isPlaying()) {
                                        audioManager.setSpeakerphoneOn(true);
                                        busyPlayer.start();
                                    }

                                    // Reports code -1 with zero duration; unlike the other
                                    // branches, this report is not gated on CallUtil.enabled.
                                    new CallbackTask(FreeCallActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            new Object[]{callMessage, 0, -1});
                                    audioManager.setSpeakerphoneOn(false);

                                    break;

                                default:

                                    break;
                            }
                        }
                    }
                });
            }
        };

        // Handles user info replies for the lookup packets sent at the end of onCreate. Only a
        // reply whose username equals contactId is acted on, and that also dismisses the loading
        // dialog.
        AppState.socketClient = new IdTextCallback() {
            @Override
            public final void onIdText(final int id, final String username) {
                // always 0 here, so the contact lookup branch is taken
                final int errorCode = 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (contactId != null && username != null && contactId.equals(username)) {
                            dismissLoadingDialog();
                            if (errorCode == 0) {
                                // The reply's id is looked up in ContactCache2 and the contact's
                                // state becomes userId; if no contact is cached under that id,
                                // nothing further happens and the screen stays without a call.
                                AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(id);
                                if (contact != null) {
                                    userId = contact.getState();
                                    // The call starts at once below M or when RECORD_AUDIO is
                                    // already granted; otherwise permission request code 1 leads
                                    // to startCall or finish in onRequestPermissionsResult.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                            && ContextCompat.checkSelfPermission(FreeCallActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        // the call starts once the permission result arrives
                                        ActivityCompat.requestPermissions(FreeCallActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                                    } else {
                                        startCall();
                                    }
                                }
                            }
                            else {
                                String name = contactId;
                                if (displayName != null && displayName.trim().length() > 0)
                                    name = displayName;

                                OkDialog dialog = new OkDialog(FreeCallActivity.this);
                                dialog.setMessage(getString(R.string.seldenia_app_userid_not_registered, name, name));
                                dialog.setOnOkListener(new ConfirmDialog.ButtonCallback() {
                                    @Override
                                    public void onClick() {
                                        FreeCallActivity.this.finish();
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        }
                    }
                });
            }
        };

        // Receivers for the two local connection broadcasts; they share receiverPhase and react
        // only while CallUtil.callSettings exists with retries above 100.
        IntentFilter intentFilter = new IntentFilter(NotifyAction.DICONNECTED.getKey());

        disconnectedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only in phase 1 and with retries above 100 is the call ended and the phase moved
                // to 0. For example, retries 150 ends it; retries 50 leaves everything as it is.
                if (receiverPhase == 1) {

                    if (CallUtil.callSettings != null && CallUtil.callSettings.retries > 100) {
                        CallUtil.endCall();
                        receiverPhase = 0;
                    }

                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectedReceiver, intentFilter);

        intentFilter = new IntentFilter(NotifyAction.CONNECTED.getKey());

        connectedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only after a disconnect moved the phase to 0, with the same threshold on
                // retries. LocalBroadcastManager delivers on the main thread, so the 500 ms sleep
                // holds the UI for that time before the call is placed again.
                if (receiverPhase == 0 && CallUtil.callSettings != null && CallUtil.callSettings.retries > 100) {
                    // restart the call stream after reconnecting

                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Re-places the call with the parameters held in CallUtil, passing 1 in the
                    // sixth position; the stream control packet that follows uses this activity's
                    // callId and userId with value 0, and the phase returns to 1.
                    CallUtil.placeCall(CallUtil.remoteNumber, CallUtil.remotePort,
                            CallUtil.localNumber, CallUtil.username, CallUtil.password,
                            1, CallUtil.packetTime,
                            CallUtil.codecName, CallUtil.extraParam,
                            CallUtil.authToken, CallUtil.jitterLevel,
                            CallUtil.echoMode, CallUtil.callFlags);

                    ChatPacketSender.callStreamControl(FreeCallActivity.this.callId, FreeCallActivity.this.userId, 0);
                    receiverPhase = 1;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver, intentFilter);

        // Resolves the callee first by userId, which is still 0 here unless set earlier, then by
        // the contactId key; a hit overwrites both userId and contactId from the cached contact.
        contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
        if (contact == null) {
            contact = ContactCache2.SingletonHolder.getInstance().getContactByKey(contactId);
        }

        if (contact != null) {
            userId = contact.getState();
            contactId = contact.getRemark();
        }

        // With both a positive id and a key the call can start now, subject to the audio
        // permission; otherwise a cancelable loading dialog is shown and the server is asked.
        if (userId > 0 && contactId != null) {

            // runtime permissions from Android M on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // init ArrayList of permissions
                List<String> permissions = new ArrayList<String>();

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }

                // check permissions
                if (permissions != null && permissions.size() > 0) {
                    String[] permission_requests = new String[permissions.size()];

                    for (int i = 0; i < permissions.size(); i ++) {
                        permission_requests[i] = permissions.get(i);
                    }

                    ActivityCompat.requestPermissions(this, permission_requests, 1);

                    // the call starts once the permission result arrives
                    return;
                }
            }

            // Reached below M, or on M and above when RECORD_AUDIO is already granted.
            startCall();

        } else {
            showLoadingDialog(R.string.seldenia_waiting_for_get_user_info, true);

            // A placeholder contact is cached so the reply can be matched later: under its remark
            // in ContactCache when contactId is known, otherwise under its state in ContactCache2.
            // With neither known, the placeholder goes into no cache, no request is sent and the
            // loading dialog stays.
            if (contact == null) {
                contact = new AzContact();

                if (contactId != null) {
                    contact.setRemark(contactId);
                    ContactCache.ContactCacheHolder.getInstance().addContact(contact);

                } else if (userId > 0) {
                    contact.setState(userId);
                    ContactCache2.SingletonHolder.getInstance().addContact(contact);
                }
            }

            // The display name and avatar URL are stored on the contact, the URL in its sortName
            // field.
            contact.setName(displayName);
            contact.setSortName(avatarUrl);

            Packet packet;
            JSONArray array;

            // The lookup goes by username when contactId is known, otherwise by user id; both
            // packets carry purpose 1 and the app id, and the socketClient handler above matches
            // replies on username.
            if (contactId != null) {

                packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
                packet.putValue("purpose", 1);
                packet.putValue("appId", SeldeNiaSdk.getAppId());

                array = new JSONArray();
                array.put(contactId);
                packet.putValue("usernameList", array);

                PacketSenderThread.getInstance().enqueue(packet);

            } else if (userId > 0) {

                packet = new Packet(ServiceType.LIST_USERINFO_BY_USERID);
                packet.putValue("purpose", 1);
                packet.putValue("appId", SeldeNiaSdk.getAppId());

                array = new JSONArray();
                array.put(userId);
                packet.putValue("userIdList", array);

                PacketSenderThread.getInstance().enqueue(packet);
            }
        }
    }

    /**
     * Undoes what onCreate and startCall set up: sensor listener, both receivers, timers, the
     * shared AppState hooks, the busy player and microphone mute. The ringing player is not
     * released here; the status and timeout paths release it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        sensorManager.unregisterListener(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disconnectedReceiver);

        if (timeoutTimer != null)
            timeoutTimer.cancel();

        if (durationTimer != null)
            durationTimer.cancel();

        AppState.mainService = null;
        AppState.socketClient = null;

        if (busyPlayer != null) {
            busyPlayer.release();
            busyPlayer = null;
        }

        // Microphone mute is an AudioManager setting for the whole device, so it is turned off
        // here when the user left it on.
        if (muted)
            audioManager.setMicrophoneMute(false);

        PacketSenderThread.getInstance().removeCallInvites();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Stores the same three keys that onCreate reads back when the intent has no extras.
        outState.putString("id", contactId);
        outState.putString("name", displayName);
        outState.putString("avatar", avatarUrl);
    }

    /**
     * Left empty so the back key cannot leave the call screen; the end button or a final status
     * code is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Home and menu key events are consumed here; every other key goes to the default
        // handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_HOME:

                return true;

            case KeyEvent.KEYCODE_MENU:

                return true;

            default:

                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // allowed becomes true only when at least one result exists and every result is granted.
        // For example, {GRANTED} starts the call, while {DENIED} or an empty array finishes the
        // activity.
        boolean allowed = false;

        if (grantResults.length > 0) {

            allowed = true;

            for (int granted : grantResults) {
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        // Only request code 1 is handled, which both permission requests in this class use; any
        // other code is ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (allowed) {

                    startCall();

                } else {
                    FreeCallActivity.this.finish();
                }
                return;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Only an exact reading of 0 counts as near; any other value swaps the fullscreen flags back
     * and hides the overlay.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // something is near the proximity sensor: cover the screen with the black overlay
        if (event.values[0] == 0) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            blackOverlay.setVisibility(View.VISIBLE);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            blackOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onWork(Object... values) {
        // Unpacks the {message, duration in ms, code} array built by each CallbackTask call; the
        // casts need exactly that order and those types.
        IMMessage message = (IMMessage) values[0];
        int duration = (int) values[1];
        int code = (int) values[2];

        // Cleared before the database writes, so outcome reports gated on this flag are skipped
        // from now on.
        CallUtil.enabled = false;
        // The message content becomes the duration formatted by formatMinutesSeconds, and
        // message.duration and conversation.topFlag hold the outcome code; both rows are saved and
        // the finished call is broadcast.
        message.content = SeldeNiaUtils.formatMinutesSeconds((long) duration);
        message.duration = code;
        AppState.dbHelper.updateMessage(message);

        conversation.topFlag = code;
        AppState.dbHelper.updateConversation(conversation);

        BroadcastSender.broadcastMakeCallDone(message);
    }

    @Override
    public void onFinish2(Object[] results) {
    }

    /**
     * Starts an outgoing call: arms the no-answer timer, inserts the call message, saves the
     * conversation, fills the shared CallUtil settings and enqueues CALL_INVITE. callId is
     * assigned here, so no status event can match before this method has run.
     */
    final void startCall() {

        final long currentTime = System.currentTimeMillis();

        timeoutTimer = new Timer();
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick checks whether more than 60 000 ms have passed since startCall while
                // callSettings.retries is below 200. For example, at 61 s with retries 100 the
                // call is torn down; with retries 200 the check keeps waiting until a status code
                // cancels the timer.
                if (System.currentTimeMillis() - currentTime > 60000 && CallUtil.callSettings != null && CallUtil.callSettings.retries < 200) {
                    timeoutTimer.cancel();

                    // The timer thread posts the view changes to handler and schedules finish 2 s
                    // later, which also clears CallUtil.enabled and the shared hooks; the player
                    // work below runs directly on the timer thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            endButton.setEnabled(false);
                            endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);

                            statusView.setText(R.string.seldenia_call_time_out);

                            blackOverlay.setVisibility(View.VISIBLE);
                            blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
                        }
                    });

                    handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CallUtil.enabled = false;
                                    AppState.isConnected = false;

                                    audioManager.setSpeakerphoneOn(false);

                                    AppState.mainService = null;
                                    AppState.socketClient = null;

                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(connectedReceiver);
                                    LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(disconnectedReceiver);

                                    FreeCallActivity.this.finish();
                                }
                            }
                            , 2000);

                    if (ringingPlayer != null && ringingPlayer.isPlaying()) {

                        audioManager.setSpeakerphoneOn(false);
                        ringingPlayer.stop();
                        ringingPlayer.release();
                        ringingPlayer = null;
                    }

                    if (busyPlayer != null && !busyPlayer.isPlaying()) {
                        audioManager.setSpeakerphoneOn(true);
                        busyPlayer.start();
                    }

                    // The call is ended through CallUtil when retries is 100 or more; the outcome
                    // is then reported with code 1 and zero duration.
                    if (CallUtil.callSettings.retries >= 100)
                        CallUtil.endCall();

                    new CallbackTask(FreeCallActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new Object[]{callMessage, 0, 1});

                }
            }
        };

        // The first check runs at once, then every 1000 ms.
        this.timeoutTimer.schedule(timeoutTask, 0, 1000);

        // The message content and the conversation's last message are the local start time as a
        // 14-digit yyyyMMddHHmmss string.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();

        String content = df.format(date);

        // The call message goes from the local user to userId, with "00:00" and the start time
        // string as given; onWork later replaces the content with the real duration.
        callMessage = new IMMessage(AppState.myUserId, userId,
                "00:00", content,
                17, 1);

        if (contact != null) {
            callMessage.address = contact.getName();
        }
        else {
            callMessage.address = displayName;
        }

        // Increments the shared AppState.lastSyncTime and stamps the new value on the message's
        // chatType and the conversation's state, so each call gets a higher value than the one
        // before.
        ++AppState.lastSyncTime;
        callMessage.chatType = AppState.lastSyncTime;

        callMessage.setSendState(1);

        // Holds 2 until onWork overwrites this field with the outcome code.
        callMessage.duration = 2;

        callMessage.title = DateUtils.formatTime(date);
        callMessage.expireTime = date.getTime();

        // The row id returned by insertMessage becomes both msgId and, further down, callId.
        int id = AppState.dbHelper.insertMessage(callMessage);
        callMessage.msgId = id;

        boolean isNew;

        // isNew ends up true when a conversation for userId was found, and that case is saved with
        // updateConversation; otherwise a fresh conversation is inserted.
        conversation = AppState.dbHelper.findConversation(userId, 1);
        if (conversation != null) {
            isNew = true;
        } else {
            isNew = false;
            conversation = new Conversation();
        }

        conversation.chatId = userId;
        conversation.title = getString(R.string.seldenia_call_message);
        conversation.lastMessage = content;
        conversation.state = callMessage.chatType;

        conversation.sendStatus = 1;
        conversation.position = 17;

        conversation.visibility = 1;

        // draft gets a display date only when an application context is available; otherwise it
        // keeps its previous value.
        if(AppState.appContext != null)
            conversation.draft = SeldeNiaUtils.formatMessageDate(content, AppState.appContext);

        // The display name is stored in avatarUrl and the avatar URL in extra, as the fields
        // stand.
        conversation.avatarUrl = displayName;
        conversation.extra = avatarUrl;

        if (isNew) {
            AppState.dbHelper.updateConversation(conversation);
        }
        else {
            AppState.dbHelper.insertConversation(conversation);
        }

        callId = id;

        // Shared settings read by the status, timeout and end code: mode holds callId, state holds
        // userId, and host is "username__" plus the id, so user 42 gives "username__42". They are
        // set before enabled turns true.
        CallSettings callSettings = new CallSettings();
        callSettings.mode = callId;
        callSettings.state = userId;
        callSettings.host = "username__" + userId;

        CallUtil.callSettings = callSettings;

        CallUtil.enabled = true;

        // The invite carries the callee, the callId that status events are matched against, and an
        // empty codec.
        Packet packet = new Packet(ServiceType.CALL_INVITE);
        packet.putValue("to", userId);
        packet.putValue("callId", callId);
        packet.putValue("codec", "");

        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Ends the call from this side; it is reached from the end button with the flag false and from
     * code 703 with the flag true. View changes happen at once, the end button image changes after
     * 500 ms, finish follows after 2000 ms, and the player, CallUtil and packet work runs on a new
     * thread.
     */
    private void showEndCall(final boolean sendReason) {

        statusView.setText(R.string.seldenia_call_ended);
        endButton.setEnabled(false);

        blackOverlay.setVisibility(View.VISIBLE);
        blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

        handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                    }
                }
                , 500);

        handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioManager.setSpeakerphoneOn(false);
                        AppState.isConnected = false;
                        AppState.mainService = null;
                        AppState.socketClient = null;

                        LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(connectedReceiver);
                        LocalBroadcastManager.getInstance(FreeCallActivity.this).unregisterReceiver(disconnectedReceiver);

                        FreeCallActivity.this.finish();
                    }
                }
                , 2000);

        new Thread(new Runnable() {
            public void run() {

                long duration = 0;

                if (ringingPlayer != null && ringingPlayer.isPlaying()) {

                    audioManager.setSpeakerphoneOn(false);
                    ringingPlayer.stop();
                    ringingPlayer.release();
                    ringingPlayer = null;
                }

                // answered is 1 only when retries equals 200 at this point. retries is then set to
                // 700, so whenever callSettings exists the check below passes and endCall runs;
                // for example, 200 sends answered 1 and 150 sends 0.
                int statusCode = 0;
                if (CallUtil.callSettings != null) {
                    if (CallUtil.callSettings.retries == 200)
                        statusCode = 1;

                    CallUtil.callSettings.retries = 700;
                }

                if (CallUtil.callSettings != null && CallUtil.callSettings.retries > 0) {
                    CallUtil.endCall();
                }

                // Reports code 1 with the time elapsed since callSettings.timestamp, unless onWork
                // has already cleared enabled; in that case duration stays 0.
                if (CallUtil.enabled) {
                    duration = 0;

                    if (CallUtil.callSettings != null && CallUtil.callSettings.timestamp > 0) {
                        duration = System.currentTimeMillis() - CallUtil.callSettings.timestamp;
                    }

                    new CallbackTask(FreeCallActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new Object[]{callMessage, (int) duration, 1});
                }

                // send end call message
                Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
                packet.putValue("to", userId);
                packet.putValue("callId", callId);
                packet.putValue("status", 700);
                if (sendReason)
                    packet.putValue("reason", 1);
                packet.putValue("answered", statusCode);
                packet.putValue("p2p", CallUtil.checkPeerToPeer());
                packet.putValue("duration", (float) duration / 1000f);

                PacketSenderThread.getInstance().enqueue(packet);

                // Both timers are cancelled from this worker thread after the packet is queued,
                // which also stops the elapsed-time display.
                if (timeoutTimer != null)
                    timeoutTimer.cancel();

                if (durationTimer != null)
                    durationTimer.cancel();
            }
        }).start();
    }

    /**
     * Routes clicks by view id to mute, speaker or end; the black overlay is also attached but
     * matches none of them, so its clicks do nothing here.
     */
    private class CallControlListener extends DebouncedClickListener {

        @Override
        public final void onDebouncedClick(View v) {

            if (v.getId() == R.id.btn_mute) {
                // Each press flips the flag and applies it to the device microphone; the button
                // image shows the current state, and onDestroy reads the flag to unmute.
                muted = !muted;

                if (muted) {
                    audioManager.setMicrophoneMute(true);
                    muteButton.setBackgroundResource(R.drawable.seldenia_mute_selected);
                }
                else {
                    audioManager.setMicrophoneMute(false);
                    muteButton.setBackgroundResource(R.drawable.seldenia_mute);
                }
            }
            else if (v.getId() == R.id.btn_speaker) {
                // speakerOn only follows presses of this button; the ringback, busy tone and
                // wind-down code in this class also switch the speakerphone directly.
                speakerOn = !speakerOn;

                if (speakerOn) {
                    audioManager.setSpeakerphoneOn(true);
                    speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker_selected);
                }
                else {
                    audioManager.setSpeakerphoneOn(false);
                    speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                }
            }
            else if (v.getId() == R.id.btn_end) {

                // Ends the call without the reason field; the 703 status path uses the same method
                // with the reason set.
                showEndCall(false);
            }
        }
    }
}
