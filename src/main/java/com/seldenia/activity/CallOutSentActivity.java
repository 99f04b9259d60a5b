/*
 * Runs the screen for an outgoing call to a phone number. It reads the callee from intent extras
 * or saved state, resolves a cached contact, writes a call-log message and conversation row, and
 * queues a call-invite packet. Progress comes back on two routes: the IntPairCallback and
 * IdTextCallback hooks stored in static AppState fields, and four local broadcast receivers. Each
 * of these acts only when its incoming call id equals the callId that startCall assigns. The end
 * paths show a final status and dim the screen, and two seconds later they clear the AppState
 * hooks, unregister the receivers and finish; most of them also play the busy tone and record the
 * outcome through CallbackTask.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache;
import com.seldenia.cache.ContactCache2;
import com.seldenia.callback.IdTextCallback;
import com.seldenia.callback.IntPairCallback;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.net.PacketSenderThread;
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
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

import vn.obberex.voip.CallSettings;
import vn.obberex.voip.CallUtil;

public class CallOutSentActivity
  extends BaseActivity
  implements SensorEventListener, TaskCallback
{
  /**
   * Obtained and registered in onCreate before any view is looked up, so sensor events can arrive
   * while blackOverlay is still null.
   */
  private SensorManager sensorManager;
  private Sensor sensor;
  /**
   * Gives a 500 ms pulse when the far end answers, either through state 200 in onPairTriple or
   * through answerReceiver.
   */
  Vibrator vibrator;
  /**
   * Registered in onCreate and unregistered by the delayed teardown runnable of whichever end path
   * fires; onDestroy does not unregister it.
   */
  BroadcastReceiver answerReceiver;
  BroadcastReceiver balanceFreeReceiver;
  /**
   * Set by startCall only when contactId is positive, so it stays null for calls to a number with
   * no resolved contact; onWork updates it only when it is non-null.
   */
  private Conversation conversation;
  /**
   * Mirrors the microphone mute state set through AudioManager; onDestroy clears the mute only
   * when this is true, so the device is never left muted after the screen closes.
   */
  private boolean muted = false;
  /**
   * Toggled by the speaker button; it starts false to match the setSpeakerphoneOn(false) call made
   * in onCreate.
   */
  private boolean speakerOn = false;
  private String avatarUrl;
  private Button muteButton;
  private Button speakerButton;
  private TextView nameView;
  private ImageView avatarView;
  /**
   * Shared by every status update on this screen; once the call is answered, the one-second
   * elapsed-time ticks overwrite whatever text was there.
   */
  TextView statusView;
  FrameLayout endButton;
  BroadcastReceiver endCallReceiver;
  /**
   * Serves both as the sensor-driven screen cover and as the dimmed end-of-call backdrop. It
   * carries the shared click listener, whose branch for it does nothing, so taps on it are
   * absorbed rather than reaching the buttons beneath.
   */
  View blackOverlay;
  /**
   * Created on the first onPair with state 0 for this call, then looped. Several end paths stop,
   * release and null it, which is why every use checks it for null first.
   */
  MediaPlayer ringPlayer;
  String userId;
  String displayName;
  private String phoneNumber;
  /**
   * Zero means no contact is known. It is filled from AzContact.getState() after a cache lookup or
   * a user-info reply, and startCall uses it for the message, the conversation and CallSettings.
   */
  int contactId = 0;
  /**
   * Stays 0 until startCall sets it to the id of the inserted call-log message. Every receiver and
   * AppState callback compares its incoming id against this value before acting.
   */
  int callId = 0;
  /**
   * Created when the call is answered and left null before that, so the end paths null-check it
   * before cancelling.
   */
  Timer updateTimer;
  TimerTask updateTask;
  /**
   * Created by startCall; the end paths only ever cancel it.
   */
  Timer timeoutTimer;
  /**
   * Its own completion listener releases and nulls it, so the tone plays at most once. Later start
   * attempts are skipped by their null checks.
   */
  MediaPlayer busyPlayer;
  /**
   * The call-log row built by startCall. It is the first element of every array handed to
   * CallbackTask, and onWork reads it back from there.
   */
  IMMessage message;
  /**
   * Constructed with the thread's looper while the activity is being built, which is the main
   * thread. Posts from Timer threads, broadcast callbacks and AppState hooks therefore touch views
   * on the UI thread.
   */
  Handler handler = new Handler();
  AudioManager audioManager;
  BroadcastReceiver replyReceiver; // SIP cod can tra ve
  /**
   * One debounced listener instance serves the mute, speaker and end buttons as well as the black
   * overlay, and it tells them apart by view id.
   */
  private CallOutSentActivity.ControlClickListener clickListener = new CallOutSentActivity.ControlClickListener();
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.seldenia_activity_callout_sent);
    // Keeps the screen on for the whole call.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getSupportActionBar().hide();
    // Cleared again, together with the two AppState hooks, by each delayed teardown runnable.
    AppState.isConnected = true;
    this.sensorManager = ((SensorManager)getSystemService("sensor"));
    // The same sensor drives onSensorChanged. Registration happens before the early finish check
    // below, so even a screen that closes at once must unregister it, which onDestroy does.
    this.sensor = this.sensorManager.getDefaultSensor(8);
    this.sensorManager.registerListener(this, this.sensor, 3);
    this.sensorManager.registerListener(this, this.sensor, 3);
    this.vibrator = ((Vibrator)getSystemService("vibrator"));
    // Intent extras take priority. Saved state is read only when the intent carries no extras
    // bundle at all.
    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      this.userId = extras.getString("id");
      this.displayName = extras.getString("name");
      this.avatarUrl = extras.getString("avatar");
      this.phoneNumber = extras.getString("phoneNumber");
    }
    else if (savedInstanceState != null)
    {
      this.userId = savedInstanceState.getString("id");
      this.displayName = savedInstanceState.getString("name");
      this.avatarUrl = savedInstanceState.getString("avatar");
      this.phoneNumber = savedInstanceState.getString("phoneNumber");
    }
    // A null or empty number ends the screen before any hook or receiver is installed, so nothing
    // needs unregistering. In onDestroy, muted is still false, so the null audioManager is never
    // touched.
    if ((this.phoneNumber == null) || (this.phoneNumber.length() == 0))
    {
    	SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.seldenia_cannot_callout));
      finish();
      return;
    }
    this.avatarView = ((ImageView)findViewById(R.id.im_avatar));
    this.nameView = ((TextView)findViewById(R.id.tv_name));
    this.statusView = ((TextView)findViewById(R.id.tv_status));
    this.muteButton = ((Button)findViewById(R.id.btn_mute));
    this.muteButton.setOnClickListener(this.clickListener);
    this.speakerButton = ((Button)findViewById(R.id.btn_speaker));
    this.speakerButton.setOnClickListener(this.clickListener);
    this.endButton = ((FrameLayout)findViewById(R.id.btn_end));
    this.endButton.setOnClickListener(this.clickListener);
    this.blackOverlay = findViewById(R.id.v_black);
    this.blackOverlay.setOnClickListener(this.clickListener);
    this.audioManager = ((AudioManager)getSystemService("audio"));
    // Call audio starts on the earpiece, matching speakerOn being false.
    this.audioManager.setSpeakerphoneOn(false);
    // The busy tone is prepared up front so any end path can start it at once. When it completes,
    // it turns the speaker back off and frees itself.
    this.busyPlayer = MediaPlayer.create(this, R.raw.seldenia_call_busy);
    this.busyPlayer.setVolume(1.0F, 1.0F);
    this.busyPlayer.setAudioStreamType(3);
    this.busyPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      public void onCompletion(MediaPlayer mp)
      {
        audioManager.setSpeakerphoneOn(false);
        busyPlayer.release();
        busyPlayer = null;
      }
    });
    // The avatar is loaded only when a URL was supplied. The large contact placeholder is shown
    // while loading, for an empty URI and on failure, and results are cached in memory and on
    // disk.
    if (this.avatarUrl != null)
    {
      DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.seldenia_avatar_contact_large)
        .showImageForEmptyUri(R.drawable.seldenia_avatar_contact_large)
        .showImageOnFail(R.drawable.seldenia_avatar_contact_large)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();
      ImageLoader.getInstance().displayImage(this.avatarUrl, this.avatarView, options);
    }
    // With no name supplied, the view keeps its layout text.
    if (this.displayName != null) {
      this.nameView.setText(this.displayName);
    }
    // Both methods of this hook hop to the main thread through handler before touching players or
    // views. Each end path sets AppState.mainService back to null so the finished screen stops
    // receiving events.
    AppState.mainService = new IntPairCallback()
    {
      @Override
      public final void onPair(final int code, final int state)
      {
        CallOutSentActivity.this.handler.post(new Runnable()
        {
          public void run()
          {
            // State 0 for the current call starts the looping ringback. The player is built once
            // and reused, and the isPlaying guard keeps a repeated state 0 from restarting it.
            if ((code == CallOutSentActivity.this.callId) && 
              (state == 0))
            {
              if (CallOutSentActivity.this.ringPlayer == null)
              {
                CallOutSentActivity.this.ringPlayer = MediaPlayer.create(CallOutSentActivity.this, R.raw.seldenia_call_ringing);
                CallOutSentActivity.this.ringPlayer.setAudioStreamType(3);
                CallOutSentActivity.this.ringPlayer.setVolume(1.0F, 1.0F);
                CallOutSentActivity.this.ringPlayer.setLooping(true);
              }
              if (!CallOutSentActivity.this.ringPlayer.isPlaying()) {
                CallOutSentActivity.this.ringPlayer.start();
              }
            }
          }
        });
      }
      
      @Override
      public final void onPairTriple(final int code, final int state, final int payload)
      {
        CallOutSentActivity.this.handler.post(new Runnable()
        {
          public void run()
          {
            if (code == CallOutSentActivity.this.callId)
            {
              // This runs before the switch: any state at 200 or above, or any negative state,
              // cancels timeoutTimer and stops and releases the ringback. For example, 180 leaves
              // the ringback playing, while 200, 603 or -2 silence it.
              if ((code == CallOutSentActivity.this.callId) && ((state >= 200) || (state < 0)))
              {
                if (CallOutSentActivity.this.timeoutTimer != null) {
                  CallOutSentActivity.this.timeoutTimer.cancel();
                }
                if ((CallOutSentActivity.this.ringPlayer != null) && (CallOutSentActivity.this.ringPlayer.isPlaying()))
                {
                  CallOutSentActivity.this.ringPlayer.stop();
                  CallOutSentActivity.this.ringPlayer.release();
                  CallOutSentActivity.this.ringPlayer = null;
                }
              }
              switch (state)
              {
              case -3: 
              case -2: 
              {
                // Only -3 and -2 reach this block. Each selects its own string formatted with
                // displayName, so the empty default is always replaced.
                String text = "";
                if (state == -3) {
                  text = CallOutSentActivity.this.getString(R.string.seldenia_call_block, new Object[] { CallOutSentActivity.this.displayName });
                } else if (state == -2) {
                  text = CallOutSentActivity.this.getString(R.string.seldenia_call_friend_only, new Object[] { CallOutSentActivity.this.displayName });
                }
                CallOutSentActivity.this.statusView.setText(text);
                // Disabling the end button and raising the dark overlay together freeze the screen
                // during the two-second wait before teardown.
                CallOutSentActivity.this.endButton.setEnabled(false);
                CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
                CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
                // The two-second delay keeps the final message readable. The teardown clears the
                // static hooks and unregisters all four receivers so later events cannot reach the
                // closed screen.
                CallOutSentActivity.this.handler.postDelayed(new Runnable()
                {
                  public void run()
                  {
                    AppState.isConnected = false;
                    AppState.mainService = null;
                    AppState.socketClient = null;
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
                    CallOutSentActivity.this.finish();
                  }
                }, 2000L);
                if ((CallOutSentActivity.this.busyPlayer != null) && (!CallOutSentActivity.this.busyPlayer.isPlaying())) {
                  CallOutSentActivity.this.busyPlayer.start();
                }
                // The record is written with duration 0 and state -1; the array order is message,
                // duration, state, as onWork reads it. Unlike the other paths here, this one is
                // not gated by CallUtil.enabled.
                new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf(0), Integer.valueOf(-1) });
                CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
                break;
              }
              case 100: 
                CallOutSentActivity.this.statusView.setText(R.string.seldenia_calling);
                break;
              case 180: 
                CallOutSentActivity.this.statusView.setText(R.string.seldenia_ringing);
                break;
              case 200: 
                // The answered state starts a java.util.Timer. Its first tick fires at once (delay
                // 0) and then every 1000 ms. Each tick runs on the Timer thread, so it posts the
                // text update to handler.
                CallOutSentActivity.this.vibrator.vibrate(500L);
                
                CallOutSentActivity.this.updateTimer = new Timer();
                CallOutSentActivity.this.updateTask = new TimerTask()
                {
                  public void run()
                  {
                    CallOutSentActivity.this.handler.post(new Runnable()
                    {
                      public void run()
                      {
                        // Ticks are skipped while CallUtil.callSettings is null. Otherwise the
                        // text is the gap between now and the stored call timestamp, as formatted
                        // by SeldeNiaUtils.formatElapsed.
                        if (CallUtil.callSettings != null) {
                          CallOutSentActivity.this.statusView.setText(SeldeNiaUtils.formatElapsed(System.currentTimeMillis(), CallUtil.callSettings.timestamp));
                        }
                      }
                    });
                  }
                };
                CallOutSentActivity.this.updateTimer.schedule(CallOutSentActivity.this.updateTask, 0L, 1000L);
                break;
              case 402: 
                // The payload selects the message: -1 through -5 each map to their own string. Any
                // other payload leaves the previous status text in place while the screen still
                // closes.
                if (payload == -1) {
                  CallOutSentActivity.this.statusView.setText(R.string.seldenia_json_parse);
                } else if (payload == -2) {
                  CallOutSentActivity.this.statusView.setText(R.string.seldenia_common);
                } else if (payload == -3) {
                  CallOutSentActivity.this.statusView.setText(R.string.seldenia_callout_bussy);
                } else if (payload == -4) {
                  CallOutSentActivity.this.statusView.setText(R.string.seldenia_balance_zero);
                } else if (payload == -5) {
                  CallOutSentActivity.this.statusView.setText(R.string.seldenia_not_exist_price);
                }
                CallOutSentActivity.this.endButton.setEnabled(false);
                CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
                CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
                // Recording is gated by CallUtil.enabled, which startCall sets and onWork clears.
                // Once onWork has run for this call, the gated recording calls in later paths are
                // skipped.
                if (CallUtil.enabled) {
                  new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf(0), Integer.valueOf(3) });
                }
                if ((CallOutSentActivity.this.busyPlayer != null) && (!CallOutSentActivity.this.busyPlayer.isPlaying())) {
                  CallOutSentActivity.this.busyPlayer.start();
                }
                CallOutSentActivity.this.handler.postDelayed(new Runnable()
                {
                  public void run()
                  {
                    CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
                    AppState.isConnected = false;
                    AppState.mainService = null;
                    AppState.socketClient = null;
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
                    // A payload of -4 replaces the plain finish with a balance dialog chosen by
                    // ServerConfig.TYPE_AUTO: 0 offers cancel or top-up, and 1 offers only OK. For
                    // any other TYPE_AUTO value this branch neither shows a dialog nor finishes.
                    if (payload == -4)
                    {
                      if (ServerConfig.TYPE_AUTO == 0)
                      {
                        final AlertDialog.Builder dlg = new AlertDialog.Builder(CallOutSentActivity.this).setMessage(R.string.seldenia_balance_zero_confirm).setNegativeButton(R.string.seldenia_cancel, new DialogInterface.OnClickListener()
                        {
                          public void onClick(DialogInterface dialog, int which)
                          {
                            CallOutSentActivity.this.finish();
                          }
                        }).setPositiveButton(R.string.seldenia_topup, new DialogInterface.OnClickListener()
                        {
                          public void onClick(DialogInterface dialog, int which)
                          {
                            // Top-up is handed to the SDK's typingListener before the screen
                            // finishes.
                            SeldeNiaSdk.getInstance().typingListener.onTopUp();
                            CallOutSentActivity.this.finish();
                          }
                        });
                        AlertDialog dialog = dlg.create();
                        dialog.show();
                        // Touches outside the dialog are ignored, so the screen only closes
                        // through one of its buttons, each of which calls finish.
                        dialog.setCanceledOnTouchOutside(false);
                      }
                      else if (ServerConfig.TYPE_AUTO == 1)
                      {
                        final AlertDialog.Builder dlg1 = new AlertDialog.Builder(CallOutSentActivity.this).setMessage(R.string.emma_balance_zero_confirm).setPositiveButton(R.string.seldenia_ok, new DialogInterface.OnClickListener()
                        {
                          public void onClick(DialogInterface dialog, int which)
                          {
                            CallOutSentActivity.this.finish();
                          }
                        });
                        AlertDialog dialog = dlg1.create();
                        dialog.show();
                        dialog.setCanceledOnTouchOutside(false);
                      }
                    }
                    else
                    {
                      CallOutSentActivity.this.finish();
                    }
                  }
                }, 2000L);
                break;
              case 480: 
                // This path records state 1, not the 3 used for rejection and errors, and unlike
                // those paths it plays no busy tone.
                if (CallUtil.enabled) {
                  new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf(0), Integer.valueOf(1) });
                }
                CallOutSentActivity.this.statusView.setText(R.string.seldenia_call_time_out);
                CallOutSentActivity.this.endButton.setEnabled(false);
                CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
                CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
                CallOutSentActivity.this.handler.postDelayed(new Runnable()
                {
                  public void run()
                  {
                    CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
                    AppState.isConnected = false;
                    AppState.mainService = null;
                    AppState.socketClient = null;
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
                    CallOutSentActivity.this.finish();
                  }
                }, 2000L);
                break;
              case 603: 
                CallOutSentActivity.this.statusView.setText(R.string.seldenia_reject);
                CallOutSentActivity.this.endButton.setEnabled(false);
                CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
                CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
                if (CallUtil.enabled) {
                  new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf(0), Integer.valueOf(3) });
                }
                if ((CallOutSentActivity.this.busyPlayer != null) && (!CallOutSentActivity.this.busyPlayer.isPlaying())) {
                  CallOutSentActivity.this.busyPlayer.start();
                }
                CallOutSentActivity.this.handler.postDelayed(new Runnable()
                {
                  public void run()
                  {
                    CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
                    AppState.isConnected = false;
                    AppState.mainService = null;
                    AppState.socketClient = null;
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
                    CallOutSentActivity.this.finish();
                  }
                }, 2000L);
                break;
              case 700: 
                CallOutSentActivity.this.statusView.setText(R.string.seldenia_call_ended);
                CallOutSentActivity.this.endButton.setEnabled(false);
                CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
                CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
                CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
                if ((CallOutSentActivity.this.busyPlayer != null) && (!CallOutSentActivity.this.busyPlayer.isPlaying())) {
                  CallOutSentActivity.this.busyPlayer.start();
                }
                CallOutSentActivity.this.handler.postDelayed(new Runnable()
                {
                  public void run()
                  {
                    CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
                    AppState.isConnected = false;
                    AppState.mainService = null;
                    AppState.socketClient = null;
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
                    LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
                    CallOutSentActivity.this.finish();
                  }
                }, 2000L);
                // Duration is measured in milliseconds from the answer timestamp, and it stays 0
                // when the call was never answered. For example, a timestamp of 10000 and a
                // current time of 75000 give 65000, which is then narrowed to int.
                if (CallUtil.enabled)
                {
                  long duration = 0L;
                  if ((CallUtil.callSettings != null) && (CallUtil.callSettings.timestamp > 0L)) {
                    duration = System.currentTimeMillis() - CallUtil.callSettings.timestamp;
                  }
                  new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf((int)duration), Integer.valueOf(3) });
                }
                // updateTimer is still null when the call ended before being answered, so there is
                // nothing to cancel.
                if (CallOutSentActivity.this.updateTimer == null) {
                  break;
                }
                CallOutSentActivity.this.updateTimer.cancel(); break;
              default: 
                break;
              }
            }
          }
        });
      }
    };
    // This hook answers the user-info lookup sent at the end of onCreate. A reply counts only when
    // its username equals userId. It dismisses the loading dialog and starts the call once the
    // contact for the returned id is in ContactCache2; if no contact is found, the dialog closes
    // and no call starts.
    AppState.socketClient = new IdTextCallback()
    {
      @Override
      public final void onIdText(final int id, final String username)
      {
        CallOutSentActivity.this.handler.post(new Runnable()
        {
          public void run()
          {
            int status = 0;
            if ((CallOutSentActivity.this.userId != null) && (username != null) && (CallOutSentActivity.this.userId.equals(username)))
            {
              CallOutSentActivity.this.dismissLoadingDialog();
              if (status == 0)
              {
                AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(id);
                if (contact != null)
                {
                  // contactId is filled from getState(), the same mapping onCreate uses, so
                  // startCall sees a positive id.
                  CallOutSentActivity.this.contactId = contact.getState();
                  CallOutSentActivity.this.startCall();
                }
              }
              else
              {
                OkDialog dialog = new OkDialog(CallOutSentActivity.this);
                dialog.setMessage(CallOutSentActivity.this.getString(R.string.seldenia_app_userid_not_registered, new Object[] { CallOutSentActivity.this.userId, CallOutSentActivity.this.userId }));
                dialog.setOnOkListener(new ConfirmDialog.ButtonCallback()
                {
                  @Override
                  public final void onClick()
                  {
                    CallOutSentActivity.this.finish();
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
    // Reply codes arrive with the call id in the "callId" extra. A missing extra reads as 0, which
    // matches only before startCall has assigned callId.
    IntentFilter filter = new IntentFilter(NotifyAction.CALLOUT_USER_SIP_REPLY.getKey());
    this.replyReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        int callId = intent.getIntExtra("callId", 0);
        int code = intent.getIntExtra("code", 0);
        if (callId == CallOutSentActivity.this.callId)
        {
          // Codes 180 through 189 inclusive only update the status text; the ringback and timers
          // are left running.
          if ((code >= 180) && (code <= 189)) {
            CallOutSentActivity.this.statusView.setText(R.string.seldenia_ringing);
          } else if (code == 404) {
            CallOutSentActivity.this.statusView.setText(R.string.seldenia_phonenumber_not_exist);
            CallOutSentActivity.this.endButton.setEnabled(false);
            CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
            CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
            CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
            if (CallUtil.enabled) {
              new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf(0), Integer.valueOf(3) });
            }
            if ((CallOutSentActivity.this.busyPlayer != null) && (!CallOutSentActivity.this.busyPlayer.isPlaying())) {
              CallOutSentActivity.this.busyPlayer.start();
            }
            CallOutSentActivity.this.handler.postDelayed(new Runnable()
            {
              public void run()
              {
                CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
                AppState.isConnected = false;
                AppState.mainService = null;
                AppState.socketClient = null;
                LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
                LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
                LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
                LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
                CallOutSentActivity.this.finish();
              }
            }, 2000L);
          }
          else if ((code == 408) || (code == 603) || (code == 600) || (code == 700) || (code == 486) || (code == 480))
          {
            CallOutSentActivity.this.statusView.setText(R.string.seldenia_call_busy);
            if (code == 480) {
              CallOutSentActivity.this.statusView.setText(R.string.seldenia_call_time_out);
            }
            if (code == 700) {
              CallOutSentActivity.this.statusView.setText(R.string.seldenia_call_ended);
            }
            CallOutSentActivity.this.endButton.setEnabled(false);
            CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
            CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
            CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
            if (CallUtil.enabled) {
              new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf(0), Integer.valueOf(3) });
            }
            if ((CallOutSentActivity.this.busyPlayer != null) && (!CallOutSentActivity.this.busyPlayer.isPlaying())) {
              CallOutSentActivity.this.busyPlayer.start();
            }
            CallOutSentActivity.this.handler.postDelayed(new Runnable()
            {
              public void run()
              {
                CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
                AppState.isConnected = false;
                AppState.mainService = null;
                AppState.socketClient = null;
                LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
                LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
                LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
                LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
                CallOutSentActivity.this.finish();
              }
            }, 2000L);
          }
        }
      }
    };
    LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.replyReceiver, filter);
    filter = new IntentFilter(NotifyAction.CALLOUT_USER_ANSWER.getKey());
    // An answer broadcast for this call stamps CallUtil.callSettings with the current time, which
    // is the origin for both the elapsed-time ticks and the duration recorded at hang-up. It
    // relies on startCall having created callSettings.
    this.answerReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        int callId = intent.getIntExtra("callId", 0);
        if (callId == CallOutSentActivity.this.callId)
        {
          CallOutSentActivity.this.vibrator.vibrate(500L);
          
          CallUtil.callSettings.timestamp = System.currentTimeMillis();
          CallOutSentActivity.this.updateTimer = new Timer();
          CallOutSentActivity.this.updateTask = new TimerTask()
          {
            public void run()
            {
              CallOutSentActivity.this.handler.post(new Runnable()
              {
                public void run()
                {
                  if (CallUtil.callSettings != null) {
                    CallOutSentActivity.this.statusView.setText(SeldeNiaUtils.formatElapsed(System.currentTimeMillis(), CallUtil.callSettings.timestamp));
                  }
                }
              });
            }
          };
          CallOutSentActivity.this.updateTimer.schedule(CallOutSentActivity.this.updateTask, 0L, 1000L);
        }
      }
    };
    LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.answerReceiver, filter);
    filter = new IntentFilter(NotifyAction.CALLOUT_END_CALL.getKey());
    // This receiver acts only when callSettings exists. UI changes are posted to handler, while
    // the player, speaker and recording steps run directly in onReceive.
    this.endCallReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        int callId = intent.getIntExtra("callId", 0);
        if ((callId == CallOutSentActivity.this.callId) && 
          (CallUtil.callSettings != null))
        {
          CallOutSentActivity.this.timeoutTimer.cancel();
          CallOutSentActivity.this.handler.post(new Runnable()
          {
            public void run()
            {
              CallOutSentActivity.this.endButton.setEnabled(false);
              CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
              CallOutSentActivity.this.statusView.setText(R.string.seldenia_call_ended);
              CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
              CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
            }
          });
          CallOutSentActivity.this.handler.postDelayed(new Runnable()
          {
            public void run()
            {
              // Clearing CallUtil.enabled blocks any gated recording that is still pending once
              // the screen closes.
              CallUtil.enabled = false;
              if (CallOutSentActivity.this.updateTimer != null) {
                CallOutSentActivity.this.updateTimer.cancel();
              }
              AppState.isConnected = false;
              CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
              
              AppState.mainService = null;
              AppState.socketClient = null;
              LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
              LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
              LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
              LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
              CallOutSentActivity.this.finish();
            }
          }, 2000L);
          if ((CallOutSentActivity.this.ringPlayer != null) && (CallOutSentActivity.this.ringPlayer.isPlaying()))
          {
            CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
            CallOutSentActivity.this.ringPlayer.stop();
            CallOutSentActivity.this.ringPlayer.release();
            CallOutSentActivity.this.ringPlayer = null;
          }
          if ((CallOutSentActivity.this.busyPlayer != null) && (!CallOutSentActivity.this.busyPlayer.isPlaying()))
          {
            // The speaker is switched on so the busy tone is audible; the tone's completion
            // listener and the teardown runnable turn it off again.
            CallOutSentActivity.this.audioManager.setSpeakerphoneOn(true);
            CallOutSentActivity.this.busyPlayer.start();
          }
          // CallUtil.endCall runs only when retries has reached 100. The end button sets retries
          // to 700, so a hang-up initiated here passes this check.
          if (CallUtil.callSettings.retries >= 100) {
            CallUtil.endCall();
          }
          // The outcome is recorded with state 1 and duration 0, ungated by CallUtil.enabled.
          new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf(0), Integer.valueOf(1) });
        }
      }
    };
    LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.endCallReceiver, filter);
    filter = new IntentFilter(NotifyAction.CALL_OUT_BALANCE_FREE.getKey());
    // Same shape as endCallReceiver, but the status shows the zero-balance text and the teardown
    // always ends in the cancel-or-top-up dialog, regardless of ServerConfig.TYPE_AUTO.
    this.balanceFreeReceiver = new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent)
      {
        int callId = intent.getIntExtra("callId", 0);
        if ((callId == CallOutSentActivity.this.callId) && 
          (CallUtil.callSettings != null))
        {
          CallOutSentActivity.this.timeoutTimer.cancel();
          // The elapsed-time ticks stop here, so they don't overwrite the balance text; updateTimer
          // is null when the call was never answered.
          if (CallOutSentActivity.this.updateTimer != null) {
            CallOutSentActivity.this.updateTimer.cancel();
          }
          CallOutSentActivity.this.handler.post(new Runnable()
          {
            public void run()
            {
              CallOutSentActivity.this.endButton.setEnabled(false);
              CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
              CallOutSentActivity.this.statusView.setText(R.string.seldenia_balance_zero);
              CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
              CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
            }
          });
          CallOutSentActivity.this.handler.postDelayed(new Runnable()
          {
            public void run()
            {
              CallUtil.enabled = false;
              AppState.isConnected = false;
              CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
              
              AppState.mainService = null;
              AppState.socketClient = null;
              LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
              LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
              LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
              LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
              
              // Teardown is done before the dialog appears, so while it is open no further call
              // events reach this screen; each button finishes it.
              AlertDialog.Builder builder = new AlertDialog.Builder(CallOutSentActivity.this).setMessage(R.string.seldenia_balance_zero_confirm).setNegativeButton(R.string.seldenia_cancel, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  CallOutSentActivity.this.finish();
                }
              }).setPositiveButton(R.string.seldenia_topup, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  SeldeNiaSdk.getInstance().typingListener.onTopUp();
                  CallOutSentActivity.this.finish();
                }
              });
              AlertDialog dialog = builder.create();
              dialog.show();
              dialog.setCanceledOnTouchOutside(false);
              // The timer was already cancelled when the broadcast arrived. Any exception from
              // this repeat purge and cancel is only printed, so the dialog above stays up.
              try
              {
                if (CallOutSentActivity.this.updateTimer != null)
                {
                  CallOutSentActivity.this.updateTimer.purge();
                  CallOutSentActivity.this.updateTimer.cancel();
                }
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          }, 2000L);
          if ((CallOutSentActivity.this.ringPlayer != null) && (CallOutSentActivity.this.ringPlayer.isPlaying()))
          {
            CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
            CallOutSentActivity.this.ringPlayer.stop();
            CallOutSentActivity.this.ringPlayer.release();
            CallOutSentActivity.this.ringPlayer = null;
          }
          if ((CallOutSentActivity.this.busyPlayer != null) && (!CallOutSentActivity.this.busyPlayer.isPlaying()))
          {
            CallOutSentActivity.this.audioManager.setSpeakerphoneOn(true);
            CallOutSentActivity.this.busyPlayer.start();
          }
          if (CallUtil.callSettings.retries >= 100) {
            CallUtil.endCall();
          }
          new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf(0), Integer.valueOf(1) });
        }
      }
    };
    LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(this.balanceFreeReceiver, filter);
    // contactId is still 0 here, so the first lookup is by id 0. When userId is present, the
    // lookup by key replaces that result.
    AzContact mContact = ContactCache2.SingletonHolder.getInstance().getContactById(this.contactId);
    if (this.userId != null) {
      mContact = ContactCache2.SingletonHolder.getInstance().getContactByKey(this.userId);
    }
    if (mContact != null)
    {
      // A cached contact supplies both the numeric id via getState() and the user id string via
      // getRemark().
      this.contactId = mContact.getState();
      this.userId = mContact.getRemark();
    }
    // With no user id the call is placed straight to the number, and with a known contact it is
    // placed at once. Only a user id without a resolved contact waits for the user-info reply.
    if (this.userId == null)
    {
      startCall();
    }
    else if (this.contactId > 0)
    {
      startCall();
    }
    else
    {
      showLoadingDialog(R.string.seldenia_waiting_for_get_user_info, false);
      if (mContact == null)
      {
        // A placeholder contact carrying only the user id is cached, so later lookups find an
        // entry while the server reply is pending.
        mContact = new AzContact();
        mContact.setRemark(this.userId);
        ContactCache.ContactCacheHolder.getInstance().addContact(mContact);
      }
      // Name and avatar URL are written into setName and setSortName as they stand; startCall
      // later stores them in the conversation.
      mContact.setName(this.displayName);
      mContact.setSortName(this.avatarUrl);
      Packet packet;
      // userId is non-null on this path, because the null case returned through startCall above.
      if (this.userId != null)
      {
        // The request asks for a single username with purpose 1 and the SDK app id. onIdText above
        // is the route that starts the call once a contact for userId resolves.
        packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
        packet.putValue("purpose", Integer.valueOf(1));
        packet.putValue("appId", SeldeNiaSdk.getAppId());
        JSONArray array = new JSONArray();
        array.put(this.userId);
        packet.putValue("usernameList", array);
        PacketSenderThread.getInstance().enqueue(packet);
      }
      else if (this.contactId > 0)
      {
        packet = new Packet(ServiceType.LIST_USERINFO_BY_USERID);
        packet.putValue("purpose", Integer.valueOf(1));
        packet.putValue("appId", SeldeNiaSdk.getAppId());
        JSONArray array = new JSONArray();
        array.put(this.contactId);
        packet.putValue("userIdList", array);
        PacketSenderThread.getInstance().enqueue(packet);
      }
    }
  }
  
  /**
   * Only the sensor listener and a microphone mute are released here. Receivers and AppState
   * hooks are released by the delayed teardown paths.
   */
  public void onDestroy()
  {
    super.onDestroy();
    // This must run even when onCreate finished early, because the sensor was registered before
    // the phone-number check.
    this.sensorManager.unregisterListener(this);
    if (this.muted) {
      this.audioManager.setMicrophoneMute(false);
    }
    // Call-invite packets still waiting in the sender queue are dropped when the screen goes away.
    PacketSenderThread.getInstance().removeCallInvites();
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    // The same four keys that onCreate reads back when the intent has no extras.
    outState.putString("id", this.userId);
    outState.putString("name", this.displayName);
    outState.putString("avatar", this.avatarUrl);
    outState.putString("phoneNumber", this.phoneNumber);
  }
  
  /**
   * Back is swallowed, so the screen closes only through an end path.
   */
  public void onBackPressed() {}
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Home and Menu key events are consumed; all other keys get default handling.
    if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_MENU)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  /**
   * A reading of exactly 0 switches to fullscreen and shows the black overlay; any other reading
   * restores normal mode and hides it. The null checks cover events that arrive before onCreate
   * has found the views.
   */
  public void onSensorChanged(SensorEvent event)
  {
    float[] values = event.values;
    if (values[0] == 0.0F)
    {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      if (this.blackOverlay != null) {
        this.blackOverlay.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      if (this.blackOverlay != null) {
        this.blackOverlay.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Required by TaskCallback; nothing is done before the task's work.
   */
  @Override
  public void onStart2() {}
  
  @Override
  public void onWork(Object... objects)
  {
    IMMessage msg = (IMMessage)objects[0];
    int duration = ((Integer)objects[1]).intValue();
    int sendState = ((Integer)objects[2]).intValue();
    // Clearing enabled blocks further recording calls gated on it.
    CallUtil.enabled = false;
    // The content becomes the formatted duration, replacing the "00:00" placeholder that startCall
    // wrote.
    msg.content = SeldeNiaUtils.formatMinutesSeconds(duration);
    // The field named duration holds the send state, not the elapsed time, just as startCall sets
    // it to 2 before the outcome is known. For example, a rejected call stores 3 here.
    msg.duration = sendState;
    AppState.dbHelper.updateMessage(msg);
    if (this.conversation != null)
    {
      // The conversation's topFlag mirrors the same state, and the update is skipped when
      // startCall created no conversation.
      this.conversation.topFlag = sendState;
      AppState.dbHelper.updateConversation(this.conversation);
    }
    // Listeners of the call-done broadcast receive the updated message after it has been stored.
    BroadcastSender.broadcastMakeCallDone(msg);
  }
  
  @Override
  public void onFinish2(Object[] objects) {}
  
  /**
   * Places the call. It inserts the call-log message, creates or updates the conversation when the
   * contact is known, publishes fresh CallSettings through CallUtil, and queues the invite. The
   * order matters because the inserted message id becomes callId, and callId must be set before
   * any reply can be matched.
   */
  final void startCall()
  {
    System.currentTimeMillis();
    // Each call gets a new timer that the end paths can cancel.
    this.timeoutTimer = new Timer();
    // The timestamp is fourteen digits, year first down to seconds, and it is reused as the
    // conversation's lastMessage and for its formatted draft.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    Date today = new Date();
    String strDate = dateFormat.format(today);
    this.message = new IMMessage(AppState.myUserId, this.contactId, "00:00", strDate, 20, 1);
    this.message.address = this.displayName;
    this.message.reserved = this.phoneNumber;
    // Each call bumps the shared AppState.lastSyncTime counter and stores the new value; the
    // conversation copies it into state below.
    this.message.chatType = (++AppState.lastSyncTime);
    this.message.setSendState(1);
    this.message.duration = 2;
    this.message.title = DateUtils.formatTime(today);
    this.message.expireTime = today.getTime();
    // The row id returned by the insert identifies this call from here on.
    int msgId = AppState.dbHelper.insertMessage(this.message);
    this.message.msgId = msgId;
    // A conversation row is written only when a contact id is known. An existing one found by
    // contact id and type 1 is updated; otherwise a new one is inserted.
    if (this.contactId > 0)
    {
      boolean existed = false;
      this.conversation = AppState.dbHelper.findConversation(this.contactId, 1);
      if (this.conversation != null) {
        existed = true;
      } else {
        this.conversation = new Conversation();
      }
      this.conversation.chatId = this.contactId;
      this.conversation.title = getString(R.string.seldenia_call_message);
      this.conversation.lastMessage = strDate;
      this.conversation.state = this.message.chatType;
      this.conversation.sendStatus = 1;
      this.conversation.position = 20;
      this.conversation.visibility = 1;
      // The draft field is set only when an application context is available; otherwise it keeps
      // its prior value.
      if (AppState.appContext != null) {
        this.conversation.draft = SeldeNiaUtils.formatMessageDate(strDate, AppState.appContext);
      }
      // displayName goes into avatarUrl and the avatar URL into extra, as these fields stand.
      this.conversation.avatarUrl = this.displayName;
      this.conversation.extra = this.avatarUrl;
      if (existed) {
        AppState.dbHelper.updateConversation(this.conversation);
      } else {
        AppState.dbHelper.insertConversation(this.conversation);
      }
    }
    this.callId = msgId;
    CallSettings callSettings = new CallSettings();
    callSettings.mode = this.callId;
    callSettings.state = this.contactId;
    // The host string joins a fixed prefix with the contact id; for example, contactId 42 gives
    // "username__42" and 0 gives "username__0".
    callSettings.host = ("username__" + this.contactId);
    callSettings.version = 0;
    CallUtil.callSettings = callSettings;
    // enabled gates the recording calls in the end paths, and onWork and the two end-broadcast
    // teardowns clear it.
    CallUtil.enabled = true;
    Packet packet = new Packet(ServiceType.CALLOUT_INVITE);
    packet.putValue("to", this.phoneNumber);
    packet.putValue("callId", Integer.valueOf(this.callId));
    // The invite sends the number, the call id and a fixed codec preference list.
    packet.putValue("codec", "speex/16000;speex/8000;pcmu;speex/32000");
    PacketSenderThread.getInstance().enqueue(packet);
  }
  
  /**
   * Extends DebouncedClickListener, so handling goes through onDebouncedClick.
   */
  private class ControlClickListener
    extends DebouncedClickListener
  {
    private ControlClickListener() {}
    
    @Override
    public final void onDebouncedClick(View v)
    {
      if (v.getId() == R.id.btn_mute)
      {
        // The flag flips first, then the microphone mute and the button drawable are set to match
        // it.
        CallOutSentActivity.this.muted = (!CallOutSentActivity.this.muted);
        if (CallOutSentActivity.this.muted)
        {
          CallOutSentActivity.this.audioManager.setMicrophoneMute(true);
          CallOutSentActivity.this.muteButton.setBackgroundResource(R.drawable.seldenia_mute_selected);
        }
        else
        {
          CallOutSentActivity.this.audioManager.setMicrophoneMute(false);
          CallOutSentActivity.this.muteButton.setBackgroundResource(R.drawable.seldenia_mute);
        }
      }
      else if (v.getId() == R.id.btn_speaker)
      {
        // Same pattern for the speaker: the flag flips, then routing and drawable follow.
        CallOutSentActivity.this.speakerOn = (!CallOutSentActivity.this.speakerOn);
        if (CallOutSentActivity.this.speakerOn)
        {
          CallOutSentActivity.this.audioManager.setSpeakerphoneOn(true);
          CallOutSentActivity.this.speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker_selected);
        }
        else
        {
          CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
          CallOutSentActivity.this.speakerButton.setBackgroundResource(R.drawable.seldenia_ic_speaker);
        }
      }
      else if (v.getId() == R.id.btn_end)
      {
        // The hang-up request carries the same number and call id as the invite.
        Packet packet = new Packet(ServiceType.CALLOUT_END_CALL);
        packet.putValue("to", CallOutSentActivity.this.phoneNumber);
        packet.putValue("callId", Integer.valueOf(CallOutSentActivity.this.callId));
        PacketSenderThread.getInstance().enqueue(packet);
        CallOutSentActivity.this.statusView.setText(R.string.seldenia_call_ended);
        CallOutSentActivity.this.endButton.setEnabled(false);
        CallOutSentActivity.this.blackOverlay.setVisibility(View.VISIBLE);
        CallOutSentActivity.this.blackOverlay.setBackgroundResource(R.color.seldenia_ab_bg_black);
        // After 500 ms the end button switches to its pressed drawable; the two-second teardown
        // follows separately.
        CallOutSentActivity.this.handler.postDelayed(new Runnable()
        {
          public void run()
          {
            CallOutSentActivity.this.endButton.setBackgroundResource(R.drawable.seldenia_btn_endcall_pressed);
          }
        }, 500L);
        
        CallOutSentActivity.this.handler.postDelayed(new Runnable()
        {
          public void run()
          {
            CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
            AppState.isConnected = false;
            AppState.mainService = null;
            AppState.socketClient = null;
            LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.replyReceiver);
            LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.answerReceiver);
            LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.endCallReceiver);
            LocalBroadcastManager.getInstance(CallOutSentActivity.this.getBaseContext()).unregisterReceiver(CallOutSentActivity.this.balanceFreeReceiver);
            
            CallOutSentActivity.this.finish();
          }
        }, 2000L);
        // Player shutdown, CallUtil ending, recording and timer cancels run on a fresh thread,
        // while the posted UI and teardown steps stay on handler.
        new Thread(new Runnable()
        {
          public void run()
          {
            if ((CallOutSentActivity.this.ringPlayer != null) && (CallOutSentActivity.this.ringPlayer.isPlaying()))
            {
              CallOutSentActivity.this.audioManager.setSpeakerphoneOn(false);
              CallOutSentActivity.this.ringPlayer.stop();
              CallOutSentActivity.this.ringPlayer.release();
              CallOutSentActivity.this.ringPlayer = null;
            }
            if (CallUtil.callSettings != null) {
              // Setting retries to 700 guarantees the next check passes, so CallUtil.endCall runs
              // whenever callSettings exists. It also clears the threshold tested in the end-call
              // receivers.
              CallUtil.callSettings.retries = 700;
            }
            if ((CallUtil.callSettings != null) && (CallUtil.callSettings.retries > 0)) {
              CallUtil.endCall();
            }
            // The outcome is recorded with state 1 and a duration in milliseconds since the answer
            // timestamp, or 0 if the call was never answered.
            if (CallUtil.enabled)
            {
              long duration = 0L;
              if ((CallUtil.callSettings != null) && (CallUtil.callSettings.timestamp > 0L)) {
                duration = System.currentTimeMillis() - CallUtil.callSettings.timestamp;
              }
              new CallbackTask(CallOutSentActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { CallOutSentActivity.this.message, Integer.valueOf((int)duration), Integer.valueOf(1) });
            }
            // Both timers are cancelled so no more elapsed-time ticks are posted after hang-up.
            if (CallOutSentActivity.this.timeoutTimer != null) {
              CallOutSentActivity.this.timeoutTimer.cancel();
            }
            if (CallOutSentActivity.this.updateTimer != null) {
              CallOutSentActivity.this.updateTimer.cancel();
            }
          }
        }).start();
      }
      else if (v.getId() == R.id.v_black) {}
    }
  }
}
