/*
 * Shows a countdown of the remaining playback time, in whole seconds, while a recorded clip plays.
 * It runs on a Timer thread and posts each update through the fragment's handler, so the
 * fragment's fields and text view are read and written on the handler's thread. It also records in
 * the fragment how many milliseconds have been played since it was created.
 */
package com.seldenia.voice;

import java.util.TimerTask;

import com.seldenia.util.SeldeNiaUtils;

/**
 * Task which must be used for play back voice.
 */
class PlaybackProgressTask extends TimerTask {
	
	final VoiceRecordFragment3 fragment;
	final long startTime;

	PlaybackProgressTask(VoiceRecordFragment3 fragment, long startTime) {
		super();
		this.fragment = fragment;
		this.startTime = startTime;
	}
	
	@Override
	public void run() {
		fragment.handler.post( new Runnable() 
		{
			@Override
			public void run() {  
				fragment.playOffset = (int)(System.currentTimeMillis() - startTime);
				// Remaining time is clamped at zero and rounded up to the next second, then capped
				// at the clip length; for example, 5,000 ms of audio with 1,200 ms played leaves
				// 3,800, which shows as 4,000.
				int offset = fragment.elapsedMillis - fragment.playOffset;
				if(offset < 0) offset = 0;
				int q = offset/1000;
				if(offset%1000 == 0)
					offset = q*1000;
				else
					offset = (q+1)*1000;
				if(offset >= fragment.elapsedMillis)
					offset = fragment.elapsedMillis;
				fragment.timeText.setText(SeldeNiaUtils.formatMinutesSeconds(offset));			
			}
		});
	}
}
