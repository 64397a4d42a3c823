/*
 * Forwards stream control calls to a native object sized by a channel count and returns the native
 * int or String result unchanged. Almost every call passes the object's pointer and a channel
 * index. Opening, playing, pausing and closing a channel, along with buffer, display and format
 * settings, all go through that one pointer, so after delete they pass pointer 0. Release depends
 * on the platform version: finalization frees the native object only below SDK 21.
 */
package com.samsung.techwin.ipolis.stream;

import android.os.Build;

class CNBStream {
    private long swigCPtr;
    protected boolean swigCMemOwn;

    protected CNBStream(long cPtr, boolean cMemoryOwn)
    {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
    }

    protected static long getCPtr(CNBStream obj)
    {
        return obj == null ? 0 : obj.swigCPtr;
    }

    /**
     * Synchronized and idempotent: the first call zeroes the pointer, so later calls and
     * finalization do nothing. Native memory is freed only when this instance owns it.
     */
    public synchronized void delete()
    {
        if(swigCPtr != 0)
        {
            if(swigCMemOwn)
            {
                swigCMemOwn = false;
                nbstreamJNI.delete_CNBStream(swigCPtr);
            }

            swigCPtr = 0;
        }
    }


    public int close(int channel)
    {
        return nbstreamJNI.CNBStream_close(swigCPtr, this, channel);
    }

    public void destroy()
    {
        nbstreamJNI.CNBStream_destroy(swigCPtr, this);
    }

    @Override
    protected void finalize() {
        // From SDK 21 on, finalization releases nothing, so only an explicit delete call frees the
        // native object.
        if(Build.VERSION.SDK_INT < 21) {
            delete();
        }
    }

    public String getAdditionalInfo(int channel)
    {
        return nbstreamJNI.CNBStream_getAdditionalInfo(swigCPtr, this, channel);
    }

    public int getAudioChannels(int channel)
    {
        return nbstreamJNI.CNBStream_getAudioChannels(swigCPtr, this, channel);
    }

    public int getAudioRate(int channel)
    {
        return nbstreamJNI.CNBStream_getAudioRate(swigCPtr, this, channel);
    }

    public int getChannelStatus(int channel)
    {
        return nbstreamJNI.CNBStream_getChannelStatus(swigCPtr, this, channel);
    }

    public String getErrorStr(int channel)
    {
        return nbstreamJNI.CNBStream_getErrorStr(swigCPtr, this, channel);
    }

    public String getStatusMessage(int channel)
    {
        return nbstreamJNI.CNBStream_getStatusMessage(swigCPtr, this, channel);
    }

    public int getVideoFrameRate(int channel)
    {
        return nbstreamJNI.CNBStream_getVideoFrameRate(swigCPtr, this, channel);
    }

    public int getVideoHeight(int channel)
    {
        return nbstreamJNI.CNBStream_getVideoHeight(swigCPtr, this, channel);
    }

    public int getVideoWidth(int channel)
    {
        return nbstreamJNI.CNBStream_getVideoWidth(swigCPtr, this, channel);
    }

    public int init()
    {
        return nbstreamJNI.CNBStream_init(swigCPtr, this);
    }

    /**
     * The native object created here is owned by this instance, so delete frees it.
     */
    public CNBStream(int channelCount)
    {
        this(nbstreamJNI.new_CNBStream(channelCount), true);
    }

    /**
     * The open overloads are chosen by argument shape. With ten arguments the call maps to entry
     * 0. Eleven arguments go to entry 1 when the seventh is an int and to entry 2 when it is a
     * String. The twelve-argument form goes to entry 3.
     */
    public int open(int i, String s, int i1, int i2, int i3, int i4, String s1, String s2, int i5, int i6)
    {
        return nbstreamJNI.CNBStream_open__SWIG_0(swigCPtr, this, i, s, i1, i2, i3, i4, s1, s2, i5, i6);
    }

    public int open(int i, String s, int i1, int i2, int i3, int i4, int i5, String s1, String s2, int i6, int i7)
    {
        return nbstreamJNI.CNBStream_open__SWIG_1(swigCPtr, this, i, s, i1, i2, i3, i4, i5, s1, s2, i6, i7);
    }

