package com.seldenia.voice;

import android.media.MediaPlayer;

import com.seldenia.R;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

	final VoiceRecordFragment fragment;

	PlaybackCompletionListener(VoiceRecordFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Cancels the playback timer and frees the shared player, so the next tap in state 2 creates a
	 * new player.
	 */
	@Override public void onCompletion(MediaPlayer mp) {
		// When playback is finished, revert back to state 2 so we can play again
		fragment.state = 2;
		fragment.timer.cancel();
		fragment.playButton.setImageResource(R.drawable.seldenia_play_icon);
		fragment.timeText.setText(SeldeNiaUtils.formatMinutesSeconds(fragment.elapsedMillis));
		AppState.mediaPlayer.release();
		AppState.mediaPlayer = null;
	}
}
