/*
 * Streams PCM packets to the music stream: the constructor starts playback at once, and after
 * release every write is silently dropped.
 */
package com.garmelin.ssm.common;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays PCM packets through a streaming AudioTrack. channels and format are AudioFormat values
 * (CHANNEL_OUT_*, ENCODING_PCM_*), as AudioInfo reports them.
 */
public class AudioPlayer {
	private AudioTrack track;

	public AudioPlayer(int rate, int channels, int format) {
		int bufferSize = AudioTrack.getMinBufferSize(rate, channels, format);
		// An error code from getMinBufferSize falls back to rate*2 bytes, e.g. 8000 Hz gives
		// 16000, which is doubled below to 32000.
		if (bufferSize <= 0)
			bufferSize = rate * 2;
		track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, format, bufferSize * 2, AudioTrack.MODE_STREAM);
		track.play();
	}

	public void write(byte[] data) {
		if (track == null || data == null)
			return;
		track.write(data, 0, data.length);
	}

	public void release() {
		if (track == null)
			return;
		track.stop();
		track.release();
		track = null;
	}
}
