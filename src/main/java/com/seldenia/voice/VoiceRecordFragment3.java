/*
 * Records a microphone clip into a cache file and lets the user play it back. On done, it stores
 * the clip as an attachment and a message, starts an upload, and reports to the callback. One
 * integer state drives every button: 0 idle, 1 recording, 2 recorded, 3 playing, 4 resume. A
 * single Timer ticks once a second and posts UI updates through the handler. Playback uses the
 * shared static media player from AppState.
 */
package com.seldenia.voice;

import com.seldenia.R;

import static com.seldenia.util.AppState.mediaPlayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.cache.MessageCache;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.VoicePlayer;
import com.seldenia.view.dialog.ConfirmDialog;
import com.seldenia.voice.VoiceRecordFragment2.RecordCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecordFragment3 extends Fragment
{
	/**
	 * Static, so it is shared by every instance. It is set only when a clip is sent and cleared by
	 * reset; the discard dialogs delete its database rows when it is non-null.
	 */
	static IMMessage currentMessage;
	private TimerTask recordTask;
	private TimerTask playTask;
    public ImageView playButton;
    private ImageView recordButton;	
	private MediaRecorder recorder;
	private String fileName;
	public int state = 0;
	/**
	 * Clip length in milliseconds, rewritten on each recording tick; both progress tasks count
	 * down from it.
	 */
	public int elapsedMillis;
	/**
	 * Replaced by a new Timer whenever ticking restarts, because a cancelled java.util.Timer
	 * cannot schedule again.
	 */
	public Timer timer;
	public TextView timeText;
	private ImageButton doneButton;
	/**
	 * Milliseconds already played, written by PlaybackProgressTask and subtracted by
	 * ResumeProgressTask.
	 */
	int playOffset;
	private ImageButton cancelButton;
	private File outputFile;
	/**
	 * Bound to the looper of the thread that builds the fragment; timer tasks post through it
	 * instead of touching views from the Timer thread.
	 */
	Handler handler = new Handler();
	static MediaItem currentRecord;
	/**
	 * Id returned by insertAttachment, used later to delete that attachment when the clip is
	 * discarded.
	 */
	int recordId;
	/**
	 * Set in startRecording and cleared by reset, so it is null before the first recording.
	 */
	String filePath;
	int targetId;
	RecordCallback callback;
	
	public VoiceRecordFragment3(int targetId, RecordCallback callback) {
		this.targetId = targetId;
		this.callback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		// Clears any voice-player state each time the fragment becomes visible.
		VoicePlayer.resetVoiceState();	
		VoicePlayer.resetCurrentVoice();
	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View currentView = inflater.inflate(R.layout.seldenia_fragment_send_voice, null);
		recordButton = (ImageView)currentView.findViewById(R.id.im_control);
		playButton = (ImageView)currentView.findViewById(R.id.im_play);
		doneButton = (ImageButton) currentView.findViewById(R.id.btn_done);
		cancelButton = (ImageButton)currentView.findViewById(R.id.btn_cancel);
        timeText = (TextView)currentView.findViewById(R.id.tv_time);
		recordButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				toggleRecording();
			}
		});
		playButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Playback starts only from the recorded state and only for clips of at least one
				// second. Any earlier timer and player are stopped first, so exactly one ticker
				// and one player remain.
				if((state == 2) && (elapsedMillis >= 1000))
				{
					if(timer != null) {
						timer.cancel();
						timer.purge();
					}					
					playButton.setImageResource(R.drawable.seldenia_play_icon);	
					timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));
					try {
						if(mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}						
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					state = 3;										
					playButton.setImageResource(R.drawable.seldenia_stop_icon);
					final long startTime = System.currentTimeMillis();
					timer = new Timer();
					playTask = new PlaybackProgressTask(VoiceRecordFragment3.this, startTime);
					// Zero delay makes the first countdown value appear at once, then once a
					// second.
					timer.schedule(playTask, 0, 1000);
					String filePath = VoiceRecordFragment3.this.filePath;
					// The player was nulled just above, so a fresh one is built; a prepare or
					// start failure is only logged.
					if(mediaPlayer == null)
					{
						mediaPlayer = new MediaPlayer();
						try {
							mediaPlayer.setDataSource(filePath);
							mediaPlayer.prepare();
							mediaPlayer.start();
						}
						catch(Exception ex) {
							ex.printStackTrace();	
						}					
					}
					mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(VoiceRecordFragment3.this));
				}
				else if(state == 3)
				{
					// Stopping returns to the recorded state and shows the full clip length again.
					state = 2;
					playButton.setImageResource(R.drawable.seldenia_play_icon);
					timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));
					if(timer != null)
						timer.cancel();					
					pausePlayback();
					try {
						if(mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}						
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				else if(state == 4)
				{
					// Resumes the existing player rather than rebuilding it, with a ticker that
					// accounts for time already played.
					state = 3;
					playButton.setImageResource(R.drawable.seldenia_stop_icon);
					final long startTime = System.currentTimeMillis();
					timer = new Timer();					
					playTask = new ResumeProgressTask(VoiceRecordFragment3.this, startTime);
					timer.schedule(playTask, 0, 1000);
					if(mediaPlayer != null) mediaPlayer.start();
				}
			}
		});
		// set on click while button done
		doneButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Clips shorter than two seconds are not sent; a toast is shown and the state is
				// left unchanged.
				if (elapsedMillis >= 2000) 
				{					
					stopRecorder();
					// The recorder is released before this check; when the target group is not
					// private, the callback is told the clip was cancelled and nothing is written
					// to the database.
					if(!AppState.daoHelper.getGroup(targetId).isPrivate()) {
						SeldeNiaUtils.showCenteredToast(getActivity(), 
								getString(R.string.seldenia_not_member_of_group));
						VoiceRecordFragment3.this.callback.onRecordCancelled();
						return ;
					}
					// File size in bytes; position keeps it in thousands, so 24,500 bytes gives
					// 24.
					int size = (int)(new File(filePath).length());		
					currentRecord = new MediaItem();
					currentRecord.position = size / 1000;
					currentRecord.height = 0;
					currentRecord.path = filePath;
					String title = "";
					// The title is the last path segment, so ".../audio/123.aac" gives "123.aac".
					if(filePath != null) {
						String[] parts = filePath.split("/");
						if(parts != null && parts.length > 0)
							title = parts[parts.length - 1];
					}
					currentRecord.title = title;					
					recordId = AppState.dbHelper.insertAttachment(currentRecord);
					Date date = new Date();
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					String chatLabel = format.format(date);
					currentMessage = new IMMessage(AppState.myUserId, 
							targetId, SeldeNiaUtils.formatMinutesSeconds(elapsedMillis), 
					  		 chatLabel, 7, 
					  		 3);
					// The incremented AppState.lastSyncTime becomes the key for the upload
					// registry and the message cache below.
					currentMessage.chatType = ++AppState.lastSyncTime;
					currentMessage.duration = 1;
					currentMessage.setSendState(1);
					currentMessage.readState = recordId;
					currentMessage.thumbnail = filePath;
					currentMessage.width = AppState.myUserId;
					currentMessage.title = DateUtils.formatTime(date);
					// Whole seconds, truncated: 7,800 ms gives 7.
					currentMessage.progress = elapsedMillis/1000;
					currentMessage.expireTime = date.getTime();
					// The insert's return value becomes the message id and is copied into the
					// attachment, which is then updated to link it.
					int size1 = AppState.dbHelper.insertMessage(currentMessage);
					currentMessage.msgId = size1;					
					currentRecord.size = size1;
					AppState.dbHelper.updateAttachmentMsg(currentRecord);
					// From HONEYCOMB on, the upload runs on the shared thread pool; older
					// platforms use plain execute.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						FileUploadTask process = new FileUploadTask(currentMessage.chatType,
								filePath, targetId, currentRecord);
						process.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(currentMessage.chatType, process);	
					} else {
						FileUploadTask process = new FileUploadTask(currentMessage.chatType,
								filePath, targetId, currentRecord);
						process.execute();
						DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(currentMessage.chatType, process);
					}
					try
					{
						// When the cache already holds text under this key, the file is sent to
						// the group with that text and the group name; otherwise the message is
						// cached under the key. Failures are logged, so the cleanup below still
						// runs.
						if(MessageCache.MessageCacheHolder.getInstance().hasMessageText(currentMessage.chatType)) {
							String msgText = MessageCache.MessageCacheHolder.getInstance().getMessageText(currentMessage.chatType);						
							ContactGroup groupInfo = GroupInfoCache.GroupInfoCacheHolder.getInstance().getGroupInfo(currentMessage.toId);
							AppState.callManager.sendGroupFile(currentMessage, currentRecord.title, 
									currentRecord.position, msgText,
									2, 
									groupInfo.getName());
						}
						else {
							MessageCache.MessageCacheHolder.getInstance().putMessage(currentMessage.chatType, currentMessage);
						}						
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					
					// Frees the recorder, player and timer, notifies the callback, and returns the
					// screen to idle.
					releaseMedia();
					if(currentMessage != null)
						callback.onMessageSent(currentMessage);
					reset();
				}
				else 
				{
					Toast.makeText(getActivity(), getString(R.string.seldenia_audio_too_short), Toast.LENGTH_SHORT).show();
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				confirmCancel();
			}
		});	
		
		// Each new view starts in the idle state.
		reset();
		return currentView;
	}
	public final boolean isRecording() {
		return state == 1;
	}	
	
	/**
	 * Only drops the recorder reference without releasing it, so callers release it first.
	 */
	final void reset() {
		doneButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		recordButton.setImageResource(R.drawable.seldenia_record);
		playButton.setImageResource(R.drawable.seldenia_ic_recording);
	    timeText.setText("00:00");		
		state = 0;		
		elapsedMillis = 0;
		recorder = null;
		currentMessage = null;
		filePath = null;
	}
	
	/**
	 * Names the file after the current milliseconds with an .aac ending in the cache "audio"
	 * folder. A recorder is configured only when none exists; from GINGERBREAD_MR1 on it writes
	 * MPEG-4 with AAC, and on older platforms 3GP with AMR-NB under the same name.
	 */
	private void startRecording() {
		state = 1;
		playButton.setImageResource(R.drawable.seldenia_ic_recording);
		recordButton.setImageResource(R.drawable.seldenia_stop_record);
		fileName = System.currentTimeMillis() + ".aac";
		File folder = SeldeNiaUtils.getCacheSubDir(getActivity(), "audio");		
		outputFile = new File(folder, fileName);
		filePath = outputFile.getPath();
		String path = filePath;
		if (recorder == null)
		{
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) 
			{
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			} 
			else 
			{
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			
		}
		recorder.setOutputFile(path);		
		// A prepare or start failure is logged and returns the screen to idle without starting
		// the timer or the started callback.
		try 
		{
			recorder.prepare();
			recorder.start();
		}
		catch (IllegalStateException ise) 
		{
			ise.printStackTrace();
			abortRecording();
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			abortRecording();
			return;
		}
		callback.onRecordStarted();
		// Each tick stores the elapsed time and shows it. When the text reads "00:30" while still
		// recording, a toast is shown and recording is stopped through toggleRecording.
		final long startTime = System.currentTimeMillis();
		timer = new Timer();
		recordTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {              
						int timeElapsed = (int)(System.currentTimeMillis() - startTime);
						elapsedMillis = timeElapsed;
						timeText.setText(SeldeNiaUtils.formatMinutesSeconds(timeElapsed));	
						if(timeText.getText().equals("00:30") && (state == 1))
						{
							Toast.makeText(getActivity(), getString(R.string.seldenia_overtime_record), Toast.LENGTH_LONG).show();
							toggleRecording();
						}
					}
				});
			}
		};
		timer.schedule(recordTask, 0, 1000);
	}
	/**
	 * Releases the half-started recorder; reset then nulls the reference.
	 */
	private void abortRecording()
	{
		recorder.release();
		reset();
	}
	/**
	 * stop can throw when nothing was captured, so it is caught and release still runs in finally.
	 * Nulling the recorder makes a second call do nothing.
	 */
	final void stopRecorder()
	{
		if(recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				recorder.release();
				recorder = null;
			}
		}
	}
	/**
	 * Frees whatever exists of recorder, player and timer; each is nulled, so repeated calls are
	 * harmless.
	 */
	final void releaseMedia() 
	{
		if (recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				recorder.release();
				recorder = null;
			}
		}
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;			
		}		
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	/**
	 * Idle starts recording and recording stops it. Any other state asks to discard the clip, and
	 * on yes records a new one at once.
	 */
	public final void toggleRecording() 
	{
		if(state == 0) 
		{
			startRecording();
		} 
		else if(state == 1)
		{
			// The state changes before the timer is cancelled, so a tick already posted to the
			// handler fails its state check and cannot stop recording a second time.
			state = 2;
			if(timer != null) {
				timer.cancel();
				timer.purge();
			}
			stopRecorder();
			doneButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			recordButton.setImageResource(R.drawable.seldenia_record);
			playButton.setImageResource(R.drawable.seldenia_play_icon);
		}
		else {
			ConfirmDialog dlg = new ConfirmDialog(getActivity());
			dlg.setMessage(getString(R.string.seldenia_cancel_voice));									
			dlg.setNegativeButton(getString(R.string.seldenia_no), null);
			dlg.setPositiveButton(getString(R.string.seldenia_yes), new ConfirmDialog.ButtonCallback() {
				
				@Override
				public final void onClick() {
					recordButton.setImageResource(R.drawable.seldenia_record);				
					playButton.setImageResource(R.drawable.seldenia_ic_recording);
				    timeText.setText("00:00");
					cancelButton.setVisibility(View.GONE);
					doneButton.setVisibility(View.GONE);
					// Only a sent clip has database rows, so they are deleted only when a message
					// exists.
					if(currentMessage != null) {
						AppState.dbHelper.deleteAttachment(recordId);
						AppState.dbHelper.deleteMessage(currentMessage.msgId);
						Packet pkt = new Packet(ServiceType.SEND_FILE_CANCEL);
						pkt.putValue("to", targetId);
						pkt.putValue("id", currentMessage.chatType);
					}
					
					try {
						// Any failure while deleting the file or freeing media is logged, so the
						// callback and the new recording still happen.
						if(filePath != null) 
							new File(filePath).delete();
						releaseMedia();
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					callback.onRecordCancelled();
					startRecording();
				}
			});
			dlg.show();
									
		}
	}
	/**
	 * Same discard as in toggleRecording, but it ends in the idle state instead of starting a new
	 * recording.
	 */
	public final void confirmCancel() 
	{
		ConfirmDialog dlg = new ConfirmDialog(getActivity());
		dlg.setMessage(getString(R.string.seldenia_cancel_voice));									
		dlg.setNegativeButton(getString(R.string.seldenia_no), null);
		dlg.setPositiveButton(getString(R.string.seldenia_yes), new ConfirmDialog.ButtonCallback() {
			
			@Override
			public final void onClick() {
				recordButton.setImageResource(R.drawable.seldenia_record);				
				playButton.setImageResource(R.drawable.seldenia_ic_recording);
			    timeText.setText("00:00");
				cancelButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.GONE);
				if(currentMessage != null) {
					AppState.dbHelper.deleteAttachment(recordId);
					AppState.dbHelper.deleteMessage(currentMessage.msgId);
					Packet pkt = new Packet(ServiceType.SEND_FILE_CANCEL);
					pkt.putValue("to", targetId);
					pkt.putValue("id", currentMessage.chatType);
				}
				
				try {
					if(filePath != null)
						new File(filePath).delete();
					releaseMedia();
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}		
				callback.onRecordCancelled();
				reset();
			}
		});
		dlg.show();						
	}
	/**
	 * Static, acting on the shared player; it pauses only while that player is actually playing.
	 */
	public static void pausePlayback() {
		if(mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
	}
}
