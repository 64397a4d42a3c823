/*
 * Wraps one native event-info struct by address, with getters and protected setters that read and
 * write its five fields through nbstreamJNI. Only an instance made by the public constructor owns
 * the struct and frees it in delete. The instance the event callback builds leaves freeing to
 * native code.
 */
package com.samsung.techwin.ipolis.stream;

class stEventInfo {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected stEventInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(stEventInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Unlike the audio and video wrappers, delete here is public, so callers outside the package can
   * release the struct early. Once the pointer is cleared, later getters and setters pass a zero
   * address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        nbstreamJNI.delete_stEventInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  @Override protected void finalize() {
    delete();
  }
  
  public int getHandle() {
    return nbstreamJNI.stEventInfo_getHandle(swigCPtr, this);
  }

  public int getChannelID() {
    return nbstreamJNI.stEventInfo_getChannelID(swigCPtr, this);
  }

  public int getEventType() {
    return nbstreamJNI.stEventInfo_getEventType(swigCPtr, this);
  }

  public int getEventInfo() {
    return nbstreamJNI.stEventInfo_getEventInfo(swigCPtr, this);
  }

  public int getMediaType() {
    return nbstreamJNI.stEventInfo_getMediaType(swigCPtr, this);
  }

  /**
   * Each setter writes straight into the native struct. Every wrapper that shares that address,
   * including the non-owning one from a callback, sees the new value.
   */
  protected void setHandle(int value) {
    nbstreamJNI.stEventInfo_setHandle(swigCPtr, this, value);
  }

  protected void setChannelID(int value) {
    nbstreamJNI.stEventInfo_setChannelID(swigCPtr, this, value);
  }

  protected void setEventType(int value) {
    nbstreamJNI.stEventInfo_setEventType(swigCPtr, this, value);
  }

  protected void setEventInfo(int value) {
    nbstreamJNI.stEventInfo_setEventInfo(swigCPtr, this, value);
  }

  protected void setMediaType(int value) {
    nbstreamJNI.stEventInfo_setMediaType(swigCPtr, this, value);
  }

  /**
   * This allocates a new native object and takes ownership of it. The arguments come in the order
   * MediaStream passes them: channel, handle, media type, event type, event info.
   */
  public stEventInfo(int channelID, int handle, int mediaType, int eventType, int eventInfo) {
    // For example, stEventInfo(2, 7, 3, 4, 5) calls new_stEventInfo(7, 2, 4, 5, 3).
    this(nbstreamJNI.new_stEventInfo(handle, channelID, eventType, eventInfo, mediaType), true);
  }

}
