/*
 * Plays one voice message at a time through the shared AppState.mediaPlayer and keeps a progress
 * bar, a time label and a play or stop icon in step with it. play() stores the message and views
 * in static fields, releases any earlier player, shows a loading state and prepares the source
 * asynchronously. onPrepared then starts playback and a 20 ms timer whose ticks post view updates
 * to handler. Completion, an error or a synchronous failure each restore the idle views.
 * ensureHandler must run first, because play() does nothing while handler is null.
 */
package com.seldenia.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;

import java.util.Timer;
import java.util.TimerTask;

public final class VoicePlayer {
    /**
     * Timer given to the last play() call; cancelled by the next play(), by resetVoiceState and by
     * CompletionListener.
     */
    public static Timer progressTimer;
    /**
     * Created by ensureHandler on the calling thread. new Handler() binds to that thread's Looper
     * and throws if it has none, so ensureHandler belongs on the UI thread for the view updates
     * posted here.
     */
    static Handler handler;
    public static TextView durationText;
    public static IMMessage playingMessage;
    /**
     * Elapsed fraction of the message duration, set to 0 at start and end. It is not capped, so it
     * goes above 1 once wall-clock time passes the duration.
     */
    public static float playProgress;
    public static IMMessage currentMessage;
    public static boolean isPlaying;
    public static ProgressBar progressBar;
    public static ImageView playIcon;
    static Timer firstTimer;
    static Timer secondTimer;
    public static TextView currentText;

    /**
     * Idempotent: later calls keep the first handler.
     */
    public static void ensureHandler() {
        if(VoicePlayer.handler == null) {
            VoicePlayer.handler = new Handler();
        }
    }

    /**
     * Takes the player and clears AppState.mediaPlayer at once on the caller's thread, so a
     * following play() sees no player. Cancelling the timers and releasing the player run on a new
     * thread after this method returns.
     */
    public static void releaseAll() {
        final MediaPlayer player = AppState.mediaPlayer;
        AppState.mediaPlayer = null;
        new Thread(new Runnable() {
            @Override  // java.lang.Runnable
            public final void run() {
                if(VoicePlayer.firstTimer != null) {
                    VoicePlayer.firstTimer.cancel();
                }
                if(VoicePlayer.secondTimer != null) {
                    VoicePlayer.secondTimer.cancel();
                }
                if(player != null) {
                    player.release();
                }
            }
        }).start();
    }

    /**
     * Does nothing unless play() has set playingMessage. resetPlayback already releases and clears
     * AppState.mediaPlayer, so releaseAll then finds no player and only cancels firstTimer and
     * secondTimer.
     */
    public static void resetCurrentVoice() {
        if(VoicePlayer.playingMessage != null) {
            VoicePlayer.resetPlayback(VoicePlayer.playingMessage, VoicePlayer.currentText, VoicePlayer.playIcon, VoicePlayer.progressBar, VoicePlayer.progressTimer);
            VoicePlayer.releaseAll();
        }
    }

