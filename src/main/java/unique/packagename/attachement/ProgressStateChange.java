/*
 * Builds the final-state variants of a Progress event: success with the full size and 100 percent,
 * failure with a fail code, or unknown with only the event identity. Each factory copies the id,
 * type, subtype and number from the EventData and sets the state and optional size type directly
 * on the inherited fields.
 */
package unique.packagename.attachement;

import unique.packagename.events.data.EventData;

public class ProgressStateChange extends Progress{

    public static ProgressStateChange newInstance(EventData data, long sizeInBytes){
        return newInstance(null, data, sizeInBytes);
    }

    /**
     * sentBytes is left at 0 even though percentProgress is set to 100, so consumers should read
     * the percentage or size instead.
     */
    public static ProgressStateChange newInstance(AttachmentSizeType type, EventData data, long sizeInBytes) {
        ProgressStateChange progress = new ProgressStateChange(data.getId(), data.getType(), data.getSubtype(), data.getNumber());
        progress.sizeInBytes = sizeInBytes;
        progress.percentProgress = 100;
        progress.state = State.SUCCESSFUL;
        progress.type = type;
        return progress;
    }

    public static ProgressStateChange newErrorInstance(EventData data,String failCode){
        return newErrorInstance(null, data, failCode);
    }

    /**
     * failCode is passed through as given; callers in this package pass an HTTP status in text, a
     * short numeric code, or an empty or space-prefixed string.
     */
    public static ProgressStateChange newErrorInstance(AttachmentSizeType type, EventData data, String failCode) {
        ProgressStateChange progress = new ProgressStateChange(data.getId(), data.getType(), data.getSubtype(), data.getNumber());
        progress.failCode = failCode;
        progress.state = State.FAILED;
        progress.type = type;
        return progress;
    }

    /**
     * Sets no size, percentage or fail code, so those read as 0 or null.
     */
    public static ProgressStateChange newInstance(AttachmentSizeType type, EventData data) {
        ProgressStateChange progress = new ProgressStateChange(data.getId(), data.getType(), data.getSubtype(), data.getNumber());
        progress.state = State.UNKNOWN;
        progress.type = type;
        return progress;
    }

    public ProgressStateChange(long eventId, int eventType, int eventSubType, String eventNumber) {
        super(eventId, eventType, eventSubType, eventNumber);
    }


}
