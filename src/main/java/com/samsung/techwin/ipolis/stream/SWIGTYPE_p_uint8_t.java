/*
 * Opaque holder for a native uint8_t pointer stored as a long address. getCPtr gives 0 for null.
 */
package com.samsung.techwin.ipolis.stream;

public class SWIGTYPE_p_uint8_t {
  private long swigCPtr;

  protected SWIGTYPE_p_uint8_t(long cPtr, boolean bFutureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_uint8_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_uint8_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
