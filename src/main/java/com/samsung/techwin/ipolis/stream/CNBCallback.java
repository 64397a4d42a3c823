/*
 * Java side of a native callback object that receives audio, event and video records. The
 * constructor creates the native object and connects it back to this instance, so overrides in
 * subclasses receive the calls. The delete method, finalization and the two ownership methods
 * decide whether Java frees the native object.
 */
package com.samsung.techwin.ipolis.stream;

class CNBCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CNBCallback(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CNBCallback obj)
  {
    // A null callback maps to pointer 0.
    return obj == null ? 0 : obj.swigCPtr;
  }

  public synchronized void delete()
  {
    if(swigCPtr != 0)
    {
      if(swigCMemOwn)
      {
        swigCMemOwn = false;
        nbstreamJNI.delete_CNBCallback(swigCPtr);
      }

      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect()
  {
    // Clearing ownership first means delete only zeroes the pointer and frees no native memory.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership()
  {
    swigCMemOwn = false;
    nbstreamJNI.CNBCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership()
  {
    swigCMemOwn = true;
    nbstreamJNI.CNBCallback_change_ownership(this, swigCPtr, true);
  }

  public void callbackAudio(stAudioInfo audioinfo)
  {
    if(getClass() == CNBCallback.class)
    {
      nbstreamJNI.CNBCallback_callbackAudio(swigCPtr, this, stAudioInfo.getCPtr(audioinfo), audioinfo);
    }
    else
    {
      nbstreamJNI.CNBCallback_callbackAudioSwigExplicitCNBCallback(swigCPtr, this, stAudioInfo.getCPtr(audioinfo), audioinfo);
    }
  }

  public void callbackEvent(stEventInfo eventinfo)
  {
    if(getClass() == CNBCallback.class)
    {
      nbstreamJNI.CNBCallback_callbackEvent(swigCPtr, this, stEventInfo.getCPtr(eventinfo), eventinfo);
    }
    else
    {
      nbstreamJNI.CNBCallback_callbackEventSwigExplicitCNBCallback(swigCPtr, this, stEventInfo.getCPtr(eventinfo), eventinfo);
    }
  }

  public void callbackVideo(stVideoInfo videoinfo)
  {
    if(getClass() == CNBCallback.class)
    {
      nbstreamJNI.CNBCallback_callbackVideo(swigCPtr, this, stVideoInfo.getCPtr(videoinfo), videoinfo);
    }
    else
    {
      nbstreamJNI.CNBCallback_callbackVideoSwigExplicitCNBCallback(swigCPtr, this, stVideoInfo.getCPtr(videoinfo), videoinfo);
    }
  }

  @Override
  protected void finalize()
  {
    delete();
  }

  public CNBCallback()
  {
    this(nbstreamJNI.new_CNBCallback(), true);
    nbstreamJNI.CNBCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