    public int open(int i, String s, int i1, int i2, int i3, int i4, String s1, String s2, String s3, int i5, int i6)
    {
        return nbstreamJNI.CNBStream_open__SWIG_2(swigCPtr, this, i, s, i1, i2, i3, i4, s1, s2, s3, i5, i6);
    }

    public int open(int channel, String url, int handle, int audio, int replay, int transcode, int speed, String begin, String end, String anchor, int offset, int step)
    {
        return nbstreamJNI.CNBStream_open__SWIG_3(swigCPtr, this, channel, url, handle, audio, replay, transcode, speed, begin, end, anchor, offset, step);
    }

    public int pause(int channel)
    {
        return nbstreamJNI.CNBStream_pause(swigCPtr, this, channel);
    }

    /**
     * The play overloads map to native entries out of declaration order. Channel alone is entry 0,
     * channel with a double time is 1, and adding a speed makes it 2. A leading String is 3, and
     * the String-time forms are 4 and 5.
     */
    public int play(int channel, double unixTime, int speed)
    {
        return nbstreamJNI.CNBStream_play__SWIG_2(swigCPtr, this, channel, unixTime, speed);
    }

    public int play(int channel, double unixTime)
    {
        return nbstreamJNI.CNBStream_play__SWIG_1(swigCPtr, this, channel, unixTime);
    }

    public int play(int channel, String time)
    {
        return nbstreamJNI.CNBStream_play__SWIG_4(swigCPtr, this, channel, time);
    }

    public int play(String s, int i, double v, int i1)
    {
        return nbstreamJNI.CNBStream_play__SWIG_3(swigCPtr, this, s, i, v, i1);
    }

    public int play(int channel)
    {
        return nbstreamJNI.CNBStream_play__SWIG_0(swigCPtr, this, channel);
    }

    public int play(int channel, String time, int speed)
    {
        return nbstreamJNI.CNBStream_play__SWIG_5(swigCPtr, this, channel, time, speed);
    }

    public int setCallback(int type, CNBCallback callback)
    {
        // The Java callback object is passed alongside its pointer; a null callback becomes
        // pointer 0.
        return nbstreamJNI.CNBStream_setCallback(swigCPtr, this, type, CNBCallback.getCPtr(callback), callback);
    }

    public int setColorFormat(NB_COLOR_FORMAT colorFormat)
    {
        // The native side receives the enum's integer from swigValue; a null colorFormat throws
        // before the native call is made.
        return nbstreamJNI.CNBStream_setColorFormat(swigCPtr, this, colorFormat.swigValue());
    }

    public int setDisplaySize(int channel, int width, int height)
    {
        return nbstreamJNI.CNBStream_setDisplaySize(swigCPtr, this, channel, width, height);
    }

    public int setFrameMode(int i, int i1)
    {
        return nbstreamJNI.CNBStream_setFrameMode(swigCPtr, this, i, i1);
    }

    public int setLogLevel(int level)
    {
        return nbstreamJNI.CNBStream_setLogLevel(swigCPtr, this, level);
    }

    public int setMaxBufferSize(int channel, int internalBufferSize, int externalBufferSize)
    {
        return nbstreamJNI.CNBStream_setMaxBufferSize(swigCPtr, this, channel, internalBufferSize, externalBufferSize);
    }

    public int setMobileViewerType(int viewerType)
    {
        return nbstreamJNI.CNBStream_setMobileViewerType(swigCPtr, this, viewerType);
    }

    public int setModelType(int i, int i1)
    {
        return nbstreamJNI.CNBStream_setModelType(swigCPtr, this, i, i1);
    }

    public int setSeekPlay(int i, int i1)
    {
        return nbstreamJNI.CNBStream_setSeekPlay(swigCPtr, this, i, i1);
    }

    public int setSunapi(int i, boolean flag)
    {
        return nbstreamJNI.CNBStream_setSunapi(swigCPtr, this, i, flag);
    }
}
