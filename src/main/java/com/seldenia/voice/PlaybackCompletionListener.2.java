package com.seldenia.voice;

import com.seldenia.R;

import static com.seldenia.util.AppState.mediaPlayer;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.seldenia.util.SeldeNiaUtils;

/**
 * Listener with completion behaviour
 */
class PlaybackCompletionListener implements OnCompletionListener {
	final VoiceRecordFragment3 fragment;
	PlaybackCompletionListener(VoiceRecordFragment3 fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onCompletion(MediaPlayer mp) {					
		fragment.state = 2;
		fragment.timer.cancel();
		fragment.playButton.setImageResource(R.drawable.seldenia_play_icon);
		fragment.timeText.setText(SeldeNiaUtils.formatMinutesSeconds(fragment.elapsedMillis));
		mediaPlayer.release();
		// Cleared after release, so the play handler builds a fresh player next time.
		mediaPlayer = null;
	}
}
