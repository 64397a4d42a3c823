/*
 * Forwards two static buffer conversions and two string calls to native code. The conversions take
 * raw pointers extracted from SWIGTYPE_p_uint8_t wrappers and need no instance. The string calls
 * use the native object this instance creates and owns until delete or finalization frees it.
 */
package com.samsung.techwin.ipolis.stream;

public class CNBUtil {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CNBUtil(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CNBUtil obj)
  {
    return obj == null ? 0 : obj.swigCPtr;
  }

  public synchronized void delete()
  {
    if(swigCPtr != 0)
    {
      if(swigCMemOwn)
      {
        swigCMemOwn = false;
        nbstreamJNI.delete_CNBUtil(swigCPtr);
      }

      swigCPtr = 0;
    }
  }

  public static int Yuv420ToRgba(SWIGTYPE_p_uint8_t swigtype_p_uint8_t, SWIGTYPE_p_uint8_t swigtype_p_uint8_t_1, int i, int i_1)
  {
    return nbstreamJNI.CNBUtil_Yuv420ToRgba(SWIGTYPE_p_uint8_t.getCPtr(swigtype_p_uint8_t), SWIGTYPE_p_uint8_t.getCPtr(swigtype_p_uint8_t_1), i, i_1);
  }

  public static int rgbaToYuv420(SWIGTYPE_p_uint8_t swigtype_p_uint8_t, SWIGTYPE_p_uint8_t swigtype_p_uint8_t_1, int i, int i_1)
  {
    return nbstreamJNI.CNBUtil_rgbaToYuv420(SWIGTYPE_p_uint8_t.getCPtr(swigtype_p_uint8_t), SWIGTYPE_p_uint8_t.getCPtr(swigtype_p_uint8_t_1), i, i_1);
  }

  public String  getTemporaryRandomString()
  {
    return nbstreamJNI.CNBUtil_getTemporaryRandomString(swigCPtr, this);
  }
  
  public String getTemporaryRandomString2()
  {
    return nbstreamJNI.CNBUtil_getTemporaryRandomString2(swigCPtr, this);
  }
  
  @Override
  protected void finalize()
  {
    // Unlike CNBStream, finalization here always calls delete, and the native object is freed
    // whenever this instance owns it.
    delete();
  }

  public CNBUtil()
  {
    this(nbstreamJNI.new_CNBUtil(), true);
  }

}
