/*
 * Records a voice clip for a broadcast group and lets the user play it back. On done it stores the
 * clip as an attachment and a message, starts its upload and hands the message to the callback. A
 * single int state drives the buttons: toggleRecording moves 0 to 1 to 2, the play button moves
 * between 2, 3 and 4, and reset returns to 0. One Timer field serves both the recording clock and
 * the playback tick tasks, whose view updates are posted through handler. Playback uses the player
 * held in AppState.mediaPlayer, which is released before each new play and cleared by
 * PlaybackCompletionListener when the clip ends.
 */
package com.seldenia.voice;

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
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.cache.MessageCache;
import com.seldenia.database.model.AzContact;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * class VoiceRecordFragment: class tạo ghi âm
 */
@SuppressWarnings("ConstantConditions") public class VoiceRecordFragment extends Fragment {
	// State 0: new clip, 1: recording, 2: recorded, 3: playing, 4: paused
	public int state;

	@SuppressWarnings("unused") private ImageButton doneButton;
	@SuppressWarnings("unused") private ImageButton cancelButton;
	private ImageView recordButton;
	public ImageView playButton;
	public TextView timeText;

	/**
	 * Clip length in milliseconds, written by the recording tick and later read as the playback
	 * length; reset sets it back to 0.
	 */
	public int elapsedMillis = 0;
	/**
	 * Replaced with a new Timer on each recording or playback start, so cancelling it stops
	 * whichever clock is running.
	 */
	public Timer timer;
	private TimerTask playTimerTask;
	private TimerTask recordTimerTask;
	private String fileName;
	private File file;
	private MediaRecorder recorder;
	// Milliseconds played so far, used by the playback timer tasks
	int playOffset;

	Handler handler = new Handler();

	String filePath;
	/**
	 * Static, so the last built message and audio item are shared by every instance; reset clears
	 * currentMessage but not currentAudio.
	 */
	static IMMessage currentMessage;
	static MediaItem currentAudio;

	/**
	 * Filled by the constructor from the target's broadcast contacts; its size sets how many sync
	 * numbers a sent message reserves.
	 */
	List<AzContact> members = new ArrayList<AzContact>();
	int targetId;
	VoiceRecordFragment2.RecordCallback callback;
	/**
	 * Database id of the attachment row inserted for the current clip, used by discardRecording to
	 * delete it.
	 */
	int audioId;

