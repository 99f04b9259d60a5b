/*
 * Plays one audio Uri at a time through a single held MediaPlayer. play releases any previous
 * player, then sets the source, prepares synchronously and starts; failures show an error toast.
 * release frees the player and clears the field, so a second call does nothing.
 */
package com.zalbetia.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.imchat.R;

import java.io.IOException;

public class MediaPlayerHelper {
	private MediaPlayer mediaPlayer;

	public MediaPlayerHelper() {
	}

	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void play(final Context context, Uri voiceMessageUri) {
		release();
		mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setDataSource(context, voiceMessageUri);
		} catch (IllegalArgumentException e) {
			Toast.makeText(context, context.getString(R.string.error),
					Toast.LENGTH_LONG).show();
		} catch (SecurityException e) {
			Toast.makeText(context, context.getString(R.string.error),
					Toast.LENGTH_LONG).show();
		} catch (IllegalStateException e) {
			Toast.makeText(context, context.getString(R.string.error),
					Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			// An IOException from setDataSource is only printed, and execution still goes on to
			// prepare.
			e.printStackTrace();
		}

		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			Toast.makeText(context, context.getString(R.string.error),
					Toast.LENGTH_LONG).show();
			return;
		} catch (IOException e) {
			Toast.makeText(context, context.getString(R.string.error),
					Toast.LENGTH_LONG).show();
			return;
		}

		mediaPlayer.start();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {

				// Completion only stops playback; the player stays held until the next play or
				// release.
				mediaPlayer.stop();

			}
		});

	}
}
