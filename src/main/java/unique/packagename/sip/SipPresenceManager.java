/*
 * Keeps an in-memory cache of presence status and text per SIP URI and passes changes on to
 * registered listeners. Broadcast intents with a presence update or an incoming subscription
 * request go through the receiver to handlers. Updates overwrite the cached entry and notify
 * listeners only when status or text differs; requests are answered from the permissions held in
 * SipPresenceSubscriptions. Subscribe, unsubscribe and response work runs as tasks on a lazily
 * created single-thread executor, guarded by the object's own lock. close shuts that executor down
 * and clears cached data, while a contacts change re-subscribes every enabled contact unless the
 * manager is closed.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unique.packagename.VippieApplication;
import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager;

public class SipPresenceManager implements ISipPresenceManager, ISipManager.SipManagerListener
{		
	public final static boolean PRESENCE_SUPPORTED	= false;
	public static final PresenceInfo NULL_PRESENCE_INFO = new PresenceInfo();
	
	/**
	 * Copy-on-write lets the notify loops iterate while other threads add or remove listeners; a
	 * listener added twice is held once.
	 */
	private final CopyOnWriteArraySet<ISipPresenceListener> mListeners 	= new CopyOnWriteArraySet<ISipPresenceListener>();
	/**
	 * Guarded by synchronizing on the map itself; requestPresenceInfo and putToPresences assume
	 * the caller already holds that lock.
	 */
	private final HashMap<SipUri, PresenceInfo> mPresences				= new HashMap<SipUri, PresenceInfo>();
	
	private Context mContext;
	private ExecutorService mExecutor;
	/**
	 * Read and written only under the lock on this; it starts false, so contact changes trigger
	 * subscriptions even before open is called.
	 */
	private boolean mClosed;
	
	private final SipPresenceSubscriptions mPresenceSubscriptions;
	
	/**
	 * Dispatches on the intent action; any other action is ignored.
	 */
	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.norvilia.yungo.SIP_PRESENCE".equals(action))
			{
				handlePresenceReceived(intent);
			}
			else if ("com.norvilia.yungo.SIP_PRESENCE_SUBSCRIPTION_REQUEST".equals(action))
			{
				handlePresenceSubscriptionRequestReceived(intent);
			}
		}
	};
		
	public SipPresenceManager(Context context)
	{
		mContext = context;
		// The subscriptions object loads stored request permissions from preferences in its
		// constructor.
		mPresenceSubscriptions = new SipPresenceSubscriptions(context);
		
		// Registering here is what makes onContacsChanged fire when the contact list changes.
		VippieApplication.getContactsRepository().registerListener(this);
	}

	private static String getDefaultHost()
	{
		return VippieApplication.getSettings().getSipServer();
	}
	
	@Override
	public void addPresenceListener(ISipPresenceListener listener)
	{
		mListeners.add(listener);		
	}

	@Override
	public void removePresenceListener(ISipPresenceListener listener) 
	{
		mListeners.remove(listener);		
	}

	@Override
	public void publishMyPresence() 
	{
	}
	
	@Override
	public void publishMyPresence(boolean changedStatus, boolean changedText)
	{
	}

	/**
	 * Callers hold the lock on this; because close nulls the field, the next submit after close
	 * builds a fresh executor.
	 */
	private void createExecutorIfNeeded() 
	{
		if (mExecutor == null)
		{
			mExecutor = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * Never returns null: an unknown URI gets an empty entry inserted and returned, and contactId
	 * is not used.
	 */
	@Override
	public PresenceInfo getPresenceInfo(SipUri sipUri, long contactId) 
	{		
		// The lock is needed because the lookup may insert into the map.
		synchronized (mPresences) 
		{	
			PresenceInfo result = requestPresenceInfo(sipUri);			
			Log.d(String.format("PRESENCE: %s info: %s", sipUri, result));			
			return result;	
		}
	}
	
	/**
	 * Publishes the given status and text through the SIP service on the executor thread; any
	 * exception is logged rather than propagated.
	 */
	private static class PublishMyPresenceTask implements Runnable
	{
		private int mPresenceStatus;
		private String mPresenceText;
		
		public PublishMyPresenceTask(int presenceStatus, String presenceText)
		{
			mPresenceStatus = presenceStatus;
			mPresenceText = presenceText;
		}
		
		@Override
		public void run() 
		{
			try
			{
				SipManager.getService().publishMyPresence(mPresenceStatus, mPresenceText);
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}		
	}
	
	/**
	 * Accepts only the four presence status constants and throws IllegalArgumentException for any
	 * other value.
	 */
	private static void validatePresenceStatus(int presenceStatus)
	{
		switch (presenceStatus)
		{
		case PRESENCE_STATUS_ONLINE:
		case PRESENCE_STATUS_OFFLINE:
		case PRESENCE_STATUS_AWAY:
		case PRESENCE_STATUS_BUSY:
			
				return;
			default:
			throw new IllegalArgumentException();				
		}
	}

	@Override
	public void open()
	{	
		synchronized (this)
		{
			mClosed = false;
		}
	}

	@Override
	public void close()
	{
		// Shares the lock with the submit methods, so a task is never submitted to an executor
		// that is being shut down; shutdownNow interrupts the running task and drops queued ones.
		synchronized (this) 
		{
			if (mExecutor != null)
			{
				mExecutor.shutdownNow();
				mExecutor = null;
			}
			mClosed = true;
		}
		
		try
		{
			// Android throws if the receiver is not currently registered, so the failure is only
			// logged and the cache is still cleared below.
			mContext.unregisterReceiver(mPresenceReceiver);
		}
		catch (Exception
				e)
		{
			Log.w("Unregistering presence receiver");
		}
		
		clearCachedData();
	}

	@Override
	public void refreshAllPresences() 
	{
	}
	
	@Override
	public void registerPresenceChangedReceiver(Context context, SipUri uri, long contactId, BroadcastReceiver receiver)
	{
	}
		
	@Override
	public void unRegisterPresenceChangedReceiver(Context context, SipUri uri, BroadcastReceiver receiver)
	{
	}

	/**
	 * A null URI means every contact with subscription enabled; the subscribe flag applies to each
	 * URI the task handles.
	 */
	private class SubscribeForUserPresenceTask implements Runnable
	{
		private SipUri mUri;
		private boolean mSubscribe;
		
		public SubscribeForUserPresenceTask(SipUri sipUri, boolean subscribe)
		{
			mUri = sipUri;
			mSubscribe = subscribe;
		}
		
		@Override
		public void run() 
		{
			if (mUri != null)
			{
				subscribe(mUri);
			}
			else
			{
				subscribeForAllContactPresences();
			}			
		}

		private void subscribeForAllContactPresences() 
		{
			ContactsRepository repo = VippieApplication.getContactsRepository();			
			Contact[] contacts = repo.fetch();
			
			for (Contact c : contacts) 
			{
				// Only each contact's first buddy URI is used; contacts without one, or with
				// subscription disabled, are skipped.
				SipUri uri = c.getFirstBuddyPhone();
				if (uri != null)
				{
					boolean subscriptionEnabled = mPresenceSubscriptions.isPresenceSubscriptionEnabled(uri);
					if (subscriptionEnabled)
					{
						subscribe(uri);	
					}					
				}				
			}
		}
		
		private void subscribe(SipUri sipUri)
		{			
			Log.v(String.format("SipPresenceManager - subscribing for presence, uri: %s", sipUri));			
							
			try 
			{
				SipManager.getService().subscribeForPresence(sipUri, mSubscribe);			
				
				// Reached only if the service call did not throw, so a failed unsubscribe leaves
				// the cached entry in place.
				if (!mSubscribe)
				{
					//if user wants to unsubscribe 
					//remove him from mPresences map
					//so his state is fetched again on next subscribe
					synchronized (mPresences) 
					{
						mPresences.remove(sipUri);
						// Listeners are called while the map lock is held, so they receive offline
						// with empty text inside that lock.
						notifyPresenceChange(sipUri, PRESENCE_STATUS_OFFLINE, "");	
					}
				}														
			}
			catch (Exception e) 
			{
				Log.w(e);
				Log.w("Error while subscribing for presence: " + e);
			}
		}	
	}
	
	@Override
	public void sendSettingsPrivacy(Privacy privacy){
		
	}
	
	@Override
	public void getSettingsPrivacy(){
		
	}
	
	@Override
	public void setSettingsPrivacyListener(WebPresenceManager.SettingsPrivacyListener settingsPrivacyListener){
		
	}
	
	private static class SendPresenceSubscribeRequestResponse implements Runnable
	{
		private String mUri;
		private boolean mAllowed;
		
		public SendPresenceSubscribeRequestResponse(String uri, boolean allowed)
		{
			mUri = uri;
			mAllowed = allowed;
		}		
		
		@Override
		public void run() 
		{	
			try 
			{				
				Log.v(String.format("SipPresenceManager sending presence subscription response: %s allow: %b", mUri, mAllowed));
				// The URI is wrapped in angle brackets, e.g. sip:a@host becomes <sip:a@host>; the
				// returned status is only logged.
				int status = SipManager.getService().sendPresenceSubscribeRequestResponse(String.format("<%s>", mUri), mAllowed);
				Log.v(String.format("SipPresenceManager response send status: %d", status));
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}		
	}
	
	/**
	 * Clears the presence cache and the subscriptions object's enabled-flag cache; its permission
	 * sets and stored preferences remain.
	 */
	private void clearCachedData() 
	{
		synchronized (mPresences)
		{
			mPresences.clear();
		}
		
		mPresenceSubscriptions.clear();
	}  

	private void updatePresence()
	{
		try 
		{
			publishMyPresence();
			subscribeForAllUsersPresence();
		}
		catch (Exception e)
		{
			Log.w(e);
		}
	}

	/**
	 * These submit methods take the lock on this so that creating the executor and submitting to
	 * it cannot interleave with close.
	 */
	private void subscribeForAllUsersPresence() 
	{
		synchronized (this) 
		{
			createExecutorIfNeeded();
		
			mExecutor.submit(new SubscribeForUserPresenceTask(null, true));	
		}	
	}
	
	private void subscribeForUserPresence(SipUri sipUri) 
	{
		synchronized (this) 
		{
			createExecutorIfNeeded();
		
			mExecutor.submit(new SubscribeForUserPresenceTask(sipUri, true));
		}	
	}
	
	private void unsubscribeFromUserPresence(SipUri uri) 
	{
		synchronized (this) 
		{
			createExecutorIfNeeded();
		
			mExecutor.submit(new SubscribeForUserPresenceTask(uri, false));
		}	
	}
	
	private void sendPresenceSubscribeRequestResponse(String uri, boolean allow)
	{
		synchronized (this) 
		{
			createExecutorIfNeeded();
		
			mExecutor.submit(new SendPresenceSubscribeRequestResponse(uri, allow));
		}	
	}
	
	private void handlePresenceReceived(Intent intent) 
	{
		String uriStr = intent.getStringExtra("EXTRA_URI");
		// A missing status extra is treated as offline.
		int presenceStatus = intent.getIntExtra("EXTRA_STATUS", PRESENCE_STATUS_OFFLINE);
		String presenceText = intent.getStringExtra("EXTRA_STATUS_INFO");
		
		SipUri uri = SipUri.parse(uriStr);
		Log.i(String.format("SipPresenceManager - presence received uri: %s presence: %d status: %s", uri.getUriString(), presenceStatus, presenceText));
		// Listeners are told only on a real change, e.g. cached online/"lunch" followed by an
		// incoming online/"lunch" gives false and no notification.
		boolean statusChanged = updatePresence(uri, presenceStatus, presenceText);
	
		if (statusChanged)
		{
			notifyPresenceChange(uri, presenceStatus, presenceText);
		}				
	}

	private void handlePresenceSubscriptionRequestReceived(Intent intent) 
	{
		String uriStr = intent.getStringExtra("EXTRA_URI");
		SipUri uri = SipUri.parse(uriStr);
		// Pending and undefined permissions send no response, so the request stays unanswered;
		// denied sends a refusal.
		int permission = mPresenceSubscriptions.getPresenceSubscribeRequestPermission(uri);
		
		if (SipPresenceSubscriptions.canBeSentAsResponse(permission))
		{			
			boolean allowed = SipPresenceSubscriptions.getPermissionResponseValue(permission);
			sendPresenceSubscribeRequestResponse(uri.getFullUriString(), allowed);
			
			if (allowed)
			{
				// After granting, our own presence is published so the new watcher receives it.
				publishMyPresence();
			}
		}		
	}

	/**
	 * Compares before overwriting; for a URI not cached yet the comparison is against a freshly
	 * created PresenceInfo, and a null incoming text always counts as a change.
	 */
	private boolean updatePresence(SipUri uri, int presenceStatus, String presenceText) 
	{
		synchronized (mPresences) 
		{
			PresenceInfo info = requestPresenceInfo(uri);
			boolean changed = info.getPresenceStatus() != presenceStatus || !info.getPresenceText().equals(presenceText);
			info.setPresenceStatus(presenceStatus);
			info.setPresenceText(presenceText);
			return changed;				
		}		
	}

	private void notifyPresenceChange(SipUri uri, int presenceStatus, String presenceText) 
	{
		for (ISipPresenceListener l : mListeners) 
		{
			l.onPresenceChanged(uri, presenceStatus, presenceText);																	
		}
	}
	
	private void notifyPresenceSubscriptionRequestPermissionChange(SipUri uri, int permission )
	{
		for (ISipPresenceListener l : mListeners) 
		{
			l.onPresenceSubscriptionRequestPermissionChanged(uri, permission);
		}
	}
	
	/**
	 * Returns the instance held in the map, so callers' setters change the cache directly; a new
	 * entry is keyed by a SipUri constructed from the argument.
	 */
	private PresenceInfo requestPresenceInfo(SipUri uri) 
	{		
		PresenceInfo info = mPresences.get(uri);
		
		if (info == null)
		{
			SipUri sipUri = new SipUri(uri);
			
			info = new PresenceInfo();
			putToPresences(sipUri, info);
		}			
		
		return info;
	}
	
	private void putToPresences(SipUri uri, PresenceInfo info)
	{
		mPresences.put(uri, info);
	}

	@Override
	public void onOpen(ISipManager sipManager)
	{
		Log.d("SipPresenceManager SipManager onOpen");
	}

	@Override
	public void onReady(ISipManager sipManger)
	{	
	}

	@Override
	public void onClose(ISipManager sipManager) 
	{	
	}

	@Override
	public void onAccounts(ISipManager sipManger) 
	{
	}

	@Override
	public void onContacsChanged()
	{
		synchronized (this)
		{
			// Checked under the same lock close uses, so no subscription is queued after close has
			// set the flag.
			if (!mClosed)
			{
				subscribeForAllUsersPresence();
			}
		}
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager)
	{	
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String regstateInfo)
	{	
	}

}