    /**
     * Preconditions: handler is set, the views are non-null, and the timer has not been cancelled.
     * timer.schedule throws IllegalStateException on a cancelled Timer, and the previous
     * progressTimer is cancelled below, so pass a new Timer on each call.
     */
    public static void play(final IMMessage message, final TextView text, final ImageView icon, final ProgressBar bar, final Timer timer) {
        if(VoicePlayer.handler != null) {
            VoicePlayer.currentText = text;
            VoicePlayer.playIcon = icon;
            VoicePlayer.progressBar = bar;
            VoicePlayer.playingMessage = message;
            if(VoicePlayer.progressTimer != null) {
                VoicePlayer.progressTimer.cancel();
            }
            if(VoicePlayer.secondTimer != null) {
                VoicePlayer.secondTimer.cancel();
            }
            if(AppState.mediaPlayer != null) {
                AppState.mediaPlayer.release();
                AppState.mediaPlayer = null;
            }

            // starred stays true from loading until completion, an error or a reset sets it back
            // to false.
            VoicePlayer.playingMessage.starred = true;
            VoicePlayer.playProgress = 0f;
            VoicePlayer.isPlaying = false;
            // View changes are posted to handler so they run on its thread; the timer ticks below
            // run on the Timer's own thread and go the same way.
            VoicePlayer.handler.post(new Runnable() {
                @Override  // java.lang.Runnable
                public final void run() {
                    VoicePlayer.progressBar.setProgress(0);
                    VoicePlayer.currentText.setText(message.content);
                    VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_loading);
                }
            });
            AppState.mediaPlayer = new MediaPlayer();
            AppState.mediaPlayer.setAudioStreamType(3);
            AppState.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override  // android.media.MediaPlayer$OnPreparedListener
                public final void onPrepared(MediaPlayer mp) {
                    VoicePlayer.isPlaying = true;
                    AppState.mediaPlayer.start();
                    VoicePlayer.playingMessage.starred = true;
                    VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_stop_black);
                    // Progress is measured by wall-clock time from this moment, not by the
                    // player's position, so a stall in playback does not slow the bar.
                    final long startTime = System.currentTimeMillis();
                    TimerTask task = new TimerTask() {
                        @Override  // java.util.TimerTask
                        public final void run() {
                            VoicePlayer.handler.post(new Runnable() {
                                @Override  // java.lang.Runnable
                                public final void run() {
                                    float elapsedMs = System.currentTimeMillis() - startTime;
                                    // progress is used as the duration in seconds, hence the
                                    // factor 1000. The difference turns negative once elapsed time
                                    // passes the duration and is then clamped to 0.
                                    int durationMs = (int) (VoicePlayer.playingMessage.progress * 1000.0 - (int) elapsedMs);
                                    if(durationMs < 0) {
                                        durationMs = 0;
                                    }
                                    // With progress 0 the float division gives infinity instead of
                                    // throwing, the int cast for the percent saturates to
                                    // Integer.MAX_VALUE, and the idle branch runs.
                                    VoicePlayer.playProgress = elapsedMs / 1000f / ((float)VoicePlayer.playingMessage.progress);
                                    // Example: progress 4 and 500 ms elapsed leave 3500 ms, which
                                    // the rounding below turns into a 4000 ms label. playProgress
                                    // is 0.5 / 4 = 0.125, so the bar gets 12 after the int cast.
                                    int remainingSeconds = durationMs / 1000;
                                    // round the remaining time up to a whole second
                                    if(durationMs % 1000 != 0) {
                                        remainingSeconds = (remainingSeconds + 1) * 1000;
                                    } else {
                                        remainingSeconds *= 1000;
                                    }
                                    VoicePlayer.currentText.setText(SeldeNiaUtils.formatMinutesSeconds(((long)remainingSeconds)));
                                    int percent = ((int)(VoicePlayer.playProgress * 100f));
                                    // At 100 or more the idle views are set, but the timer keeps
                                    // ticking and repeats this every 20 ms until completion, an
                                    // error or a reset cancels it.
                                    if(percent < 100) {
                                        VoicePlayer.progressBar.setProgress(percent);
                                        VoicePlayer.currentText.setText(SeldeNiaUtils.formatMinutesSeconds(((long)remainingSeconds)));
                                    }
                                    else {
                                        VoicePlayer.progressBar.setProgress(0);
                                        VoicePlayer.currentText.setText(message.content);
                                        VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_play_black2);
                                    }
                                }
                            });
                        }
                    };
                    // The first tick runs at once, then one every 20 ms, about 50 view updates a
                    // second.
                    timer.schedule(task, 0, 20);
                    if(VoicePlayer.secondTimer != null) {
                        VoicePlayer.secondTimer.cancel();
                    }
                }
            });
            // Cancels the timer before releasing so no new ticks are scheduled; clearing
            // AppState.mediaPlayer lets later calls treat playback as finished.
            AppState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override  // android.media.MediaPlayer$OnCompletionListener
                public final void onCompletion(MediaPlayer mp) {
                    VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_play_black2);
                    if(timer != null) {
                        timer.cancel();
                    }
                    if(VoicePlayer.secondTimer != null) {
                        VoicePlayer.secondTimer.cancel();
                    }
                    AppState.mediaPlayer.release();
                    AppState.mediaPlayer = null;
                    VoicePlayer.playingMessage.starred = false;
                    VoicePlayer.isPlaying = false;
                    VoicePlayer.playProgress = 0f;
                    VoicePlayer.progressBar.setProgress(0);
                    VoicePlayer.currentText.setText(VoicePlayer.playingMessage.content);
                }
            });
            // Returning false makes MediaPlayer also call the completion listener above, which
            // releases the player and clears AppState.mediaPlayer; this listener only restores the
            // views.
            AppState.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override  // android.media.MediaPlayer$OnErrorListener
                public final boolean onError(MediaPlayer mp, int what, int extra) {
                    VoicePlayer.handler.post(new Runnable() {
                        @Override  // java.lang.Runnable
                        public final void run() {
                            VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_play_black2);
                            if(timer != null) {
                                timer.cancel();
                            }
                            if(VoicePlayer.secondTimer != null) {
                                VoicePlayer.secondTimer.cancel();
                            }
                            VoicePlayer.playingMessage.starred = false;
                            VoicePlayer.isPlaying = false;
                            VoicePlayer.progressBar.setProgress(0);
                            VoicePlayer.currentText.setText(message.content);
                        }
                    });
                    return false;
                }
            });
            // prepareAsync returns at once. Only failures thrown synchronously reach the catch
            // below; later failures arrive through onError. A received voice message (type 12)
            // plays from its URL, a sent one from its local file.
            try {
                AppState.mediaPlayer.setDataSource(message.msgType == 12 ? message.jumpUrl : message.thumbnail);
                AppState.mediaPlayer.prepareAsync();
            }
            catch(Exception e) {
                // Reached when setDataSource or prepareAsync throws at once; the same idle views
                // as in onError are restored through handler.
                e.printStackTrace();
                VoicePlayer.handler.post(new Runnable() {
                    @Override  // java.lang.Runnable
                    public final void run() {
                        VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_play_black2);
                        if(timer != null) {
                            timer.cancel();
                        }
                        if(VoicePlayer.secondTimer != null) {
                            VoicePlayer.secondTimer.cancel();
                        }
                        VoicePlayer.playingMessage.starred = false;
                        VoicePlayer.isPlaying = false;
                        VoicePlayer.progressBar.setProgress(0);
                        VoicePlayer.currentText.setText(message.content);
                    }
                });
            }

            // Stored only after setup so the next play() or resetVoiceState can cancel it.
            VoicePlayer.progressTimer = timer;
        }
    }

    /**
     * Works on whichever message and views are passed in. stop() can throw IllegalStateException
     * when the player is not in a stoppable state, such as before preparation, and the empty catch
     * lets the view reset go ahead.
     */
    public static void resetPlayback(IMMessage message, TextView text, ImageView playIcon, ProgressBar progressBar, Timer timer) {
        try {
            if(AppState.mediaPlayer != null) {
                AppState.mediaPlayer.stop();
                AppState.mediaPlayer.release();
                AppState.mediaPlayer = null;
            }
        }
        catch(Exception ignored) {
        }

        if(timer != null) {
            timer.cancel();
        }

        message.starred = false;
        // The idle icon depends on whether the message is addressed to the current user, comparing
        // toId with AppState.myUserId.
        if(message.toId != AppState.myUserId) {
            playIcon.setImageResource(R.drawable.seldenia_ic_play_black);
        }
        else {
            playIcon.setImageResource(R.drawable.seldenia_ic_play_black2);
        }

        text.setText(message.content);
        progressBar.setProgress(0);
    }

    /**
     * Only acts when currentMessage is set. If stop() throws, the catch still releases the player
     * and clears the field, so a failed stop does not leave the player held.
     */
    public static void resetVoiceState() {
        if(VoicePlayer.currentMessage != null) {
            try {
                if(AppState.mediaPlayer != null) {
                    AppState.mediaPlayer.stop();
                    AppState.mediaPlayer.release();
                    AppState.mediaPlayer = null;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                if(AppState.mediaPlayer != null) {
                    AppState.mediaPlayer.release();
                    AppState.mediaPlayer = null;
                }
            }

            if(VoicePlayer.progressTimer != null) {
                VoicePlayer.progressTimer.cancel();
            }
            VoicePlayer.currentMessage.starred = false;
            // durationText and progressBar are dereferenced whenever playIcon is set, so all three
            // must be assigned together.
            if(VoicePlayer.playIcon != null) {
                VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_play_black);
                VoicePlayer.durationText.setText(VoicePlayer.currentMessage.content);
                VoicePlayer.progressBar.setProgress(0);
            }
        }
    }

    /**
     * Timer task for the currentMessage path: it reads the duration from
     * VoicePlayer.currentMessage and uses its own message only for the finished label.
     */
    static final class ProgressTask extends TimerTask {
        final Handler handler;
        final long startTime;
        final IMMessage message;

        ProgressTask(Handler handler, long startTime, IMMessage message) {
            this.handler = handler;
            this.startTime = startTime;
            this.message = message;
        }

        @Override  // java.util.TimerTask
        public final void run() {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    float elapsedMs = System.currentTimeMillis() - startTime;
                    int remainingMs = (int) (VoicePlayer.currentMessage.progress * 1000.0 - (int) elapsedMs);
                    int displayTimeMs;
                    if (remainingMs < 0) {
                        displayTimeMs = 0;
                    } else {
                        displayTimeMs = remainingMs;
                    }
                    VoicePlayer.playProgress = elapsedMs / 1000.0f / (float) VoicePlayer.currentMessage.progress;
                    // Unlike play(), this rounds down: with 3500 ms left the label gets 3000 ms,
                    // one second below the 4000 the inline task shows.
                    int secondsOnly = displayTimeMs / 1000;
                    int displayLabelTime = secondsOnly * 1000;
                    int progressPercent = (int) (VoicePlayer.playProgress * 100.0f);
                    if (progressPercent < 100) {
                        VoicePlayer.progressBar.setProgress(progressPercent);
                        VoicePlayer.durationText.setText(SeldeNiaUtils.formatMinutesSeconds(((long) displayLabelTime)));
                    } else {
                        VoicePlayer.progressBar.setProgress(0);
                        VoicePlayer.durationText.setText(message.content);
                        VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_play_black2);
                    }
                }
            });
        }
    }

    /**
     * Completion path for currentMessage: it restores the play_black icon rather than play_black2,
     * stops and releases the player, then cancels progressTimer.
     */
    static final class CompletionListener implements MediaPlayer.OnCompletionListener {
        final IMMessage message;

        CompletionListener(IMMessage message) {
            this.message = message;
        }

        @Override  // android.media.MediaPlayer$OnCompletionListener
        public final void onCompletion(MediaPlayer mp) {
            VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_play_black);
            // stop() is valid after playback completes; release() then frees the player, and the
            // field is cleared for the next play.
            AppState.mediaPlayer.stop();
            AppState.mediaPlayer.release();
            AppState.mediaPlayer = null;
            if(VoicePlayer.progressTimer != null) {
                VoicePlayer.progressTimer.cancel();
            }

            VoicePlayer.currentMessage.starred = false;
            VoicePlayer.durationText.setText(this.message.content);
            VoicePlayer.playProgress = 0f;
            VoicePlayer.progressBar.setProgress(0);
        }
    }
}
