/*
 * Updates a fragment's time label once per tick while playback runs after a resume, counting down
 * what is left of the clip. The work is posted to the fragment's handler so the view is changed on
 * that handler's thread. playOffset, the time already played, is read here but not changed.
 */
package com.seldenia.voice;

import com.seldenia.util.SeldeNiaUtils;

import java.util.TimerTask;

class PlaybackCountdownTask extends TimerTask {

	final VoiceRecordFragment fragment;
	final long startTime;

	PlaybackCountdownTask(VoiceRecordFragment fragment, long startTime) {
		this.fragment = fragment;
		this.startTime = startTime;
	}

	@Override public void run() {
		fragment.handler.post(new Runnable() {
			@Override public void run() {
				// Playback timer ticking
				int remaining =
					fragment.elapsedMillis - fragment.playOffset - (int) (System.currentTimeMillis() - startTime);
				// Example: a 10000 ms clip with playOffset 3200 and 1500 ms since resume gives
				// 5300, rounded up below to 6000 so the label shows the second still playing; a
				// negative result is clamped to 0.
				if (remaining < 0) remaining = 0;
				int seconds = remaining / 1000;
				if (remaining % 1000 == 0) {
					remaining = seconds * 1000;
				} else {
					remaining = (seconds + 1) * 1000;
				}
				fragment.timeText.setText(SeldeNiaUtils.formatMinutesSeconds(remaining));
			}
		});
	}
}
