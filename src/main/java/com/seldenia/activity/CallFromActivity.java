/*
 * Runs the caller's screen for an outgoing audio or video call. onCreate builds the views and
 * audio routing and registers the receivers. If the callee's ids are known, it starts the call at
 * once, asking for the microphone first if needed; otherwise it requests user info and waits for
 * AppState.socketClient. startCall writes the call message and conversation, creates the shared
 * CallManager.state and starts the peer session on a worker thread. Status broadcasts, the end
 * button and a one-minute timeout move the call on, log it through CallbackTask and onWork, and
 * finish it two seconds later.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.AudioRouteReceiver;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache;
import com.seldenia.cache.ContactCache2;
import com.seldenia.callback.IdTextCallback;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.DateUtils;
import com.seldenia.util.DebouncedClickListener;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.TaskCallback;
import com.seldenia.view.dialog.ConfirmDialog;
import com.seldenia.view.dialog.OkDialog;
import com.seldenia.webrtc.CallManager;
import com.seldenia.webrtc.CallState;
import com.seldenia.webrtc.PeerSession;
import com.seldenia.webrtc.SignalingCallback;
import com.seldenia.webrtc.SignalingRelay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * Listens to the proximity sensor to blank the screen, and implements TaskCallback so that onWork
 * receives the arrays of message, duration and final state passed to CallbackTask.
 */
public class CallFromActivity extends BaseActivity implements SensorEventListener, TaskCallback {

	/**
	 * Value of the "mediaType" intent extra that selects a video call; any other value, including
	 * a missing extra (which defaults to AUDIO_FLAG), gives an audio call.
	 */
	private static final int VIDEO_FLAG = 2;

	private static final int AUDIO_FLAG = 1;

	/**
	 * Period in milliseconds of both the elapsed-time display and the timeout check; half of it
	 * delays the end button's pressed background.
	 */
	protected static final int STATUS_INTERVAL = 1000;

	/**
	 * Delay in milliseconds between showing a final status (refused, busy, rejected, ended, timed
	 * out) and tearing the screen down.
	 */
	private static final int STATUS_TIME_DELAY = 2000;

	/**
	 * Toggled by the mute button and kept in step with AudioManager's microphone mute.
	 */
	private boolean muted = false;

	/**
	 * Speaker choice in audio calls; the headset receiver restores it when a headset is unplugged.
	 */
	boolean speakerOn = false;

	/**
	 * In video calls the speaker button toggles this instead, turning video off or on through
	 * CallManager.
	 */
	private boolean cameraOff = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * timers, socket callbacks and worker threads run on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Taken from the cached contact's getState(); used as the database chat id and as the role and
	 * direction of CallManager.state.
	 */
	int callerId;

	/**
	 * Starts as the "seldeNiaUserId" extra and is replaced by the cached contact's remark; text
	 * arriving at AppState.socketClient is compared against it.
	 */
	String userId;

	String displayName;

	private String avatarUrl;

	/**
	 * The large avatar, name and status views show before the call is answered; in video calls the
	 * small ones take over after the answer, and status text is copied to both.
	 */
	ImageView avatarView;

	ImageView smallAvatarView;

	TextView nameView;

	TextView smallNameView;

	TextView statusView;

	TextView smallStatusView;

	private ImageView switchCameraButton;

	private View muteButton;

	private View speakerButton;

	View endButton;

	View blackView;

	/**
	 * Tone played on refusal, busy, reject, end by the callee and timeout; it is released and
	 * nulled after one play, so later checks see null.
	 */
	MediaPlayer busyPlayer;

	/**
	 * Looping ringback created on the first 180 status and stopped and released on answer or on
	 * any ending.
	 */
	MediaPlayer ringPlayer;

	Vibrator vibrator;

	AudioManager audioManager;

	private Sensor proximitySensor;

	/**
	 * Bound only in video calls; it stays null in audio calls.
	 */
	private SurfaceViewRenderer remoteRenderer;

	SurfaceViewRenderer localRenderer;

	/**
	 * Video-only control bars that HangupTimer slides away and a tap on the remote view brings
	 * back.
	 */
	View topView;

	View bottomView;

	private CallButtonListener clickListener = new CallButtonListener();

	boolean hasVideo = false;

	/**
	 * Created on a 200 carrying isTimer; it refreshes the elapsed-time text every second until an
	 * ending or finishCall cancels it.
	 */
	Timer statusTimer;

	private boolean frontCamera = false;

	/**
	 * Set by HangupTimer once the bars are hidden; the remote-view tap checks it before showing
	 * them again.
	 */
	boolean controlsHidden = false;

	/**
	 * Drives the one-minute answer timeout started by startCall; finishCall and the end button
	 * cancel it.
	 */
	private Timer callTimeoutTimer;

	private SensorManager sensorManager;

	private AzContact contact;

	private TimerTask timeoutTask;

	/**
	 * Row id of the inserted call message, also stored as CallManager.state.status; finishCall
	 * clears the shared state only while it still carries this id.
	 */
	private int callId;

	/**
	 * Call log entry inserted by startCall; onWork later rewrites its content and duration with
	 * the outcome.
	 */
	IMMessage callMessage;

	/**
	 * Conversation row for callerId, filled by startCall; onWork writes to it, so onWork relies on
	 * startCall having run.
	 */
	private Conversation conversation;

