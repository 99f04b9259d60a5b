/*
 * Records a short voice note, plays it back, and then either saves and uploads it or discards it.
 * One image starts and stops recording into the app's audio cache directory, a second image plays
 * the file back, and the done and cancel buttons save or throw away the note. An int state field
 * moves from STATE_INIT to STATE_RECORDING to STATE_RECORD_DONE, and between that and the playback
 * states; the record and play handlers branch on it. A java.util.Timer fires once a second and
 * posts to the main-thread Handler, so elapsedMillis and the views are only written on the UI
 * thread. Playback uses the shared AppState.mediaPlayer, which this class creates and releases,
 * and results go to the host through RecordCallback.
 */
package com.seldenia.voice;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.MessageCache;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.view.dialog.ConfirmDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the recorder, playback and timer state for one compose session; resetState returns it to
 * idle after a send or a discard.
 */
public class VoiceRecordFragment2 extends Fragment {
    /**
     * Receiver id, passed to the message, the upload task and the cancel packet.
     */
    int targetId;
    /**
     * Row id that insertAttachment returns on done; a confirmed discard uses it to delete that
     * attachment.
     */
    int savedFileId;
    /**
     * Static, so every instance shares the last message built. It is set on done and cleared by
     * resetState, and a non-null value is what tells a discard that database rows exist.
     */
    static IMMessage currentMessage;
    /**
     * Attachment built on done; static like currentMessage, so it outlives the fragment instance.
     */
    static MediaItem currentVoiceFile;

    private File file;
    /**
     * Path of the current recording; null before the first recording and after resetState, which
     * the discard handlers check before deleting the file.
     */
    String filePath;
    private String fileName;
    /**
     * Created lazily in startRecording; stopRecorder, releaseAll and resetState set it back to
     * null.
     */
    private MediaRecorder recorder;
    RecordCallback listener;
    private ImageButton cancelButton;
    private ImageButton doneButton;
    private ImageView controlImage;
    public ImageView playImage;
    public TextView timeText;

