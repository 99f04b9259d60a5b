/*
 * Restores a voice recorder screen when its clip finishes playing: back to state 2, with the timer
 * cancelled, the play icon shown and the full clip length displayed. It then releases the shared
 * AppState player and clears it, so the next play builds a new one. The constructor used decides
 * which of the two fragment fields is set, and onCompletion checks fragment3 first and returns
 * after handling it.
 */
package com.seldenia.voice;

import android.media.MediaPlayer;

import com.seldenia.R;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

	final VoiceRecordFragment fragment;
	/**
	 * Set instead of fragment when the listener serves the group recorder, VoiceRecordFragment3.
	 */
	final VoiceRecordFragment3 fragment3;

	PlaybackCompletionListener(VoiceRecordFragment fragment) {
		this.fragment = fragment;
		this.fragment3 = null;
	}

	PlaybackCompletionListener(VoiceRecordFragment3 fragment) {
		this.fragment = null;
		this.fragment3 = fragment;
	}

	@Override public void onCompletion(MediaPlayer mp) {
		// When playback is finished, revert back to state 2 so we can play again
		if (fragment3 != null) {
			fragment3.state = 2;
			fragment3.timer.cancel();
			fragment3.playButton.setImageResource(R.drawable.seldenia_play_icon);
			fragment3.timeText.setText(SeldeNiaUtils.formatMinutesSeconds(fragment3.elapsedMillis));
			AppState.mediaPlayer.release();
			AppState.mediaPlayer = null;
			return;
		}
		// Reached with the single-recorder constructor, where fragment3 is null.
		fragment.state = 2;
		fragment.timer.cancel();
		fragment.playButton.setImageResource(R.drawable.seldenia_play_icon);
		fragment.timeText.setText(SeldeNiaUtils.formatMinutesSeconds(fragment.elapsedMillis));
		AppState.mediaPlayer.release();
		AppState.mediaPlayer = null;
	}
}
