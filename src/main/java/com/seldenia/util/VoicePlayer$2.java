package com.seldenia.util;

import android.media.MediaPlayer;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;

/**
 * Completion handler for the currentMessage path. The label is restored from the message passed to
 * the constructor, not from currentMessage.
 */
public final class VoicePlayer$2 implements MediaPlayer.OnCompletionListener {
    final IMMessage message;

    public VoicePlayer$2(IMMessage a0) {
        this.message = a0;
    }

    @Override  // android.media.MediaPlayer$OnCompletionListener
    public final void onCompletion(MediaPlayer mp) {
        VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_play_black);
        // stop() runs before release(). Afterwards AppState.mediaPlayer is null until a new player
        // is created.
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
