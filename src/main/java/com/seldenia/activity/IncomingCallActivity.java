/*
 * Runs the screen for a call arriving from another user: it rings and vibrates, then takes the
 * call through answer, reject, local hang-up, a one-minute timeout or an end reported by the other
 * side. onCreate reads the caller and relay details, writes a call message and conversation row,
 * and then calls startCallSetup once the microphone permission is confirmed. startCallSetup stores
 * a CallSettings in CallUtil, registers the status callback and the connection receivers, and
 * sends status 180. CallUtil.callSettings.retries holds the current call-state code, which the
 * timer, the receivers and the end paths all read. CallUtil.enabled lets the call message be
 * finalized once through logCallEnd and onWork.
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
import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.callback.IntPairCallback;
import com.seldenia.net.ChatSocketManager;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import vn.obberex.voip.CallSettings;
import vn.obberex.voip.CallUtil;

/**
 * Also listens to the proximity sensor while a call is live, and serves as the TaskCallback whose
 * onWork finishes the call message on a background executor.
 */
public class IncomingCallActivity extends BaseActivity implements SensorEventListener, TaskCallback {

    /**
     * The end-call control (R.id.btn_end); its click runs the local hang-up branch and it is
     * disabled as soon as that branch starts.
     */
    FrameLayout callContainer;
    Button speakerButton;
    AudioManager audioManager;
    /**
     * incomingRingtone exists only when the ringer mode was normal in onCreate, so every stop path
     * null-checks it and sets it to null after release. endCallSound is released either by its
     * completion listener or by a delayed teardown, and both set the field to null.
     */
    MediaPlayer incomingRingtone, endCallSound;
    /**
     * Created and registered only in startCallSetup; each teardown path unregisters both of them
     * just before finish().
     */
    BroadcastReceiver connectedReceiver, disconnectedReceiver;
    SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * timeoutTimer ticks once a second from onCreate until the call is answered or ended.
     * durationTimer exists only after the answer button is pressed, and it updates the
     * elapsed-time label.
     */
    private TimerTask durationTask, timeoutTask;
    Timer durationTimer, timeoutTimer;
    View blackOverlay, bottomView;
    Vibrator vibrator;
    /**
     * Call message row inserted in onCreate; the end paths set its sendState and duration, and
     * onWork writes its final content.
     */
    IMMessage missedMessage;
    TextView statusText;
    /**
     * Both come from the launching intent; callId is matched against the call id that the status
     * callback receives, so events for other calls are dropped.
     */
    int callId, peerUserId;
    /**
     * 1 while the call stream is considered up and 0 after the disconnect receiver has ended it,
     * so each drop and each reconnect is acted on only once.
     */
    int receiverState = 1;
    /**
     * Created with the activity, so it posts to the main thread; the timer threads and the status
     * callback use it to touch views.
     */
    Handler handler = new Handler();
    private View acceptView, speakerView, rejectView;
    private String contactName, contactAvatar;
    /**
     * Copied into CallSettings.token in startCallSetup, which the answer branch passes to
     * placeCall as the first argument.
     */
    private String relayServer = "";
    private int relayPort;
    /**
     * One debounced listener shared by every call button; it picks its action by view id.
     */
    private CallButtonListener clickListener = new CallButtonListener();

    /**
     * Toggle states for the speaker and mute buttons; onDestroy undoes a mute that was left on.
     */
    private boolean speakerOn = false;
    private boolean muted = false;
    private Button muteButton;
    /**
     * Loaded or created in onCreate; onWork updates it again when the call is marked missed.
     */
    private Conversation conversation;

    /**
     * Dispatches on the clicked view's id. blackOverlay also uses this listener, but its id
     * matches no branch, so taps on the overlay do nothing.
     */
    private class CallButtonListener extends DebouncedClickListener {

