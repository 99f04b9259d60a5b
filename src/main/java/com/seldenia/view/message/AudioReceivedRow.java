/*
 * List row for a received voice message. The constructor inflates a layout picked by
 * ServerConfig.TYPE_AUTO and caches its views; bind fills time, sender name and playback state,
 * and wires taps. Playback state is shared through static VoicePlayer fields: binding a starred
 * message points VoicePlayer at this row's views, and tapping switches between VoicePlayer.play
 * and VoicePlayer.resetPlayback depending on starred.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.ColorPalette;
import com.seldenia.util.VoicePlayer;

import java.util.Timer;

public final class AudioReceivedRow extends MessageRow {
	Context context;
	/**
	 * Created by each play tap and handed to VoicePlayer; the same instance is passed to
	 * resetPlayback when the row is tapped again.
	 */
	Timer playbackTimer;

	private View contentView;
	private TextView timeView;
	private TextView nameView;
	TextView audioTimeView;
	private ImageView broadcastView;
	ImageView playButton;
	ProgressBar playProgress;

	@SuppressLint("InflateParams")
	public AudioReceivedRow(Context context, LayoutInflater inflater) {
		this.context = context;
		if (ServerConfig.TYPE_AUTO == 0) {
			rowView = inflater.inflate(R.layout.seldenia_row_audio_to, null);
		} else if (ServerConfig.TYPE_AUTO == 1) {
			rowView = inflater.inflate(R.layout.emma_row_audio_to, null);
			broadcastView = (ImageView) rowView.findViewById(R.id.imv_broadcast);
		}
		contentView = rowView.findViewById(R.id.v_content);
		timeView = (TextView) rowView.findViewById(R.id.tv_time);
		nameView = (TextView) rowView.findViewById(R.id.tv_name);

		audioTimeView = (TextView) rowView.findViewById(R.id.tv_time_audio);
		playButton = (ImageView) rowView.findViewById(R.id.im_play);
		playProgress = (ProgressBar) rowView.findViewById(R.id.progressbar);

		// Lets whoever holds the inflated view get this row back from its tag.
		rowView.setTag(this);
	}

	@Override
	public void bind(final IMMessage message) {
		timeView.setText(message.title);

		if (ServerConfig.TYPE_AUTO == 0) {
			// TYPE_AUTO 0 sets the name only when msgStatus is 2 or 3, using message.width as the
			// sender id. Otherwise nameView is cleared.
			nameView.setText("");
			if (message.msgStatus == 3
					|| message.msgStatus == 2) {
				int senderId = message.width;
				AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);
				if (contact != null) {
					nameView.setText(contact.getName());
				}
			}
		} else if (ServerConfig.TYPE_AUTO == 1) {
			// Defaults to fromId; msgStatus 2 or 3 switches to width, and the name is colored by
			// that id.
			int senderId = message.fromId;

			if (message.msgStatus == 3
					|| message.msgStatus == 2) {
				senderId = message.width;
			}
			AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);
			if (contact != null) {
				nameView.setText(contact.getName());
				nameView.setTextColor(ColorPalette.instance.getColor(senderId));
			}
		}

		if (message.starred) {
			// Redirects VoicePlayer's live updates to this row's views, so progress lands on
			// whichever row last bound the starred message.
			VoicePlayer.playIcon = playButton;
			VoicePlayer.durationText = audioTimeView;
			VoicePlayer.progressBar = playProgress;
			if (!VoicePlayer.isPlaying) {
				playButton.setImageResource(R.drawable.seldenia_ic_loading);
			} else {
				playButton.setImageResource(R.drawable.seldenia_ic_stop_black);
			}
			playProgress.setProgress((int) (100 * VoicePlayer.playProgress));
			// e.g. playProgress 0.25 and message.progress 8 give 0.75 × 8 × 1000 = 6000, which
			// formatMinutesSeconds then renders.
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
					// Playback starts only while AppState.mediaPlayer is null; otherwise a toast
					// reports the error.
					if (AppState.mediaPlayer == null){
						VoicePlayer.ensureHandler();
						// play runs on a new worker thread after ensureHandler is called on the
						// tapping thread; the timer field is assigned inside that thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								playbackTimer = new Timer();
								VoicePlayer.play(message, audioTimeView, playButton, playProgress, playbackTimer);
							}
						}).start();
					} else {
						SeldeNiaUtils.showCenteredToast(context, context.getString(R.string.seldenia_play_multi_voice_error));
					}
				} else {
					VoicePlayer.resetPlayback(message, audioTimeView, playButton, playProgress, playbackTimer);
				}
			}
		});

	}

	@Override
	public View getRowView() {
		return rowView;
	}
}
