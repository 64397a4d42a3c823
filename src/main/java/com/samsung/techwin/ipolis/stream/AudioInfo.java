/*
 * Wraps a native stAudioInfo frame record and translates its channel and encoding codes into
 * Android AudioFormat constants. The numeric getters return -1 while no record is attached.
 * Package code attaches a record with setAudio, after which getData copies the frame's samples
 * into a buffer this object keeps between calls.
 */
package com.samsung.techwin.ipolis.stream;

import android.media.AudioFormat;

public final class AudioInfo {
  private stAudioInfo audioInfo;
  private static final String TAG = "AudioInfo";
  /**
   * Reused sample buffer; once allocated, its length equals audioSize.
   */
  private byte[] audioData;
  private int audioSize;
  private static final int ENCODING_PCM_8BIT = 0; // 8 bits per sample
  private static final int ENCODING_PCM_16BIT = 1; // 16 bits per sample
  private static final int CHANNEL_OUT_MONO = 1; // Mono
  private static final int CHANNEL_OUT_STEREO = 2; // Stereo

  AudioInfo() {
    this.audioInfo = null;
    this.audioData = null;
    this.audioSize = 0;
  }

  public int getChannels() {
    if (this.audioInfo == null) return -1;
    int ret = this.audioInfo.getChannels();
    // Native channel count mapped to AudioFormat.CHANNEL_OUT_MONO / CHANNEL_OUT_STEREO
    switch (ret) {
      case CHANNEL_OUT_MONO: return AudioFormat.CHANNEL_OUT_MONO;
      case CHANNEL_OUT_STEREO:return AudioFormat.CHANNEL_OUT_STEREO;
    }

    // Any other native count falls back to the default channel mask.
    return AudioFormat.CHANNEL_OUT_DEFAULT;
  }

  public byte[] getData() {
    if (this.audioInfo == null) return null;
    // Reallocates only when the reported size changes: frames of 640, 640, then 320 bytes share
    // one array for the first two and get a new one for the third, so callers must copy any data
    // they keep past the next call.
    if (this.audioSize != this.audioInfo.getSize()) {
      this.audioSize = this.audioInfo.getSize();
      this.audioData = null;
      this.audioData = new byte[this.audioSize];
      String.format("[AudioInfo] Audio Size[%d] : %d", this.audioInfo.getHandle(), this.audioSize);
    }

    this.audioInfo.getAudio(this.audioData, this.audioSize);

    return this.audioData;
  }

  public int getFormat() {
    if (this.audioInfo == null) return -1;
    int ret = this.audioInfo.getFmt();
    switch(ret) {
      case ENCODING_PCM_8BIT: return AudioFormat.ENCODING_PCM_8BIT;
      case ENCODING_PCM_16BIT: return AudioFormat.ENCODING_PCM_16BIT;
    }

    // Native codes other than 0 and 1 map to the platform default encoding.
    return AudioFormat.ENCODING_DEFAULT;
  }

  public int getRate() {
    if (this.audioInfo == null) return -1;
    return this.audioInfo.getRate();
  }

  public int getSize() {
    if (this.audioInfo == null) return -1;
    return this.audioInfo.getSize();
  }

  public int getStreamHandle() {
    if (this.audioInfo == null) return -1;
    return this.audioInfo.getHandle();
  }

  public double getTimeStamp() {
    if (this.audioInfo == null) return -1;
    return this.audioInfo.getTimeStamp();
  }

  void setAudio(stAudioInfo audioInfo) {
    this.audioInfo = audioInfo;
  }
}
