package com.seldenia.util;

import android.os.Handler;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;

import java.util.TimerTask;

/**
 * Progress task tied to currentMessage and durationText. Its remaining time is truncated down to
 * whole seconds, unlike play(), which rounds up.
 */
public final class VoicePlayer$1 extends TimerTask {
    final Handler handler;
    final long startTime;
    final IMMessage message;

    public VoicePlayer$1(Handler a0, long a1, IMMessage a2) {
        this.handler = a0;
        this.startTime = a1;
        this.message = a2;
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
                // Integer division drops the fraction. For example, 3800 ms gives 3, so the label
                // shows 3000 ms, i.e. 3 seconds, and it shows 0 seconds during the last second.
                int secondsOnly = displayTimeMs / 1000;
                int displayLabelTime = secondsOnly * 1000;
                int progressPercent = (int) (VoicePlayer.playProgress * 100.0f);
                // The progress ratio has the same zero-length edge as play(). A progress of 0
                // sends later ticks to the reset branch.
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
