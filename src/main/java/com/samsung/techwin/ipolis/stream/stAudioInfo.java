/*
 * Wraps one native audio-info struct by its address and reads its fields through nbstreamJNI. A
 * wrapper made by the field constructor owns the struct, and delete frees it once, whether called
 * directly or from finalize. A wrapper made from an existing address with ownership false, as the
 * audio callback builds, only forgets the pointer.
 */
package com.samsung.techwin.ipolis.stream;

class stAudioInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected stAudioInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(stAudioInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Ownership is cleared before the native free, and the method is synchronized. A direct call and
   * the finalizer therefore free the struct at most once.
   */
  protected synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        nbstreamJNI.delete_stAudioInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  @Override protected void finalize() {
    delete();
  }
  
  public int getAudio(byte[] data, int buffsize) {
    return nbstreamJNI.stAudioInfo_getAudio(swigCPtr, this, data, buffsize);
  }

  private String getDataPtr() {
    return nbstreamJNI.stAudioInfo_getDataPtr(swigCPtr, this);
  }

  public int getChannels() {
    return nbstreamJNI.stAudioInfo_getChannels(swigCPtr, this);
  }

  public int getRate() {
    return nbstreamJNI.stAudioInfo_getRate(swigCPtr, this);
  }

  public int getFmt() {
    return nbstreamJNI.stAudioInfo_getFmt(swigCPtr, this);
  }

  public int getHandle() {
    return nbstreamJNI.stAudioInfo_getHandle(swigCPtr, this);
  }

  public int getChannelID() {
    return nbstreamJNI.stAudioInfo_getChannelID(swigCPtr, this);
  }

  public double getTimeStamp() {
    return nbstreamJNI.stAudioInfo_getTimeStamp(swigCPtr, this);
  }

  public int getSize() {
    return nbstreamJNI.stAudioInfo_getSize(swigCPtr, this);
  }

  /**
   * The arguments reach native code in the order they arrive, and the wrapper created here owns
   * the result.
   */
  protected stAudioInfo(int handle, int channelID, int channels, int rate, int fmt, double timeStamp, int size) {
    this(nbstreamJNI.new_stAudioInfo(handle, channelID, channels, rate, fmt, timeStamp, size), true);
  }

}
