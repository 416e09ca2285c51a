/*
 * Extends the entry cache with progress state for each event and a flag saying whether that
 * event's progress bar should animate.
 */
package unique.packagename.events.entry.cache;

import unique.packagename.attachement.Progress;

public interface IProgressEntryCache extends IEntryCache {

    Progress getProgress(long eventId);

    boolean hasAnimateProgressBar(long eventId);

    void setProgress(Progress progress);

    void updateAnimateProgressBar(long messageId, boolean needToAnimate);

    void deleteProgress(long eventId);
}
