package c.c.a.a.stream;

import java.util.GregorianCalendar;

/**
 * Holds start, end and anchor calendars with an offset and step, plus flags for whether they are
 * enabled, repeating and configured.
 */
public final class TimeRange {
    private boolean allDay, configured, enabled, repeating;
    private GregorianCalendar anchor;
    private int offset, step;
    private GregorianCalendar start, end;

    /**
     * The calendars stay null, offset -1 and step 1 until configure is called.
     */
    public TimeRange(boolean enabled, boolean repeating) {
        this.configured = false;
        this.enabled = false;
        this.repeating = false;
        this.start = null;
        this.end = null;
        this.anchor = null;
        this.allDay = false;
        this.offset = -1;
        this.step = 1;
        this.enabled = enabled;
        this.repeating = repeating;
    }

    public GregorianCalendar getAnchor() {
        return this.anchor;
    }

    /**
     * Stores the calendar references as given, not copies, so later changes by the caller show
     * through here.
     */
    public void configure(GregorianCalendar start, GregorianCalendar end, GregorianCalendar anchor, boolean allDay, int offset, int step) {
        this.configured = true;
        this.start = start;
        this.end = end;
        this.anchor = anchor;
        this.allDay = allDay;
        this.offset = offset;
        this.step = step;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isRepeating() {
        return this.repeating;
    }

    public boolean isAllDay() {
        return this.allDay;
    }

    public boolean isConfigured() {
        return this.configured;
    }

    /**
     * Clears only the configured flag. The stored calendars and numbers are kept.
     */
    public void reset() {
        this.configured = false;
    }
}
