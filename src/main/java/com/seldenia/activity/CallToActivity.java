/*
 * Runs the incoming-call screen for voice and video calls. onCreate rings and vibrates, writes a
 * pending call message and conversation row, registers receivers and sends status 180, while a
 * one-second timer ends the call as unanswered after 60 seconds. From then on the call moves
 * through CallManager.state.retryCount, which holds the latest stage (200 on answer, 603 or 700 on
 * reject or end, 1000 once the log is written), so the timeout and incoming status broadcasts act
 * only on later stages. Answering starts the WebRTC peer on a worker thread. Each ending path
 * shows a black overlay, waits two seconds, unregisters the receivers and calls finishCall, and
 * saveCallLog records the outcome through onWork.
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.AudioRouteReceiver;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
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
import com.seldenia.webrtc.CallManager;
import com.seldenia.webrtc.PeerSession;
import com.seldenia.webrtc.SignalingCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * Implements SensorEventListener so the proximity sensor registered on answer can black out the
 * screen, and TaskCallback so the CallbackTask started by saveCallLog can hand the call message
 * and duration back to onWork.
 */
public class CallToActivity extends BaseActivity implements SensorEventListener, TaskCallback {
    /**
     * Id of the call this screen was opened for, read from the "callId" extra; status broadcasts
     * and finishCall compare it with CallManager.state.status, so a state that belongs to another
     * call is left alone.
     */
    private int callId;
    private String name;
    private String avatarUrl;
    private int state = 1;
    Handler handler = new Handler();
    /**
     * Caller's user id from the extras; it is the chat id of the conversation row, the first
     * argument of the call message and the target of status 180.
     */
    int userId;
    private Button muteButton;
    SensorManager sensorManager;
    private Sensor proximitySensor;
    private View rejectButton;
    private View endButton;
    TextView statusText;
    TextView statusTextSmall;
    TextView nameText;
    TextView nameTextSmall;
    ImageView avatarImage;
    ImageView avatarSmallImage;
    private View acceptView;
    private View speakerLayout;
    /**
     * Call message inserted in onCreate with the placeholder "00:00"; the msgId kept from that
     * insert lets onWork update the same row once the call ends.
     */
    IMMessage callMessage;
    Button speakerButton;
    /**
     * Drives the 60-second unanswered check; it is cancelled on answer, reject, permission denial
     * and in finishCall.
     */
    private Timer timeoutTimer;
    private TimerTask timeoutTask;
    private Conversation conversation;
    AudioManager audioManager;
    View blackView;
    Vibrator vibrator;
    /**
     * A single listener shared by the six views wired in onCreate, which are answer, reject,
     * speaker, mute, end and the black overlay.
     */
    private ButtonClickListener clickListener = new ButtonClickListener();
    /**
     * The ringtone player is created only when the ringer mode is normal, so each stop checks it
     * for null. The end player is created in every onCreate and plays the ended tone during the
     * two-second wait before finishCall.
     */
    MediaPlayer ringtonePlayer;
    MediaPlayer endPlayer;
    /**
     * Speaker choice for voice calls; the headset receiver restores it when a headset is
     * unplugged.
     */
    boolean speakerOn = false;
    /**
     * Created only for a status 200 that has isTimer set; it ticks each second to show the time
     * since CallManager.state.startTime.
     */
    Timer elapsedTimer;
    TimerTask elapsedTask;
    View topView;
    View bottomView;
    /**
     * True when the "mediaType" extra is 2. It picks the layout, turns the speaker button into a
     * video toggle, and enables the renderers and the small header views.
     */
    boolean videoCall = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "mediaType" extra defaults to 1, which gives a voice call; only 2 selects
        // video.
        videoCall = getIntent().getIntExtra("mediaType", 1) == 2;
        if (!videoCall) {
            setContentView(R.layout.seldenia_activity_income_call);
        } else {
            setContentView(R.layout.seldenia_activity_video_to);
        }
        // Keeps the screen on and wakes it so the ring can be seen. AppState.isBusy stays true
        // until one of the ending paths or finishCall clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().hide();
        SeldeNiaUtils.wakeUpScreen(this);
        AppState.isBusy = true;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only used when the listener is registered on answer; the proximity reading then drives
        // onSensorChanged.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        Bundle extras = getIntent().getExtras();
        // Intent extras take priority, and saved state is read only when the intent carries no
        // extras at all. Missing int keys read as 0 and missing strings as null.
        if (extras != null) {
            userId = extras.getInt("userId");
            callId = extras.getInt("callId");
            name = extras.getString("name");
            avatarUrl = extras.getString("avatar");
        } else if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("userId");
            callId = savedInstanceState.getInt("callId");
            name = savedInstanceState.getString("name");
            avatarUrl = savedInstanceState.getString("avatar");
        }
        // Captured once and closed over by the timer task, so the timeout always counts from
        // onCreate.
        final long startTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Fires once more than 60000 ms have passed, e.g. on the tick at 61000 ms, and
                // only while retryCount is below 200, so an answered, rejected or ended call does
                // not time out. A null CallManager.state also skips it.
                if (System.currentTimeMillis() - startTime > 60000
                        && CallManager.state != null && CallManager.state.retryCount < 200) {
                    // Cancelling from inside the task stops further ticks, so the timeout path
                    // runs only once.
                    timeoutTimer.cancel();
                    // The task runs on the Timer's own thread, so view changes are posted to
                    // handler, which was built on the main thread together with the activity.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bottomView.setVisibility(View.INVISIBLE);
                            statusText.setText(R.string.seldenia_call_time_out);
                            if (videoCall) {
                                statusTextSmall.setText(statusText.getText());
                            }
                            blackView.setVisibility(View.VISIBLE);
                            blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);
                        }
                    });
                    // After two seconds of showing the timeout text and playing the end tone, the
                    // receivers registered in onCreate are removed and finishCall closes the
                    // screen and clears the busy flag.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (endPlayer != null && endPlayer.isPlaying()) endPlayer.stop();
                            audioManager.setSpeakerphoneOn(false);
                            speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(callStatusReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                            unregisterReceiver(audioRouteReceiver);
                            SeldeNiaSdk instance = SeldeNiaSdk.getInstance();
                            instance.getContactListener();
                            finishCall();
                        }
                    }, 2000);
                    // Ring and vibration stop and the end tone starts at once. The log is saved
                    // with send state 0 and duration 0, which onWork records as a missed call.
                    vibrator.cancel();
                    if (ringtonePlayer != null && ringtonePlayer.isPlaying())
                        ringtonePlayer.stop();
                    if (endPlayer != null && !endPlayer.isPlaying()) endPlayer.start();
                    callMessage.setSendState(0);
                    saveCallLog(callMessage, 0);
                }

            }
        };
        // The first run is immediate, then every 1000 ms; only the first tick past 60 seconds with
        // the call still unanswered acts.
        timeoutTimer.schedule(timeoutTask, 0, 1000);
        avatarImage = (ImageView) findViewById(R.id.im_avatar);
        avatarSmallImage = (ImageView) findViewById(R.id.im_avatar_small);
        nameText = (TextView) findViewById(R.id.tv_name);
        nameTextSmall = (TextView) findViewById(R.id.tv_name_small);
        statusText = (TextView) findViewById(R.id.tv_status);
        statusTextSmall = (TextView) findViewById(R.id.tv_status_small);
        acceptView = findViewById(R.id.v_accept);
        speakerLayout = findViewById(R.id.v_speaker);
        bottomView = findViewById(R.id.v_bottom);
        rejectButton = findViewById(R.id.btn_reject);
        rejectButton.setOnClickListener(clickListener);
        // Looked up in both layouts; the answer path checks it for null before use.
        switchCameraButton = (ImageView) findViewById(R.id.im_switch_camera);
        speakerButton = (Button) findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(clickListener);
        muteButton = (Button) findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(clickListener);
        endButton = findViewById(R.id.btn_end);
        endButton.setOnClickListener(clickListener);
        blackView = findViewById(R.id.v_black);
        blackView.setOnClickListener(clickListener);
        /*----------video----------*/
        if (videoCall) {
            // Both renderers share one EGL context, and the small one is made a media overlay so
            // it draws above bigRenderer, which later shows the remote video. topView and
            // bottomView are the controls the auto-hide countdown slides away.
            bigRenderer = (SurfaceViewRenderer) findViewById(R.id.rd_big);
            smallRenderer = (SurfaceViewRenderer) findViewById(R.id.rd_small);
            final EglBase eglBase = EglBase.create();
            bigRenderer.init(eglBase.getEglBaseContext(), null);
            smallRenderer.init(eglBase.getEglBaseContext(), null);
            smallRenderer.setZOrderMediaOverlay(true);
            topView = findViewById(R.id.v_top);
            bottomView = findViewById(R.id.v_bottom);
        }
        View btnAnswer = findViewById(R.id.btn_answer);
        btnAnswer.setOnClickListener(clickListener);
        // When the intent gives no name, the cached contact for userId supplies name and avatarUrl
        // through getName and getSortName; with no cached contact both keep their values.
        if (name == null || name.length() == 0) {
            AzContact contact = ContactCache2.SingletonHolder.getInstance()
                    .getContactById(userId);
            if (contact != null) {
                name = contact.getName();
                avatarUrl = contact.getSortName();
            }
        }
        if (name != null) {
            nameText.setText(name);
            if (videoCall) {
                nameTextSmall.setText(name);
            }
        }
        if (avatarUrl != null) {
            // The same large default avatar shows while loading, for an empty URI and on failure.
            // Images are cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.seldenia_avatar_contact_large)
                    .showImageForEmptyUri(R.drawable.seldenia_avatar_contact_large)
                    .showImageOnFail(R.drawable.seldenia_avatar_contact_large)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // Any exception from the image loader is only printed, so an avatar that fails to load
            // never stops the call screen.
            try {
                ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, options);
                if (videoCall) {
                    ImageLoader.getInstance().displayImage(avatarUrl, avatarSmallImage, options);
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // The microphone is unmuted first. Video calls start on the speaker and voice calls on the
        // earpiece, but a wired headset turns the speaker off in both.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(videoCall);
        if (audioManager.isWiredHeadsetOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
        // Rings only in normal ringer mode; silent and vibrate modes get vibration alone. The loop
        // plays on the music stream until one of the paths stops it.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            ringtonePlayer = MediaPlayer.create(this, R.raw.seldenia_incoming_call_ring3);
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        }
        // The pattern {0, 2000, 1000} with repeat index 0 means no delay, 2000 ms on, 1000 ms off,
        // then repeat from the start: a 3 s cycle that lasts until vibrator.cancel().
        vibrator.vibrate(new long[]{0, 2000, 1000}, 0);
        // Prepared now so any ending path can start the end tone without delay.
        endPlayer = MediaPlayer.create(this, R.raw.seldenia_call_ended);
        endPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // createdDate is a 14-digit local time string with the year first. It serves as the
        // message date, the conversation's lastMessage and the source of its formatted draft text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date dateNow = new Date();
        final String createdDate = sdf.format(dateNow);
        // The message is written before the call has any outcome, with send state 1. The ending
        // paths change its send state, and onWork replaces the content with the formatted
        // duration.
        callMessage = new IMMessage(userId,
                AppState.myUserId,
                "00:00",
                createdDate,
                16,
                1);
        callMessage.setSendState(1);
        callMessage.title = DateUtils.formatTime(dateNow);
        callMessage.expireTime = dateNow.getTime();
        int id = AppState.dbHelper.insertMessage(callMessage);
        // Keeping the inserted id lets updateMessage in onWork change this row instead of adding
        // another.
        callMessage.msgId = id;
        int conversationId = userId;
        // Looked up with the caller's id as chat id. When no row exists a new Conversation is
        // built and inserted; otherwise the existing row is updated with the same fields.
        conversation = AppState.dbHelper.findConversation(conversationId, 1);
        boolean notFirstConversation = true;
        if (conversation == null) {
            notFirstConversation = false;
            conversation = new Conversation();
        }
        conversation.chatId = conversationId;
        conversation.title = getString(R.string.seldenia_incoming_call);
        conversation.lastMessage = createdDate;
        conversation.state = callMessage.chatType;
        conversation.sendStatus = 2;
        conversation.position = 16;
        conversation.visibility = 1;
        conversation.topFlag = 8;
        // draft is set only when the application context exists; otherwise an existing row keeps
        // its previous draft.
        if (AppState.appContext != null)
            conversation.draft = SeldeNiaUtils.formatMessageDate(createdDate, AppState.appContext);
        conversation.avatarUrl = name;
        conversation.extra = avatarUrl;
        if (notFirstConversation) {
            AppState.dbHelper.updateConversation(conversation);
        } else {
            AppState.dbHelper.insertConversation(conversation);
        }
        // Runtime permission checks apply from API 23 (M); on older versions RECORD_AUDIO is
        // granted at install, so no prompt is made. Request code 1 must match the case handled in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissions.size() > 0) {
                String[] p = new String[permissions.size()];
                for (int i = 0; i < permissions.size(); i++) {
                    p[i] = permissions.get(i);
                }
                // When RECORD_AUDIO is missing, the prompt is shown while the screen goes on
                // ringing: the receivers below are registered and status 180 is sent, and
                // onRequestPermissionsResult ends the call if the user denies.
                ActivityCompat.requestPermissions(this, p, 1);
            }
        }
        // Video calls stay on the speaker unless a headset is plugged in. Voice calls turn the
        // speaker off when one is plugged in and go back to the user's speakerOn choice when it is
        // unplugged. A missing "plugged" extra counts as unplugged.
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isConnected = intent.getBooleanExtra("plugged", false);
                if (audioManager != null) {
                    if (videoCall) {
                        audioManager.setSpeakerphoneOn(isConnected ? false : true);
                    } else {
                        if (isConnected) {
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            audioManager.setSpeakerphoneOn(speakerOn);
                        }
                    }
                }
            }
        };
        // audioRouteReceiver gets the system headset-plug broadcast through the context, while
        // headsetReceiver listens on LocalBroadcastManager; each ending path unregisters every
        // receiver from the same manager it was registered with.
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        audioRouteReceiver = new AudioRouteReceiver();
        registerReceiver(audioRouteReceiver, headsetFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(headsetReceiver, new IntentFilter(NotifyAction.HEADSET.getKey()));
        IntentFilter intent = new IntentFilter(NotifyAction.DICONNECTED.getKey());
        // The connected and disconnected receivers have empty bodies, but they are registered here
        // and unregistered in each ending path, so those pairs must stay matched.
        disconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectedReceiver, intent);
        intent = new IntentFilter(NotifyAction.CONNECTED.getKey());
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver, intent);
        intent = new IntentFilter(NotifyAction.CHANGE_CALL_STATUS.getKey());
        // Acts only on broadcasts whose callId equals CallManager.state.status and whose status is
        // at least the current retryCount. For example, after answering (200), an end code 700 is
        // handled, while a stray 200 arriving after 700 is dropped; once onWork sets 1000, every
        // later code is ignored.
        callStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int callId = intent.getIntExtra("callId", 0);
                    final int status = intent.getIntExtra("status", 0);
                    if (CallManager.state != null && CallManager.state.status == callId
                            && status >= CallManager.state.retryCount) {
                        // Codes 700, 603, 703 and 701 all end the call here. previousStatus keeps
                        // the stage from before this update for the 703 reply below.
                        if (status == 700 || status == 603 || status == 703 || status == 701) {
                            int previousStatus = CallManager.state.retryCount;
                            CallManager.state.retryCount = status;
                            // Proximity updates stop first so onSensorChanged cannot hide
                            // blackView while the ended screen shows.
                            sensorManager.unregisterListener(CallToActivity.this);
                            statusText.setText(R.string.seldenia_call_ended);
                            if (videoCall) {
                                statusTextSmall.setText(statusText.getText());
                                // In video calls the top controls may have been hidden by the
                                // auto-hide countdown; they slide back in so the ended text can be
                                // seen.
                                if (topView.getVisibility() == View.GONE) {
                                    topView.setVisibility(View.VISIBLE);
                                    Animation slideLeftIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.seldenia_slide_open_from_top);
                                    topView.startAnimation(slideLeftIn);
                                }
                            }
                            // For 703 the text becomes the call-in-other string, and the peer is
                            // sent 700 if this side had answered (previous stage 200), otherwise
                            // 603.
                            if (status == 703) {
                                statusText.setText(R.string.seldenia_call_in_other);
                                if (videoCall) {
                                    statusTextSmall.setText(statusText.getText());
                                }
                                if (previousStatus == 200) {
                                    ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role,
                                            CallManager.state.status,
                                            700);
                                } else {
                                    ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role,
                                            CallManager.state.status,
                                            603);
                                }
                            }
                            bottomView.setVisibility(View.INVISIBLE);
                            blackView.setVisibility(View.VISIBLE);
                            blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);
                            // The same two-second teardown as the other ending paths: the end tone
                            // stops, the speaker is turned off, the busy flag is cleared, all five
                            // receivers are removed and finishCall runs.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (endPlayer != null && endPlayer.isPlaying()) endPlayer.stop();
                                    audioManager.setSpeakerphoneOn(false);
                                    speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                                    AppState.isBusy = false;
                                    LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                                    LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                                    LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(callStatusReceiver);
                                    LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                                    unregisterReceiver(audioRouteReceiver);
                                    SeldeNiaSdk instance = SeldeNiaSdk.getInstance();
                                    instance.getContactListener();
                                    finishCall();
                                }
                            }, 2000);
                            vibrator.cancel();
                            if (ringtonePlayer != null && ringtonePlayer.isPlaying())
                                ringtonePlayer.stop();
                            if (endPlayer != null && !endPlayer.isPlaying()) endPlayer.start();
                            // The elapsed timer is cancelled now so its per-second updates no
                            // longer overwrite the ended text.
                            if (elapsedTimer != null) elapsedTimer.cancel();
                            try {
                                // For 701 the messages for this user and chat type are deleted
                                // instead of logging the call; every other end code saves a log.
                                if (status == 701) {
                                    AppState.dbHelper.deleteMessagesByMsg(userId, callMessage.chatType);
                                } else {
                                    // duration is the milliseconds since
                                    // CallManager.state.startTime when that value is positive; a
                                    // start 10000 ms earlier gives 10000. With no positive start
                                    // time it stays 0, and the call is saved as missed with send
                                    // state 0 and the duration field set to 7, which onWork checks
                                    // to raise the missed-call notification.
                                    long duration = 0;
                                    if (CallManager.state != null && CallManager.state.startTime > 0) {
                                        duration = System.currentTimeMillis()
                                                - CallManager.state.startTime;
                                    }
                                    if (duration == 0) {
                                        callMessage.setSendState(0);
                                        callMessage.duration = 7;
                                    } else {
                                        callMessage.setSendState(1);
                                    }
                                    saveCallLog(callMessage, duration);
                                }
                            } catch (Exception e) {
                                // Failures while saving are only printed, so the teardown already
                                // posted still runs.
                                e.printStackTrace();
                            }

                        } else if (status == 200) {
                            // A 200 moves retryCount to 200. Only when the broadcast's "isTimer"
                            // extra is true does the connected stage start: a 500 ms vibration,
                            // the elapsed-time display, a fresh startTime and connected set to
                            // true.
                            boolean isTimer = intent.getBooleanExtra("isTimer", false);
                            CallManager.state.retryCount = 200;
                            if (isTimer) {
                                vibrator.vibrate(500);
                                elapsedTimer = new Timer();
                                elapsedTimer = new Timer();
                                // Each tick posts to the main thread. This receiver also runs on
                                // the main thread, so the first posted update can only run after
                                // startTime is reset below, and it counts from that moment.
                                elapsedTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (CallManager.state != null) {
                                                    statusText.setText(
                                                            SeldeNiaUtils.formatElapsed(System.currentTimeMillis(),
                                                                    CallManager.state.startTime)
                                                    );
                                                    if (videoCall) {
                                                        statusTextSmall.setText(statusText.getText());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                };
                                elapsedTimer.schedule(elapsedTask, 0, 1000);
                                CallManager.state.startTime = System.currentTimeMillis();
                                CallManager.state.connected = true;
                                // Video calls switch to the small header over the remote video and
                                // hide the large avatar, name and status.
                                if (videoCall) {
                                    avatarSmallImage.setVisibility(View.VISIBLE);
                                    nameTextSmall.setVisibility(View.VISIBLE);
                                    statusTextSmall.setVisibility(View.VISIBLE);
                                    avatarImage.setVisibility(View.GONE);
                                    nameText.setVisibility(View.GONE);
                                    statusText.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception while handling one broadcast is printed and that update is
                    // dropped; the receiver stays registered.
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(callStatusReceiver, intent);
        ChatPacketSender.sendWebrtcCallStatus(userId, callId, 180);
    }

    /**
     * Back is ignored, so the screen closes only through reject, end, timeout, an ending status or
     * permission denial.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Re-enables the keyguard held in SeldeNiaUtils.keyguardLock when there is one, before the
     * normal teardown.
     */
    @Override
    protected void onDestroy() {
        if (SeldeNiaUtils.keyguardLock != null) SeldeNiaUtils.keyguardLock.reenableKeyguard();
        super.onDestroy();
    }

    /**
     * The shared last step of each ending path, run after the receivers have been unregistered.
     * CallManager.state is cleared only when it belongs to this callId, so a newer call's state is
     * kept. The peer is stopped only if it was initialized. Both timers are cancelled, the
     * microphone is unmuted, the busy flag is cleared and the activity finishes.
     */
    public final void finishCall() {
        if (CallManager.state != null && CallManager.state.status == callId) {
            CallManager.state = null;
        }
        if (PeerSession.getInstance().initialized) {
            CallManager.stop();
        }
        if (elapsedTimer != null) elapsedTimer.cancel();
        if (timeoutTimer != null) timeoutTimer.cancel();
        audioManager.setMicrophoneMute(false);
        AppState.isBusy = false;
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // granted starts true only for a non-empty result, so an empty grantResults array counts
        // as denied, and so does any single denial.
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        switch (requestCode) {
            case 1:
                // Denial ends the call like a reject: the ended text shows, the reject button is
                // disabled and gets its pressed look after 500 ms, and teardown follows at 2000
                // ms.
                if (!granted) {
                    statusText.setText(R.string.seldenia_call_ended);
                    if (videoCall) {
                        statusTextSmall.setText(statusText.getText());
                    }
                    rejectButton.setEnabled(false);
                    blackView.setVisibility(View.VISIBLE);
                    blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            rejectButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                        }
                    }, 500);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            audioManager.setSpeakerphoneOn(false);
                            speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                            AppState.isBusy = false;
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(callStatusReceiver);
                            LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                            unregisterReceiver(audioRouteReceiver);
                            SeldeNiaSdk instance = SeldeNiaSdk.getInstance();
                            instance.getContactListener();
                            finishCall();
                        }
                    }, 2000);
                    // Setting 603 stops the timeout and any status code below 603 from acting. The
                    // log keeps the message's initial send state 1 and a duration of 0.
                    CallManager.state.retryCount = 603;
                    saveCallLog(callMessage, 0);
                    if (timeoutTimer != null) timeoutTimer.cancel();
                    // On permission denial the peer is sent status 603 (rejected) for this call.
                    ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role,
                            CallManager.state.status,
                            603);
                    // Ringing and vibration stop at once; no end tone plays on this path.
                    vibrator.cancel();
                    if (ringtonePlayer != null && ringtonePlayer.isPlaying())
                        ringtonePlayer.stop();
                }

                break;
        }
    }

    /**
     * HOME and MENU key events are consumed here; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Assigned in onCreate and removed together by each ending path's delayed teardown just before
     * finishCall.
     */
    BroadcastReceiver disconnectedReceiver;
    BroadcastReceiver connectedReceiver;
    BroadcastReceiver callStatusReceiver;
    BroadcastReceiver headsetReceiver;
    AudioRouteReceiver audioRouteReceiver;

    /**
     * Routes clicks by view id. A click on the black overlay falls to the last branch, which
     * changes nothing.
     */
    private class ButtonClickListener extends DebouncedClickListener {
        @Override
        public final void onDebouncedClick(View v) {
            // Answering sets retryCount to 200 so the timeout and status codes below 200 stop
            // acting. It turns on the proximity sensor, swaps the answer controls for speaker and
            // end, stops the timeout and resets startTime, from which the end paths measure
            // duration.
            if (v.getId() == R.id.btn_answer) {
                if (CallManager.state != null) {
                    CallManager.state.retryCount = 200;
                }
                sensorManager.registerListener(CallToActivity.this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                vibrator.cancel();
                speakerLayout.setVisibility(View.VISIBLE);
                acceptView.setVisibility(View.GONE);
                endButton.setVisibility(View.VISIBLE);
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                CallManager.state.startTime = System.currentTimeMillis();
                CallManager.awaitStop();
                if (!PeerSession.getInstance().initialized) {
                    // Peer setup runs on a separate thread so the answer tap does not block the
                    // UI. It is skipped when a PeerSession is already initialized (the last
                    // call's teardown has been waited for just above).
                    Thread startPeerThread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // start2 receives the signaling callbacks, false, the video
                                    // flag and smallRenderer. It runs on this worker thread, so
                                    // only the UI work after it is moved back with runOnUiThread.
                                    CallManager.start2(AppState.appContext,
                                            new SignalingCallback() {
                                                @Override
                                                public final void onIceCandidate(JSONObject json) {
                                                    // Candidates are dropped once CallManager.state is
                                                    // null. As initiator, the JSON's "sdp" field is
                                                    // renamed to "candidate" before
                                                    // sendCalloutWebrtcAnswer; otherwise the JSON goes
                                                    // out as call data of type 2 under role and status.
                                                    if (CallManager.state != null) {
                                                        if (CallManager.state.initiator) {
                                                            try {
                                                                json.put("candidate", json.getString("sdp"));
                                                                json.remove("sdp");
                                                                ChatPacketSender.sendCalloutWebrtcAnswer(json);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            ChatPacketSender.sendWebrtcCallData(CallManager.state.role,
                                                                    CallManager.state.status,
                                                                    2,
                                                                    json);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public final void onSessionDescription(JSONObject json) {
                                                    // As initiator, the description goes out through
                                                    // sendCalloutWebrtcOffer. Otherwise it is sent as an
                                                    // invite carrying the video flag when
                                                    // state.mediaType equals AppState.myUserId, and as
                                                    // call data of type 1 when it does not.
                                                    if (CallManager.state != null) {
                                                        if (CallManager.state.initiator) {
                                                            ChatPacketSender.sendCalloutWebrtcOffer(json);
                                                        } else {
                                                            if (CallManager.state.mediaType == AppState.myUserId) {
                                                                ChatPacketSender.sendWebrtcCallInvite(CallManager.state.role,
                                                                        CallManager.state.status,
                                                                        json,
                                                                        videoCall);
                                                            } else {
                                                                ChatPacketSender.sendWebrtcCallData(CallManager.state.role,
                                                                        CallManager.state.status,
                                                                        1,
                                                                        json);
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public final void onRemoteStream(final MediaStream stream) {
                                                    SeldeNiaUtils.getInitials("onAddStream: videoTracks size =" + stream.videoTracks.size()
                                                            + "\n audioTracks size =" + stream.audioTracks.size());
                                                    // Only the first remote video track is attached, to
                                                    // bigRenderer on the UI thread; an audio-only stream
                                                    // adds no renderer.
                                                    if (stream.videoTracks.size() != 0) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                VideoRenderer videoRender = new VideoRenderer(bigRenderer);
                                                                VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
                                                                remoteVideoTrack.addRenderer(videoRender);
                                                                remoteVideoTrack.setEnabled(true);
                                                            }
                                                        });
                                                    }
                                                }
                                            },
                                            false,
                                            videoCall,
                                            smallRenderer);
                                    // The stored remote offer is applied before the queued ICE
                                    // candidates, since WebRTC needs a remote description before
                                    // it can add candidates. The queue is then cleared so no
                                    // candidate is added twice.
                                    PeerSession.getInstance().setRemoteSdp(CallManager.state.offerJson);
                                    for (JSONObject json : CallManager.state.pendingCandidates) {
                                        PeerSession.getInstance().addRemoteIce(json);
                                    }
                                    CallManager.state.pendingCandidates.clear();
                                    // The camera-switch and auto-hide setup applies only to video
                                    // calls whose layout has the switch button.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (videoCall && switchCameraButton != null) {
                                                switchCameraButton.setVisibility(View.VISIBLE);
                                                switchCameraButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The button hides during a switch so it cannot be
                                                        // tapped again until onCameraSwitchDone shows it.
                                                        // backCamera flips on each completed switch and
                                                        // picks the icon.
                                                        switchCameraButton.setVisibility(View.GONE);
                                                        CallManager.switchCamera2(new VideoCapturerAndroid.CameraSwitchHandler() {
                                                            @Override
                                                            public void onCameraSwitchDone(boolean b) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        backCamera = !backCamera;
                                                                        if (backCamera) {
                                                                            switchCameraButton.setImageResource(R.drawable.seldenia_ic_back_camera);
                                                                        } else {
                                                                            switchCameraButton.setImageResource(R.drawable.seldenia_ic_front_camera);
                                                                        }
                                                                        switchCameraButton.setVisibility(View.VISIBLE);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onCameraSwitchError(String s) {

                                                            }
                                                        });
                                                    }
                                                });
                                                // Any earlier countdown is cancelled so only one
                                                // hide is pending. After 4000 ms the top and bottom
                                                // controls slide out, become GONE when the top
                                                // animation ends, and controlsHidden is set.
                                                if (animTimer != null) {
                                                    animTimer.cancel();
                                                }
                                                animTimer = new CountDownTimer(4000, 1000) {
                                                    public void onTick(long millisUntilFinished) {
                                                    }

                                                    public void onFinish() {
                                                        Animation slideLeftIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.seldenia_slide_close_from_top);
                                                        slideLeftIn.setAnimationListener(new Animation.AnimationListener() {

                                                            @Override
                                                            public void onAnimationStart(Animation animation) {

                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animation animation) {

                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animation animation) {
                                                                topView.setVisibility(View.GONE);
                                                                bottomView.setVisibility(View.GONE);
                                                            }
                                                        });
                                                        topView.startAnimation(slideLeftIn);
                                                        topView.startAnimation(slideLeftIn);
                                                        slideLeftIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.seldenia_slide_close_from_bottom);
                                                        bottomView.startAnimation(slideLeftIn);
                                                        controlsHidden = true;
                                                    }
                                                };
                                                animTimer.start();
                                                // Tapping the remote video brings hidden controls
                                                // back with the opening animations and restarts the
                                                // four-second countdown, so the controls stay up for
                                                // 4 s after the last tap.
                                                bigRenderer.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (controlsHidden) {
                                                            topView.setVisibility(View.VISIBLE);
                                                            bottomView.setVisibility(View.VISIBLE);
                                                            Animation slideLeftIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.seldenia_slide_open_from_top);
                                                            topView.startAnimation(slideLeftIn);
                                                            slideLeftIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.seldenia_slide_open_from_bottom);
                                                            bottomView.startAnimation(slideLeftIn);
                                                            controlsHidden = false;
                                                        }
                                                        if (animTimer != null) {
                                                            animTimer.cancel();
                                                        }
                                                        animTimer = new CountDownTimer(4000, 1000) {
                                                            public void onTick(long millisUntilFinished) {
                                                                // not used
                                                            }

                                                            public void onFinish() {
                                                                Animation slideLeftIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.seldenia_slide_close_from_top);
                                                                slideLeftIn.setAnimationListener(new Animation.AnimationListener() {

                                                                    @Override
                                                                    public void onAnimationStart(Animation animation) {

                                                                    }

                                                                    @Override
                                                                    public void onAnimationRepeat(Animation animation) {

                                                                    }

                                                                    @Override
                                                                    public void onAnimationEnd(Animation animation) {
                                                                        topView.setVisibility(View.GONE);
                                                                        bottomView.setVisibility(View.GONE);
                                                                    }
                                                                });
                                                                topView.startAnimation(slideLeftIn);
                                                                topView.startAnimation(slideLeftIn);
                                                                slideLeftIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.seldenia_slide_close_from_bottom);
                                                                bottomView.startAnimation(slideLeftIn);
                                                                controlsHidden = true;
                                                            }
                                                        };
                                                        animTimer.start();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                    );
                    startPeerThread.start();
                    // Status 200 is sent as soon as the peer thread starts, without waiting for
                    // start2 to finish.
                    ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role,
                            CallManager.state.status,
                            200);
                    if (ringtonePlayer != null && ringtonePlayer.isPlaying())
                        ringtonePlayer.stop();
                    // Only the ringtone stops here, because the vibration was already cancelled
                    // above.
                    statusText.setText(R.string.seldenia_starting);
                    if (videoCall) {
                        statusTextSmall.setText(statusText.getText());
                    }
                }

            } else if (v.getId() == R.id.btn_reject) {
                // Reject first marks the stage 700. It then saves a log and moves to 603 unless
                // the stage was already 603, so a log already saved by permission denial, which
                // also sets 603, is not saved again.
                if (CallManager.state != null) {
                    CallManager.state.retryCount = 700;
                }
                statusText.setText(R.string.seldenia_call_ended);
                if (videoCall) {
                    statusTextSmall.setText(statusText.getText());
                }
                // The reject button is disabled and shown pressed after 500 ms, while the overlay
                // covers the screen until teardown at 2000 ms.
                rejectButton.setEnabled(false);
                blackView.setVisibility(View.VISIBLE);
                blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        rejectButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                    }
                }, 500);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        audioManager.setSpeakerphoneOn(false);
                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                        AppState.isBusy = false;
                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(callStatusReceiver);
                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                        unregisterReceiver(audioRouteReceiver);
                        SeldeNiaSdk instance = SeldeNiaSdk.getInstance();
                        instance.getContactListener();
                        finishCall();
                    }
                }, 2000);
                if (CallManager.state != null &&
                        CallManager.state.retryCount != 603) {
                    CallManager.state.retryCount = 603;
                    saveCallLog(callMessage, 0);
                }
                if (timeoutTimer != null) timeoutTimer.cancel();
                // The peer is sent 603 whenever a call state exists, even when no log was saved
                // above.
                if (CallManager.state != null)
                    ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role,
                            CallManager.state.status,
                            603);
                vibrator.cancel();
                if (ringtonePlayer != null && ringtonePlayer.isPlaying())
                    ringtonePlayer.stop();

            } else if (v.getId() == R.id.btn_end) {
                // Ending an answered call: the UI changes happen now on the main thread, the
                // signaling, peer stop and log run on endThread, and the teardown follows after
                // two seconds.
                sensorManager.unregisterListener(CallToActivity.this);
                statusText.setText(R.string.seldenia_call_ended);
                if (videoCall) {
                    statusTextSmall.setText(statusText.getText());
                }
                endButton.setEnabled(false);
                blackView.setVisibility(View.VISIBLE);
                blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                    }
                }, 500);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        audioManager.setSpeakerphoneOn(false);
                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                        AppState.isBusy = false;
                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(connectedReceiver);
                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(disconnectedReceiver);
                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(callStatusReceiver);
                        LocalBroadcastManager.getInstance(CallToActivity.this).unregisterReceiver(headsetReceiver);
                        unregisterReceiver(audioRouteReceiver);
                        SeldeNiaSdk instance = SeldeNiaSdk.getInstance();
                        instance.getContactListener();
                        finishCall();
                    }
                }, 2000);
                Thread endThread = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The peer gets 700 if the stage is 200, otherwise 603. The stage
                                // then becomes 700, and the peer session is stopped before the
                                // duration is measured.
                                if (CallManager.state != null) {
                                    if (CallManager.state.retryCount == 200) {
                                        ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role,
                                                CallManager.state.status,
                                                700);
                                    } else {
                                        ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role,
                                                CallManager.state.status,
                                                603);
                                    }
                                    if (CallManager.state != null) {
                                        CallManager.state.retryCount = 700;
                                    }
                                    if (PeerSession.getInstance().initialized) {
                                        CallManager.stop();
                                    }
                                    // The milliseconds since the start time set on answer or on
                                    // the timed 200 status. The value is cast to int, and
                                    // saveCallLog's long parameter widens it back, so onWork still
                                    // receives a Long.
                                    long duration = System.currentTimeMillis()
                                            - CallManager.state.startTime;
                                    saveCallLog(callMessage, (int) duration);
                                }
                                if (elapsedTimer != null) elapsedTimer.cancel();
                            }
                        }
                );
                endThread.start();
            } else if (v.getId() == R.id.btn_speaker) {
                // In video calls this button turns the local video off and on through CallManager
                // and swaps the camera-off icon. In voice calls it toggles the speakerphone and
                // stores the choice in speakerOn for the headset receiver.
                if (videoCall) {
                    videoOff = !videoOff;
                    if (videoOff) {
                        CallManager.disableVideo();
                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_off_camera_selected);
                    } else {
                        CallManager.enableVideo();
                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_off_camera);
                    }
                } else {
                    speakerOn = !speakerOn;
                    if (speakerOn) {
                        audioManager.setSpeakerphoneOn(true);
                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker_selected);
                    } else {
                        audioManager.setSpeakerphoneOn(false);
                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                    }
                }
            } else if (v.getId() == R.id.btn_mute) {
                // Mute acts on the system microphone through AudioManager and is undone in
                // finishCall and at the start of each new call in onCreate.
                muted = !muted;
                if (muted) {
                    audioManager.setMicrophoneMute(true);
                    muteButton.setBackgroundResource(R.drawable.seldenia_mute_selected);
                } else {
                    audioManager.setMicrophoneMute(false);
                    muteButton.setBackgroundResource(R.drawable.seldenia_mute);
                }

            } else {
                v.getId();
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A proximity reading of 0, meaning something is at the sensor, goes fullscreen and shows
        // blackView over the controls; any other reading restores the window and hides the
        // overlay.
        if (event.values[0] == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            blackView.setVisibility(View.VISIBLE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            blackView.setVisibility(View.GONE);
        }
    }

    private ImageView switchCameraButton;

    private SurfaceViewRenderer bigRenderer;
    private SurfaceViewRenderer smallRenderer;
    private boolean muted = false;

    private boolean videoOff = false;
    /**
     * Holds the pending auto-hide countdown so that a new countdown can cancel it first.
     */
    private CountDownTimer animTimer;
    private boolean backCamera = false;
    /**
     * Set when the auto-hide animations start; a tap on bigRenderer reads it to decide whether to
     * slide the controls back in.
     */
    boolean controlsHidden = false;

    /**
     * Nothing is done before or after onWork for the call-log task.
     */
    @Override
    public void onStart2() {
    }

    /**
     * Receives {message, duration} from saveCallLog. Setting retryCount to 1000 stops every later
     * status broadcast from acting. The formatted duration becomes the content and the row is
     * updated. Send state 0 counts as missed: the conversation's message count rises by one,
     * topFlag becomes 7 and the title becomes the missed-call string. Any other send state marks
     * the chat read and resets its unread counts.
     */
    @Override
    public void onWork(Object... params) {
        IMMessage message = (IMMessage) params[0];
        // The cast unboxes a Long; saveCallLog's long parameter means params[1] is always boxed as
        // Long, even when the end button passes an int duration.
        long duration = (long) params[1];
        if (CallManager.state != null) {
            CallManager.state.retryCount = 1000;
        }
        message.content = SeldeNiaUtils.formatMinutesSeconds(duration);
        AppState.dbHelper.updateMessage(message);
        if (message.sendState == 0) {
            conversation.setMessageCount(conversation.getMessageCount() + 1);
            conversation.topFlag = 7;
            conversation.title = getString(R.string.seldenia_miss_call);
            AppState.dbHelper.updateConversation(conversation);
        } else {
            AppState.dbHelper.markChatRead(userId);
            AppState.dbHelper.resetUnreadCounts(userId, 1);
        }
        // When a user list listener is set, it receives the new total unread count; the updated
        // message is also broadcast.
        if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
            SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
        }
        BroadcastSender.broadcastIncomingMessageUpdated(message);
        // Only the duration marker 7, set for a zero-length end in the status receiver, raises the
        // missed-call notification.
        if (message.duration == 7) {
            NotificationHelper.showMissedCall(CallToActivity.this);
        }
    }

    @Override
    public void onFinish2(Object[] data) {

    }

    /**
     * Runs a CallbackTask on AsyncTask's thread pool executor with {message, duration}. This
     * activity is the TaskCallback, and its onWork reads the two values back in that order.
     */
    private void saveCallLog(IMMessage message, long duration) {
        new CallbackTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{message, duration});
    }

}
