/*
 * Abstract base that collects incoming events and turns them into a single notification. addEvent
 * admits an event only when the per-number policy for its type allows notifications, appending it
 * to an ordered list and recording its (number, type) pair in an insertion-ordered thread set;
 * clear empties both. getNotificationBuilder fills a compat builder from abstract hooks that
 * subclasses supply (title, text, small icon, style, actions, tap intent), and build returns the
 * result. The shared large-icon lookup runs only for a single thread and caches the last remote
 * number with its photo URI across builds.
 */
package unique.packagename.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * This class is designed to customize event notifications and display inbox style notification for
 * multiple threads
 *
 */
abstract class EventNotificationBuilder {
	/**
	 * Static, so one formatter instance is shared by all builders; it formats 24-hour hours and
	 * minutes with the US locale.
	 */
	protected static final SimpleDateFormat DF = new SimpleDateFormat("HH:mm", Locale.US);
    NotificationManager mNotificationManager;
	/**
	 * LinkedHashSet drops repeated (number, type) pairs and keeps insertion order, so size counts
	 * distinct threads and iterator().next() is the first thread added; three messages from A and
	 * one from B give four events but two threads.
	 */
	Set<Pair<String, Integer>> mThreadsSet = new LinkedHashSet<>();
	protected Context mContext;
	private List<EventData> mEvents = new ArrayList<>();
	protected IContactsDAO mContactsRepository;
	/**
	 * A pair used to cache the remote party number and the thumb uri of the last set large image.
	 */
    protected Pair<String,Uri> currentRemotePartyPair = new Pair<>("",null);
	protected PoliciesRepository policiesRepository = new PoliciesRepository();

    EventNotificationBuilder(Context context, NotificationManager mm) {
		mContext = context;
        mNotificationManager = mm;
        // The contacts provider is fetched once here and reused for every lookup.
        mContactsRepository =  ContactsDAOProvider.getProvider();
    }

    /**
     * Get loaded event count.
     * 
     * @return
     */
	@SuppressWarnings("WeakerAccess")
	public int count() {
        return mEvents.size();
    }

    /**
     * Shows the notification, or cancels it when there are no events.
     */
    abstract void notifyEvent();
    
    /**
     * Builds the notification.
     */
	public Notification build() {
		return getNotificationBuilder().build();
    }

	protected NotificationCompat.Builder getNotificationBuilder(){
		NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext);
		nb.setContentTitle(getContentTitle());
		nb.setContentText(getContentText());
		nb.setSmallIcon(getSmallIcon());
		nb.setLargeIcon(getLargeIcon());
		nb.setStyle(getInboxStyle());
		// Auto-cancel dismisses the notification when the user taps it.
		nb.setAutoCancel(true);
		nb.setOngoing(false);
		nb.setColor(mContext.getResources().getColor(R.color.vippie_violet));
		nb.setContentIntent(getContentIntent());
		List<NotificationCompat.Action> actions = getActions();
		// getActions may return null, in which case no action buttons are added.
		if(actions != null) {
			for(NotificationCompat.Action action:actions)
				nb.addAction(action);
		}
		return nb;
	}
	abstract String getContentText();

	protected Bitmap getLargeIcon() {
		Bitmap icon = null;
		// With more than one thread, or none, no large icon is produced and null is returned.
		if (1 == mThreadsSet.size()) {
			Uri photoUri = null;
			String thumbUri;
			String name = "";
			String remotePartyNumber = mThreadsSet.iterator().next().first;
			// On a cache hit no contact lookup happens, so the name passed to the loader stays
			// empty.
			if (remotePartyNumber.equals(currentRemotePartyPair.first)){
                photoUri = currentRemotePartyPair.second;
            } else {
				// The cache is refreshed only when the contact has a thumbnail, so a contact
				// without one is looked up again on every build.
				Contact contact = mContactsRepository.fetchByEvent(getFirstEvent(), false);
				if (contact != null) {
					name = contact.getDisplayName();
					if (!TextUtils.isEmpty(contact.getThumbnailUri())) {
						thumbUri = contact.getThumbnailUri();
						photoUri = Uri.parse(thumbUri);
                        currentRemotePartyPair = new Pair<>(remotePartyNumber,photoUri);
					}
				}
			}
			if (photoUri != null) {
				icon = AppImageLoader.getInstance().loadPhotoSync(
						photoUri.toString(), mContext, name, false);
			} else {
				// Without a photo URI the loader is still called, with only the contact name.
				icon = AppImageLoader.getInstance().loadPhotoSync(null,
						mContext, name, false);
			}
		}
		return icon;
	}

	/**
	 * Requires at least one event; get(0) on an empty list throws IndexOutOfBoundsException.
	 */
	private EventData getFirstEvent() {
		return getEvents().get(0);
	}
	/**
	 * Returns a contact name from the address book
	 * based on the passed event.
	 * 
	 * @param data
	 * @return contact name, else thread name, else the event's display name
	 */
	protected String getDisplayName(EventData data) {
		// Fallback order: address-book contact name, then the thread name, then the event's own
		// display name.
		String name = data.getDisplayName();
		Contact contact = mContactsRepository.fetchByEvent(data, false);
		if (contact != null) {
			name = contact.getDisplayName();
		} else {
			if (data.getThread() != null) {
				name = data.getThread().getName();
			}
		}
		return name;
	}
    public void clear() {
		mThreadsSet.clear();
		mEvents.clear();
    }

	void addEvent(EventData event) {
		// Events whose policy hides notifications are dropped silently and do not count towards
		// count() or the thread set.
		if (isAddEventAllowed(event)) {
			mEvents.add(event);
			// Adding an event for a thread already present leaves the set unchanged, since equal
			// pairs collapse.
			mThreadsSet.add(new Pair<>(event.getNumber(), event.getType()));
		}
    }

	private boolean isAddEventAllowed(EventData event) {
		// The policy is fetched per event number, with the event type translated through
		// Policy.EVENT_TYPE_MAP.
		Policy policy = policiesRepository.fetch(event.getNumber(), Policy.EVENT_TYPE_MAP.get(event.getType()));
		return policy.isShowNotifications();
	}

    public List<EventData> getEvents() {
        return mEvents;
	}

	abstract int getSmallIcon();

	abstract String getContentTitle();
	abstract NotificationCompat.Style getInboxStyle();
	abstract List<NotificationCompat.Action> getActions();
	abstract PendingIntent getContentIntent();
	public Set<Pair<String, Integer>> getThreadsSet() {
        return mThreadsSet;
    }
}
