package unique.packagename.events.entry;

import java.util.HashMap;
import java.util.HashSet;

import unique.packagename.attachement.Progress;
import unique.packagename.events.entry.cache.IProgressEntryCache;

/**
 * Holds per-event upload or download progress and a set of event ids whose progress bar should
 * animate, both keyed by event id. setProgress keeps only the latest Progress per event.
 * getProgress returns null for unknown ids, and destroy releases nothing.
 */
public class ProgressEntryCache implements IProgressEntryCache {

	private HashMap<Long, Progress> progressMap = new HashMap<Long, Progress>();
	private HashSet<Long> animateProgressBarSet = new HashSet<Long>();

	@Override
	public void destroy() {}

	@Override
	public void setProgress(Progress progress) {
		progressMap.put(progress.getEventId(), progress);
	}
	
	@Override
	public Progress getProgress(long eventId) {
		return progressMap.get(eventId);
	}
	
	@Override
	public void deleteProgress(long eventId){
		progressMap.remove(eventId);		
	}
	
	@Override
	public void updateAnimateProgressBar(long eventId, boolean value) {
		// Adding an id twice or removing an id that is absent has no extra effect, because a set
		// holds each id once.
		if (value) {
			animateProgressBarSet.add(eventId);
		} else {
			animateProgressBarSet.remove(eventId);
		}
	}

	@Override
	public boolean hasAnimateProgressBar(long eventId) {
		return animateProgressBarSet.contains(eventId);
	}

}
