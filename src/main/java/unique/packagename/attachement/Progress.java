/*
 * Holds an upload progress snapshot for one event: its id, type, subtype and number, bytes sent
 * against total size, a derived percentage, a state and an optional size type. The static
 * factories fill in an UPDATE snapshot, and publish posts the object on the default EventBus,
 * where subscribers receive it by type. Subclasses set the protected fields directly to build
 * other states.
 */
package unique.packagename.attachement;

import android.support.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import unique.packagename.events.data.EventData;

public class Progress {
    public final static String TAG = Progress.class.getSimpleName();

    protected long eventId;
    protected int eventType;
    protected int eventSubType;
    protected String eventNumber;
    protected int percentProgress;
    protected long sentBytes;
    protected long sizeInBytes;
    /**
     * Only set by ProgressStateChange error factories; stays null for plain progress updates.
     */
    protected String failCode;
    protected State state;
    protected AttachmentSizeType type;

    public static Progress newInstance(EventData data, long sentBytes, long sizeInBytes) {
        return newInstance(null, data, sentBytes, sizeInBytes);
    }

    /**
     * type may be null, and the one-argument-shorter overload passes null for it.
     */
    public static Progress newInstance(AttachmentSizeType type, EventData data, long sentBytes, long sizeInBytes) {
        Progress progress = new Progress(data.getId(), data.getType(), data.getSubtype(), data.getNumber());
        progress.type = type;
        progress.state = State.UPDATE;
        progress.updateProgress(sentBytes, sizeInBytes);
        return progress;
    }

    public Progress(long eventId, int eventType, int eventSubType, String eventNumber) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.eventType = eventType;
        this.eventSubType = eventSubType;
    }

    /**
     * Percent is sent * 100 / size truncated to int, e.g. 262144 of 1048576 bytes gives 25; a size
     * of 0 gives 0 and avoids dividing by zero.
     */
    private void updateProgress(long sentBytes, long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
        this.sentBytes = sentBytes;
        if (sizeInBytes == 0l) {
            this.percentProgress = 0;
        } else {
            this.percentProgress = (int) ((double) (sentBytes) * 100.0 / sizeInBytes);
        }
    }

    @Nullable
    public AttachmentSizeType getAttachmentSizeType(){
        return type;
    }
    public long getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventSubType() {
        return eventSubType;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public int getPercentProgress() {
        return percentProgress;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    /**
     * Truncates toward zero, so 1536 bytes reports 1 KB.
     */
    public int getSentKBytes() {
        return (int) ((double) sentBytes / 1024);
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public int getSizeInKBytes() {
        return (int) ((double) sizeInBytes / 1024);
    }

    public String getFailCode() {
        return failCode;
    }

    public State getState() {
        return state;
    }

    public void publish() {
        EventBus.getDefault().post(this);
    }

    public enum State {
        SUCCESSFUL, FAILED, UPDATE, UNKNOWN;
    }

    public enum AttachmentSizeType {
        THUMBNAIL, FULL;
    }
}
