/*
 * Declares the native entry points behind the stream, callback, utility and info wrappers, plus
 * the static methods that hand native data to Java callback objects. Each instance operation takes
 * a raw native address as a long, followed by the Java wrapper that holds it. The new_* methods
 * return such an address and the delete_* methods release one. stAudioInfo, stEventInfo and
 * stVideoInfo call the matching methods with their stored address. The three static SwigDirector_
 * methods at the end take a callback object and a raw address, wrap the address without taking
 * ownership, and forward it to that object's callbackEvent, callbackVideo or callbackAudio.
 */
package com.samsung.techwin.ipolis.stream;

public class nbstreamJNI {
  /**
   * Every CNBStream_* method acts on one native stream object: jarg1 is its address and jarg1_ is
   * the CNBStream wrapper that holds it. Apart from init, destroy and one play overload, each
   * takes an int as its first argument of its own (jarg2). The int and String results come
   * straight from native code, which defines what they mean.
   */
  public final static native int CNBStream_init(long jarg1, CNBStream jarg1_);
  /**
   * new_CNBStream builds a native stream object from one int and returns its address. Later
   * CNBStream_* calls take that address as jarg1 until delete_CNBStream releases it.
   */
  public final static native long new_CNBStream(int jarg1);
  public final static native void delete_CNBStream(long jarg1);
  public final static native void CNBStream_destroy(long jarg1, CNBStream jarg1_);
  public final static native int CNBStream_setLogLevel(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_setMobileViewerType(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_setColorFormat(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native String CNBStream_getAdditionalInfo(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_getAudioChannels(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_getAudioRate(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_getVideoHeight(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_getVideoWidth(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_getChannelStatus(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_getVideoFrameRate(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native String CNBStream_getErrorStr(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_setSeekPlay(long jarg1, CNBStream jarg1_, int jarg2, int jarg3);
  public final static native String CNBStream_getStatusMessage(long jarg1, CNBStream jarg1_, int jarg2);
  /**
   * The four open overloads are told apart only by their argument lists. After the leading int and
   * String, SWIG_0 takes four ints and two Strings, SWIG_1 takes five ints and two Strings, SWIG_2
   * takes four ints and three Strings, and SWIG_3 takes five ints and three Strings. Each one ends
   * with two ints.
   */
  public final static native int CNBStream_open__SWIG_0(long jarg1, CNBStream jarg1_, int jarg2, String jarg3, int jarg4, int jarg5, int jarg6, int jarg7, String jarg8, String jarg9, int jarg10, int jarg11);
  public final static native int CNBStream_open__SWIG_1(long jarg1, CNBStream jarg1_, int jarg2, String jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, String jarg9, String jarg10, int jarg11, int jarg12);
  public final static native int CNBStream_open__SWIG_2(long jarg1, CNBStream jarg1_, int jarg2, String jarg3, int jarg4, int jarg5, int jarg6, int jarg7, String jarg8, String jarg9, String jarg10, int jarg11, int jarg12);
  public final static native int CNBStream_open__SWIG_3(long jarg1, CNBStream jarg1_, int jarg2, String jarg3, int jarg4, int jarg5, int jarg6, int jarg7, int jarg8, String jarg9, String jarg10, String jarg11, int jarg12, int jarg13);
  /**
   * The play overloads are likewise chosen by signature: (int), (int, double), (int, double, int),
   * (String, int, double, int), (int, String) and (int, String, int). SWIG_3 is the only one whose
   * first argument is a String.
   */
  public final static native int CNBStream_play__SWIG_0(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_play__SWIG_1(long jarg1, CNBStream jarg1_, int jarg2, double jarg3);
  public final static native int CNBStream_play__SWIG_2(long jarg1, CNBStream jarg1_, int jarg2, double jarg3, int jarg4);
  public final static native int CNBStream_play__SWIG_3(long jarg1, CNBStream jarg1_, String jarg2, int jarg3, double jarg4, int jarg5);
  public final static native int CNBStream_play__SWIG_4(long jarg1, CNBStream jarg1_, int jarg2, String jarg3);
  public final static native int CNBStream_play__SWIG_5(long jarg1, CNBStream jarg1_, int jarg2, String jarg3, int jarg4);
  public final static native int CNBStream_pause(long jarg1, CNBStream jarg1_, int jarg2);
  public final static native int CNBStream_close(long jarg1, CNBStream jarg1_, int jarg2);
  /**
   * The callback is passed both as its address (jarg3) and as its wrapper (jarg3_), the same
   * pairing used for the stream in jarg1 and jarg1_.
   */
  public final static native int CNBStream_setCallback(long jarg1, CNBStream jarg1_, int jarg2, long jarg3, CNBCallback jarg3_);
  public final static native void delete_CNBCallback(long jarg1);
  public final static native int CNBStream_setSunapi(long jarg1, CNBStream jarg1_, int jarg2, boolean jarg3);
  public final static native int CNBStream_setDisplaySize(long jarg1, CNBStream jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native int CNBStream_setMaxBufferSize(long jarg1, CNBStream jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native int CNBStream_setModelType(long jarg1, CNBStream jarg1_, int jarg2, int jarg3);
  public final static native int CNBStream_setFrameMode(long jarg1, CNBStream jarg1_, int jarg2, int jarg3);
  /**
   * The seven values are given in the same order as the fields of the stAudioInfo constructor that
   * calls this, and the returned address is owned by that wrapper.
   */
  public final static native long new_stAudioInfo(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, double jarg6, int jarg7);
  public final static native void delete_stAudioInfo(long jarg1);
  public final static native int stAudioInfo_getAudio(long jarg1, stAudioInfo jarg1_, byte[] jarg2, int jarg3);
  public final static native String stAudioInfo_getDataPtr(long jarg1, stAudioInfo jarg1_);
  public final static native int stAudioInfo_getChannels(long jarg1, stAudioInfo jarg1_);
  public final static native int stAudioInfo_getRate(long jarg1, stAudioInfo jarg1_);
  public final static native int stAudioInfo_getFmt(long jarg1, stAudioInfo jarg1_);
  public final static native int stAudioInfo_getHandle(long jarg1, stAudioInfo jarg1_);
  public final static native int stAudioInfo_getChannelID(long jarg1, stAudioInfo jarg1_);
  public final static native double stAudioInfo_getTimeStamp(long jarg1, stAudioInfo jarg1_);
  public final static native int stAudioInfo_getSize(long jarg1, stAudioInfo jarg1_);
  /**
   * The native order here is handle, channel, event type, event info, media type. The stEventInfo
   * constructor takes its arguments in a different order and rearranges them before this call.
   */
  public final static native long new_stEventInfo(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5);
  public final static native void delete_stEventInfo(long jarg1);
  public final static native int stEventInfo_getHandle(long jarg1, stEventInfo jarg1_);
  public final static native int stEventInfo_getChannelID(long jarg1, stEventInfo jarg1_);
  public final static native int stEventInfo_getEventType(long jarg1, stEventInfo jarg1_);
  public final static native int stEventInfo_getEventInfo(long jarg1, stEventInfo jarg1_);
  public final static native int stEventInfo_getMediaType(long jarg1, stEventInfo jarg1_);
  public final static native void stEventInfo_setHandle(long jarg1, stEventInfo jarg1_, int jarg2);
  public final static native void stEventInfo_setChannelID(long jarg1, stEventInfo jarg1_, int jarg2);
  public final static native void stEventInfo_setEventType(long jarg1, stEventInfo jarg1_, int jarg2);
  public final static native void stEventInfo_setEventInfo(long jarg1, stEventInfo jarg1_, int jarg2);
  public final static native void stEventInfo_setMediaType(long jarg1, stEventInfo jarg1_, int jarg2);
  /**
   * new_stVideoInfo takes handle, channel, height, width, original height, original width,
   * timestamp and size, in the same order as the stVideoInfo constructor.
   */
  public final static native long new_stVideoInfo(int jarg1, int jarg2, int jarg3, int jarg4, int jarg5, int jarg6, double jarg7, int jarg8);
  public final static native void delete_stVideoInfo(long jarg1);
  /**
   * stVideoInfo_getVideo and stAudioInfo_getAudio take a Java byte array and an int size.
   * VideoInfo.getData sizes its array from getSize and passes that same count.
   */
  public final static native int stVideoInfo_getVideo(long jarg1, stVideoInfo jarg1_, byte[] jarg2, int jarg3);
  public final static native String stVideoInfo_getDataPtr(long jarg1, stVideoInfo jarg1_);
  public final static native double stVideoInfo_getTimeStamp(long jarg1, stVideoInfo jarg1_);
  public final static native int stVideoInfo_getHandle(long jarg1, stVideoInfo jarg1_);
  public final static native int stVideoInfo_getChannelID(long jarg1, stVideoInfo jarg1_);
  public final static native int stVideoInfo_getHeight(long jarg1, stVideoInfo jarg1_);
  public final static native int stVideoInfo_getWidth(long jarg1, stVideoInfo jarg1_);
  public final static native int stVideoInfo_getSize(long jarg1, stVideoInfo jarg1_);
  public final static native int stVideoInfo_getOriginalHeight(long jarg1, stVideoInfo jarg1_);
  public final static native int stVideoInfo_getOriginalWidth(long jarg1, stVideoInfo jarg1_);
  /**
   * Each callback kind has two entry points: the plain name and a ...SwigExplicitCNBCallback form.
   * Both take the callback's address and wrapper followed by the info struct's address and
   * wrapper.
   */
  public final static native void CNBCallback_callbackEvent(long jarg1, CNBCallback jarg1_, long jarg2, stEventInfo jarg2_);
  public final static native void CNBCallback_callbackEventSwigExplicitCNBCallback(long jarg1, CNBCallback jarg1_, long jarg2, stEventInfo jarg2_);
  public final static native void CNBCallback_callbackVideo(long jarg1, CNBCallback jarg1_, long jarg2, stVideoInfo jarg2_);
  public final static native void CNBCallback_callbackVideoSwigExplicitCNBCallback(long jarg1, CNBCallback jarg1_, long jarg2, stVideoInfo jarg2_);
  public final static native void CNBCallback_callbackAudio(long jarg1, CNBCallback jarg1_, long jarg2, stAudioInfo jarg2_);
  public final static native void CNBCallback_callbackAudioSwigExplicitCNBCallback(long jarg1, CNBCallback jarg1_, long jarg2, stAudioInfo jarg2_);
  public final static native void CNBCallback_director_connect(CNBCallback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void CNBCallback_change_ownership(CNBCallback obj, long cptr, boolean take_or_release);
  public final static native long new_CNBCallback();
  /**
   * The two conversion methods take two addresses and two ints but no CNBUtil wrapper, so they
   * need no CNBUtil object. The random-string methods below do need one.
   */
  public final static native int CNBUtil_rgbaToYuv420(long jarg1, long jarg2, int jarg3, int jarg4);
  public final static native int CNBUtil_Yuv420ToRgba(long jarg1, long jarg2, int jarg3, int jarg4);
  public final static native long new_CNBUtil();
  public final static native void delete_CNBUtil(long jarg1);
  public final static native String CNBUtil_getTemporaryRandomString(long jarg1, CNBUtil jarg1_);
  public final static native String CNBUtil_getTemporaryRandomString2(long jarg1, CNBUtil jarg1_);
  /**
   * The constant is read from native code on each call, so no copy of its value is kept on the
   * Java side.
   */
  public final static native int COLOR_FORMAT_UNKNOWN_get();
  private final static native void swig_module_init();
  static {
    // swig_module_init runs when the class is first initialized. The native library behind these
    // methods must be loaded by then, or the call throws UnsatisfiedLinkError.
    swig_module_init();
  }

  /**
   * The stEventInfo is built with ownership false, so its delete and finalize only clear the
   * pointer and never free the native event struct, which stays under native control.
   */
  public static void SwigDirector_CNBCallback_callbackEvent(CNBCallback jself, long stEvent) {
    jself.callbackEvent(new stEventInfo(stEvent, false));
  }
  /**
   * A new non-owning stVideoInfo is made on every call around the given address. Releasing or
   * collecting that wrapper does not free the native frame data.
   */
  public static void SwigDirector_CNBCallback_callbackVideo(CNBCallback jself, long videoInfo) {
    jself.callbackVideo(new stVideoInfo(videoInfo, false));
  }
  /**
   * The audio struct is wrapped the same way, with ownership false, so the native side alone
   * decides when it is freed.
   */
  public static void SwigDirector_CNBCallback_callbackAudio(CNBCallback jself, long audioInfo) {
    jself.callbackAudio(new stAudioInfo(audioInfo, false));
  }
}
