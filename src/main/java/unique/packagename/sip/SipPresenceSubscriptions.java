/*
 * Persists two per-URI settings in two SharedPreferences files: whether subscribing to that URI's
 * presence is enabled, and the permission for answering that URI's subscription requests.
 * Permissions are loaded into pending, allowed and denied sets at construction, and each setter
 * updates a set and its preference together. Enabled flags are read lazily into a cached map with
 * true as the default, and only non-default values are stored. Static helpers turn a permission
 * into whether a response is sent and what it says.
 */
package unique.packagename.sip;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unique.packagename.util.StringUtils;

public class SipPresenceSubscriptions
{
	private static final String SUBSCRIPTIONS_SHARED_PREFERENCES_NAME = "SubscriptionsSharedPreferences";
	private static final String SUBSCRIPTION_PERMISSIONS_SHARED_PREFERENCES_NAME = "SubscriptionPermissionsSharedPreferences";
	
	/**
	 * A URI with no stored value counts as enabled; saving this value removes the key instead of
	 * writing it.
	 */
	private static final Boolean DEFAULT_PRESENCE_SUBSCRIPTION_STATE = true; 
		
	private String mDefaultHost;
	private Context mContext;
					
	/**
	 * Guarded by its own lock, unlike the three permission sets, which are not synchronized here.
	 */
	private Map<SipUri, Boolean> mPresenceSubscriptions = new HashMap<SipUri, Boolean>();
	
	/**
	 * A URI sits in at most one of these sets, because every set call first removes it from all of
	 * them.
	 */
	private final Set<SipUri> mPending = new HashSet<SipUri>();
	private final Set<SipUri> mAllowed = new HashSet<SipUri>();
	private final Set<SipUri> mDenied = new HashSet<SipUri>();
		
	public SipPresenceSubscriptions(Context context)
	{
		mContext = context;
		loadPresenceSubscribePermissions();
	}

	public void setDefaultHost(String defaultHost) 
	{
		mDefaultHost = defaultHost;			
	}

	public void loadPresenceSubscribePermissions() 
	{
		SharedPreferences prefs = getPresenceSubscriptionPermissionsPrefs();		
		Set<String> uris = prefs.getAll().keySet();
		
		// Declared outside the loop: if getInt throws for a key, that key is loaded with the
		// previous key's permission, or 0 for the first.
		int permission = 0;
		
		for (String uri : uris) 
		{
			try
			{
				permission = prefs.getInt(uri, ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_UNDEFINED);
			}
			catch (Exception e)
			{
				Log.w("Error while loading presence subscribe permission: " + e);
			}
			
			SipUri sipUri = SipUri.parse(uri);		
			// Besides filling the sets, this writes each loaded value back to preferences.
			setPresenceSubscribeRequestPermission(sipUri, permission);
		}		
	}

	public void setPresenceSubscribeRequestPermission(SipUri uri, int permission) 
	{
		// For an undefined or unknown permission the URI is only removed from every set and its
		// stored value is left unchanged.
		unsetCurrentPresenceSubscribePermission(uri);
		
		Set<SipUri> set = getSetForPermission(permission);
		
		if (set != null)
		{
			set.add(uri);		
			savePresenceSubscribePermission(uri, permission);
		}
	}

	private void unsetCurrentPresenceSubscribePermission(SipUri uri) 
	{		
		// Stopping at the first hit relies on the at-most-one-set rule.
		if (mPending.remove(uri))
		{
			return;
		}
		
		if (mAllowed.remove(uri))
		{
			return;
		}
		
		if (mDenied.remove(uri))
		{
			return;
		}			
	}
	
	public int getPresenceSubscribeRequestPermission(SipUri uri)
	{
		if (mPending.contains(uri))
		{
			return ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_PENDING;
		}
		else if (mAllowed.contains(uri))
		{
			return ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED;
		}
		else if (mDenied.contains(uri))
		{
			return ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_DENIED;
		}
		else
		{
			return ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_UNDEFINED;
		}			
	}

	private void savePresenceSubscribePermission(SipUri uri, int permission) 
	{
		SharedPreferences prefs = getPresenceSubscriptionPermissionsPrefs();
		SharedPreferences.Editor editor = prefs.edit();
				
		// Keyed by getUriString; loading turns the key back into a URI with SipUri.parse.
		editor.putInt(uri.getUriString(), permission);
		editor.commit();		
	}