	TimerTask pollTask;

	BroadcastReceiver headsetReceiver;

	BroadcastReceiver disconnectedReceiver;

	BroadcastReceiver connectedReceiver;

	/**
	 * Countdown that hides the video controls; replaced on every tap of the remote view.
	 */
	private CountDownTimer hangupTimer;

	BroadcastReceiver changeStatusReceiver;

	AudioRouteReceiver headsetPlugReceiver;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is chosen from the intent extra here; with no extra the audio layout is used.
		hasVideo = getIntent().getIntExtra("mediaType", AUDIO_FLAG) == VIDEO_FLAG;
		if (!hasVideo) {
			setContentView(R.layout.seldenia_activity_free_call);
		} else {
			setContentView(R.layout.seldenia_activity_video_from);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getSupportActionBar().hide();

		// Marks the app as in a call; finishCall and each teardown runnable clear it.
		AppState.isBusy = true;
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Proximity readings drive onSensorChanged, which blanks the screen while something is
		// close to the sensor.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Intent extras take priority; saved state is read only when the relaunch carries no
		// extras, and then it also sets hasVideo.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			userId = bundle.getString("seldeNiaUserId");
			displayName = bundle.getString("name");
			avatarUrl = bundle.getString("avatar");
		} else if (savedInstanceState != null) {
			userId = savedInstanceState.getString("seldeNiaUserId");
			displayName = savedInstanceState.getString("name");
			avatarUrl = savedInstanceState.getString("avatar");
			hasVideo = savedInstanceState.getBoolean("hasVideo");
		}

		// Both renderers are set up on one shared EGL context before startCall passes
		// localRenderer to CallManager and attaches remote tracks to remoteRenderer.
		if (hasVideo) {
			remoteRenderer = (SurfaceViewRenderer) findViewById(R.id.rd_big);
			localRenderer = (SurfaceViewRenderer) findViewById(R.id.rd_small);
			EglBase eglBase = EglBase.create();
			remoteRenderer.init(eglBase.getEglBaseContext(), null);
			localRenderer.init(eglBase.getEglBaseContext(), null);
			// Lets the small local preview draw above the full-screen remote view.
			localRenderer.setZOrderMediaOverlay(true);

			topView = findViewById(R.id.v_top);
			bottomView = findViewById(R.id.v_bottom);
		}

		switchCameraButton = (ImageView) findViewById(R.id.im_switch_camera);
		avatarView = (ImageView) findViewById(R.id.im_avatar);
		nameView = (TextView) findViewById(R.id.tv_name);
		statusView = (TextView) findViewById(R.id.tv_status);

		smallAvatarView = (ImageView) findViewById(R.id.im_avatar_small);
		smallNameView = (TextView) findViewById(R.id.tv_name_small);
		smallStatusView = (TextView) findViewById(R.id.tv_status_small);

		muteButton = findViewById(R.id.btn_mute);
		muteButton.setOnClickListener(clickListener);
		speakerButton = findViewById(R.id.btn_speaker);
		speakerButton.setOnClickListener(clickListener);
		endButton = findViewById(R.id.btn_end);
		endButton.setOnClickListener(clickListener);
		blackView = findViewById(R.id.v_black);
		blackView.setOnClickListener(clickListener);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMicrophoneMute(false);
		// Video calls default to speakerphone and audio calls to the earpiece; a wired headset
		// already plugged in overrides both.
		audioManager.setSpeakerphoneOn(hasVideo);
		if (audioManager.isWiredHeadsetOn()) {
			audioManager.setSpeakerphoneOn(false);
		}

