/*
 * Records a short voice clip from the microphone into an audio cache file, lets the user play it
 * back with a per-second countdown, and on confirmation builds a voice message and starts its
 * upload. A single int state moves between idle, recording, finished and playing through the
 * record icon, the play button, and the done and cancel buttons; each handler branches on it. One
 * Timer field serves either the recording clock or the playback countdown, and its ticks are
 * posted through handler to update timeText. Playback goes through the shared
 * AppState.mediaPlayer, and the sent message and media item are kept in static fields.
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
import com.seldenia.cache.ChatState;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SendVoiceFragment extends Fragment {
	static final int STATE_IDLE = 0;
	static final int STATE_RECORDING = 1;
	static final int STATE_RECORD_FINISHED = 2;
	static final int STATE_PLAYING = 3;
	static final int STATE_PAUSED = 4;

	/**
	 * Read by every click handler to choose its branch; resetState puts it back to STATE_IDLE.
	 */
	public int state = STATE_IDLE;

	/** View objects */
	private ImageView controlIcon;
	public ImageView playButton;
	private ImageButton doneButton;
	private ImageButton cancelButton;
	public TextView timeText;

	private String fileName;
	private File file;
	String filePath;
	/**
	 * Recording length in milliseconds, rewritten on each recording tick; it gates playback (at
	 * least 1000) and sending (at least 2000) and is the start value of the playback countdown.
	 */
	public int elapsedMillis;

	private MediaRecorder recorder;

	private TimerTask recordTask;
	private TimerTask playTask;
	/**
	 * Shared by the recording clock and the playback countdown; each start replaces it with a new
	 * Timer, so the previous one has to be cancelled first or its task keeps running.
	 */
	public Timer timer;
	Handler handler = new Handler();
	/**
	 * Milliseconds since playback started, as of the last countdown tick; the paused branch
	 * subtracts it so the countdown continues from where it stood.
	 */
	int pausedOffset;

	/**
	 * Static, so the last built message and media item are shared by every instance of this
	 * fragment; resetState clears only currentMessage.
	 */
	static IMMessage currentMessage;
	static MediaItem currentVoiceInfo;
	VoiceRecordFragment2.RecordCallback listener;
	int targetId;

	public SendVoiceFragment(int targetId, VoiceRecordFragment2.RecordCallback listener) {
		this.targetId = targetId;
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		VoicePlayer.resetVoiceState();
		VoicePlayer.resetCurrentVoice();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.seldenia_fragment_send_voice, null);
		/** get view objects */
		controlIcon = (ImageView) v.findViewById(R.id.im_control);
		playButton = (ImageView) v.findViewById(R.id.im_play);
		doneButton = (ImageButton) v.findViewById(R.id.btn_done);
		cancelButton = (ImageButton) v.findViewById(R.id.btn_cancel);
		timeText = (TextView) v.findViewById(R.id.tv_time);

		/** set Listeners */
		controlIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onRecordClicked();
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Play from the finished state needs at least one second of audio; any running
				// timer and any player left in AppState are stopped first so only this clip plays.
				if (state == STATE_RECORD_FINISHED && elapsedMillis >= 1000) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					playButton.setImageResource(R.drawable.seldenia_play_icon);
					timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));
					try {
						if (AppState.mediaPlayer != null) {
							AppState.mediaPlayer.stop();
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					state = STATE_PLAYING;
					playButton.setImageResource(R.drawable.seldenia_stop_icon);
					final long startTime = System.currentTimeMillis();
					timer = new Timer();
					playTask = new TimerTask() {

						@Override
						public void run() {
							handler.post(new Runnable() {

								@Override
								public void run() {
									// Worked example: with elapsedMillis 5000 and a tick 1200 ms
									// after start, pausedOffset is 1200, current is 3800, and
									// rounding up shows 4000, so the display counts down in whole
									// seconds and never goes above the recorded length.
									pausedOffset = (int) (System.currentTimeMillis() - startTime);
									int current = elapsedMillis - pausedOffset;
									if (current < 0) {
										current = 0;
									}
									// round the remaining time up to whole seconds
									int sec = (current / 1000);
									if (current % 1000 != 0) {
										current = (sec + 1) * 1000;
									} else {
										current = sec * 1000;
									}
									if (current >= elapsedMillis) {
										current = elapsedMillis;
									}
									timeText.setText(SeldeNiaUtils.formatMinutesSeconds(current));
								}
							});
						}
					};
					timer.schedule(playTask, 0L, 1000L);
					final String path = filePath;

					// The player is created and started only when none exists; a failure in
					// setDataSource, prepare or start is printed and the completion listener is
					// still attached.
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
					// On natural end the state returns to finished, the countdown stops, the full
					// length is shown again and the shared player is released so the next play
					// builds a new one.
					AppState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer arg0) {
							state = STATE_RECORD_FINISHED;
							timer.cancel();
							playButton.setImageResource(R.drawable.seldenia_play_icon);
							timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					});
				} else if (state == STATE_PLAYING) {
					state = STATE_RECORD_FINISHED;
					playButton.setImageResource(R.drawable.seldenia_play_icon);
					timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));
					if (timer != null) {
						timer.cancel();
					}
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
				} else if (state == STATE_PAUSED) {
					state = STATE_PLAYING;
					playButton.setImageResource(R.drawable.seldenia_stop_icon);
					final long startTime = System.currentTimeMillis();
					timer = new Timer();
					playTask = new TimerTask() {

						@Override
						public void run() {
							handler.post(new Runnable() {

								@Override
								public void run() {
									int current = elapsedMillis - pausedOffset
											- (int) (System.currentTimeMillis() - startTime);
									if (current < 0) {
										current = 0;
									}
									int sec = (current / 1000);
									if (current % 1000 != 0) {
										current = (sec + 1) * 1000;
									} else {
										current = sec * 1000;
									}

									timeText.setText(SeldeNiaUtils.formatMinutesSeconds(current));
								}
							});
						}
					};
					timer.schedule(playTask, 0L, 1000L);
					if (AppState.mediaPlayer != null) {
						AppState.mediaPlayer.start();
					}
				}
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sending needs at least two seconds; shorter clips only show a toast and keep the
				// current state.
				if (elapsedMillis >= 2000) {
					stopRecorder();
					// tinh tong dung lung audio
					File file = new File(filePath);
					// File size in bytes; position stores it divided by 1000, so a 48000-byte file
					// gives 48.
					int length = (int) file.length();
					currentVoiceInfo = new MediaItem();
					currentVoiceInfo.position = length / 1000;
					currentVoiceInfo.height = 0;
					currentVoiceInfo.path = filePath;
					String title = "";
					if (filePath != null) {
						// The title is the last path segment, which is the generated
						// millisecond-timestamp name with the .aac suffix.
						String[] data = filePath.split("/");
						if (data != null && data.length > 0) {
							title = data[data.length - 1];
						}
					}
					currentVoiceInfo.title = title;
					Date now = new Date();
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					String str = df.format(now);
					// The message body is the formatted length and the stamp is the current time
					// as yyyyMMddHHmmss; progress below holds the length in whole seconds, so 5800
					// ms becomes 5.
					currentMessage = new IMMessage(AppState.myUserId, targetId,
							SeldeNiaUtils.formatMinutesSeconds(elapsedMillis), str, 7, 2);
					// Takes the next value from the shared counter; this number keys the upload
					// task registry and the message cache below.
					currentMessage.chatType = ChatState.ChatStateHolder.getInstance().nextId.getAndIncrement();
					currentMessage.duration = 1;
					currentMessage.setSendState(1);
					currentMessage.thumbnail = filePath;
					currentMessage.width = AppState.myUserId;
					currentMessage.title = DateUtils.formatTime(now);
					currentMessage.progress = elapsedMillis / 1000;

					// On API 11 and above the upload runs on the thread pool executor so it can
					// proceed alongside other AsyncTasks; older versions use execute. Both
					// register the task under the same id.
					if (Build.VERSION.SDK_INT >= 11) {
						FileUploadTask task = new FileUploadTask(currentMessage.chatType,
								filePath, targetId, currentVoiceInfo);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(currentMessage.chatType,
								task);
					} else {
						FileUploadTask task = new FileUploadTask(currentMessage.chatType,
								filePath, targetId, currentVoiceInfo);
						task.execute();
						DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().putTask(currentMessage.chatType,
								task);
					}

					try {
						// If the cache already holds text for this id, it is passed as the uuid to
						// sendGroupFile along with the group name looked up by toId; otherwise the
						// message is stored in the cache. Any failure here is printed and does not
						// stop the send flow.
						if (MessageCache.MessageCacheHolder.getInstance().hasMessageText(currentMessage.chatType)) {
							String uuid = MessageCache.MessageCacheHolder.getInstance().getMessageText(currentMessage.chatType);
							ContactGroup groupInfo = GroupInfoCache.GroupInfoCacheHolder.getInstance().getGroupInfo(currentMessage.toId);
							AppState.callManager.sendGroupFile(currentMessage, currentVoiceInfo.title, currentVoiceInfo.position, uuid, 2, groupInfo.getName());
						} else {
							MessageCache.MessageCacheHolder.getInstance().putMessage(currentMessage.chatType, currentMessage);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Releases recorder, player and timer before notifying the listener;
					// resetState runs last because it clears currentMessage.
					releaseAll();
					if (currentMessage != null) {
						listener.onMessageSent(currentMessage);
					}
					resetState();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.seldenia_audio_too_short), Toast.LENGTH_SHORT).show();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onCancelClicked();
			}
		});
		// Runs after the view lookups because it sets visibility and images on those views.
		resetState();
		return v;

	}

	public final boolean isRecording() {
		return this.state == STATE_RECORDING;
	}

	/**
	 * Returns the UI and fields to the idle start; it does not release the recorder, only drops
	 * the reference, so callers release first.
	 */
	final void resetState() {
		doneButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		controlIcon.setImageResource(R.drawable.seldenia_record);
		playButton.setImageResource(R.drawable.seldenia_ic_recording);
		timeText.setText("00:00");
		state = STATE_IDLE;
		elapsedMillis = 0;
		recorder = null;
		currentMessage = null;
		filePath = null;
	}

	private void startRecording() {
		state = STATE_RECORDING;
		playButton.setImageResource(R.drawable.seldenia_ic_recording);
		controlIcon.setImageResource(R.drawable.seldenia_stop_record);
		// Each recording gets a new file named from the current time in the audio cache
		// subdirectory; filePath is what playback, sending and deletion use.
		fileName = System.currentTimeMillis() + ".aac";
		File mFile = SeldeNiaUtils.getCacheSubDir(getActivity(), "audio");
		file = new File(mFile, fileName);
		filePath = file.getPath();
		String folder = filePath;
		// A new recorder is configured only when none is held; after stopRecorder or releaseAll it
		// is null, so each recording normally gets a fresh one. API 10 and above record AAC in an
		// MPEG-4 container, earlier versions AMR narrowband in 3GPP.
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			if (Build.VERSION.SDK_INT >= 10) {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			} else {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
		}
		recorder.setOutputFile(folder);
		// If prepare or start fails, the recorder is released and the fragment goes back to idle.
		try {
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			abortRecording();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			abortRecording();
			return;
		}
		// The listener and the clock start only after the recorder has started successfully.
		listener.onRecordStarted();
		final long startTime = System.currentTimeMillis();
		timer = new Timer();
		recordTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Elapsed time is measured from the wall clock rather than by counting
						// ticks, so a delayed tick does not drift; when the display reaches 00:30
						// while still recording, onRecordClicked stops the recording as if the
						// user had tapped.
						elapsedMillis = (int) (System.currentTimeMillis() - startTime);
						timeText.setText(SeldeNiaUtils.formatMinutesSeconds(elapsedMillis));
						if (timeText.getText().equals("00:30") && state == STATE_RECORDING) {
							Toast.makeText(getActivity(), getString(R.string.seldenia_overtime_record),
									Toast.LENGTH_LONG).show();

							onRecordClicked();
						}
					}
				});
			}
		};
		timer.schedule(recordTask, 0L, 1000L);
	}

	/**
	 * If stop throws, the recorder is still released and set to null.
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
	 * Used when prepare or start fails; resetState then drops the reference and returns to idle.
	 */
	private void abortRecording() {
		recorder.release();
		resetState();
	}

	/**
	 * Tears down everything this fragment may hold: the recorder (stopped, then released), the
	 * shared player, and the timer, leaving all three null. Each part is skipped when already
	 * null, so a repeated call does nothing more.
	 */
	final void releaseAll() {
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

	/**
	 * Record icon toggle: idle starts recording, recording finishes it and shows done and cancel,
	 * and any other state asks to discard the clip and record a new one.
	 */
	public final void onRecordClicked() {
		if (state == STATE_IDLE) {
			startRecording();
		} else if (state == STATE_RECORDING) {
			// State is set before stopping so a tick already posted no longer triggers the
			// 30-second auto stop.
			state = STATE_RECORD_FINISHED;
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			stopRecorder();
			doneButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			controlIcon.setImageResource(R.drawable.seldenia_record);
			playButton.setImageResource(R.drawable.seldenia_play_icon);
		} else {
			// On confirmation the file is deleted, everything is released, the listener hears of
			// the cancel and a new recording starts at once; declining leaves the clip as it is.
			final ConfirmDialog dialog = new ConfirmDialog(getActivity());
			dialog.setMessage(getString(R.string.seldenia_cancel_voice));
			dialog.setNegativeButton(getString(R.string.seldenia_no), null);
			dialog.setPositiveButton(getString(R.string.seldenia_yes), new ConfirmDialog.ButtonCallback() {
				@Override
				public final void onClick() {
					controlIcon.setImageResource(R.drawable.seldenia_record);
					playButton.setImageResource(R.drawable.seldenia_ic_recording);
					timeText.setText("00:00");
					cancelButton.setVisibility(View.GONE);
					doneButton.setVisibility(View.GONE);
					if (currentMessage != null) {
						// the cancel packet is built but not sent
						Packet packet = new Packet(ServiceType.SEND_FILE_CANCEL);
						packet.putValue("to", targetId);
						packet.putValue("id", currentMessage.chatType);
					}
					try {
						if (filePath != null) {
							new File(filePath).delete();
						}
						releaseAll();
					} catch (Exception e) {
						e.printStackTrace();
					}
					listener.onRecordCancelled();
					// Start Record Here
					startRecording();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Same discard as the record icon's confirm branch, but it ends in resetState, so the fragment
	 * returns to idle instead of recording again.
	 */
	public final void onCancelClicked() {
		final ConfirmDialog dialog = new ConfirmDialog(getActivity());
		dialog.setMessage(getString(R.string.seldenia_cancel_voice));
		dialog.setNegativeButton(getString(R.string.seldenia_no), null);
		dialog.setPositiveButton(getString(R.string.seldenia_yes), new ConfirmDialog.ButtonCallback() {
			@Override
			public final void onClick() {
				controlIcon.setImageResource(R.drawable.seldenia_record);
				playButton.setImageResource(R.drawable.seldenia_ic_recording);
				timeText.setText("00:00");
				cancelButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.GONE);
				if (currentMessage != null) {
					// the cancel packet is built but not sent
					Packet packet = new Packet(ServiceType.SEND_FILE_CANCEL);
					packet.putValue("to", targetId);
					packet.putValue("id", currentMessage.chatType);
				}
				try {
					if (filePath != null) {
						new File(filePath).delete();
					}
					releaseAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
				listener.onRecordCancelled();
				resetState();
			}
		});
		dialog.show();
	}

	/**
	 * Static, acting only on the shared player and only while it is playing, so calling it with no
	 * player or a stopped one does nothing.
	 */
	public static void pausePlayback() {
		if (AppState.mediaPlayer != null) {
			if (AppState.mediaPlayer.isPlaying()) {
				AppState.mediaPlayer.pause();
			}
		}
	}
}
