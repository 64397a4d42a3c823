package com.samsung.techwin.ipolis.stream;

import android.os.Build;

/**
 * Each method forwards swigCPtr to native code, so after delete() every call passes pointer 0.
 */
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

    public synchronized void delete()
    {
        // Calling this twice is harmless. Ownership is cleared before the native free, so a second
        // call frees nothing.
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


    public int close(int i)
    {
        return nbstreamJNI.CNBStream_close(swigCPtr, this, i);
    }

    public void destroy()
    {
        nbstreamJNI.CNBStream_destroy(swigCPtr, this);
    }

    @Override
    protected void finalize() {
        // Only below API 21 does finalization free the native stream; on 21 and later it never
        // calls delete().
        if(Build.VERSION.SDK_INT < 21) {
            delete();
        }
    }

    public String getAdditionalInfo(int i)
    {
        return nbstreamJNI.CNBStream_getAdditionalInfo(swigCPtr, this, i);
    }

    public int getAudioChannels(int i)
    {
        return nbstreamJNI.CNBStream_getAudioChannels(swigCPtr, this, i);
    }

    public int getAudioRate(int i)
    {
        return nbstreamJNI.CNBStream_getAudioRate(swigCPtr, this, i);
    }

    public int getChannelStatus(int i)
    {
        return nbstreamJNI.CNBStream_getChannelStatus(swigCPtr, this, i);
    }

    public String getErrorStr(int i)
    {
        return nbstreamJNI.CNBStream_getErrorStr(swigCPtr, this, i);
    }

    public String getStatusMessage(int i)
    {
        return nbstreamJNI.CNBStream_getStatusMessage(swigCPtr, this, i);
    }

    public int getVideoFrameRate(int i)
    {
        return nbstreamJNI.CNBStream_getVideoFrameRate(swigCPtr, this, i);
    }

    public int getVideoHeight(int i)
    {
        return nbstreamJNI.CNBStream_getVideoHeight(swigCPtr, this, i);
    }

    public int getVideoWidth(int i)
    {
        return nbstreamJNI.CNBStream_getVideoWidth(swigCPtr, this, i);
    }

    public int init()
    {
        return nbstreamJNI.CNBStream_init(swigCPtr, this);
    }

    public CNBStream(int i)
    {
        // The new native stream is owned by this proxy, so delete() frees it.
        this(nbstreamJNI.new_CNBStream(i), true);
    }

    public int open(int i, String s, int i1, int i2, int i3, int i4, String s1, String s2, int i5, int i6)
    {
        // These overloads differ only in the order and count of int and String parameters; moving
        // an argument selects a different native variant.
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

    public int open(int i, String s, int i1, int i2, int i3, int i4, int i5, String s1, String s2, String s3, int i6, int i7)
    {
        return nbstreamJNI.CNBStream_open__SWIG_3(swigCPtr, this, i, s, i1, i2, i3, i4, i5, s1, s2, s3, i6, i7);
    }

    public int pause(int i)
    {
        return nbstreamJNI.CNBStream_pause(swigCPtr, this, i);
    }

    public int play(int i, double v, int i1)
    {
        // SWIG suffixes do not follow declaration order; each play overload reaches its native
        // variant by parameter list alone.
        return nbstreamJNI.CNBStream_play__SWIG_2(swigCPtr, this, i, v, i1);
    }

    public int play(int i, double v)
    {
        return nbstreamJNI.CNBStream_play__SWIG_1(swigCPtr, this, i, v);
    }

    public int play(int i, String s)
    {
        return nbstreamJNI.CNBStream_play__SWIG_4(swigCPtr, this, i, s);
    }

    public int play(String s, int i, double v, int i1)
    {
        return nbstreamJNI.CNBStream_play__SWIG_3(swigCPtr, this, s, i, v, i1);
    }

    public int play(int i)
    {
        return nbstreamJNI.CNBStream_play__SWIG_0(swigCPtr, this, i);
    }

    public int play(int i, String s, int i1)
    {
        return nbstreamJNI.CNBStream_play__SWIG_5(swigCPtr, this, i, s, i1);
    }

    public int setCallback(int i, CNBCallback cnbcallback)
    {
        // Passes both the native pointer and the Java object; a null callback passes pointer 0.
        return nbstreamJNI.CNBStream_setCallback(swigCPtr, this, i, CNBCallback.getCPtr(cnbcallback), cnbcallback);
    }

    public int setColorFormat(NB_COLOR_FORMAT nb_color_format)
    {
        // A null argument throws NullPointerException before any native call.
        return nbstreamJNI.CNBStream_setColorFormat(swigCPtr, this, nb_color_format.swigValue());
    }

    public int setDisplaySize(int i, int i1, int i2)
    {
        return nbstreamJNI.CNBStream_setDisplaySize(swigCPtr, this, i, i1, i2);
    }

    public int setFrameMode(int i, int i1)
    {
        return nbstreamJNI.CNBStream_setFrameMode(swigCPtr, this, i, i1);
    }

    public int setLogLevel(int i)
    {
        return nbstreamJNI.CNBStream_setLogLevel(swigCPtr, this, i);
    }

    public int setMaxBufferSize(int i, int i1, int i2)
    {
        return nbstreamJNI.CNBStream_setMaxBufferSize(swigCPtr, this, i, i1, i2);
    }

    public int setMobileViewerType(int i)
    {
        return nbstreamJNI.CNBStream_setMobileViewerType(swigCPtr, this, i);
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