	public VoiceRecordFragment(int targetId, VoiceRecordFragment2.RecordCallback callback) {
		state = 0;
		this.targetId = targetId;
		this.callback = callback;
		members = AppState.daoHelper.getBroadcastContacts(targetId);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
		VoicePlayer.resetVoiceState();
		VoicePlayer.resetCurrentVoice();
	}

	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.seldenia_fragment_send_voice, null);
		recordButton = (ImageView) layout.findViewById(R.id.im_control);
		playButton = (ImageView) layout.findViewById(R.id.im_play);
		doneButton = (ImageButton) layout.findViewById(R.id.btn_done);
		cancelButton = (ImageButton) layout.findViewById(R.id.btn_cancel);
		timeText = (TextView) layout.findViewById(R.id.tv_time);

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				toggleRecording();
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Playback needs a recorded clip (state 2) of at least one second; otherwise,
				// outside states 3 and 4, the tap does nothing.
				if (state == 2 && elapsedMillis >= 1000) {
					// User wants to play the clip
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}

					playButton.setImageResource(R.drawable.seldenia_play_icon);
					timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));

					// Only one shared player may exist, so any earlier one is stopped and
					// released; a failure is logged and the play goes on.
					try {
						if (AppState.mediaPlayer != null) {
							AppState.mediaPlayer.stop();
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					state = 3;
					playButton.setImageResource(R.drawable.seldenia_stop_icon);
					final long startTime = System.currentTimeMillis();
					timer = new Timer();
					playTimerTask = new PlaybackTickTask(VoiceRecordFragment.this, startTime);
					// The first tick runs at once, then one runs every 1000 ms.
					timer.schedule(playTimerTask, 0, 1000);

					// Play clip
					String path = filePath;
					// The player is normally null after the release above. prepare is synchronous,
					// and if the data source or prepare fails, the error is logged and the
					// completion listener is still set on that player.
					if (AppState.mediaPlayer == null) {
						AppState.mediaPlayer = new MediaPlayer();
						try {
							AppState.mediaPlayer.setDataSource(path);
							AppState.mediaPlayer.prepare();
							AppState.mediaPlayer.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					AppState.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(VoiceRecordFragment.this));
				} else if (state == 3) {
					// User tapped while playing, so stop playback and reset
					state = 2;
					playButton.setImageResource(R.drawable.seldenia_play_icon);
					timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));

					// pausePlayback acts only while the player is playing; the stop and release
					// that follow clear the shared player either way.
					if (timer != null) timer.cancel();
					pausePlayback();
					try {
						if (AppState.mediaPlayer != null) {
							AppState.mediaPlayer.stop();
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (state == 4) {
					// User is paused while playing, start playing again
					state = 3;
					playButton.setImageResource(R.drawable.seldenia_stop_icon);
					final long startTime = System.currentTimeMillis();
					timer = new Timer();
					// Resumes with the countdown task, which subtracts the playOffset left by the
					// earlier ticks from the clip length.
					playTimerTask = new PlaybackCountdownTask(VoiceRecordFragment.this, startTime);
					timer.schedule(playTimerTask, 0, 1000);
					if (AppState.mediaPlayer != null) AppState.mediaPlayer.start();
				}
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Clips under two seconds are refused with a toast and kept in state 2, so the
				// user can still play or cancel them.
				if (elapsedMillis >= 2000) {
					stopRecorder();

					// Recheck group status
					ContactGroup group = AppState.daoHelper.getBroadcast(targetId);
					// When the group is not private, the recording is dropped through
					// onRecordCancelled before anything is stored.
					if (!group.isPrivate()) {
						// Not a member of the group, show alert and cancel the recording
						SeldeNiaUtils.showCenteredToast(
							getActivity(), getString(R.string.seldenia_not_member_of_group));
						callback.onRecordCancelled();
						return;
					}

					// Save the audio file info
					File file = new File(filePath);
					// The size in bytes is cast to int and divided by 1000 to give position, e.g.
					// 48500 bytes gives 48.
					int recordSize = (int) file.length();

					currentAudio = new MediaItem();
					currentAudio.position = recordSize / 1000;
					currentAudio.height = 0;
					currentAudio.path = filePath;
					// The title is the last segment after '/', e.g. a path ending in
					// /audio/123.aac gives 123.aac; it stays empty if filePath is null.
					String fileName = "";
					if (filePath != null) {
						String[] paths = filePath.split("/");
						if (paths != null && paths.length > 0) {
							fileName = paths[paths.length - 1];
						}
					}
					currentAudio.title = fileName;

					// The attachment row is inserted first so its id can go into the message's
					// readState; the link back is stored once the message id is known.
					audioId = AppState.dbHelper.insertAttachment(currentAudio);

					// Create Message
					Date currentDate = new Date();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					String currentDateAndTime = simpleDateFormat.format(currentDate);
					currentMessage = new IMMessage(
						AppState.myUserId, targetId, SeldeNiaUtils.formatMinutesSeconds(elapsedMillis),
						currentDateAndTime, 7, 4);
					// chatType takes the next sync number, and one more is reserved per member:
					// with lastSyncTime 100 and three members, chatType is 101 and lastSyncTime
					// ends at 104. chatType then keys the upload registry and the message cache.
					currentMessage.chatType = ++AppState.lastSyncTime;
					AppState.lastSyncTime += members.size();
					currentMessage.duration = 1;
					currentMessage.setSendState(1);
					currentMessage.readState = audioId;
					currentMessage.thumbnail = filePath;
					currentMessage.width = AppState.myUserId;
					currentMessage.title = DateUtils.formatTime(currentDate);
					// Integer division runs before the cast, so 12750 ms gives 12.0.
					currentMessage.progress = (float) (elapsedMillis / 1000);
					currentMessage.priorityLevel = targetId;
					int currentMessageId = AppState.dbHelper.insertMessage(currentMessage);
					currentMessage.msgId = currentMessageId;
					// The message id is stored in the attachment's size field and written back
					// with updateAttachmentMsg.
					currentAudio.size = currentMessageId;
					AppState.dbHelper.updateAttachmentMsg(currentAudio);

					// upload media file to server
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						FileUploadTask task = new FileUploadTask(
							currentMessage.chatType, filePath, targetId, currentAudio);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// upload
						DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(currentMessage.chatType, task);
					} else {
						FileUploadTask task = new FileUploadTask(
							currentMessage.chatType, filePath, targetId, currentAudio);
						task.execute();
						DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(currentMessage.chatType, task);
					}

					// Send the message if the cache already holds text for it, else cache the message
					try {
						// If text is already cached under chatType, the file is sent now with that
						// text and the group's name; otherwise the message waits in the cache
						// under that key. Any exception is only logged.
						if (MessageCache.MessageCacheHolder.getInstance().hasMessageText(currentMessage.chatType)) {
							String message = MessageCache.MessageCacheHolder.getInstance().getMessageText(currentMessage.chatType);
							ContactGroup group2 = GroupInfoCache.GroupInfoCacheHolder.getInstance().getGroupInfo(currentMessage.toId);
							AppState.callManager.sendBroadcastFile(
								currentMessage, currentAudio.title, currentAudio.position, message, 2, group2.getName());
						} else
							MessageCache.MessageCacheHolder.getInstance().putMessage(currentMessage.chatType, currentMessage);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Release recorder, MediaPlayer and timer
					releaseMedia();

					// The callback must run before reset, which sets currentMessage to null.
					if (currentMessage != null) {
						callback.onMessageSent(currentMessage);
					}

					// Reset Fragment
					reset();
				} else {
					Toast.makeText(getActivity(), getString(R.string.seldenia_audio_too_short), Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				confirmCancel();
			}
		});

		// Start with the record fragment
		reset();
		return layout;
	}

	public final boolean isRecording() {
		return state == 1;
	}

	/**
	 * Returns the views and fields to state 0 with done and cancel hidden. It drops the recorder
	 * reference without releasing it, so callers release the recorder first.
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
	 * method startRecording: khởi tạo ghi âm: gọi hàm xử lý ghi âm của Media Recorder và set timer đếm thời gian cho ghi âm
	 */
	private void startRecording() {
		state = 1;
		playButton.setImageResource(R.drawable.seldenia_ic_recording);
		recordButton.setImageResource(R.drawable.seldenia_stop_record);
		// The file is named from the current time in milliseconds plus .aac, inside the audio
		// cache subfolder.
		fileName = System.currentTimeMillis() + ".aac";
		file = new File(SeldeNiaUtils.getCacheSubDir(getActivity(), "audio"), fileName);
		filePath = file.getPath();

		// Record
		String recordingFilePath = filePath;
		// A recorder is built only when none is held: from API 10 it writes MPEG-4 with AAC,
		// earlier 3GPP with AMR-NB. The output file is set on every start.
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			} else {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
		}
		recorder.setOutputFile(recordingFilePath);

		// A failure here is logged and returns to state 0 without the callback or the timer.
		try {
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			abortRecording();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			abortRecording();
			return;
		}

		// notify voice recorder start
		callback.onRecordStarted();

		final long startTime = System.currentTimeMillis();
		timer = new Timer();
		// Every second the elapsed time is stored and shown. When the label reads 00:30 while
		// still recording, a toast is shown and toggleRecording stops the clip, capping it near 30
		// seconds.
		recordTimerTask = new TimerTask() {
			@Override public void run() {
				handler.post(new Runnable() {
					@Override public void run() {
						elapsedMillis = (int) (System.currentTimeMillis() - startTime);
						timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));

						if (timeText.getText().equals("00:30") && state == 1) {
							// Check maximum recording time is 30 seconds
							Toast.makeText(getActivity(), getString(R.string.seldenia_overtime_record), Toast.LENGTH_LONG).show();
							toggleRecording();
						}
					}
				});
			}
		};
		timer.schedule(recordTimerTask, 0, 1000);
	}

	/**
	 * Releases the recorder that failed to start and returns to state 0; reset then drops the
	 * reference.
	 */
	private void abortRecording() {
		recorder.release();
		reset();
	}

	/**
	 * Does nothing when no recorder exists. If stop() throws, the recorder is still released.
	 */
	final void stopRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				recorder.release();
				recorder = null;
			}
		}
	}

	/**
	 * Stops and releases the recorder, the shared player and the timer, setting each to null, so a
	 * second call does nothing further.
	 */
	final void releaseMedia() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				recorder.release();
				recorder = null;
			}
		}
		if (AppState.mediaPlayer != null) {
			if (AppState.mediaPlayer.isPlaying()) {
				AppState.mediaPlayer.stop();
			}
			AppState.mediaPlayer.release();
			AppState.mediaPlayer = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// Drops the current clip: resets the views, removes any stored message, deletes the file and notifies the callback
	private void discardRecording() {
		recordButton.setImageResource(R.drawable.seldenia_record);
		playButton.setImageResource(R.drawable.seldenia_ic_recording);
		timeText.setText("00:00");
		cancelButton.setVisibility(View.GONE);
		doneButton.setVisibility(View.GONE);
		// Stored rows exist only once done has built a message; in that case the attachment and
		// the message are deleted.
		if (currentMessage != null) {
			AppState.dbHelper.deleteAttachment(audioId);
			AppState.dbHelper.deleteMessage(currentMessage.msgId);
			Packet packet = new Packet(ServiceType.SEND_FILE_CANCEL);
			packet.putValue("to", targetId);
			packet.putValue("id", currentMessage.chatType);
		}
		// Deleting the file and releasing media share one try, so a failure is logged and
		// onRecordCancelled still runs.
		try {
			if (filePath != null) {
				new File(filePath).delete();
			}
			releaseMedia();
		} catch (Exception e) {
			e.printStackTrace();
		}
		callback.onRecordCancelled();
	}

	public final void toggleRecording() {
		if (state == 0) {
			// Start recording from scratch
			startRecording();
		} else if (state == 1) {
			// Stop recording
			state = 2;
			// state becomes 2 before the timer is cancelled, so a tick already posted to the
			// handler fails its state == 1 check and cannot toggle again.
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			stopRecorder();
			// Done and cancel appear only once a clip exists.
			doneButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			recordButton.setImageResource(R.drawable.seldenia_record);
			playButton.setImageResource(R.drawable.seldenia_play_icon);
		} else {
			// Ask user if they would like to start over...
			ConfirmDialog dialog = new ConfirmDialog(getActivity());
			// Reached in states 2, 3 and 4; on yes the clip is discarded and a new recording
			// starts right away.
			dialog.setMessage(getString(R.string.seldenia_cancel_voice));
			dialog.setNegativeButton(getString(R.string.seldenia_no), null);

			dialog.setPositiveButton(getString(R.string.seldenia_yes), new ConfirmDialog.ButtonCallback() {
				@Override public void onClick() {
					discardRecording();

					// start recording again
					startRecording();
				}
			});
			dialog.show();
		}
	}

	public final void confirmCancel() {
		ConfirmDialog dialog = new ConfirmDialog(getActivity());
		dialog.setMessage(getString(R.string.seldenia_cancel_voice));
		dialog.setNegativeButton(getString(R.string.seldenia_no), null);

		// On yes the clip is discarded and the fragment returns to state 0 without recording
		// again.
		dialog.setPositiveButton(getString(R.string.seldenia_yes), new ConfirmDialog.ButtonCallback() {
			@Override public void onClick() {
				discardRecording();

				// Reset Fragment
				reset();
			}
		});
		dialog.show();
	}

	/**
	 * Static and acting on the shared AppState player; nothing happens when it is null or not
	 * playing.
	 */
	public static void pausePlayback() {
		if (AppState.mediaPlayer != null && AppState.mediaPlayer.isPlaying()) {
			AppState.mediaPlayer.pause();
		}
	}

}
