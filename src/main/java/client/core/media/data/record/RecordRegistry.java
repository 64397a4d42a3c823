/*
 * Process-wide static holder for a RecordSchedule array; it is null until setTypes stores an array
 * by reference.
 */
package client.core.media.data.record;

public class RecordRegistry {
    private static RecordSchedule[] types;

    public static void setTypes(RecordSchedule[] types) {
        RecordRegistry.types = types;
    }

    public static RecordSchedule[] getTypes() {
        return types;
    }
}
