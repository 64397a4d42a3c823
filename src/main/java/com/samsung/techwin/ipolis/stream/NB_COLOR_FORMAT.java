/*
 * Type-safe enum of color formats whose integer values line up with the native library. The first
 * constant reads its value from nbstreamJNI. Each later one takes the next integer, counted in
 * swigNext. swigToEnum maps an integer back to its constant.
 */
package com.samsung.techwin.ipolis.stream;

public final class NB_COLOR_FORMAT {
  public final static NB_COLOR_FORMAT COLOR_FORMAT_UNKNOWN = new NB_COLOR_FORMAT("COLOR_FORMAT_UNKNOWN", nbstreamJNI.COLOR_FORMAT_UNKNOWN_get());
  public final static NB_COLOR_FORMAT COLOR_FORMAT_RGB24 = new NB_COLOR_FORMAT("COLOR_FORMAT_RGB24");
  public final static NB_COLOR_FORMAT COLOR_FORMAT_RGB565 = new NB_COLOR_FORMAT("COLOR_FORMAT_RGB565");
  public final static NB_COLOR_FORMAT COLOR_FORMAT_RGBA = new NB_COLOR_FORMAT("COLOR_FORMAT_RGBA");
  public final static NB_COLOR_FORMAT COLOR_FORMAT_YUV420P = new NB_COLOR_FORMAT("COLOR_FORMAT_YUV420P");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static NB_COLOR_FORMAT swigToEnum(int swigValue) {
    // This is a fast path for when values run from 0 with no gaps, so a constant sits at the index
    // equal to its value. Otherwise it scans every entry, and an unknown value throws
    // IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + NB_COLOR_FORMAT.class + " with value " + swigValue);
  }

  private NB_COLOR_FORMAT(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private NB_COLOR_FORMAT(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // If the native value were 0, RGB24 would get 1, RGB565 2, RGBA 3 and YUV420P 4.
    swigNext = swigValue+1;
  }

  private NB_COLOR_FORMAT(String swigName, NB_COLOR_FORMAT swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * The constants are listed in declaration order, which swigToEnum's index lookup relies on.
   */
  private static NB_COLOR_FORMAT[] swigValues = { COLOR_FORMAT_UNKNOWN, COLOR_FORMAT_RGB24, COLOR_FORMAT_RGB565, COLOR_FORMAT_RGBA, COLOR_FORMAT_YUV420P };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