    /**
     * Both values arrive only through this constructor, and listener is called without null
     * checks, so it must be non-null.
     */
    public VoiceRecordFragment2(int targetId, RecordCallback listener) {
        this.targetId = targetId;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen and display sizes are requested on each resume; their return values are not kept
        // here.
        SeldeNiaUtils.getScreenSize(getActivity());
        SeldeNiaUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root view.
        final View view = inflater.inflate(R.layout.seldenia_fragment_send_voice, null);
        controlImage = (ImageView) view.findViewById(R.id.im_control);
        playImage = (ImageView) view.findViewById(R.id.im_play);
        doneButton = (ImageButton) view.findViewById(R.id.btn_done);
        cancelButton = (ImageButton) view.findViewById(R.id.btn_cancel);
        timeText = (TextView) view.findViewById(R.id.tv_time);
        controlImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordButtonClick();
            }
        });
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback from the start is only allowed after a finished recording of at least
                // one second; in other states the press falls through to the later branches or
                // does nothing.
                if(state == STATE_RECORD_DONE && elapsedMillis >= 1000){
                    /* cancel old schedule task */
                    if(timer != null){
                        timer.cancel();
                        timer.purge();
                    }
                    /* show play icon */
                    playImage.setImageResource(R.drawable.seldenia_play_icon);
                    // The label shows the full length until the first tick replaces it with the
                    // countdown.
                    timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));
                    /* stop last playing audio */
                    try {
                        // Any earlier player is stopped first, including one left by another
                        // instance, because the player field in AppState is shared.
                        if (AppState.mediaPlayer != null) {
                            AppState.mediaPlayer.stop();
                            AppState.mediaPlayer.release();
                            AppState.mediaPlayer = null;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    state = STATE_PLAYBACK_PLAYING;
                    /* display stop icon */
                    playImage.setImageResource(R.drawable.seldenia_stop_icon);
                    // Start of playback; each tick measures against it instead of counting ticks,
                    // since timer periods are not exact.
                    final long currentTimeMillis = System.currentTimeMillis();
                    timer = new Timer();
                    playbackTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    /* update playback offset */
                                    playbackOffset = (int) (System.currentTimeMillis() - currentTimeMillis);
                                    int remains = elapsedMillis - playbackOffset;
                                    if (remains < 0) {
                                        remains = 0;
                                    }
                                    // Rounds up to a whole second so the second in progress is
                                    // shown, then caps at the recording length: with elapsedMillis
                                    // 2500 and an offset of 200, remains 2300 becomes 3000 and is
                                    // capped to 2500.
                                    remains = remains / 1000 * 1000 + (remains % 1000 == 0 ? 0 : 1000);
                                    if (remains >= elapsedMillis) {
                                        remains = elapsedMillis;
                                    }
                                    timeText.setText(SeldeNiaUtils.formatMinutesSeconds(remains));
                                }
                            });
                        }
                    };
                    // First tick runs at once (delay 0) and then every 1000 ms on the timer's own
                    // thread, which is why the label update is posted to handler.
                    timer.schedule(playbackTask, 0, 1000);
                    String voiceFilePath = filePath;
                    // A player is only created when none exists. Errors in setDataSource, prepare
                    // or start are logged, and the player object stays in AppState.
                    if (AppState.mediaPlayer == null) {
                        AppState.mediaPlayer = new MediaPlayer();
                        try {
                            AppState.mediaPlayer.setDataSource(voiceFilePath);
                            AppState.mediaPlayer.prepare();
                            AppState.mediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // At the natural end, state returns to STATE_RECORD_DONE, ticking stops, the
                    // label shows the full length and the shared player is released, so the next
                    // press prepares a fresh one.
                    AppState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            state = STATE_RECORD_DONE;
                            timer.cancel();
                            playImage.setImageResource(R.drawable.seldenia_play_icon);
                            timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));
                            AppState.mediaPlayer.release();
                            AppState.mediaPlayer = null;
                        }
                    });

                }else if(state == STATE_PLAYBACK_PLAYING){
                    // Pressing during playback pauses, then stops and releases the player instead
                    // of keeping it paused, so the next press replays from the beginning.
                    state = STATE_RECORD_DONE;
                    playImage.setImageResource(R.drawable.seldenia_play_icon);
                    timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));
                    if(timer != null){
                        timer.cancel();
                    }
                    pausePlayback();
                    try {
                        if (AppState.mediaPlayer != null) {
                            AppState.mediaPlayer.stop();
                            AppState.mediaPlayer.release();
                            AppState.mediaPlayer = null;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else if(state == STATE_PLAYBACK_RESUMED){
                    // In STATE_PLAYBACK_RESUMED the existing player is started again, and the
                    // countdown runs from elapsedMillis minus playbackOffset minus the time since
                    // this press.
                    state = STATE_PLAYBACK_PLAYING;
                    playImage.setImageResource(R.drawable.seldenia_stop_icon);
                    final long currentTimeMillis = System.currentTimeMillis();
                    timer = new Timer();
                    playbackTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: elapsedMillis 5000, playbackOffset 1200 and 300 ms
                                    // since the press give remains 3500, which is shown as 4000
                                    // after rounding up.
                                    int remains = (int) (elapsedMillis - playbackOffset - (int) (System.currentTimeMillis() - currentTimeMillis));
                                    if(remains < 0){
                                        remains = 0;
                                    }
                                    remains = remains / 1000 * 1000 + (remains % 1000 == 0 ? 0 : 1000);
                                    timeText.setText(SeldeNiaUtils.formatMinutesSeconds(remains));
                                }
                            });
                        }
                    };
                    timer.schedule(playbackTask, 0, 1000);
                    if(AppState.mediaPlayer != null){
                        AppState.mediaPlayer.start();
                    }
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recordings shorter than two seconds are rejected with a toast. elapsedMillis
                // only changes on timer ticks, so it holds the last tick's value, not the exact
                // file length.
                if (elapsedMillis >= 2000) {
                    // Stops and releases the recorder so the file is complete before its length is
                    // read. If the recorder was already stopped, it is null and nothing happens.
                    stopRecorder();
                    int voiceMsgSize = (int) (new File(filePath).length());
                    currentVoiceFile = new MediaItem();
                    // position holds the file size divided by 1000: 45678 bytes gives 45. This
                    // value is also passed to sendFileMessage.
                    currentVoiceFile.position = voiceMsgSize / 1000;
                    currentVoiceFile.height = 0;
                    currentVoiceFile.path = filePath;
                    String[] arrs;
                    // title is the last path segment, which is the generated file name; it is
                    // empty only when filePath is null.
                    arrs = filePath != null ? filePath.split("/") : null;
                    currentVoiceFile.title = arrs != null && arrs.length > 0 ? arrs[arrs.length - 1]: "";

                    // The attachment row is saved first so that its id can be stored on the
                    // message in readState.
                    savedFileId = AppState.dbHelper.insertAttachment(currentVoiceFile);

                    Date date = new Date();
                    // Second-precision local timestamp, passed to the IMMessage constructor along
                    // with the formatted length.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    String dateStr = format.format(date);
                    currentMessage = new IMMessage(AppState.myUserId, targetId, SeldeNiaUtils.formatMinutesSeconds(elapsedMillis), dateStr, 7, 1);
                    // chatType gets the next value of the shared AppState.lastSyncTime counter.
                    // That value keys the upload task in the registry, the message cache entry and
                    // the cancel packet.
                    currentMessage.chatType = ++AppState.lastSyncTime;
                    currentMessage.duration = 1;
                    currentMessage.setSendState(1);
                    currentMessage.readState = savedFileId;
                    /* local voice file path */
                    currentMessage.thumbnail = filePath;
                    /* display time */
                    currentMessage.title = DateUtils.formatTime(date);
                    /* duration in seconds */
                    currentMessage.progress = (float) (elapsedMillis / 1000);
                    // expireTime holds the creation time in epoch milliseconds.
                    currentMessage.expireTime = date.getTime();
                    // The message row id is written back into the message and into the
                    // attachment's size field. updateAttachmentMsg saves that link, so the
                    // attachment must already be inserted at this point.
                    int savedMessageId = AppState.dbHelper.insertMessage(currentMessage);
                    currentMessage.msgId = savedMessageId;
                    currentVoiceFile.size = savedMessageId;
                    AppState.dbHelper.updateAttachmentMsg(currentVoiceFile);

                    String absolutePath = currentVoiceFile.path;
                    // From API 11 the upload runs on the thread-pool executor; earlier versions
                    // only have execute. Both branches register the task under chatType.
                    if (Build.VERSION.SDK_INT >= 11) {
                        final FileUploadTask uploadTask = new FileUploadTask(currentMessage.chatType , absolutePath, targetId, currentVoiceFile);
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(currentMessage.chatType, uploadTask);
                    } else {
                        final FileUploadTask uploadTask = new FileUploadTask(currentMessage.chatType , absolutePath, targetId, currentVoiceFile);
                        uploadTask.execute(new Void[]{});
                        DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(currentMessage.chatType, uploadTask);
                    }
                    try {
                        // If the cache already holds text for this chatType, the file message is
                        // sent now with that text; otherwise the message is cached under chatType.
                        // Exceptions here are logged and do not stop the rest of done.
                        if (MessageCache.MessageCacheHolder.getInstance().hasMessageText(currentMessage.chatType)) {
                            String messageText = MessageCache.MessageCacheHolder.getInstance().getMessageText(currentMessage.chatType);
                            AppState.callManager.sendFileMessage(currentMessage, currentVoiceFile.title, currentVoiceFile.position, messageText, 2);
                        } else {
                            MessageCache.MessageCacheHolder.getInstance().putMessage(currentMessage.chatType, currentMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The timer and any player are stopped before the host is notified and the
                    // views go back to idle.
                    releaseAll();
                    // Non-null here because it was just assigned; resetState right after clears
                    // it.
                    if (currentMessage != null) {
                        listener.onMessageSent(currentMessage);
                    }
                    resetState();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.seldenia_audio_too_short), Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });
        // Every new view starts in the idle layout with state at STATE_INIT.
        resetState();
        return view;
    }

    /* const values */
    private static final int STATE_INIT = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_RECORD_DONE = 2;
    private static final int STATE_PLAYBACK_PLAYING = 3;
    private static final int STATE_PLAYBACK_RESUMED = 4;
    /**
     * Read and written only by click handlers, dialog callbacks and posted ticks, all of which run
     * on the main thread.
     */
    public int state = STATE_INIT;//default 0
    /**
     * Recorded length in milliseconds as of the last timer tick; zero after resetState.
     */
    public int elapsedMillis;
    /**
     * One timer field serves both recording and playback ticks; each new recording or playback
     * replaces it.
     */
    public Timer timer;
    /**
     * Created on the thread that constructs the fragment, so posted runnables run on that thread's
     * looper.
     */
    Handler handler = new Handler();
    private TimerTask recordTask, playbackTask;
    /**
     * Milliseconds of audio played as of the last playback tick; the resumed branch counts down
     * from it.
     */
    int playbackOffset;
    public final boolean isRecording() {
        return state == STATE_RECORDING;
    }

    /**
     * Leaves the timer and player untouched and sets recorder to null without releasing it.
     * Callers that need them stopped first call stopRecorder, releaseAll or abortRecording.
     */
    final void resetState() {
        doneButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        controlImage.setImageResource(R.drawable.seldenia_record);
        playImage.setImageResource(R.drawable.seldenia_ic_recording);
        timeText.setText("00:00");
        state = STATE_INIT;
        elapsedMillis = 0;
        recorder = null;
        currentMessage = null;
        filePath = null;
    }

    private void startRecording() {
        state = STATE_RECORDING;
        playImage.setImageResource(R.drawable.seldenia_ic_recording);
        controlImage.setImageResource(R.drawable.seldenia_stop_record);
        // File name is the current epoch milliseconds with a .aac suffix, placed in the cache's
        // audio subdirectory.
        fileName = System.currentTimeMillis() + ".aac";
        file = new File(SeldeNiaUtils.getCacheSubDir(getActivity(), "audio"), fileName);
        filePath = file.getPath();
        String outputFile = filePath;
        // Source, format and encoder are set only on a new recorder; MediaRecorder needs them set
        // in this order before setOutputFile and prepare.
        if (recorder == null) {
            recorder = new MediaRecorder();

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // API 10 and later record MPEG-4 with AAC; older versions record 3GP with AMR
            // narrowband.
            if (Build.VERSION.SDK_INT >= 10) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
        }
        recorder.setOutputFile(outputFile);
        // If prepare or start fails, the exception is logged, the recorder is released and the
        // fragment returns to STATE_INIT without starting the timer or calling onRecordStarted.
        try {
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            abortRecording();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            abortRecording();
            return;
        }
        // The host hears about the start only after prepare and start have both succeeded.
        listener.onRecordStarted();
        // Start time of the recording; each tick computes elapsedMillis from it, so late ticks do
        // not make the count drift.
        final long startTime = System.currentTimeMillis();
        timer = new Timer();
        recordTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        elapsedMillis = (int) (System.currentTimeMillis() - startTime);
                        timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));

                        // The check compares the formatted label text, so it relies on
                        // formatMinutesSeconds giving exactly this form. The state test keeps a
                        // late tick from stopping the recording a second time.
                        if (timeText.getText().equals("00:30")&&state == STATE_RECORDING) {
                            //stop recording when the 30 second limit is reached
                            Toast.makeText(getActivity(), getString(R.string.seldenia_overtime_record), Toast.LENGTH_LONG).show();
                            onRecordButtonClick();
                        }
                    }
                });

            }
        };
        // Ticks at once and then each second until cancelled.
        timer.schedule(recordTask, 0, 1000);
    }

    /**
     * A failing stop is logged, and the finally block always releases the recorder and nulls it.
     */
    final void stopRecorder() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Used when prepare or start throws; releases the half-set-up recorder, which is non-null at
     * that point, and returns the views to idle.
     */
    private void abortRecording() {
        recorder.release();
        resetState();
    }

    @Override
    public void onDestroyView() {
        // Stops the recorder, player and timer, then drops any tick runnables already posted so
        // that none of them touch the destroyed views.
        releaseAll();
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Same recorder teardown as stopRecorder, plus the shared player and the timer; it changes
     * neither state nor the views.
     */
    final void releaseAll(){
        /* stop the recorder */
        if(recorder != null){
            try{
                recorder.stop();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
        /* stop the player */
        if(AppState.mediaPlayer != null){
            // stop is only called while the player is playing; release follows in both cases.
            if(AppState.mediaPlayer.isPlaying()){
                AppState.mediaPlayer.stop();
            }
            AppState.mediaPlayer.release();
            AppState.mediaPlayer = null;
        }
        /* stop the timer */
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Three-way toggle: idle starts a recording, recording stops it and shows done and cancel, and
     * any other state asks whether to discard the current note.
     */
    public final void onRecordButtonClick() {
        if (state == STATE_INIT) {
            startRecording();
        } else if (state == STATE_RECORDING) {
            // State changes before the timer is cancelled, so a tick already posted fails the
            // state check and does not trigger the 30-second stop again.
            state = STATE_RECORD_DONE;
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            stopRecorder();
            doneButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            controlImage.setImageResource(R.drawable.seldenia_record);
            playImage.setImageResource(R.drawable.seldenia_play_icon);
        } else {
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.setMessage(getString(R.string.seldenia_cancel_voice));
            dialog.setNegativeButton(getString(R.string.seldenia_no), null);
            dialog.setPositiveButton(getString(R.string.seldenia_yes), new ConfirmDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    controlImage.setImageResource(R.drawable.seldenia_record);
                    playImage.setImageResource(R.drawable.seldenia_ic_recording);
                    timeText.setText("00:00");
                    cancelButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                    // Database rows exist only after done, when currentMessage is non-null. In
                    // that case the attachment and message are deleted and a SEND_FILE_CANCEL
                    // packet is built with the target and chatType.
                    if (currentMessage != null) {
                        /* delete db data */
                        AppState.dbHelper.deleteAttachment(savedFileId);
                        AppState.dbHelper.deleteMessage(currentMessage.msgId);
                        Packet cancelState = new Packet(ServiceType.SEND_FILE_CANCEL);
                       cancelState.putValue("to", targetId);
                        cancelState.putValue("id", currentMessage.chatType);
                    }
                    try {
                        if (filePath != null) {
                            new File(filePath).delete(); /* delete voice file */
                        }
                        releaseAll(); /* stop all services */
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike showCancelDialog, a confirmed discard here starts a new recording at
                    // once instead of resetting to idle.
                    listener.onRecordCancelled();
                    startRecording();
                }
            });
            dialog.show();
        }
    }

    /* show user confirmation dialog */
    public final void showCancelDialog() {
        // Runs the same discard steps as the dialog in onRecordButtonClick, but ends in resetState
        // so the fragment returns to idle.
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessage(getString(R.string.seldenia_cancel_voice));
        dialog.setNegativeButton(getString(R.string.seldenia_no), null);
        dialog.setPositiveButton(getString(R.string.seldenia_yes), new ConfirmDialog.ButtonCallback() {
            @Override
            public void onClick() {
                controlImage.setImageResource(R.drawable.seldenia_record);
                playImage.setImageResource(R.drawable.seldenia_ic_recording);
                timeText.setText("00:00");
                cancelButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                if (currentMessage != null) {
                    /* delete db data */
                    AppState.dbHelper.deleteAttachment(savedFileId);
                    AppState.dbHelper.deleteMessage(currentMessage.msgId);
                    Packet cancelState = new Packet(ServiceType.SEND_FILE_CANCEL);
                   cancelState.putValue("to", targetId);
                    cancelState.putValue("id", currentMessage.chatType);
                }
                try {
                    if (filePath != null) {
                        new File(filePath).delete(); /* delete voice file */
                    }
                    releaseAll(); /* stop all services */
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onRecordCancelled();
                resetState();
            }
        });

        dialog.show();
    }

    /**
     * Static because it only touches the shared AppState.mediaPlayer; does nothing when there is
     * no player or it is not playing.
     */
    public static void pausePlayback() {
        if (AppState.mediaPlayer != null && AppState.mediaPlayer.isPlaying()) {
            AppState.mediaPlayer.pause();
        }
    }
    /**
     * onRecordStarted fires after recording has started, onMessageSent after done has saved the message,
     * and onRecordCancelled after a confirmed discard.
     */
    public static interface RecordCallback{
        void onRecordStarted();
        void onMessageSent(IMMessage msg);
        void onRecordCancelled();
    }
}
