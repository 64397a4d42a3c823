/*
 * Wraps one native video-info struct by address and reads its frame size, original size,
 * timestamp, handle, channel and byte count through nbstreamJNI. VideoInfo holds one of these
 * through setVideo and forwards its getters to it. getVideo passes a caller's array and size to
 * native code.
 */
package com.samsung.techwin.ipolis.stream;

class stVideoInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected stVideoInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(stVideoInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * The owned struct is freed at most once: ownership is cleared first, and the method is
   * synchronized against the finalizer.
   */
  protected synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        nbstreamJNI.delete_stVideoInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  @Override protected void finalize() {
    delete();
  }
  
  public int getVideo(byte[] data, int buffsize) {
    return nbstreamJNI.stVideoInfo_getVideo(swigCPtr, this, data, buffsize);
  }

  private String getDataPtr() {
    return nbstreamJNI.stVideoInfo_getDataPtr(swigCPtr, this);
  }

  public double getTimeStamp() {
    return nbstreamJNI.stVideoInfo_getTimeStamp(swigCPtr, this);
  }

  public int getHandle() {
    return nbstreamJNI.stVideoInfo_getHandle(swigCPtr, this);
  }

  public int getChannelID() {
    return nbstreamJNI.stVideoInfo_getChannelID(swigCPtr, this);
  }

  public int getHeight() {
    return nbstreamJNI.stVideoInfo_getHeight(swigCPtr, this);
  }

  public int getWidth() {
    return nbstreamJNI.stVideoInfo_getWidth(swigCPtr, this);
  }

  public int getSize() {
    return nbstreamJNI.stVideoInfo_getSize(swigCPtr, this);
  }

  public int getOriginalHeight() {
    return nbstreamJNI.stVideoInfo_getOriginalHeight(swigCPtr, this);
  }

  public int getOriginalWidth() {
    return nbstreamJNI.stVideoInfo_getOriginalWidth(swigCPtr, this);
  }

  /**
   * Values reach native code in the same order as the parameters. The resulting wrapper owns the
   * struct, so delete or finalize frees it.
   */
  public stVideoInfo(int handle, int channelID, int height, int width, int orgHeight, int orgWidth, double timeStamp, int size) {
    this(nbstreamJNI.new_stVideoInfo(handle, channelID, height, width, orgHeight, orgWidth, timeStamp, size), true);
  }

}
