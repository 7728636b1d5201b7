/*
 * Plays bundled call-progress tones (busy, outgoing, info and waiting) on the voice-call stream
 * through a single MediaPlayer, and offers a static lookup of the device ringtone. Each play
 * method goes through playTone, which replaces the current player only when a different tone is
 * requested, so calling the same method again while that tone is current does nothing. Busy and
 * outgoing tones loop until stopTone, while info and waiting play once. stopTone clears the
 * remembered tone, so the next request always builds a fresh player.
 */
package com.belrito.android.common.task;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.utils.Log;

import java.io.IOException;

public class CallTonePlayer {

	public static final long BUSY_TIMEOUT = 2 * 1000;

	private static final int BUSY = 0;
	private static final int INFO = 1;
	private static final int OUTGOING = 2;
	private static final int WAITING = 3;

	private MediaPlayer mediaPlayer = null;
	private int lastToneType = -1;

	private Context context;

	public CallTonePlayer(Context context) {
		this.context = context;
	}

	public void playBusyTone() {
		playTone(BUSY, true);
	}

	public void playOutgoingTone() {
		playTone(OUTGOING, true);
	}

	public void playInfoTone() {
		playTone(INFO, false);
	}
	
	public void playWaitingTone() {
		playTone(WAITING, false);
	}

	private void playTone(int toneType, boolean loop) {
		// The check compares against lastToneType, not player state. A one-shot tone that has
		// finished still blocks a replay of the same tone until stopTone runs.
		if (lastToneType != toneType) {
			stopTone();

			mediaPlayer = new MediaPlayer();

			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				mediaPlayer.setVolume(streamVolume, streamVolume);

				lastToneType = toneType;

				setDataSource(toneType);
				mediaPlayer.prepare();
				mediaPlayer.setLooping(loop);
				mediaPlayer.start();
			} catch (Exception ex) {
				Log.e(Log.getTagClient(getClass()), "", ex);
			}
		}
	}

	private void setDataSource(int toneType) throws IOException {
		switch (toneType) {
		case BUSY:
			setDataSourceFromResource(mediaPlayer, R.raw.busy);
			break;
		case INFO:
			setDataSourceFromResource(mediaPlayer, R.raw.specialinfotone);
			break;
		case OUTGOING:
			setDataSourceFromResource(mediaPlayer, R.raw.outgoing);
			break;
		case WAITING:
			setDataSourceFromResource(mediaPlayer, R.raw.waiting);
			break;
		}
	}

	private void setDataSourceFromResource(MediaPlayer player, int res) throws IOException {
		// Raw resources sit inside the package file, so the player is given the descriptor's start
		// offset and length rather than the whole file. The descriptor is closed once the data
		// source has been set.
		AssetFileDescriptor afd = context.getResources().openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	public void stopTone() {
		lastToneType = -1;
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer.reset();
			} catch (Exception ex) {

			}
			mediaPlayer = null;
		}
	}

	/**
	 * Returns the user's default phone ringtone, falling back to the system default ringtone URI.
	 * It returns null when neither URI exists or when the URI text is empty.
	 */
	public static Ringtone getRingToneTypePhone(Context context) {
		Ringtone ringToneType = null;
		Uri ringToneTypeUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);

		if (ringToneTypeUri == null) {
			try {
				ringToneTypeUri = Settings.System.DEFAULT_RINGTONE_URI;
			} catch (Exception e) {

			}
			if (ringToneTypeUri == null)
				return ringToneType;
		}

		String soundPath = ringToneTypeUri.toString();

		if (!TextUtils.isEmpty(soundPath)) {
			Uri sountUri = android.net.Uri.parse(soundPath);
			ringToneType = RingtoneManager.getRingtone(context, sountUri);
		}

		return ringToneType;
	}

}
