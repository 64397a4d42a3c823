/*
 * Describes a time span with DST modes and the event kinds that trigger recording. setEventMask
 * turns a bit mask into EventType values and their categories. matchCategories records which of
 * those categories a recording shares. getDominantCategory then picks, among the matched
 * categories, the one whose event type has the highest priority. The mask field, the DST modes and
 * the calendars are stored separately and are not derived from one another.
 */
package client.core.media.data.record;

import com.garmelin.ssm21.R;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class RecordSchedule implements Serializable {

    public enum DstMode {
        Normal,
        DST,
        DST1,
        DST2
    }

    public enum EventCategory {
        None(-1, R.string.No, R.drawable.eventlist_rec),
        All(0, R.string.All, R.drawable.eventlist_rec),
        Normal(0, R.string.Normal, R.drawable.eventlist_rec),
        Sensor(1, R.string.Sensor, R.drawable.eventlist_sensor),
        VideoLoss(2, R.string.Video_Loss, R.drawable.eventlist_videoloss),
        MotionDetection(3, R.string.Motion_Detection, R.drawable.eventlist_motion),
        VideoAnalysis(4, R.string.Video_Analysis, R.drawable.eventlist_va),
        AudioDetection(5, R.string.Audio_Detection, R.drawable.eventlist_audiodetection),
        DefocusDetection(6, R.string.Defocus_Detection, R.drawable.eventlist_rec);

        /**
         * Android string and drawable resource ids used to show the category.
         */
        private int labelRes;
        private int iconRes;

        private EventCategory(int code, int labelRes, int iconRes) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }

        public int getLabelRes() {
            return this.labelRes;
        }

        public int getIconRes() {
            return this.iconRes;
        }
    }

    public enum EventType {
        /**
         * Each type carries a bit mask, a category and a priority; All has mask -1, so it matches
         * every non-zero mask, and None has mask 0, so it never matches.
         */
        None(0, "None", EventCategory.Normal, 0),
        Manual(8, "Manual", EventCategory.Normal, 1),
        IPCamNormal(64, "IPCamNormal", EventCategory.Normal, 2),
        Continuous(16, "Continuous", EventCategory.Normal, 3),
        Motion(4, "Motion", EventCategory.MotionDetection, 4),
        MotionPeople(256, "MotionPeople", EventCategory.MotionDetection, 4),
        MotionCar(512, "MotionCar", EventCategory.MotionDetection, 4),
        MotionEtc(1024, "MotionEtc", EventCategory.MotionDetection, 4),
        Alarm(2, "Alarm", EventCategory.Sensor, 5),
        IV(32, "IV", EventCategory.VideoAnalysis, 6),
        Defocused(16384, "Defocused", EventCategory.Normal, 7),
        FogDetection(32768, "FogDetection", EventCategory.Normal, 8),
        AudioDetect(128, "AudioDetect", EventCategory.AudioDetection, 9),
        AudioAnalytics(65536, "AudioAnalytics", EventCategory.Normal, 10),
        VideoLoss(1, "VideoLoss", EventCategory.VideoLoss, 11),
        EdgeStorageBackup(2048, "EdgeStorageBackup", EventCategory.Normal, 12),
        Encrypted(4096, "Enctypted", EventCategory.Normal, 13),
        UserDefinedRecording(8192, "UserDefinedRecording", EventCategory.Normal, 14),
        All(-1, "All", EventCategory.Normal, 0);

        private int mask;
        private EventCategory category;
        /**
         * Ranks types for getDominantCategory; the motion variants share 4, and None and All have
         * 0, which never wins there.
         */
        private int priority;

        private EventType(int mask, String label, EventCategory category, int priority) {
            this.mask = mask;
            this.category = category;
            this.priority = priority;
        }

        public EventCategory getCategory() {
            return this.category;
        }

        public int getPriority() {
            return this.priority;
        }

        public int getMask() {
            return this.mask;
        }
    }

    private DstMode dstMode;
    private GregorianCalendar start, end;
    /**
     * Set only through setMask; setEventMask does not write it.
     */
    private int mask;
    private EnumSet<EventCategory> categories;
    /**
     * Grows with each matchCategories call and is never cleared here, so matches from earlier
     * calls still count in getDominantCategory.
     */
    private EnumSet<EventCategory> matchedCategories;
    private EnumSet<EventType> eventTypes;
    private DstMode activeDst;


    public RecordSchedule() {
        this.categories = EnumSet.noneOf(EventCategory.class);
        this.matchedCategories = EnumSet.noneOf(EventCategory.class);
        this.dstMode = DstMode.Normal;
        this.activeDst = DstMode.Normal;
        this.eventTypes = EnumSet.noneOf(EventType.class);
    }

    public int getMask() {
        return this.mask;
    }

    public EnumSet<EventType> typesForMask(int mask) {
        // Mask 6 (4|2) yields Motion, Alarm and All, in enum order.
        EnumSet<EventType> result = EnumSet.noneOf(EventType.class);
        for (EventType t : EventType.values()) {
            if ((t.getMask() & mask) != 0) {
                result.add(t);
            }
        }
        return result;
    }

    public void setActiveDst(DstMode activeDst) {
        this.activeDst = activeDst;
    }

    public void setEnd(GregorianCalendar end) {
        this.end = end;
    }

    public boolean matchCategories(EnumSet<EventCategory> recCategories) {
        boolean result = false;
        // Adds every shared category, not just the first, and returns true when there was at least
        // one; an empty argument returns false and adds nothing.
        for (EventCategory cat : recCategories) {
            if (this.categories.contains(cat)) {
                result = true;
                this.matchedCategories.add(cat);
            }
        }
        return result;
    }

    public GregorianCalendar getEnd() {
        return this.end;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public void setCategories(EnumSet<EventCategory> categories) {
        this.categories = categories;
    }

    public void setStart(GregorianCalendar start) {
        this.start = start;
    }

    public void setDstMode(DstMode dstMode) {
        this.dstMode = dstMode;
    }

    public DstMode getActiveDst() {
        return this.activeDst;
    }

    public void setActiveDstIndex(int activeDstIndex) {
        // Only 0 and 1 are mapped; any other index leaves activeDst unchanged, so DST1 and DST2
        // can be set only through setActiveDst.
        if (activeDstIndex == 0) {
            this.activeDst = DstMode.Normal;
        }
        if (activeDstIndex == 1) {
            this.activeDst = DstMode.DST;
        }
    }

    public EnumSet<EventCategory> getCategories() {
        return this.categories;
    }

    public void setEventMask(int eventMask) {
        // Replaces both eventTypes and categories; mask 6 gives the categories MotionDetection,
        // Sensor and Normal, the last one coming from All.
        this.eventTypes = typesForMask(eventMask);
        EnumSet<EventCategory> cats = EnumSet.noneOf(EventCategory.class);
        Iterator<EventType> iterator = this.eventTypes.iterator();
        while (iterator.hasNext()) {
            EventType type = iterator.next();
            if (!cats.contains(type.getCategory())) {
                cats.add(type.getCategory());
            }
        }
        setCategories(cats);
    }

    public EventCategory getDominantCategory() {
        EventCategory result = EventCategory.None;
        // Because the count starts at 0 and the comparison is strict, priority-0 types never
        // decide, a tie keeps the first category in enum order, and with no matches the result is
        // None.
        int priority = 0;
        Iterator<EventCategory> categoryIterator = this.matchedCategories.iterator();
        // Matched {Sensor, MotionDetection} with types {Motion 4, Alarm 5, All} returns Sensor,
        // because Alarm's 5 beats Motion's 4.
        while (categoryIterator.hasNext()) {
            EventCategory cat = categoryIterator.next();
            Iterator<EventType> typeIterator = this.eventTypes.iterator();
            while (typeIterator.hasNext()) {
                EventType type = typeIterator.next();
                if (type.getCategory().equals(cat) && priority < type.getPriority()) {
                    priority = type.getPriority();
                    result = type.getCategory();
                }
            }
        }
        return result;
    }

    public void setDstModeIndex(int dstModeIndex) {
        // Same mapping as setActiveDstIndex: any other index leaves dstMode as it is.
        if (dstModeIndex == 0) {
            this.dstMode = DstMode.Normal;
        }
        if (dstModeIndex == 1) {
            this.dstMode = DstMode.DST;
        }
    }

    public GregorianCalendar getStart() {
        return this.start;
    }

    public DstMode getDstMode() {
        return this.dstMode;
    }
}
