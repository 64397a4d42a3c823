/*
 * Holds one recording's view mode, capability bits, codec, size and frame rate, with no setters,
 * plus helpers that format or test these values.
 */
package client.core.media.data.record;

import com.samsung.techwin.ssm.control.MediaCodec;

public class RecordInfo {
    private int viewMode, codec, frameRate;
    private long capability;
    private int width, height;

    public RecordInfo(int id, int viewMode, long capability, int codec,
                      int width, int height, int frameRate) {
        this.viewMode = -1;
        this.capability = -1;
        this.codec = -1;
        this.frameRate = -1;
        this.viewMode = viewMode;
        this.capability = capability;
        this.codec = codec;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public int getCodec() {
        return this.codec;
    }

    public String getCodecName(int code) {
        // Works on the argument, not on the stored codec: it returns the label of the first
        // MediaCodec in enum order whose code shares a bit with it, or an empty string when none
        // does.
        for (MediaCodec c : MediaCodec.values()) {
            if ((c.getCode() & code) > 0) {
                return c.getLabel();
            }
        }
        return "";
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public String getResolution() {
        // Width 1920 and height 1080 give 1920x1080.
        return String.format("%dx%d", width, height);
    }

    // Tests bit 47 of the capability
    public boolean isFlagged() {
        return (this.capability & 140737488355328L) != 0;
    }

    /**
     * True only for view mode 6 with bit 47 of capability set.
     */
    public boolean isMultiDirectional() {
        return 6 == this.viewMode && isFlagged();
    }
}
