package com.jalvatra.contacts;

import android.text.TextUtils;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

/**
 * Seen state of profile videos; the set holds the ids of videos not yet seen.
 * 
 */
public class ContactVideoSeenHashSet {

	private static ContactVideoSeenHashSet instance;

	/**
	 * Holds the ids of videos not yet seen; an id absent from the set counts as seen.
	 */
	private HashSet<String> unseenVideoFileIds = new HashSet<>();

	/**
	 * Get instance of ContactVideoSeenHashSet.
	 * 
	 * @return object of ContactVideoSeenHashSet
	 */
	public static ContactVideoSeenHashSet getInstance() {
		if (instance == null) {
			instance = new ContactVideoSeenHashSet();
		}
		return instance;
	}

	/**
	 * Only singleton.
	 */
	private ContactVideoSeenHashSet() {
	}

	/**
	 * Change the seen state of a video and publish the change if it differs.
	 * 
	 * @param videoFileId
	 *            id of the video file
	 * @param isSeen
	 *            <code>true</code> to mark the video as seen, <code>false</code> to mark it as new.
	 */
	public void setVideoSeenAndPublish(String videoFileId, boolean isSeen) {
		// Null or empty ids change nothing and post no event.
		if (!TextUtils.isEmpty(videoFileId)) {
			boolean oldVideoSeen = isVideoSeen(videoFileId);
			if (oldVideoSeen != isSeen) {
				// Posted before the set changes, so a subscriber run on the posting thread still
				// reads the old state.
				publish(videoFileId);
				if (isSeen) {
					unseenVideoFileIds.remove(videoFileId);
				} else {
					unseenVideoFileIds.add(videoFileId);
				}
			}
		}
	}

	public boolean isVideoSeen(String videoFileId) {
		// Unknown ids, including null, report true.
		return !unseenVideoFileIds.contains(videoFileId);
	}

	public void publish(String videoFileId) {
		ContactVideoSeenChange contactVideoSeenChange = new ContactVideoSeenChange(videoFileId);
		EventBus.getDefault().post(contactVideoSeenChange);
	}
}
