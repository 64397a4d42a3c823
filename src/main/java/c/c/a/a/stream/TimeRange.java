/*
 * Stores time settings without validating them. configure sets every value in one call and raises
 * the configured flag. reset clears only that flag, so the calendars, offset and step stay
 * readable afterwards.
 */
package c.c.a.a.stream;

import java.util.GregorianCalendar;

/**
 * Holds start, end and anchor calendars with an offset and step, plus flags for audio, replay,
 * UTC times and whether they are configured.
 */
public final class TimeRange {
    private boolean utc, configured, audioEnabled, repeating;
    private GregorianCalendar anchor;
    private int offset, step;
    private GregorianCalendar start, end;

    public TimeRange(boolean audioEnabled, boolean repeating) {
        // Calendars stay null, offset -1 and step 1 until configure; the two flags are first
        // cleared and then set from the arguments.
        this.configured = false;
        this.audioEnabled = false;
        this.repeating = false;
        this.start = null;
        this.end = null;
        this.anchor = null;
        this.utc = false;
        this.offset = -1;
        this.step = 1;
        this.audioEnabled = audioEnabled;
        this.repeating = repeating;
    }

    public GregorianCalendar getAnchor() {
        return this.anchor;
    }

    public void configure(GregorianCalendar start, GregorianCalendar end, GregorianCalendar anchor, boolean utc, int offset, int step) {
        this.configured = true;
        // Calendars are kept by reference, so later changes to the caller's objects show through
        // the getters.
        this.start = start;
        this.end = end;
        this.anchor = anchor;
        this.utc = utc;
        this.offset = offset;
        this.step = step;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public int getOffset() {
        return this.offset;
    }

    public GregorianCalendar getEnd() {
        return this.end;
    }

    public int getStep() {
        return this.step;
    }

    public GregorianCalendar getStart() {
        return this.start;
    }

    public boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public boolean isRepeating() {
        return this.repeating;
    }

    public boolean isUtc() {
        return this.utc;
    }

    public boolean isConfigured() {
        return this.configured;
    }

    public void reset() {
        this.configured = false;
    }
}