	public SipUri[] getPresenceSubcribePermissionsList(int permission) 
	{
		Set<SipUri> set = getSetForPermission(permission);
		// An unknown permission gives an empty array; otherwise a new array filled from the set is
		// returned.
		return (set != null) ? createArray(set) : new SipUri[0];
	}

	private Set<SipUri> getSetForPermission(int permission) 
	{
		Set<SipUri> set;
		
		switch (permission)
		{
		case ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_PENDING:
			set = mPending;
			break;
			
		case ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED:
			set = mAllowed;
			break;
			
		case ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_DENIED:
			set = mDenied;
			break;
			
		default:
			set = null;
			break;				
		}
		
		return set;
	}
	
	public void setPresenceSubscriptionEnabled(SipUri uri, boolean enabled)
	{
		Log.d(String.format("Setting presence subsc for: %s enabled: %b", uri, enabled));
		
		synchronized (mPresenceSubscriptions) 
		{
			putToPresenceSubscriptions(uri, enabled);	
			savePresenceSubscriptionEnabled(uri, enabled);	
		}
	}
			
	public boolean isPresenceSubscriptionEnabled(SipUri uri) 
	{
		Boolean enabled;
		
		synchronized (mPresenceSubscriptions) 
		{
			enabled = mPresenceSubscriptions.get(uri);
			
			if (enabled == null)
			{
				SharedPreferences prefs = getPresenceSubscriptionPrefs();					
				// A miss falls back to the stored flag, defaulting to true, and caches it.
				enabled = loadPresenceSubsriptionState(prefs, uri);
				putToPresenceSubscriptions(uri, enabled);
			}
		}
		
		return enabled;
	}

	private SharedPreferences getPresenceSubscriptionPrefs()
	{
		return mContext.getSharedPreferences(SUBSCRIPTIONS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	private SharedPreferences getPresenceSubscriptionPermissionsPrefs()
	{
		return mContext.getSharedPreferences(SUBSCRIPTION_PERMISSIONS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	private boolean loadPresenceSubsriptionState(SharedPreferences prefs, SipUri uri)
	{	
		return prefs.getBoolean(uri.getUriString(), DEFAULT_PRESENCE_SUBSCRIPTION_STATE);
	}

	private void savePresenceSubscriptionEnabled(SipUri uri, boolean enabled) 
	{
		SharedPreferences prefs = getPresenceSubscriptionPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		
		// Only false values end up stored, so the file lists just the disabled URIs.
		if (DEFAULT_PRESENCE_SUBSCRIPTION_STATE == enabled)
		{
			editor.remove(uri.getUriString());
		}
		else		
		{
			editor.putBoolean(uri.getUriString(), enabled);
		}
		
		editor.commit();		
	}
	
	private void putToPresenceSubscriptions(SipUri uri, Boolean enabled)
	{
		// A blank or whitespace host is never cached, so such URIs re-read preferences on every
		// lookup, and setPresenceSubscriptionEnabled still saves their preference.
		if (StringUtils.isNullOrEmptyWhenTrimmed(uri.getHost()))
		{
			Log.w(String.format("SipPresenceManager - adding invalid uri to subscriptions: %s", uri));
			return;
		}
		
		mPresenceSubscriptions.put(uri, enabled);
	}
	
	private SipUri[] createArray(Set<SipUri> set)
	{
		SipUri[] result = new SipUri[set.size()];
		set.toArray(result);
		
		return result;		
	}

	public void clear() 
	{
		synchronized (mPresenceSubscriptions) 
		{
			// Only the enabled-flag cache is emptied; later lookups reload from preferences, and
			// the permission sets stay.
			mPresenceSubscriptions.clear();	
		}			
	}

	public int getPermissionsCount(int permission) 
	{
		Set<SipUri> set = getSetForPermission(permission);
		
		// An unknown permission counts as 0.
		return (set != null) ? set.size() : 0;
	}
	
	public static boolean canBeSentAsResponse(int permission)
	{	
		// Only allowed and denied have an answer; pending, unset and unknown values are
		// not answered.
		switch (permission)
		{
		case ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_PENDING:
		case ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_UNDEFINED:	
			return false;
			
		case ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED:
		case ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_DENIED:	
			return true;
			
		default:
			return false;		
		}		
	}
	
	public static boolean getPermissionResponseValue(int permission)
	{
		// True only for allowed, so denied is sent as a refusal.
		return permission == ISipPresenceManager.PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED;
	}
}
