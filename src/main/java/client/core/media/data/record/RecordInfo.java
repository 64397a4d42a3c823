package client.core.media.data.record;

import com.samsung.techwin.ssm.control.MediaCodec;

public class RecordInfo {
    private int kind, level, quality;
    private long flags;
    private int width, height;

    public RecordInfo(int id, int kind, long flags, int level,
                      int width, int height, int quality) {
        this.kind = -1;
        this.flags = -1;
        this.level = -1;
        this.quality = -1;
        this.kind = kind;
        this.flags = flags;
        this.level = level;
        this.width = width;
        this.height = height;
        this.quality = quality;
    }

    public int getCodec() {
        return this.level;
    }

    /**
     * Returns the label of the first MediaCodec, in declaration order, that shares a bit with
     * code, or an empty string if none does. Because the test is > 0, a shared sign bit alone does
     * not count.
     */
    public String getCodecName(int code) {
        for (MediaCodec c : MediaCodec.values()) {
            if ((c.getCode() & code) > 0) {
                return c.getLabel();
            }
        }
        return "";
    }

    public int getFrameRate() {
        return this.quality;
    }

    /**
     * Example: width 1920 and height 1080 give "1920x1080".
     */
    public String getResolution() {
        return String.format("%dx%d", new Object[]{Integer.valueOf(width), Integer.valueOf(height)});
    }

    // Tests bit 47 of the flags
    public boolean isFlagged() {
        return (this.flags & 140737488355328L) != 0;
    }

    /**
     * True only for kind 6 with bit 47 of flags set.
     */
    public boolean isMultiDirectional() {
        return 6 == this.kind && isFlagged();
    }
}