		// Prepared in advance so any ending path can simply start it; it uses the music stream and
		// full volume.
		busyPlayer = MediaPlayer.create(this, R.raw.seldenia_call_busy);
		busyPlayer.setVolume(1, 1);
		busyPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		busyPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				busyPlayer.release();
				busyPlayer = null;
			}
		});

		if (displayName != null) {
			nameView.setText(displayName);
			if (hasVideo) {
				smallNameView.setText(displayName);
			}
		}
		if (avatarUrl != null) {
			// One default drawable covers loading, empty and failed URLs, and images are cached in
			// memory and on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.seldenia_avatar_contact_large)
					.showImageForEmptyUri(R.drawable.seldenia_avatar_contact_large)
					.showImageOnFail(R.drawable.seldenia_avatar_contact_large).cacheInMemory(true).cacheOnDisk(true).build();
			// Any exception from the image loader is printed and ignored, so the call screen still
			// opens without the avatar.
			try{
				ImageLoader.getInstance().displayImage(avatarUrl, avatarView, options);
				if (hasVideo) {
					ImageLoader.getInstance().displayImage(avatarUrl, smallAvatarView, options);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Reroutes audio from the "plugged" extra of the local HEADSET notification: video calls
		// use the speaker unless a headset is in, and audio calls return to the user's speaker
		// choice on unplug.
		headsetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final boolean plugged = intent.getBooleanExtra("plugged", false);
				if (audioManager != null) {
					if (hasVideo) {
						// video calls use the speaker unless a headset is plugged in
						audioManager.setSpeakerphoneOn(!plugged);
					} else {
						if (plugged) {
							audioManager.setSpeakerphoneOn(false);
						} else {
							audioManager.setSpeakerphoneOn(speakerOn);
						}
					}
				}
			}
		};
		// The system HEADSET_PLUG broadcast goes to AudioRouteReceiver, while headsetReceiver
		// listens on the local HEADSET action.
		IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		headsetPlugReceiver = new AudioRouteReceiver();
		registerReceiver(headsetPlugReceiver, intentFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(headsetReceiver, new IntentFilter(NotifyAction.HEADSET.getKey()));
		// Completes the deferred start. When the text matches userId, it dismisses the loading
		// dialog, looks up callerId in ContactCache2 by the given id and starts the call, asking
		// for RECORD_AUDIO first if needed. The work is posted to handler so it runs on the main
		// thread.
		AppState.socketClient = new IdTextCallback() {
			@Override
			public void onIdText(final int id, final String text) {
				final int status = 0;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (userId != null && text != null) {
							if (userId.equals(text)) {
								dismissLoadingDialog();
								if (status == 0) {
									// When no contact is cached for this id, nothing more happens,
									// although the loading dialog has already been dismissed.
									AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(id);
									if (contact != null) {
										callerId = contact.getState();
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
												&& ContextCompat.checkSelfPermission(CallFromActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
											// the call starts once the permission result arrives
											ActivityCompat.requestPermissions(CallFromActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
										} else {
											startCall();
										}
									}
								} else {
									String name = userId;
									if (displayName != null && displayName.trim().length() > 0) {
										name = displayName;
									}
									OkDialog okDialog = new OkDialog(CallFromActivity.this);
									okDialog.setMessage(getString(R.string.seldenia_app_userid_not_registered, name, name));
									okDialog.setOnOkListener(new ConfirmDialog.ButtonCallback() {
										@Override
										public void onClick() {
											finishCall();
										}
									});
									okDialog.setCancelable(false);
									okDialog.show();

								}
							}
						}
					}
				});
			}
		};

		IntentFilter intentFilter1 = new IntentFilter(NotifyAction.DICONNECTED.getKey());
		disconnectedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(disconnectedReceiver, intentFilter1);

		IntentFilter intentFilter2 = new IntentFilter(NotifyAction.CONNECTED.getKey());
		connectedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver, intentFilter2);

		// 改变callStatus状态 CHANGE_CALL_STATUS
		changeStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Updates for another call id are ignored. Codes lower than the last recorded
				// retryCount are dropped, so a late 180 cannot overwrite a 200; negative codes
				// (refusals) pass while the end button is enabled, that is, no teardown is posted.
				int callIdBroadCast = intent.getIntExtra("callId", 0);
				// The "status" extra is stored in retryCount. Negative codes are refusals, and
				// 100, 180, 200, 600, 603, 700 and 703 have branches below; any other passing
				// value only updates retryCount.
				int retryCount = intent.getIntExtra("status", 0);
				if (CallManager.state != null) {
					if (CallManager.state.status == callIdBroadCast) {
						// Example: with 180 stored, an incoming 100 fails 100 >= 180 and is
						// dropped, while 200 passes; an incoming -2 passes only while endButton is
						// still enabled.
						if (retryCount < 0 ? endButton.isEnabled() : retryCount >= CallManager.state.retryCount) {
							// Kept so that a 703 can tell whether the call had already been
							// answered (200) before this update.
							int previousRetryCount = CallManager.state.retryCount;
							CallManager.state.retryCount = retryCount;
							if (retryCount < 0) {
								// A refusal never connected, so the logged duration is 0 and the
								// state handed to onWork is -1.
								long duration = 0;
								String status2 = "";
								// Codes -3 and -2 pick messages naming the callee; any other
								// negative code leaves the status text empty.
								if (retryCount == -3) {//黑名单
									status2 = getString(R.string.seldenia_call_block, displayName);
								} else if (retryCount == -2) {
									status2 = getString(R.string.seldenia_call_friend_only, displayName);
								}
								statusView.setText(status2);
								if (hasVideo) {
									smallStatusView.setText(statusView.getText());
								}

								// Disabling the end button blocks a second tap and also closes the
								// receiver to further negative codes; the black overlay covers the
								// screen during the delay.
								endButton.setEnabled(false);
								endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
								blackView.setVisibility(View.VISIBLE);
								blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);

								// After STATUS_TIME_DELAY every receiver is unregistered before
								// finishCall, so no later broadcast reaches the closing screen.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										AppState.isBusy = false;
										AppState.socketClient = null;
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(connectedReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(disconnectedReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(changeStatusReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(headsetReceiver);
										unregisterReceiver(headsetPlugReceiver);
										finishCall();
									}
								}, STATUS_TIME_DELAY * 1);
								if (busyPlayer != null && !busyPlayer.isPlaying()) {
									busyPlayer.start();
								}
								// The array layout matches what onWork unpacks: message, duration
								// in milliseconds, final state.
								Object[] send = {callMessage, duration, -1};
								new CallbackTask(CallFromActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send);
								audioManager.setSpeakerphoneOn(false);
							} else if (retryCount == 100) {//对方等待接听
								CallManager.state.retryCount = retryCount;
								statusView.setText(R.string.seldenia_calling);
								if (hasVideo) {
									smallStatusView.setText(statusView.getText());
								}

							} else if (retryCount == 180) {//对方振铃
								CallManager.state.retryCount = retryCount;
								statusView.setText(R.string.seldenia_ringing);
								if (hasVideo) {
									smallStatusView.setText(statusView.getText());
								}
								// Created once and looping; a repeated 180 passes the filter (180
								// >= 180) but isPlaying stops it from being restarted.
								if (ringPlayer == null) {
									ringPlayer = MediaPlayer.create(CallFromActivity.this, R.raw.seldenia_call_ringing);
									ringPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
									ringPlayer.setVolume(1, 1);
									ringPlayer.setLooping(true);
								}
								if (!ringPlayer.isPlaying()) {
									ringPlayer.start();
								}
							} else if (retryCount == 200) {//对方已接听
								// A 200 without isTimer marks the answer: the ringback stops and
								// video calls switch to the small overlay. A 200 with isTimer
								// starts the elapsed-time counter. Both pass the filter, since 200
								// >= 200.
								boolean connect = intent.getBooleanExtra("isTimer", false);
								CallManager.state.retryCount = retryCount;
								if (connect) {
									vibrator.vibrate(500);
									statusTimer = new Timer();
									pollTask = new TimerTask() {
										@Override
										public void run() {
											handler.post(new Runnable() {
												@Override
												public void run() {
													if (CallManager.state != null) {
														statusView.setText(SeldeNiaUtils.formatElapsed(System.currentTimeMillis(),
																CallManager.state.startTime));
														if (hasVideo) {
															smallStatusView.setText(statusView.getText());
														}
													}
												}
											});
										}
									};
									statusTimer.schedule(pollTask, 0, STATUS_INTERVAL);
									// End paths subtract this startTime from the current time to
									// get the logged duration; while it is still 0 they log 0.
									CallManager.state.startTime = System.currentTimeMillis();
									CallManager.state.connected = true;
								} else {//已接听
									statusView.setText(R.string.seldenia_starting);
									if (hasVideo) {
										smallStatusView.setText(statusView.getText());
									}
									if (ringPlayer != null && ringPlayer.isPlaying()) {
										ringPlayer.stop();
										ringPlayer.release();
										ringPlayer = null;
									}
									if (hasVideo) {
										smallAvatarView.setVisibility(View.VISIBLE);
										smallNameView.setVisibility(View.VISIBLE);
										smallStatusView.setVisibility(View.VISIBLE);

										avatarView.setVisibility(View.GONE);
										nameView.setVisibility(View.GONE);
										statusView.setVisibility(View.GONE);

										// Hands localRenderer to CallManager, then shrinks it to
										// an 80 by 120 dp preview below the top bar with 10 dp
										// margins.
										CallManager.switchRenderer(localRenderer);
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) localRenderer.getLayoutParams();
										params.width = SeldeNiaUtils.dpToPx(AppState.appContext, 80);
										params.height = SeldeNiaUtils.dpToPx(AppState.appContext, 120);
										params.addRule(RelativeLayout.BELOW, R.id.v_top);
										int margin = SeldeNiaUtils.dpToPx(AppState.appContext, 10);
										params.setMargins(margin, margin, margin, margin);
										localRenderer.setLayoutParams(params);
									}
								}
							} else if (retryCount == 600) {
								// Busy: logged with state 3 and zero duration, busy tone played,
								// then teardown after STATUS_TIME_DELAY.
								CallManager.state.retryCount = retryCount;
								statusView.setText(R.string.seldenia_call_busy);

								if (hasVideo) {
									smallStatusView.setText(statusView.getText());
								}
								endButton.setEnabled(false);
								endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
								blackView.setVisibility(View.VISIBLE);
								blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);
								long duration = 0;
								Object[] send = {callMessage, duration, 3};
								new CallbackTask(CallFromActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send);
								if (busyPlayer != null && !busyPlayer.isPlaying()) {
									busyPlayer.start();
								}

								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										audioManager.setSpeakerphoneOn(false);
										AppState.isBusy = false;
										AppState.socketClient = null;
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(connectedReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(disconnectedReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(changeStatusReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(headsetReceiver);
										unregisterReceiver(headsetPlugReceiver);
										finishCall();
									}
								}, STATUS_TIME_DELAY);
								if (ringPlayer != null && ringPlayer.isPlaying()) {
									ringPlayer.stop();
									ringPlayer.release();
									ringPlayer = null;
								}
							} else if (retryCount == 603) {
								// Rejected: handled the same way as busy except for the status
								// text.
								CallManager.state.retryCount = retryCount;
								statusView.setText(R.string.seldenia_reject);

								if (hasVideo) {
									smallStatusView.setText(statusView.getText());
								}

								endButton.setEnabled(false);
								endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
								blackView.setVisibility(View.VISIBLE);
								blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);
								long duration = 0;
								Object[] send = {callMessage, duration, 3};
								new CallbackTask(CallFromActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send);
								if (busyPlayer != null && !busyPlayer.isPlaying()) {
									busyPlayer.start();
								}

								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										audioManager.setSpeakerphoneOn(false);
										AppState.isBusy = false;
										AppState.socketClient = null;
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(connectedReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(disconnectedReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(changeStatusReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(headsetReceiver);
										unregisterReceiver(headsetPlugReceiver);
										finishCall();
									}
								}, STATUS_TIME_DELAY);
								if (ringPlayer != null && ringPlayer.isPlaying()) {
									ringPlayer.stop();
									ringPlayer.release();
									ringPlayer = null;
								}
							} else if (retryCount == 700 || retryCount == 703) {
								// 700 and 703 both end the call, and 700 is stored in either case.
								CallManager.state.retryCount = 700;
								statusView.setText(R.string.seldenia_call_ended);
								if (hasVideo) {
									smallStatusView.setText(statusView.getText());
								}
								// For 703 a status is sent back through ChatPacketSender: 700 if
								// the call had been answered before this update, 603 otherwise.
								if(retryCount == 703) {
									statusView.setText(R.string.seldenia_call_in_other);
									if (hasVideo) {
										smallStatusView.setText(statusView.getText());
									}
									if (previousRetryCount == 200){
										ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role, CallManager.state.status,
												700);
									} else {
										ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role, CallManager.state.status,
												603);
									}
								}
								endButton.setEnabled(false);
								endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
								blackView.setVisibility(View.VISIBLE);
								blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);

								if (busyPlayer != null && !busyPlayer.isPlaying()) {
									busyPlayer.start();
								}
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										audioManager.setSpeakerphoneOn(false);
										AppState.isBusy = false;
										AppState.socketClient = null;
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(connectedReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(disconnectedReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(changeStatusReceiver);
										LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(headsetReceiver);
										unregisterReceiver(headsetPlugReceiver);
										finishCall();
									}
								}, STATUS_TIME_DELAY);
								// Example: a startTime 10,000 ms in the past logs 10,000 ms, and a
								// call never timed from a 200 with isTimer logs 0.
								long duration = 0;
								if (CallManager.state.startTime > 0) {
									duration = System.currentTimeMillis() - CallManager.state.startTime;
								}
								Object[] send = {callMessage, duration, 3};
								new CallbackTask(CallFromActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send);
								// Stops further elapsed-time updates so the ended text stays on
								// screen.
								if (statusTimer != null) {
									statusTimer.cancel();
								}
								if (ringPlayer != null && ringPlayer.isPlaying()) {
									ringPlayer.stop();
									ringPlayer.release();
									ringPlayer = null;
								}
							}
						}
					}
				}
			}
		};
		// Registered only with the local broadcast manager; each teardown path unregisters it
		// before finishCall.
		LocalBroadcastManager.getInstance(this).registerReceiver(changeStatusReceiver,
				new IntentFilter(NotifyAction.CHANGE_CALL_STATUS.getKey()));

		// callerId still holds its default 0 at this point, so matching by the userId key is the
		// fallback.
		contact = ContactCache2.SingletonHolder.getInstance().getContactById(callerId);
		if (contact == null) {
			contact = ContactCache2.SingletonHolder.getInstance().getContactByKey(userId);
		}
		if (contact != null) {
			callerId = contact.getState();
			userId = contact.getRemark();
		}

		// With both ids known, the call starts now or after the RECORD_AUDIO request, whose result
		// either starts the call or abandons it.
		if (callerId > 0 && userId != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Marshmallow+
				List<String> permission = new ArrayList<>();
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {
					permission.add(Manifest.permission.RECORD_AUDIO);
				}
				if (permission.size() > 0) {
					String[] permissions = new String[permission.size()];
					for (int i = 0; i < permission.size(); i++) {
						permissions[i] = permission.get(i);
					}
					ActivityCompat.requestPermissions(this, permissions, 1);
					// Returning early skips the error-code replay at the end of onCreate on this
					// path.
					return;
				} else {
					startCall();
				}
			} else {
				startCall();
			}
		} else {
			// With the ids unknown, a loading dialog is shown, a placeholder contact is cached and
			// a LIST_USERINFO_BY_USERNAME packet is queued; the call then starts from
			// AppState.socketClient.
			showLoadingDialog(R.string.seldenia_waiting_for_get_user_info, true);
			if (contact == null) {
				contact = new AzContact();
				// The placeholder goes into ContactCache when userId is known, otherwise into
				// ContactCache2 when callerId is positive; with neither it is kept only in this
				// field.
				if(userId != null) {
					contact.setRemark(userId);
					ContactCache.ContactCacheHolder.getInstance().addContact(contact);
				} else if(callerId > 0){
					contact.setState(callerId);
					ContactCache2.SingletonHolder.getInstance().addContact(contact);
				}
			}
			contact.setName(displayName);
			// The display name and avatar are stored in the contact's name and sortName fields as
			// they stand.
			contact.setSortName(avatarUrl );
			if (userId != null) {
				Packet packet2 = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
				packet2.putValue("purpose", 1);
				packet2.putValue("appId", SeldeNiaSdk.getAppId());
				JSONArray array = new JSONArray();
				array.put(userId);
				packet2.putValue("usernameList", array);
				PacketSenderThread.getInstance().enqueue(packet2);
			}
		}
		// Re-broadcasts an error code left on CallManager.state as a call-status change, so it
		// goes through the receiver registered above.
		if (CallManager.state != null && CallManager.state.errorCode > 0) {
			int errorCode = CallManager.state.errorCode;
			int termStatus = CallManager.state.status;
			BroadcastSender.broadcastCallStatusChanged(termStatus, errorCode);
		}

	}


	/**
	 * Stops the ringback, detaches the proximity listener and clears queued call invites from the
	 * packet sender; the teardown paths unregister the receivers, not this method.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ringPlayer != null && ringPlayer.isPlaying()) {
			ringPlayer.stop();
			ringPlayer.release();
			ringPlayer = null;
		}
		sensorManager.unregisterListener(this);
		PacketSenderThread psender = PacketSenderThread.getInstance();
		psender.removeCallInvites();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Keys match the intent extras that onCreate reads, so restored values fill the same
		// fields.
		outState.putString("seldeNiaUserId", userId);
		outState.putString("name", displayName);
		outState.putString("avatar", avatarUrl);
	}

	/**
	 * Back presses are swallowed, so the screen closes only through the call's own ending paths.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Clears CallManager.state only if it still belongs to this call, stops an initialised peer
	 * session, cancels both timers, unmutes the microphone and finishes the activity. It does not
	 * unregister receivers, which the teardown paths do before calling it.
	 */
	public final void finishCall() {
		if (CallManager.state != null) {
			if(CallManager.state.status == callId) {
				CallManager.state = null;
			}
		}
		if (PeerSession.getInstance().initialized) {
			CallManager.stop();
		}
		if (statusTimer != null) {
			statusTimer.cancel();
		}
		if (callTimeoutTimer != null) {
			callTimeoutTimer.cancel();
		}
		audioManager.setMicrophoneMute(false);
		AppState.isBusy = false;
		finish();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Home and Menu key events are consumed here.
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// granted ends true only when every result is granted; for example, {GRANTED, DENIED}
		// gives false, and an empty array, as after a cancelled request, also leaves it false.
		boolean granted = false;
		if (grantResults.length > 0) {
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}else{
					granted = true;
				}
			}
		}
		switch (requestCode) {
			// Both permission requests in this class use code 1; denial unregisters the receivers
			// and finishes without starting a call.
			case 1: {
				if (!granted) {
					AppState.socketClient = null;
					LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(connectedReceiver);
					LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(disconnectedReceiver);
					LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(changeStatusReceiver);
					LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(headsetReceiver);
					unregisterReceiver(headsetPlugReceiver);
					finishCall();
				} else {
					startCall();
				}
				break;
			}
		}
	}

	/**
	 * Shared by the mute, speaker and end buttons and by blackView; a click on blackView matches
	 * none of the ids, so the overlay only absorbs it.
	 */
	private class CallButtonListener extends DebouncedClickListener {

		@Override
		public void onDebouncedClick(final View v) {
			if (v.getId() == R.id.btn_mute) {
				muted = !muted;
				if (muted) {
					audioManager.setMicrophoneMute(true);
					muteButton.setBackgroundResource(R.drawable.seldenia_mute_selected);
				} else {
					audioManager.setMicrophoneMute(false);
					muteButton.setBackgroundResource(R.drawable.seldenia_mute);
				}
			} else if (v.getId() == R.id.btn_speaker) {
				// In video calls the speaker button acts as a camera toggle.
				if (hasVideo) {
					cameraOff = !cameraOff;
					if (cameraOff) {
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
			} else if (v.getId() == R.id.btn_end) {
				if (CallManager.state != null) {
					// Storing 700 first makes the receiver drop late 100, 180, 200, 600 and 603
					// updates, since each is below 700.
					CallManager.state.retryCount = 700;
				}
				statusView.setText(R.string.seldenia_call_ended);
				if (hasVideo) {
					smallStatusView.setText(statusView.getText());
				}
				endButton.setEnabled(false);
				blackView.setVisibility(View.VISIBLE);
				blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);
				// The pressed background is applied half a status interval, 500 ms, later.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
					}
				}, STATUS_INTERVAL / 2);
				// The ringback stop, the status send and the logging run on a worker thread; the
				// final teardown is posted back to the main thread through handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (ringPlayer != null && ringPlayer.isPlaying()) {
							ringPlayer.stop();
							ringPlayer.release();
							ringPlayer = null;
						}
						if (CallManager.state != null) {
							long duration = 0;

							// Sends 700 with this call's role and status, then logs the duration
							// since startTime (0 if never timed) with state 3.
							ChatPacketSender.sendWebrtcCallStatus(CallManager.state.role, CallManager.state.status,
									700);
							if (CallManager.state.startTime > 0) {
								duration = System.currentTimeMillis() - CallManager.state.startTime;
							}
							Object[] send = {callMessage, duration, 3};
							new CallbackTask(CallFromActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send);
						}
						if (callTimeoutTimer != null) {
							callTimeoutTimer.cancel();
						}
						if (statusTimer != null) {
							statusTimer.cancel();
						}

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								audioManager.setSpeakerphoneOn(false);
								AppState.isBusy = false;
								AppState.socketClient = null;
								LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(connectedReceiver);
								LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(disconnectedReceiver);
								LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(changeStatusReceiver);
								LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(headsetReceiver);
								unregisterReceiver(headsetPlugReceiver);
								finishCall();
							}
						}, STATUS_TIME_DELAY * 1);
					}
				}).start();
			}
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] its = event.values;
		// A reading of exactly 0 counts as near: the window goes fullscreen and blackView covers
		// it; any other value restores the normal window.
		if (its[0] == 0.0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			blackView.setVisibility(View.VISIBLE);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			blackView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart2() {

	}

	/**
	 * Unpacks message, duration and final state, formats the duration into the message content and
	 * stores the state in the message's duration and the conversation's topFlag. It then marks
	 * callerId's chat read, resets its unread count and broadcasts the finished call.
	 */
	@Override
	public void onWork(Object... params) {
		IMMessage imMessage = (IMMessage) params[0];
		long duration = (long) params[1];
		int dstate = (int) params[2];
		if (CallManager.state != null) {
			// 1000 is above every status code handled by the receiver, so any later positive
			// update is dropped.
			CallManager.state.retryCount = 1000;
		}
		imMessage.content = SeldeNiaUtils.formatMinutesSeconds(duration);
		imMessage.duration = dstate;
		AppState.dbHelper.updateMessage(imMessage);
		conversation.topFlag = dstate;
		AppState.dbHelper.markChatRead(callerId);
		AppState.dbHelper.resetUnreadCounts(callerId, 1);
		AppState.dbHelper.updateConversation(conversation);
		BroadcastSender.broadcastMakeCallDone(imMessage);
	}

	@Override
	public void onFinish2(Object[] result) {

	}

	/**
	 * Sets up one outgoing attempt: a timeout check every second, the message and conversation
	 * rows, a fresh CallManager.state keyed by the message id, and the peer session, whose
	 * callbacks send offers, invites and ICE data through ChatPacketSender.
	 */
	final void startCall() {
		final long startedAt = System.currentTimeMillis();
		callTimeoutTimer = new Timer();
		timeoutTask = new TimerTask() {
			@Override
			public void run() {

				// Example: 61 s after the start with 180 stored, the call times out, while a
				// stored 200 prevents it; with the state null, nothing happens and the timer keeps
				// ticking.
				if (System.currentTimeMillis() - startedAt > 60 * 1000 && CallManager.state != null &&
						CallManager.state.retryCount < 200) {
					// Cancelled first so the timeout acts only once.
					callTimeoutTimer.cancel();
					handler.post(new Runnable() {
						@Override
						public void run() {
							endButton.setEnabled(false);
							endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
							statusView.setText(R.string.seldenia_call_time_out);
							if (hasVideo) {
								smallStatusView.setText(statusView.getText());
							}
							blackView.setVisibility(View.VISIBLE);
							blackView.setBackgroundResource(R.color.seldenia_ab_bg_black);
						}
					});

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							AppState.isBusy = false;
							audioManager.setSpeakerphoneOn(false);
							AppState.socketClient = null;
							LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(connectedReceiver);
							LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(disconnectedReceiver);
							LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(changeStatusReceiver);
							LocalBroadcastManager.getInstance(CallFromActivity.this).unregisterReceiver(headsetReceiver);
							unregisterReceiver(headsetPlugReceiver);
							finishCall();
						}
					}, STATUS_TIME_DELAY);

					if (busyPlayer != null && !busyPlayer.isPlaying()) {
						busyPlayer.start();
					}

					if (PeerSession.getInstance().initialized) {
						CallManager.stop();
					}
					// Logged as state 3 with zero duration, like busy and reject.
					Object[] params = {callMessage, 0L, 3};
					new CallbackTask(CallFromActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				}
			}


		};
		callTimeoutTimer.schedule(timeoutTask, 0, STATUS_INTERVAL);

		// The 14-digit timestamp goes into the message and becomes conversation.lastMessage, and
		// formatMessageDate derives the draft text from it.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date now = new Date();
		String callLocation = formatter.format(now);
		callMessage =
				new IMMessage(AppState.myUserId, callerId, "00:00", callLocation, 17, 1);
		if (contact != null) {
			callMessage.address = contact.getName();
		} else {
			callMessage.address = displayName;
		}
		// Each call increments the shared AppState.lastSyncTime and uses the new value as chatType
		// and as conversation.state.
		callMessage.chatType = ++AppState.lastSyncTime;
		callMessage.setSendState(1);
		callMessage.duration = 2;
		callMessage.title = DateUtils.formatTime(now);
		callMessage.expireTime = now.getTime();
		// The inserted row id becomes msgId and, further down, callId.
		int messageId = AppState.dbHelper.insertMessage(callMessage);
		callMessage.msgId = messageId;

		// Updates the existing conversation for callerId or inserts a new one, with the callee's
		// name in avatarUrl and the avatar in extra.
		conversation = AppState.dbHelper.findConversation(callerId, 1);

		boolean exists = conversation != null;
		if (conversation == null) {
			conversation = new Conversation();
		}
		conversation.chatId = callerId;
		conversation.title = getString(R.string.seldenia_outgoing_call);
		conversation.lastMessage = callLocation;
		conversation.state = callMessage.chatType;
		conversation.sendStatus = 1;
		conversation.position = 17;
		conversation.visibility = 1;
		if (AppState.appContext != null) {
			conversation.draft = SeldeNiaUtils.formatMessageDate(callLocation, AppState.appContext);
		}

		conversation.avatarUrl = displayName;
		conversation.extra = avatarUrl;

		if (exists) {
			AppState.dbHelper.updateConversation(conversation);
		} else {
			AppState.dbHelper.insertConversation(conversation);
		}

		callId = messageId;

		// The fresh state replaces any previous one; retryCount 0 lets every non-negative code
		// through the receiver's filter, and status holds callId so broadcasts can be matched to
		// this call.
		CallManager.state = new CallState();
		CallManager.state.mediaType = AppState.myUserId;
		CallManager.state.direction = callerId;
		CallManager.state.role = callerId;
		CallManager.state.status = callId;
		CallManager.state.retryCount = 0;
		CallManager.state.startTime = 0;

		new SignalingRelay();
		// Starts the session off the main thread only if none is running, once the last call's
		// teardown has finished. View work is pushed back with runOnUiThread.
		CallManager.awaitStop();
		// If a session is still initialised after awaitStop, no new session, camera button or hide
		// timer is set up.
		if (!PeerSession.getInstance().initialized) {
			new Thread(new Runnable() {
				public void run() {
					// localRenderer is passed along with hasVideo, and it is null in audio calls.
					CallManager.start2(AppState.appContext, new SignalingCallback() {
								@Override
								public void onSessionDescription(JSONObject sdp) {
									if (CallManager.state != null) {
										if (CallManager.state.initiator) {
											ChatPacketSender.sendCalloutWebrtcOffer(sdp);
										} else {
											if (CallManager.state.mediaType == AppState.myUserId) {
												ChatPacketSender.sendWebrtcCallInvite(CallManager.state.role, CallManager.state.status, sdp, hasVideo);
											} else {
												ChatPacketSender.sendWebrtcCallData(CallManager.state.role, CallManager.state.status,
														1, sdp);
											}
										}
									}
								}

								@Override
								public void onIceCandidate(JSONObject ice) {
									if (CallManager.state != null) {
										// For an initiator the candidate's "sdp" field is renamed
										// to "candidate" before sending; otherwise the candidate
										// is sent unchanged as call data of type 2.
										if (CallManager.state.initiator) {
											try {
												ice.put("candidate", ice.getString("sdp"));
												ice.remove("sdp");
												ChatPacketSender.sendCalloutWebrtcAnswer(ice);
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											ChatPacketSender.sendWebrtcCallData(CallManager.state.role, CallManager.state.status,
													2,
													ice);
										}
									}
								}

								@Override
								public void onRemoteStream(final MediaStream remoteStream) {
									SeldeNiaUtils.getInitials(
											"onAddStream: videoTracks size =" + remoteStream.videoTracks.size() + "\n" + " audioTracks size =" +
													remoteStream.audioTracks.size());
									// Only the first remote video track is attached, on the main
									// thread, to remoteRenderer; audio-only streams need no view
									// work.
									if (remoteStream.videoTracks.size() != 0) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												VideoRenderer renderer = new VideoRenderer(remoteRenderer);
												VideoTrack track = remoteStream.videoTracks.get(0);
												track.addRenderer(renderer);
												track.setEnabled(true);
											}
										});
									}
								}
							}, true,
							hasVideo, localRenderer
					);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs only in video calls: it shows the camera-switch button and
							// starts the countdown that hides the control bars.
							if (hasVideo && switchCameraButton != null) {
								switchCameraButton.setVisibility(View.VISIBLE);
								switchCameraButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(final View view) {
										// Hidden during the switch so it cannot be tapped again
										// until onCameraSwitchDone shows it.
										switchCameraButton.setVisibility(View.GONE);
										CallManager.switchCamera2(new VideoCapturerAndroid.CameraSwitchHandler() {
											@Override
											public void onCameraSwitchDone(boolean b) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// frontCamera starts false and flips on each
														// successful switch, and the icon alternates between
														// the back and front drawables.
														frontCamera = !frontCamera;
														if (frontCamera) {
															switchCameraButton.setImageResource(
																	R.drawable.seldenia_ic_back_camera);
														} else {
															switchCameraButton.setImageResource(
																	R.drawable.seldenia_ic_front_camera);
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

								// 启动定时器
								if (hangupTimer != null) {
									// Cancels any earlier countdown so that only one can hide the
									// bars.
									hangupTimer.cancel();
								}
								hangupTimer = new HangupTimer(CallFromActivity.this);
								hangupTimer.start();
								remoteRenderer.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(final View v) {
										// show the hidden controls again
										if (controlsHidden) {
											topView.setVisibility(View.VISIBLE);
											bottomView.setVisibility(View.VISIBLE);

											Animation anim = AnimationUtils.loadAnimation(CallFromActivity.this,
													R.anim.seldenia_slide_open_from_top);
											topView.startAnimation(anim);
											anim = AnimationUtils.loadAnimation(CallFromActivity.this,
													R.anim.seldenia_slide_open_from_bottom);
											bottomView.startAnimation(anim);
											controlsHidden = false;
										}
										// Every tap restarts the four-second countdown, so the
										// bars hide four seconds after the last tap.
										if (hangupTimer != null) {
											hangupTimer.cancel();
										}
										hangupTimer = new HangupTimer(CallFromActivity.this);
										hangupTimer.start();
									}
								});
							}
						}
					});


				}
			}).start();
		}
	}

}
