/*
 * Drives the time label once per tick during playback started from the beginning, showing the
 * remaining clip time rounded up to whole seconds. Each tick is posted to the fragment's handler
 * and stores the time played so far in playOffset, which PlaybackCountdownTask reads when playback
 * resumes.
 */
package com.seldenia.voice;

import com.seldenia.util.SeldeNiaUtils;

import java.util.TimerTask;

class PlaybackTickTask extends TimerTask {

	final VoiceRecordFragment fragment;
	final long startTime;

	PlaybackTickTask(VoiceRecordFragment fragment, long startTime) {
		this.fragment = fragment;
		this.startTime = startTime;
	}

	@Override public void run() {
		fragment.handler.post(new Runnable() {
			@Override public void run() {
				// Playback timer ticking
				fragment.playOffset = (int) (System.currentTimeMillis() - startTime);
				int remaining = fragment.elapsedMillis - fragment.playOffset;
				if (remaining < 0) remaining = 0;
				int seconds = remaining / 1000;
				if (remaining % 1000 == 0) {
					remaining = seconds * 1000;
				} else {
					remaining = (seconds + 1) * 1000;
				}
				// Rounding up can pass the clip length: a 4300 ms clip at offset 0 rounds to 5000,
				// so the value is capped back to 4300.
				if (remaining >= fragment.elapsedMillis) remaining = fragment.elapsedMillis;
				fragment.timeText.setText(SeldeNiaUtils.formatMinutesSeconds(remaining));
			}
		});
	}
}
