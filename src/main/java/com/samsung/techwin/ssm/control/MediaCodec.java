/*
 * Names media codecs, each with a numeric code and a display label. Every code is a distinct
 * single bit. Video codecs sit in the low sixteen bits and audio codecs from bit 16 upward, so one
 * int can flag several codecs and each can be tested on its own. getCode and getLabel return the
 * values fixed at construction.
 */
package com.samsung.techwin.ssm.control;

public enum MediaCodec {
    NONE(0x00000000, "requestSiteList"),
    JPEG(0x00000001, "JPEG"),
    MJPEG(0x00000002, "MJPEG"),
    MPEG(0x00000004, "MPEG4"),
    MPEG_ASP (0x00000008, "MPEG ASP"),
    MPEG_PENTA(0x00000010, "MPEG PENTA"),
    MPEG_SOLO(0x00000020, "MPEG SOLO"),
    H264(0x00000040, "H.264"),
    JP2K(0x00000080, "JP2K"),
    H265(0x00000100, "H.265"),
    VP8(0x00000400, "VP8"),
    RAW_BGRA(0x00000800, "RAW BGRA"),

    // Audio codecs
    PCM(0x00010000, "PCM"),
    /**
     * Labels are not unique: G.711, G.723, G.726 and PCM each belong to more than one constant, so
     * a label cannot be mapped back to a single codec; use the code for that.
     */
    IMA_ADPCM(0x00020000, "ADPCM"),
    G711_PENTA(0x00040000, "G.711"),
    G711_IPCAM(0x00080000, "G.711"),
    G723_SOLO(0x00100000, "G.723"),
    G726_4XXX(0x00200000, "G.726"),
    G726_504X(0x00400000, "G.726"),
    G723_SVR(0x00800000, "G.723"),
    PCM_WESP(0x01000000, "PCM"),
    G726_SNR(0x02000000, "G.726"),
    DVI4_HISILICON(0x04000000, "DVI4"),
    G711U_HISILICON(0x08000000, "G711U"),
    G726_VER(0x10000000,  "G.726"),
    G726_AAC(0x20000000, "AAC");

    private int code;
    private String label;

    MediaCodec(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }
}
