/*
 * List row for a sent voice message, with delivery status, upload progress and playback. The
 * constructor inflates a TYPE_AUTO-specific layout and hides the upload views; bind sets the
 * status icon from message.duration, polls UnreadCountCache keyed by message.chatType for upload
 * progress, and mirrors the received row's VoicePlayer handling. A tap on the upload ring cancels
 * the registered upload task and broadcasts a local delete. Polling uses a Timer whose ticks are
 * posted through a Handler, so view updates run on that Handler's thread.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.FileUploadTask;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.DownloadTaskRegistry;
import com.seldenia.cache.UnreadCountCache;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.ColorPalette;
import com.seldenia.util.VoicePlayer;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Timer;
import java.util.TimerTask;

public final class AudioSentRow extends MessageRow {
	Context context;
	Timer playbackTimer;
	/**
	 * Replaced on every bind that finds a count, and cancelled when the count reaches 100 or a
	 * bind finds none.
	 */
	Timer progressTimer = new Timer();
	/**
	 * Created at construction, so it posts to the looper of the thread that builds the row.
	 */
	Handler handler = new Handler();

	private View contentView;
	private TextView timeView;
	private TextView nameView;
	TextView audioTimeView;
	private ImageView broadcastView;
	private ImageView statusView;
	ImageView playButton;
	ProgressBar playProgress;
	View uploadView;
	View resendView;
	DonutProgress uploadProgress;

	@SuppressLint("InflateParams")
	public AudioSentRow(Context context, LayoutInflater inflater) {
		this.context = context;
		if (ServerConfig.TYPE_AUTO == 0) {
			rowView = inflater.inflate(R.layout.seldenia_row_audio_sent, null);
		} else if (ServerConfig.TYPE_AUTO == 1) {
			rowView = inflater.inflate(R.layout.emma_row_audio_sent, null);
			broadcastView = (ImageView) rowView.findViewById(R.id.imv_broadcast);
		}
		contentView = rowView.findViewById(R.id.v_content);
		nameView = (TextView) rowView.findViewById(R.id.tv_name);
		timeView = (TextView) rowView.findViewById(R.id.tv_time);
		audioTimeView = (TextView) rowView.findViewById(R.id.tv_time_audio);
		playButton = (ImageView) rowView.findViewById(R.id.im_play);
		playProgress = (ProgressBar) rowView.findViewById(R.id.progressbar);

		statusView = (ImageView) rowView.findViewById(R.id.im_status_sent);
		resendView = rowView.findViewById(R.id.btn_resend);

		uploadView = rowView.findViewById(R.id.v_pr_upload);
		uploadProgress = (DonutProgress) rowView.findViewById(R.id.pr_upload);
		uploadProgress.setVisibility(View.GONE);
		uploadView.setVisibility(View.GONE);

		rowView.setTag(this);
	}

	@Override
	public void bind(final IMMessage message) {
		timeView.setText(message.title);

		// In TYPE_AUTO 1 the sender is always the current user, and priorityLevel above 0 shows
		// the broadcast icon.
		if (ServerConfig.TYPE_AUTO == 1) {
			AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
			if(contact != null) {
				nameView.setText(contact.getName());
			}
			nameView.setTextColor(ColorPalette.instance.getColor(AppState.myUserId));

			if(message.priorityLevel > 0) {
				broadcastView.setVisibility(View.VISIBLE);
			}else {
				broadcastView.setVisibility(View.GONE);	
			}
		}

		// Reset first so a row bound earlier with another status does not keep a resend button or
		// a hidden icon.
		resendView.setVisibility(View.GONE);
		statusView.setVisibility(View.VISIBLE);
		// Values other than the six cases keep the previous image with the icon visible.
		switch (message.duration) {
			case -3: {
				statusView.setImageResource(R.drawable.seldenia_message_error);
				resendView.setVisibility(View.VISIBLE);
			}
			break;
			case 1: {
				statusView.setImageResource(R.drawable.seldenia_message_sending);
			}
			break;
			case 2: {
				// For msgStatus 4 or 2 the sent image is still set but the icon is hidden.
				if(message.msgStatus == 4
						|| message.msgStatus == 2){
					statusView.setVisibility(View.GONE);
				}
				statusView.setImageResource(R.drawable.seldenia_message_sent);
			}
			break;
			case 3: {
				statusView.setImageResource(R.drawable.seldenia_message_delivered);
			}
			break;
			case -1: {
				statusView.setImageResource(R.drawable.seldenia_message_block);
			}
			break;
			case -2: {
				statusView.setVisibility(View.GONE);
			}
			break;
		}

		if (UnreadCountCache.UnreadCountCacheHolder.getInstance().hasCount(message.chatType)) {
			// Each tick re-reads the count because it can change between ticks; at 100 it removes
			// the entry, hides the ring and stops its own timer.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (UnreadCountCache.UnreadCountCacheHolder.getInstance().hasCount(message.chatType)) {
								uploadProgress.setVisibility(View.VISIBLE);
								uploadView.setVisibility(View.VISIBLE);
								int progress = UnreadCountCache.UnreadCountCacheHolder.getInstance().getCount(message.chatType);
								new StringBuilder().append("Running progress: messageId=").
										append(message.chatType).append(" progress=").append(progress).append("%");
								uploadProgress.setProgress(progress);
								if (progress == 100) {
									UnreadCountCache.UnreadCountCacheHolder.getInstance().removeCount(message.chatType);
									uploadProgress.setVisibility(View.GONE);
									uploadView.setVisibility(View.GONE);

									if (progressTimer != null){
										progressTimer.cancel();
										progressTimer.purge();
									}
								}
							} else {
								uploadProgress.setVisibility(View.GONE);
								uploadView.setVisibility(View.GONE);
							}

						}
					});
				}
			};
			// A cancelled java.util.Timer rejects new tasks, so the previous timer is stopped and
			// a fresh one scheduled: first tick at once, then every 100 ms.
			if (progressTimer != null) {
				progressTimer.cancel();
				progressTimer.purge();
			}
			progressTimer = new Timer();
			progressTimer.schedule(task, 0, 100);
		} else {
			// Cancelling an already cancelled Timer has no effect; this stops polling left over
			// from an earlier bind.
			progressTimer.cancel();
			uploadProgress.setVisibility(View.GONE);
			uploadView.setVisibility(View.GONE);
		}

		if (message.starred) {
			VoicePlayer.playIcon = playButton;
			VoicePlayer.durationText = audioTimeView;
			VoicePlayer.progressBar = playProgress;
			// Unlike the received row, the stop icon is shown regardless of VoicePlayer.isPlaying.
			VoicePlayer.playIcon.setImageResource(R.drawable.seldenia_ic_stop_black);
			VoicePlayer.progressBar.setProgress((int) (100 * VoicePlayer.playProgress));
			// Same remaining-time formula as the received row: playProgress 0.5 with progress 10
			// gives 5000.
			int timeLeft = (int) ((1.0F - VoicePlayer.playProgress) * message.progress * 1000.0);
			VoicePlayer.durationText.setText(SeldeNiaUtils.formatMinutesSeconds((long) timeLeft));
		} else {
			audioTimeView.setText(message.content);
			playProgress.setProgress(0);
		}

		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!message.starred) {
					if (AppState.mediaPlayer == null) {
						playbackTimer = new Timer();
						VoicePlayer.ensureHandler();
						// Here play runs directly on the tapping thread, after a fresh timer is
						// created and ensureHandler is called.
						VoicePlayer.play(message, audioTimeView, playButton, playProgress, playbackTimer);
					} else {
						SeldeNiaUtils.showCenteredToast(context, context.getString(R.string.seldenia_play_multi_voice_error));
					}
				} else {
					VoicePlayer.resetPlayback(message, audioTimeView, playButton, playProgress, playbackTimer);
				}
			}
		});

		uploadProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Looks up the task by message.chatType and casts it; a null or differently
					// typed entry throws, and any exception is only printed, so no broadcast is
					// sent.
					FileUploadTask task =
							(FileUploadTask) DownloadTaskRegistry.DownloadTaskRegistryHolder.getInstance().getTask(message.chatType);
					task.cancel();
					BroadcastSender.broadcastMessageDeletedLocally(message.chatType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public View getRowView() {
		return rowView;
	}
}
