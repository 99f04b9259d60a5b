/*
 * Shows the remaining time after paused playback resumes, posting each update through the
 * fragment's handler. It subtracts both the milliseconds played before the pause and the time
 * since this task's start time. The result is rounded up to whole seconds.
 */
package com.seldenia.voice;

import java.util.TimerTask;

import com.seldenia.util.SeldeNiaUtils;

/**
 * A task which must be used for resume progress.
 */
class ResumeProgressTask extends TimerTask {
	
	final VoiceRecordFragment3 fragment;
	final long startTime;
	
	ResumeProgressTask(VoiceRecordFragment3 fragment, long startTime) {
		super();
		this.fragment = fragment;
		this.startTime = startTime;
	}
	
	@Override
	public void run() {
		fragment.handler.post( new Runnable() {
			@Override
			public void run() {  
				// For example, 5,000 ms recorded, 2,000 played earlier and 500 since resuming
				// gives 2,500, which shows as 3,000; unlike playback progress, there is no cap at
				// the clip length.
				int offset = fragment.elapsedMillis - fragment.playOffset - (int)(System.currentTimeMillis() - startTime);
				if(offset < 0) offset = 0;
				int q = offset/1000;
				if(offset%1000 == 0)
					offset = q*1000;
				else
					offset = (q+1)*1000;
				fragment.timeText.setText(SeldeNiaUtils.formatMinutesSeconds(offset));			
			}
		});
	}
}