        @Override
        public final void onDebouncedClick(final View v) {
            // Answer: reconnects the SDK, swaps the accept view for the in-call controls, tells
            // the caller the call was accepted and starts the media session.
            if (v.getId() == R.id.btn_answer) {
                if (SeldeNiaSdk.getInstance() != null) {
                    SeldeNiaSdk.getInstance().connect();
                }
                // Listening to proximity only after the answer means the screen blanks near the
                // ear only during a live call.
                sensorManager.registerListener(IncomingCallActivity.this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

                vibrator.cancel();
                speakerView.setVisibility(View.VISIBLE);
                acceptView.setVisibility(View.GONE);
                callContainer.setVisibility(View.VISIBLE);
                // Stops the one-minute timeout so an answered call cannot be torn down as
                // unanswered.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                // Status 200 carries the codec setting from CallUtil.status to the caller.
                Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
                packet.putValue("to", peerUserId);
                packet.putValue("callId", callId);
                packet.putValue("status", 200);
                packet.putValue("codec", CallUtil.status);
                PacketSenderThread.getInstance().enqueue(packet);
                // retries = 200 marks the call answered. The end paths test for exactly 200 before
                // calling endCall, and the timeout only fires while retries is below 200.
                // timestamp is the answer time that the duration label and the logged duration
                // count from.
                CallUtil.callSettings.retries = 200;
                CallUtil.callSettings.timestamp = System.currentTimeMillis();
                // The audio mode is switched to communication before placeCall starts the stream;
                // onDestroy puts it back to normal.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // This needs startCallSetup to have run so CallUtil.callSettings is set. The first
                // two arguments are the relay server and port stored there. The local identity is
                // "username__" followed by our own user id, and the fourth argument is the
                // login credential.
                CallUtil.placeCall(CallUtil.callSettings.token, CallUtil.callSettings.port, "username__" + AppState.myUserId, SeldeNiaSdk.getCredentials(), CallUtil.callSettings.host, 2, 6, CallUtil.status, "000000000000000000000000000000000000000000000000000000000000","000000000000000000000000000000000000000000000000000000000000", 1, CallUtil.echoMode, CallUtil.callFlags);
                // The ringtone is stopped only if it is playing; it is then released and nulled so
                // no other path touches a released player.
                if (incomingRingtone != null && incomingRingtone.isPlaying()) {
                    audioManager.setSpeakerphoneOn(false);
                    incomingRingtone.stop();
                    incomingRingtone.release();
                    incomingRingtone = null;
                }
                // The task starts at once and runs every 1000 ms. It reads callSettings.timestamp
                // on each tick, so the label counts from the moment of answering.
                durationTimer = new Timer();
                durationTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (CallUtil.callSettings != null) {
                                    statusText.setText(SeldeNiaUtils.formatElapsed(System.currentTimeMillis(), CallUtil.callSettings.timestamp));
                                }
                            }
                        });
                    }
                };
                durationTimer.schedule(durationTask, 0, 1000);
            } else if (v.getId() == R.id.v_reject) {
                if (SeldeNiaSdk.getInstance() != null) {
                    SeldeNiaSdk.getInstance().connect();
                }
                statusText.setText(R.string.seldenia_call_ended);
                // Disabled right away so a second tap cannot send a second rejection.
                rejectView.setEnabled(false);
                blackOverlay.setVisibility(View.VISIBLE);
                blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rejectView.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                    }
                }, 500);

                // Teardown shared by the closing paths: speaker off, AppState call flags cleared,
                // both receivers unregistered, then finish().
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioManager.setSpeakerphoneOn(false);
                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                        AppState.isConnected = false;
                        AppState.backupService = null;
                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(connectedReceiver);
                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(disconnectedReceiver);
                        SeldeNiaSdk.getInstance().getContactListener();
                        finish();
                    }
                }, 2000);

                // 603 is not below 200, so the timeout task can no longer fire for this call.
                if (CallUtil.callSettings != null) {
                    CallUtil.callSettings.retries = 603;
                }
                // The message is finalized only if startCallSetup enabled it. The duration is 0
                // and sendState stays 1, so onWork does not count a missed call.
                if (CallUtil.enabled) {
                    logCallEnd(missedMessage, 0);
                }
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                // Status 603 with answered, p2p and duration all 0, because the stream was never
                // started.
                Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
                packet.putValue("to", peerUserId);
                packet.putValue("callId", callId);
                packet.putValue("status", 603);
                packet.putValue("answered", 0);
                packet.putValue("p2p", 0);
                packet.putValue("duration", 0);
                PacketSenderThread.getInstance().enqueue(packet);
                vibrator.cancel();
                if (incomingRingtone != null && incomingRingtone.isPlaying()) {
                    audioManager.setSpeakerphoneOn(false);
                    incomingRingtone.stop();
                    incomingRingtone.release();
                    incomingRingtone = null;
                }

            } else if (v.getId() == R.id.btn_end) {
                if (SeldeNiaSdk.getInstance() != null) {
                    SeldeNiaSdk.getInstance().connect();
                }
                sensorManager.unregisterListener(IncomingCallActivity.this);
                statusText.setText(R.string.seldenia_call_ended);
                callContainer.setEnabled(false);
                blackOverlay.setVisibility(View.VISIBLE);
                blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callContainer.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                    }
                }, 500);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioManager.setSpeakerphoneOn(false);
                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                        AppState.isConnected = false;
                        AppState.backupService = null;
                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(connectedReceiver);
                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(disconnectedReceiver);
                        SeldeNiaSdk.getInstance().getContactListener();
                        finish();
                    }
                }, 2000);

                // Ends the media session, finalizes the message and reports status 700 off the
                // main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int answered = 0;
                        long duration = 0;
                        // answered is 1 only when retries is still 200. endCall then sets retries
                        // to 700, so a second end path will not call endCall again.
                        if (CallUtil.callSettings != null && CallUtil.callSettings.retries == 200) {
                            answered = 1;
                            CallUtil.endCall();
                            CallUtil.callSettings.retries = 700;
                        }
                        // The duration is measured in milliseconds from the answer time; if no
                        // positive timestamp was stored, it stays 0.
                        if (CallUtil.enabled) {
                            if (CallUtil.callSettings != null && CallUtil.callSettings.timestamp > 0) {
                                duration = System.currentTimeMillis() - CallUtil.callSettings.timestamp;
                            }
                            logCallEnd(missedMessage, duration);
                        }

                        Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
                        packet.putValue("to", peerUserId);
                        packet.putValue("callId", callId);
                        packet.putValue("status", 700);
                        packet.putValue("answered", answered);
                        packet.putValue("p2p", CallUtil.checkPeerToPeer());
                        // Sent in seconds as a float: 65 400 ms becomes 65.4.
                        packet.putValue("duration", (float) duration / 1000);
                        PacketSenderThread.getInstance().enqueue(packet);
                        // Both timers are cancelled last, once the packet has been queued.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        if (durationTimer != null) {
                            durationTimer.cancel();
                        }
                    }
                }).start();

            } else if (v.getId() == R.id.btn_speaker) {
                speakerOn = !speakerOn;
                if (speakerOn) {
                    audioManager.setSpeakerphoneOn(true);
                    speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker_selected);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                    speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                }
            } else if (v.getId() == R.id.btn_mute) {
                muted = !muted;
                if (muted) {
                    audioManager.setMicrophoneMute(true);
                    muteButton.setBackgroundResource(R.drawable.seldenia_mute_selected);
                } else {
                    audioManager.setMicrophoneMute(false);
                    muteButton.setBackgroundResource(R.drawable.seldenia_mute);
                }
            }
        }
    }

    /**
     * Builds the ringing screen. It reads the caller details, starts the timeout, ringtone and
     * vibration, records the call message and conversation, and then either asks for the
     * microphone permission or goes straight to startCallSetup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.seldenia_activity_income_call);
        SeldeNiaUtils.getInitials("start IncomingCallActivity");
        // Keeps the screen on for the whole call; wakeUpScreen turns the display on when the call
        // arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().hide();
        SeldeNiaUtils.wakeUpScreen(this);
        // Marks a call in progress; each teardown path sets this back to false.
        AppState.isConnected = true;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Intent extras take priority; the saved state is read with the same keys only when there
        // are no extras. With neither, the fields keep their defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            peerUserId = extras.getInt("userId");
            callId = extras.getInt("call_id");
            relayServer = extras.getString("relayServer");
            relayPort = extras.getInt("relayServerPort");
            contactName = extras.getString("name");
            contactAvatar = extras.getString("avatar");
        } else if (savedInstanceState != null) {
            peerUserId = savedInstanceState.getInt("userId");
            callId = savedInstanceState.getInt("call_id");
            relayServer = savedInstanceState.getString("relayServer");
            relayPort = savedInstanceState.getInt("relayServerPort");
            contactName = savedInstanceState.getString("name");
            contactAvatar = savedInstanceState.getString("avatar");
        }
        // The start time is captured once, so the timeout measures from the moment the screen was
        // created.
        final long startTime = System.currentTimeMillis();
        timeoutTimer = new Timer();
        // Gives up on the incoming call if it is not answered within a minute
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Fires after more than 60 000 ms while callSettings exists and retries is still
                // below 200. Because callSettings is set only in startCallSetup, no timeout
                // happens while the permission request is still pending.
                if (System.currentTimeMillis() - startTime > 60000 && CallUtil.callSettings != null && CallUtil.callSettings.retries < 200) {
                    // The timer is cancelled first, so only one tick can run this block.
                    timeoutTimer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bottomView.setVisibility(View.INVISIBLE);
                            statusText.setText(R.string.seldenia_call_time_out);
                            blackOverlay.setVisibility(View.VISIBLE);
                            blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
                        }
                    });
                    // After 2000 ms it stops the end sound if it is still playing, clears
                    // CallUtil.enabled and runs the usual teardown.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (endCallSound != null && endCallSound.isPlaying()) {
                                audioManager.setSpeakerphoneOn(false);
                                endCallSound.stop();
                                endCallSound.release();
                                endCallSound = null;
                            }
                            CallUtil.enabled = false;
                            audioManager.setSpeakerphoneOn(false);
                            speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                            AppState.isConnected = false;
                            AppState.backupService = null;
                            LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(connectedReceiver);
                            LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(disconnectedReceiver);
                            SeldeNiaSdk.getInstance().getContactListener();
                            finish();
                        }
                    }, 2000);

                    vibrator.cancel();
                    if (incomingRingtone != null && incomingRingtone.isPlaying()) {
                        audioManager.setSpeakerphoneOn(false);
                        incomingRingtone.stop();
                        incomingRingtone.release();
                        incomingRingtone = null;
                    }
                    // The end-of-call sound plays on the speaker once the ringtone has stopped;
                    // its completion listener turns the speaker back off.
                    if (endCallSound != null && !endCallSound.isPlaying()) {
                        audioManager.setSpeakerphoneOn(true);
                        endCallSound.start();
                    }
                    // sendState 0 marks the message as missed, so onWork bumps the conversation's
                    // message count. duration is not set to 7 here, so no missed-call notification
                    // is shown on timeout.
                    missedMessage.setSendState(0);
                    logCallEnd(missedMessage, 0);
                }
            }
        };
        // No initial delay and a 1000 ms period, so the check runs about once a second.
        timeoutTimer.schedule(timeoutTask, 0, 1000);

        ImageView contactImage = (ImageView) findViewById(R.id.im_avatar);
        TextView txtContactName = (TextView) findViewById(R.id.tv_name);
        statusText = (TextView) findViewById(R.id.tv_status);
        acceptView = findViewById(R.id.v_accept);
        speakerView = findViewById(R.id.v_speaker);
        bottomView = findViewById(R.id.v_bottom);
        rejectView = findViewById(R.id.v_reject);
        rejectView.setOnClickListener(clickListener);
        speakerButton = (Button) findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(clickListener);
        muteButton = (Button) findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(clickListener);
        callContainer = (FrameLayout) findViewById(R.id.btn_end);
        callContainer.setOnClickListener(clickListener);
        blackOverlay = findViewById(R.id.v_black);
        blackOverlay.setOnClickListener(clickListener);
        findViewById(R.id.btn_answer).setOnClickListener(clickListener);
        // When the intent gave no name, the cached contact supplies it, and its sort name is used
        // as the avatar source.
        if (contactName == null || contactName.length() == 0) {
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(peerUserId);
            if (contact != null) {
                contactName = contact.getName();
                contactAvatar = contact.getSortName();
            }
        }
        if (contactName != null) {
            txtContactName.setText(contactName);
        }

        // The same placeholder image is used while loading, for an empty URI and on failure. Any
        // exception from the image loader is printed and the default image remains.
        if (contactAvatar != null) {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.seldenia_avatar_contact_large).showImageForEmptyUri(R.drawable.seldenia_avatar_contact_large).showImageOnFail(R.drawable.seldenia_avatar_contact_large).cacheInMemory(true).cacheOnDisk(true).build();
            try {
                ImageLoader.getInstance().displayImage(contactAvatar, contactImage, displayImageOptions);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The ringtone plays only in normal ringer mode. It loops on the music stream through the
        // speaker until one of the stop paths ends it.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            incomingRingtone = MediaPlayer.create(this, R.raw.seldenia_incoming_call_ring3);
            incomingRingtone.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioManager.setSpeakerphoneOn(true);
            incomingRingtone.setLooping(true);
            incomingRingtone.start();
        }
        // Pattern: 0 ms delay, 2000 ms on, 1000 ms off, repeating from index 0 until cancel() is
        // called.
        vibrator.vibrate(new long[]{0, 2000, 1000}, 0);
        // Prepared now so the end paths can start it without delay; its completion listener
        // releases it and sets the field to null.
        endCallSound = MediaPlayer.create(this, R.raw.seldenia_call_ended);
        endCallSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
        endCallSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                audioManager.setSpeakerphoneOn(false);
                endCallSound.release();
                endCallSound = null;
            }
        });

        // The pattern gives a 14-digit timestamp string. It is stored as the message time and as
        // the conversation's lastMessage, and it is formatted for the draft text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String time = simpleDateFormat.format(date);
        // "00:00" is only the initial content; onWork replaces it with the formatted call
        // duration.
        missedMessage = new IMMessage(peerUserId, AppState.myUserId, "00:00", time, 16, 1);
        // Starts as 1, not missed; only the timeout path and a remote end with zero duration set
        // it to 0.
        missedMessage.setSendState(1);
        missedMessage.title = DateUtils.formatTime(date);
        missedMessage.expireTime = date.getTime();
        // The returned row id is stored on the message, so later updateMessage calls target this
        // row.
        int msgId = AppState.dbHelper.insertMessage(missedMessage);
        missedMessage.msgId = msgId;

        // Reuses the existing conversation with this peer when there is one; otherwise a new one
        // is filled in and inserted.
        conversation = AppState.dbHelper.findConversation(peerUserId, 1);
        boolean isNew = true;
        if (conversation != null) {
            isNew = false;
        } else {
            conversation = new Conversation();
        }
        conversation.chatId = peerUserId;
        conversation.title = getString(R.string.seldenia_call_message);
        conversation.lastMessage = time;
        conversation.state = missedMessage.chatType;
        conversation.sendStatus = 2;
        conversation.position = 16;
        conversation.visibility = 1;
        if (AppState.appContext != null) {
            conversation.draft = SeldeNiaUtils.formatMessageDate(time, AppState.appContext);
        }
        conversation.avatarUrl = contactName;
        conversation.extra = contactAvatar;
        if(isNew){
            AppState.dbHelper.insertConversation(conversation);
        } else {
            AppState.dbHelper.updateConversation(conversation);
        }

        // On API 23 and above, a missing RECORD_AUDIO grant triggers a request with code 1, and
        // onCreate returns early. startCallSetup then runs from onRequestPermissionsResult only if
        // the permission is granted.
        if (Build.VERSION.SDK_INT >= 23) {
            List permissionNeeded = new ArrayList();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(Manifest.permission.RECORD_AUDIO);
            }

            if (permissionNeeded.size() > 0) {
                String permissions[] = new String[permissionNeeded.size()];
                for (int i = 0; i < permissionNeeded.size(); i++) {
                    permissions[i] = (String) permissionNeeded.get(i);
                }
                ActivityCompat.requestPermissions(this, permissions, 1);
                return;
            }
        }
        startCallSetup();
    }

    /**
     * Left empty so the back key cannot close the call screen.
     */
    @Override
    public void onBackPressed(){
    }

    /**
     * Undoes the audio changes made for the call, then re-enables the keyguard held in
     * SeldeNiaUtils.keyguardLock if there is one.
     */
    @Override
    protected void onDestroy() {
        if (audioManager != null) {
            if (muted) {
                audioManager.setMicrophoneMute(false);
                muted = false;
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (SeldeNiaUtils.keyguardLock != null) SeldeNiaUtils.keyguardLock.reenableKeyguard();
        super.onDestroy();
    }

    /**
     * Handles request code 1 from onCreate. An empty result array counts as denied, as does any
     * single denied entry.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,String permissions[],int[] grantResults) {
        switch (requestCode) {
            case 1 : {
                boolean hasPermissions = false;
                if (grantResults.length > 0) {
                    hasPermissions = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            hasPermissions = false;
                            break;
                        }
                    }
                }

                // Denied: the call is rejected the same way as with the reject button, sending
                // status 603 and then closing after 2000 ms.
                if (!hasPermissions) {
                    statusText.setText(R.string.seldenia_call_ended);
                    rejectView.setEnabled(false);
                    blackOverlay.setVisibility(View.VISIBLE);
                    blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rejectView.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                        }
                    }, 500);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            audioManager.setSpeakerphoneOn(false);
                            speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                            AppState.isConnected = false;
                            AppState.backupService = null;
                            LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(connectedReceiver);
                            LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(disconnectedReceiver);
                            SeldeNiaSdk.getInstance().getContactListener();
                            finish();
                        }
                    }, 2000);

                    // Only null-checked here, because startCallSetup has not run on this path.
                    if (CallUtil.callSettings != null) {
                        CallUtil.callSettings.retries = 603;
                    }
                    if (CallUtil.enabled) {
                        logCallEnd(missedMessage, 0);
                    }
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }

                    Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
                    packet.putValue("to", peerUserId);
                    packet.putValue("callId", callId);
                    packet.putValue("status", 603);
                    packet.putValue("answered", 0);
                    packet.putValue("p2p", 0);
                    packet.putValue("duration", 0);
                    PacketSenderThread.getInstance().enqueue(packet);
                    vibrator.cancel();
                    if (incomingRingtone != null && incomingRingtone.isPlaying()) {
                        audioManager.setSpeakerphoneOn(false);
                        incomingRingtone.stop();
                        incomingRingtone.release();
                        incomingRingtone = null;
                    }

                } else{
                    // All permissions were granted, so setup continues exactly as it would have in
                    // onCreate.
                    startCallSetup();
                }
            }
        }
    }

    /**
     * HOME and MENU presses are consumed; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A reading of exactly 0 is treated as near. The window goes fullscreen and the black overlay
     * covers the UI; any other value restores the normal window.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] == 0.0f) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            blackOverlay.setVisibility(View.VISIBLE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            blackOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Runs CallbackTask on the shared thread-pool executor with this activity as the callback; msg
     * and duration arrive in onWork as params[0] and params[1].
     */
    private void logCallEnd(IMMessage msg, long duration) {
        new CallbackTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg, duration);
    }

    @Override
    public void onStart2() {

    }

    /**
     * Finalizes the call message. Clearing CallUtil.enabled first makes the paths that check it
     * skip logging again.
     */
    @Override
    public void onWork(Object... params) {
        IMMessage msg = (IMMessage) params[0];
        long duration = (long) params[1];
        CallUtil.enabled = false;
        // The message content becomes the call duration formatted from milliseconds, replacing the
        // "00:00" placeholder.
        msg.content = SeldeNiaUtils.formatMinutesSeconds(duration);
        AppState.dbHelper.updateMessage(msg);
        // A sendState of 0 means missed: the conversation's message count goes up by one and its
        // title is set to the missed-call text.
        if (msg.sendState == 0) {
            conversation.setMessageCount(conversation.getMessageCount() + 1);
            conversation.topFlag = 7;
            conversation.title = getString(R.string.seldenia_miss_call);
            AppState.dbHelper.updateConversation(conversation);
        }
        BroadcastSender.broadcastIncomingMessageUpdated(msg);
        // In this file, duration is set to 7 only by the 700 and 702 remote-end paths when the
        // duration is 0, so only those paths show the missed-call notification.
        if (msg.duration == 7) {
            NotificationHelper.showMissedCall(IncomingCallActivity.this);
        }
    }

    @Override
    public void onFinish2(Object[] objects) {

    }

    /**
     * Prepares the call once the permission is settled. It stores the call id, peer, peer identity
     * and relay address in a new CallSettings, registers the status callback and the connection
     * receivers, and only then sends status 180.
     */
    private void startCallSetup(){
        CallSettings callSettings = new CallSettings();
        callSettings.mode = callId;
        callSettings.state = peerUserId;
        // The peer identity uses the same "username__" prefix as the local identity built in the
        // answer branch.
        callSettings.host = "username__" + peerUserId;
        callSettings.token = relayServer;
        callSettings.port = relayPort;
        CallUtil.callSettings = callSettings;
        // Allows the end paths to finalize the call message; onWork and the delayed teardowns
        // clear it again.
        CallUtil.enabled = true;
        // Status callback: fType is the call id and sType the status code. Each event is moved to
        // the main thread and ignored if it belongs to another call.
        AppState.backupService = new IntPairCallback() {
            @Override
            public void onPair(final int fType, final int sType) {
            }

            @Override
            public void onPairTriple(final int fType, final int sType, int lType) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callId != fType) {
                            return;
                        }
                        switch (sType) {
                            // 700: the other side ended the call. It closes like a local end, but
                            // sends no packet of its own.
                            case 700:
                                sensorManager.unregisterListener(IncomingCallActivity.this);
                                statusText.setText(R.string.seldenia_call_ended);
                                bottomView.setVisibility(View.INVISIBLE);
                                blackOverlay.setVisibility(View.VISIBLE);
                                blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CallUtil.enabled = false;
                                        if (endCallSound != null && endCallSound.isPlaying()) {
                                            audioManager.setSpeakerphoneOn(false);
                                            endCallSound.stop();
                                            endCallSound.release();
                                            endCallSound = null;
                                        }
                                        audioManager.setSpeakerphoneOn(false);
                                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                                        AppState.isConnected = false;
                                        AppState.backupService = null;
                                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(disconnectedReceiver);
                                        SeldeNiaSdk.getInstance().getContactListener();
                                        finish();
                                    }
                                }, 2000);

                                vibrator.cancel();
                                if (incomingRingtone != null && incomingRingtone.isPlaying()) {
                                    audioManager.setSpeakerphoneOn(false);
                                    incomingRingtone.stop();
                                    incomingRingtone.release();
                                    incomingRingtone = null;
                                }

                                if (endCallSound != null && !endCallSound.isPlaying()) {
                                    audioManager.setSpeakerphoneOn(true);
                                    endCallSound.start();
                                }
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                }
                                if (durationTimer != null) {
                                    durationTimer.cancel();
                                }
                                // If the answer branch never stored a positive timestamp, duration
                                // stays 0. The message is then marked missed (sendState 0,
                                // duration 7), so onWork shows the missed-call notification.
                                if (CallUtil.enabled) {
                                    long duration = 0;
                                    if (CallUtil.callSettings != null && CallUtil.callSettings.timestamp > 0) {
                                        duration = System.currentTimeMillis() - CallUtil.callSettings.timestamp;
                                    }
                                    if (duration == 0) {
                                        missedMessage.setSendState(0);
                                        missedMessage.duration = 7;
                                    }

                                    logCallEnd(missedMessage, duration);
                                }
                                break;

                            // 702 is handled exactly like 700, except for the status text shown.
                            case 702:
                                sensorManager.unregisterListener(IncomingCallActivity.this);
                                statusText.setText(R.string.seldenia_call_in_other);
                                bottomView.setVisibility(View.INVISIBLE);
                                blackOverlay.setVisibility(View.VISIBLE);
                                blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CallUtil.enabled = false;
                                        if (endCallSound != null && endCallSound.isPlaying()) {
                                            audioManager.setSpeakerphoneOn(false);
                                            endCallSound.stop();
                                            endCallSound.release();
                                            endCallSound = null;
                                        }
                                        audioManager.setSpeakerphoneOn(false);
                                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                                        AppState.isConnected = false;
                                        AppState.backupService = null;
                                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(disconnectedReceiver);
                                        SeldeNiaSdk.getInstance().getContactListener();
                                        finish();
                                    }
                                }, 2000);

                                vibrator.cancel();
                                if (incomingRingtone != null && incomingRingtone.isPlaying()) {
                                    audioManager.setSpeakerphoneOn(false);
                                    incomingRingtone.stop();
                                    incomingRingtone.release();
                                    incomingRingtone = null;
                                }
                                if (endCallSound != null && !endCallSound.isPlaying()) {
                                    audioManager.setSpeakerphoneOn(true);
                                    endCallSound.start();
                                }
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                }
                                if (durationTimer != null) {
                                    durationTimer.cancel();
                                }

                                if (CallUtil.enabled) {
                                    long duration = 0;
                                    if (CallUtil.callSettings != null && CallUtil.callSettings.timestamp > 0) {
                                        duration = System.currentTimeMillis() - CallUtil.callSettings.timestamp;
                                    }
                                    if (duration == 0) {
                                        missedMessage.setSendState(0);
                                        missedMessage.duration = 7;
                                    }

                                    logCallEnd(missedMessage, duration);
                                }
                                break;

                            // 701 also closes the screen, but it skips logCallEnd and deletes the
                            // peer's messages of this chat type instead. A failure there is only
                            // printed.
                            case 701:
                                sensorManager.unregisterListener(IncomingCallActivity.this);
                                statusText.setText(R.string.seldenia_call_ended);
                                bottomView.setVisibility(View.INVISIBLE);
                                blackOverlay.setVisibility(View.VISIBLE);
                                blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CallUtil.enabled = false;
                                        if (endCallSound != null && endCallSound.isPlaying()) {
                                            audioManager.setSpeakerphoneOn(false);
                                            endCallSound.stop();
                                            endCallSound.release();
                                            endCallSound = null;
                                        }
                                        audioManager.setSpeakerphoneOn(false);
                                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                                        AppState.isConnected = false;
                                        AppState.backupService = null;
                                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(disconnectedReceiver);
                                        SeldeNiaSdk.getInstance().getContactListener();
                                        finish();
                                    }
                                }, 2000);

                                vibrator.cancel();
                                if (incomingRingtone != null && incomingRingtone.isPlaying()) {
                                    audioManager.setSpeakerphoneOn(false);
                                    incomingRingtone.stop();
                                    incomingRingtone.release();
                                    incomingRingtone = null;
                                }
                                if (endCallSound != null && !endCallSound.isPlaying()) {
                                    audioManager.setSpeakerphoneOn(true);
                                    endCallSound.start();
                                }
                                if (timeoutTimer != null) {
                                    timeoutTimer.cancel();
                                }
                                if (durationTimer != null) {
                                    durationTimer.cancel();
                                }

                                try {
                                    AppState.dbHelper.deleteMessagesByMsg(peerUserId, missedMessage.chatType);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            // 703 repeats the local hang-up branch, including the 500 ms pressed
                            // look, and adds "reason" 1 to the 700 packet it sends.
                            case 703:
                                sensorManager.unregisterListener(IncomingCallActivity.this);
                                statusText.setText(R.string.seldenia_call_ended);
                                callContainer.setEnabled(false);
                                blackOverlay.setVisibility(View.VISIBLE);
                                blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callContainer.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                                    }
                                }, 500);

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        audioManager.setSpeakerphoneOn(false);
                                        speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
                                        AppState.isConnected = false;
                                        AppState.backupService = null;
                                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(connectedReceiver);
                                        LocalBroadcastManager.getInstance(IncomingCallActivity.this).unregisterReceiver(disconnectedReceiver);
                                        SeldeNiaSdk.getInstance().getContactListener();
                                        finish();
                                    }
                                }, 2000);

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int answered = 0;
                                        long duration = 0;
                                        // As in the hang-up button, endCall runs only when retries
                                        // is exactly 200, and the switch to 700 stops it from
                                        // running twice.
                                        if (CallUtil.callSettings != null && CallUtil.callSettings.retries == 200) {
                                            answered = 1;
                                            CallUtil.endCall();
                                            CallUtil.callSettings.retries = 700;
                                        }
                                        if (CallUtil.enabled) {
                                            if (CallUtil.callSettings != null && CallUtil.callSettings.timestamp > 0) {
                                                duration = System.currentTimeMillis() - CallUtil.callSettings.timestamp;
                                            }

                                            logCallEnd(missedMessage, duration);
                                        }
                                        Packet hangupPacket = new Packet(ServiceType.CALL_STATUS_CHANGE);
                                        hangupPacket.putValue("to", peerUserId);
                                        hangupPacket.putValue("callId", callId);
                                        hangupPacket.putValue("status", 700);
                                        hangupPacket.putValue("answered", answered);
                                        hangupPacket.putValue("reason", 1);
                                        hangupPacket.putValue("p2p", CallUtil.checkPeerToPeer());
                                        hangupPacket.putValue("duration", (float) duration / 1000);
                                        PacketSenderThread.getInstance().enqueue(hangupPacket);

                                        if (timeoutTimer != null) {
                                            timeoutTimer.cancel();
                                        }
                                        if (durationTimer != null) {
                                            durationTimer.cancel();
                                        }
                                    }
                                }).start();
                                break;

                            // Any other status code is ignored.
                            default:
                                break;
                        }
                    }
                });
            }
        };
        // On the disconnect action, the stream is ended once while it is up and retries is above
        // 100 (for example 200 after answering). receiverState is then set to 0 so the connect
        // receiver can restart the stream.
        disconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (receiverState == 1 && CallUtil.callSettings != null && CallUtil.callSettings.retries > 100) {
                    CallUtil.endCall();
                    receiverState = 0;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(disconnectedReceiver, new IntentFilter(NotifyAction.DICONNECTED.getKey()));

        // Restarts the call stream once the connection comes back
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This acts only after a drop handled by the disconnect receiver. The 500 ms sleep
                // blocks the thread that delivers the broadcast. placeCall is then run again with
                // the parameters stored in CallUtil, and the peer is sent a stream-control notice
                // for this call before receiverState goes back to 1.
                if (receiverState == 0 && CallUtil.callSettings != null && CallUtil.callSettings.retries > 100) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    CallUtil.placeCall(CallUtil.remoteNumber, CallUtil.remotePort, CallUtil.localNumber, CallUtil.username, CallUtil.password, 1, CallUtil.packetTime, CallUtil.codecName, CallUtil.extraParam,CallUtil.authToken, CallUtil.jitterLevel, CallUtil.echoMode, CallUtil.callFlags);
                    ChatPacketSender.callStreamControl(callId, peerUserId, 0);
                    receiverState = 1;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver, new IntentFilter(NotifyAction.CONNECTED.getKey()));

        // Status 180 is the last setup step, sent only after the callback and both receivers are
        // in place.
        Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
        packet.putValue("to", peerUserId);
        packet.putValue("callId", callId);
        packet.putValue("status", 180);
        PacketSenderThread.getInstance().enqueue(packet);
    }
}
