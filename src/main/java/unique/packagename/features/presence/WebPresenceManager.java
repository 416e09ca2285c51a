/*
 * Keeps the user's presence in step with a web presence service and with the SIP layer. Each
 * outgoing call is a form post built by sendRequest from a method name plus optional JSON
 * parameters, and each is handed to mExecutor as a Runnable rather than run inline. Results land
 * in two storages: a single contact's last-active data goes to the file storage and is followed by
 * an "onPresenceChanged:<user>" broadcast, while the whole buddy list goes to the phonebook
 * storage. Account user data carries the last response date, the expiry time and a body hash
 * between runs. open() starts the executor before queuing its first requests, and close() and
 * onClose() unregister the presence receiver.
 */
package unique.packagename.features.presence;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.presence.data.LastActive;
import unique.packagename.features.presence.data.Status;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.IMyProfileEditor;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.FastPostHttp.FullResponse;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.rlmi.IRlmiPresenceStorage;
import unique.packagename.rlmi.RlmiFilePresenceStorage;
import unique.packagename.rlmi.RlmiPhonebookPresenceStorage;
import unique.packagename.rlmi.RlmiPresenceManager;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.sip.SipManager;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.LooperExecutor;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Several interface callbacks are left empty (onReady, onRegistrationStarted, onAccounts,
 * add/removePresenceListener), so presence reaches the rest of the app only through the storages
 * and broadcasts.
 */
public class WebPresenceManager implements ISipPresenceManager {

	private static final String TAG = "WebPresenceManager";

	private static final String SUFIX_URL = "/presence";

	private LooperExecutor mExecutor = new LooperExecutor();
	/**
	 * Reference count of receivers per SipUri. A SIP subscribe is queued only when the count goes
	 * from 0 to 1, and an unsubscribe only when it drops from 1 to 0.
	 */
	private Map<SipUri, Integer> mSubscribers = new HashMap<SipUri, Integer>();

	private static final String SET_LAST_ACTIVE = "setLastActive";
	private static final String GET_LAST_ACTIVE = "getLastActive";
	private static final String LOGIN = "l";
	private static final String METHOD = "m";
	private static final String PARAMETERS = "pm";
	private static final String STATUS = "s";
	private static final String TEXT_STATUS = "ts";
	private static final String SET_STATUS = "setStatus";
	private static final String SET_TEXT_STATUS = "setTextStatus";
	private static final String GET_BUDDY_STATUS = "getCompanyBuddyStatus";
	/**
	 * Holds the MD5 of the last buddy-list body, so an identical body is ignored even when the
	 * server answers 200.
	 */
	private static final String PRESENCE_LAST_MD5_HASH = "presence_hash"; // userData
                                                                          // of
                                                                          // account
	private static final String ACC_PRESENCE_LAST_DATE = "pres_last_date";	// user
	                                                                        // data
	                                                                        // of
	                                                                        // account
	private static final String ACC_PRESENCE_EXPIRE = "pres_expire"; // user
                                                                     // data of
                                                                     // account
	private static final String SET_SETTINGS = "setSettings";
	private static final String GET_SETTINGS = "getSettings";

	/**
	 * Per-contact last-active data, written by sendGetLastActive and read by getPresenceInfo and
	 * subscribe.
	 */
	private IRlmiPresenceStorage mLocalPresenceStorage;
	/**
	 * Receives the parsed buddy list as a map from login to Status.
	 */
	private IRlmiPresenceStorage mPhoneBookPresenceStorage;

	private SettingsPrivacyListener mSettingsPrivacyListener;

	/**
	 * Callbacks normally run from inside the executor Runnable. When building a request throws,
	 * onError runs instead on the thread that called sendSettingsPrivacy or getSettingsPrivacy.
	 */
	public interface SettingsPrivacyListener {
		void handleGetResponse(Privacy privacy);

		void handleSendResponseSuccessful();

		void onError(FullResponse fullResponse);
	}

	private Context context;

	public WebPresenceManager(Context context) {
		this.context = context;
		mPhoneBookPresenceStorage = new RlmiPhonebookPresenceStorage(context);
		mLocalPresenceStorage = new RlmiFilePresenceStorage(context);
	}

	private FullResponse sendRequest(String method, JSONObject data) {
		return sendRequest(method, data, null);
	}

	/**
	 * Always sends the method name under METHOD. It adds PARAMETERS, holding the JSON text, only
	 * when data is non-null. The form is posted to the server URI built for "/presence", and
	 * headers may be null.
	 */
	private FullResponse sendRequest(String method, JSONObject data, List<FastPostHttpHeader> headers) {
		FastPostHttpUserAuth post = new FastPostHttpUserAuth();
		// prepare params
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair(METHOD, method));
		if (data != null) {
			nameValuePairs.add(new BasicNameValuePair(PARAMETERS, data.toString()));
		}
		return post.requestFullResponse(nameValuePairs, VippieApplication.getWAServersProvider().createUri(SUFIX_URL),
		        headers);
	}

	private void sendSetLastActive() {
		// No parameters are sent and the response is only logged. The executor call gets the
		// method name and 4000 alongside the task.
		mExecutor.execute(SET_LAST_ACTIVE, 4000, new Runnable() {
			@Override
			public void run() {
				FullResponse fullResponse = sendRequest(SET_LAST_ACTIVE, null);
				Log.d(TAG, "method:" + SET_LAST_ACTIVE + " response:" + fullResponse.response);
			}
		});
	}

	private void sendGetLastActive(final String login) throws JSONException {
		sendGetLastActive(login, null);
	}

	/**
	 * The who object is filled before queuing, so a JSONException from put reaches the caller and
	 * nothing is queued.
	 */
	private void sendGetLastActive(final String login, final List<FastPostHttpHeader> headers) throws JSONException {
		final JSONObject who = new JSONObject();
		who.put(LOGIN, login);
		try {
			mExecutor.execute(GET_LAST_ACTIVE, 1000, new Runnable() {
				@Override
				public void run() {
					FullResponse fullResponse = sendRequest(GET_LAST_ACTIVE, who, headers);
					Log.d(TAG, "method:" + GET_LAST_ACTIVE + " response:" + fullResponse.response);
					try {
						// The body is parsed into a LastActive and stored as a one-entry map keyed
						// by login; then the change is broadcast. If parsing fails, nothing is
						// stored and no broadcast goes out.
						JSONObject lastActiveResponse = new JSONObject(fullResponse.response);
						LastActive lastActive = new LastActive(lastActiveResponse);
						Map<String, LastActive> map = new HashMap<String, LastActive>();
						map.put(login, lastActive);
						mLocalPresenceStorage.storePresenceInfo(map);
						notifyActiveChanged(login, lastActive.getPresenceStatus(), lastActive.getPresenceTimestamp());
					} catch (JSONException e1) {
						Log.d(TAG, "WebPresence get last active parse exception ", e1);
					} catch (ParseException e) {
						Log.d(TAG, "WebPresence get last active parse exception ", e);
					}
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
		}
	}

	private void sendSetStatus(final int status) {
		try {
			final JSONObject object = new JSONObject();
			// Only online, away and busy map to a named state. Every other value is sent as "logged out".
			switch (status) {
				case PRESENCE_STATUS_ONLINE:
					object.put(STATUS, "online");
					break;
				case PRESENCE_STATUS_AWAY:
					object.put(STATUS, "away");
					break;
				case PRESENCE_STATUS_BUSY:
					object.put(STATUS, "busy");
					break;
				default:
					object.put(STATUS, "logged out");
					break;
			}
			// Unlike the last-active and buddy-list calls, this uses the plain execute with no key
			// or number.
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					FullResponse fullResponse = sendRequest(SET_STATUS, object);
					Log.d(TAG, "method:" + SET_STATUS + " response:" + fullResponse.response);
				}
			});
		} catch (JSONException e) {
			Log.e(TAG, "Cannot parse json", e);
		}
	}

	private void sendSetTextStatus(final String statusText) {
		try {
			final JSONObject status = new JSONObject();
			status.put(TEXT_STATUS, statusText);
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					FullResponse fullResponse = sendRequest(SET_TEXT_STATUS, status);
					Log.d(TAG, "method:" + SET_TEXT_STATUS + " response:" + fullResponse.response);
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
		}
	}

	private void sendGetBuddyListStatus() {
		// Refreshes the buddy list in a fixed order: check for an account, check the stored
		// expiry, send a conditional request, save the date and expiry, drop an empty or unchanged
		// body, save the new hash, then parse and store.
		mExecutor.execute(GET_BUDDY_STATUS, 3000, new Runnable() {
			@Override
			public void run() {
				AccountManager am = AccountManager.get(context);
				Account account = Authenticator.getAccount(context);
				if (am == null || account == null) {
					// application is not logged in yet
					return;
				}
				if (!isLastCheckExpired(am, account)) {
					Log.d(TAG, "get buddy list still actual. Refresh from server skipped");
					return;
				}
				// Without a stored date, no If-Modified-Since header is sent, so the server
				// returns the full list.
				List<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>();
				String lastCheckDate = am.getUserData(account, ACC_PRESENCE_LAST_DATE);
				if (!TextUtils.isEmpty(lastCheckDate)) {
					// update header with last modification time
					headers.add(new FastPostHttpHeader("If-Modified-Since", lastCheckDate));
				}
				FullResponse fullResponse = sendRequest(GET_BUDDY_STATUS, null, headers);
				// Every non-200 status, including 304 Not Modified, ends the task here and leaves
				// the stored date, expiry and hash untouched.
				if (fullResponse.httpResponse != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "get buddy list wrong response status:" + fullResponse.httpResponse);
					// not modified or other error
					return;
				}
				Log.d(TAG, "get buddy list lastCheckDate:" + lastCheckDate + "|date:" + fullResponse.date + "|expires:"
				        + fullResponse.expires);

				if (!TextUtils.isEmpty(fullResponse.date)) {
					// save last check date
					am.setUserData(account, ACC_PRESENCE_LAST_DATE, fullResponse.date);
				}
				// An expires value of "-1" or an empty one keeps whatever expiry was stored
				// before.
				if (!TextUtils.isEmpty(fullResponse.expires) && !"-1".equals(fullResponse.expires)) {
					// save server expiration time
					saveExpireDate(am, account, fullResponse.expires);
				}
				// The date and expiry are already saved at this point, so an empty body still
				// postpones the next refresh.
				if (TextUtils.isEmpty(fullResponse.response)) {
					Log.d(TAG, "get buddy response empty. Nothing to do");
					// empty response
					return;
				}
				String lastDownloadedHash = am.getUserData(account, PRESENCE_LAST_MD5_HASH);

				String currentDownloadHash = StringUtils.md5(fullResponse.response);
				// Example: if the body is unchanged, its MD5 equals the stored one and the task
				// returns; any differing byte changes the hash and the list is stored again. On
				// the first run the stored hash is empty, so the list is always processed.
				if (!StringUtils.isNullOrEmpty(lastDownloadedHash) && lastDownloadedHash.equals(currentDownloadHash)) {
					Log.d(TAG, "get buddy response has no changes");
					// no changes since last check date
					return;
				}
				Log.d(TAG, "get buddy response: " + fullResponse.response);

				// save new response hash
				am.setUserData(account, PRESENCE_LAST_MD5_HASH, currentDownloadHash);

				try {
					JSONArray buddyResponse = new JSONArray(fullResponse.response);
					// The user's own entry is stored like any other, and it also drives edits to
					// the profile.
					String myLogin = MyProfileProvider.getProfile().getLogin();

					Map<String, Status> statusList = new HashMap<String, Status>();
					for (int i = 0; i < buddyResponse.length(); i++) {
						Status s = new Status(buddyResponse.getJSONObject(i));
						statusList.put(s.login, s);
						// if this is you, update your profile
						if (myLogin.equals(s.login)) {
							// Presence text, avatar timestamp and profile video are written
							// through one editor, and the changes are committed together with a
							// notification.
							IMyProfileEditor edit = MyProfileProvider.getProfile().edit();
							edit.setPresenceText(s.getPresenceText());
							// set image
							edit.setAvatarTimestamp(s.avatarLastChange);
							// set video
							updateMyProfileVideo(edit, s);
							edit.commitAndNotify(context);
						}
					}
					// The map is stored only after every entry has parsed, so a bad entry anywhere
					// stores none of the list. The hash was saved earlier, so the same body is
					// skipped on the next run.
					mPhoneBookPresenceStorage.storePresenceInfo(statusList);
				} catch (JSONException e1) {
					Log.d(TAG, "buddy list parse exception ", e1);
				} catch (ParseException e) {
					Log.d(TAG, "buddy list parse exception ", e);
				}
			}
		});
	}

	/**
	 * Video profile
	 * 
	 * @param edit
	 * @param status
	 */
	private void updateMyProfileVideo(IMyProfileEditor edit, Status status) {
		// Compares the profile's video timestamp with the server's. Any difference, older or
		// newer, triggers the update.
		IMyProfile iMyProfile = MyProfileProvider.getProfile();
		long timestamp = iMyProfile.getVideoTimestamp();
		long timestampFromServer = status.getVideoProfileLastChange();

		if (timestamp != timestampFromServer) {
			String login = VippieApplication.getSettings().getUserName();
			StringBuilder sb = new StringBuilder(VippieApplication.getWAServersProvider().createUri(
			        "avatar/video/thumbnail"));
			sb.append("/");
			sb.append(login);

			// clear all files that store past profile video
			File file = new File(iMyProfile.getVideoUri());
			// The file at the profile's current video URI is deleted before the new state is
			// recorded.
			if (file.exists()) {
				file.delete();
			}

			String videoProfileThumbmailUri = sb.toString();
			// Both the server thumbnail URI and the local "file:/" path are evicted from the image
			// loader cache, so neither shows a stale image.
			String videoProfileUri = "file:/" + AvatarManager.getFileContactVideo(login).getPath();

			AppImageLoader.getInstance().removeFromCache(videoProfileThumbmailUri);
			AppImageLoader.getInstance().removeFromCache(videoProfileUri);

			edit.setProfileVideoTimestamp(status.getVideoProfileLastChange());

			// The video file ID becomes the login when the server reports a profile video, and an
			// empty string otherwise.
			if (status.hasVideoProfile) {
				edit.setVideoFileID(login);
			}
			else {
				edit.setVideoFileID("");
			}
		}
	}

	/**
	 * utc string date convert to date and save to account storage
	 * 
	 * @param am
	 * @param account
	 * @param expires
	 */
	private void saveExpireDate(AccountManager am, Account account, String expires) {
		try {
			Date expiresDate = DateAndTimeFormater.parseToDateFromUTC(expires);
			// Example: if the server's expiry is already in the past, the stored value becomes now
			// plus 5 minutes in milliseconds, so refreshes pause for 5 minutes.
			if (expiresDate.before(Calendar.getInstance().getTime())) {
				// expired value received
				// get current time + 5 mins
				Log.w(TAG, "Wrong expiration time. Set expiration to 5 minutes by default");
				Calendar shiftTo5minLater = Calendar.getInstance();
				shiftTo5minLater.add(Calendar.MINUTE, 5);
				am.setUserData(account, ACC_PRESENCE_EXPIRE, Long.toString(shiftTo5minLater.getTimeInMillis()));
			}
			else {
				// Stored as epoch milliseconds so isLastCheckExpired can read it back with
				// Long.parseLong. A ParseException stores nothing, and the previous expiry stays.
				am.setUserData(account, ACC_PRESENCE_EXPIRE, Long.toString(expiresDate.getTime()));
			}
		} catch (ParseException e) {
			Log.e(TAG, "ParseException", e);
		}
	}

	/**
	 * Returns false only when the stored value parses and lies strictly after now. A missing,
	 * empty or non-numeric value, or a time at or before now, returns true, which lets the request
	 * go ahead.
	 */
	private boolean isLastCheckExpired(AccountManager am, Account account) {
		String expireDateStr = am.getUserData(account, ACC_PRESENCE_EXPIRE);
		if (!TextUtils.isEmpty(expireDateStr)) {
			try {
				long expireDateLong = Long.parseLong(expireDateStr);
				Date expireDate = new Date(expireDateLong);
				if (expireDate.after(Calendar.getInstance().getTime())) {
					// expire date after current date. Data still fresh
					return false;
				}
				return true;
			} catch (NumberFormatException e) {
				Log.w(TAG, "Wrong expiration time. Return isLastCheckExpired as true");
				return true;
			}
		}
		return true;
	}

	@Override
	public void onContacsChanged() {
		// Any contact change asks for the buddy list again; the stored expiry still decides
		// whether the server is contacted.
		sendGetBuddyListStatus();
	}

	@Override
	public void onOpen(ISipManager sipManager) {
		// Registers the shared presence receiver for two actions; onReceive acts only on
		// SIP_PRESENCE. On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other
		// apps out.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norvilia.yungo.SIP_PRESENCE");
		filter.addAction("com.norvilia.yungo.SIP_PRESENCE_NOTIFY");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(mPresenceReceiver, new IntentFilter(filter), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(mPresenceReceiver, new IntentFilter(filter));
			}
		} catch (Exception e) {
			Log.w(TAG, "Error registering presenceReceiver for presences- already registered?" + e);
		}
	}

	@Override
	public void onReady(ISipManager sipManger) {
	}

	@Override
	public void onClose(ISipManager sipManager) {
		release();
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int regState, int lastStatus, String regStateInfo) {
		// Publishes only on a change of state into 200, so a repeated 200 result does not publish
		// again.
		if (lastStatus != regState) {
			if (regState == 200) {
				publishMyPresence();
			}
		}
	}

	@Override
	public void addPresenceListener(ISipPresenceListener listener) {
	}

	private static void publishMyPresenceBlocking(int presenceStatus, String presenceText) {
		try {
			SipManager.getService().publishMyPresence(presenceStatus, presenceText);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	public PresenceInfo getPresenceInfo(SipUri uri, long contactId) {
		// A null uri returns the shared NULL_PRESENCE_INFO. Otherwise the file storage is looked
		// up by the uri's user part and contactId.
		return uri == null ? getNullPresenceInfo() : mLocalPresenceStorage.getPresenceInfo(uri.getUser(), contactId);
	}

	@Override
	public void refreshAllPresences() {
		sendGetBuddyListStatus();
	}

	@Override
	public void registerPresenceChangedReceiver(Context context, SipUri uri, long contactId, BroadcastReceiver receiver) {
		Log.d(TAG, "registerPresenceChangedReceiver on uri:" + uri);
		// The per-user action matches the one built in notifyActiveChanged. subscribe then counts
		// this receiver and either queues a SIP subscribe or sends the stored presence at once.
		context.registerReceiver(receiver, new IntentFilter("onPresenceChanged:" + uri.getUser()));
		subscribe(uri, contactId);
	}

	@Override
	public void unRegisterPresenceChangedReceiver(Context context, SipUri uri, BroadcastReceiver receiver) {
		Log.d(TAG, "unregisterPresenceChangedReceiver from uri:" + uri);
		// Unregisters first, then lowers the count, which may queue a SIP unsubscribe.
		context.unregisterReceiver(receiver);
		unSubscribe(uri);
	}

	@Override
	public void removePresenceListener(ISipPresenceListener listener) {
	}

	@Override
	public void publishMyPresence() {
		// With both flags false, only the SIP publish is queued and no web status calls are made.
		publishMyPresence(false, false);
	}

	@Override
	public void publishMyPresence(boolean sendStatus, boolean sendTextStatus) {
		// Status and text are read once at call time. The web status and text calls are optional,
		// but the SIP publish is always queued with the same values.
		final IMyProfile myProfile = MyProfileProvider.getProfile();
		if (sendStatus) {
			sendSetStatus(myProfile.getPresenceStatus());
		}
		if (sendTextStatus) {
			sendSetTextStatus(myProfile.getPresenceText());
		}
		mExecutor.execute(new PublishMyPresenceTask(myProfile.getPresenceStatus(), myProfile.getPresenceText()));
	}

	private PresenceInfo getNullPresenceInfo() {
		return RlmiPresenceManager.NULL_PRESENCE_INFO;
	}

	@Override
	public void open() {
		// Starts the executor first, then queues last-active and buddy-list requests, then
		// registers the receiver.
		mExecutor.requestStart();
		sendSetLastActive();
		sendGetBuddyListStatus();
		init();
	}

	/**
	 * Synchronized together with release so that registering and unregistering the shared receiver
	 * do not interleave.
	 */
	private synchronized void init() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(mPresenceReceiver, new IntentFilter("com.norvilia.yungo.SIP_PRESENCE"), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(mPresenceReceiver, new IntentFilter("com.norvilia.yungo.SIP_PRESENCE"));
			}
		} catch (Exception e) {
			Log.w(TAG, "Error registering presenceReceiver for presences- already registered?" + e);
		}
	}

	@Override
	public void close() {
		// Queues a final last-active update before unregistering the receiver; the executor itself
		// is not stopped here.
		sendSetLastActive();
		release();
	}

	private void notifyActiveChanged(String login, int status, long timestamp) {
		Log.d(TAG, "notifyActiveChanged:" + login + " status:" + status + " timestamp:" + timestamp);
		Intent intent = new Intent("onPresenceChanged:" + login);
		intent.putExtra("onPresenceChangedStatusExtra", status);
		// The timestamp extra is added only when positive, so a zero timestamp leaves it out
		// entirely.
		if (timestamp > 0) {
			intent.putExtra("onPresenceChangedTimestampExtra", timestamp);
		}
		context.sendBroadcast(intent);
	}

	@Override
	public void onAccounts(ISipManager sipManger) {
	}

	/**
	 * Example with two receivers for one uri: the first finds count 0, queues a SIP subscribe and
	 * stores 1. The second stores 2 and immediately broadcasts the stored presence, so it gets a
	 * state without a new subscription.
	 */
	private void subscribe(SipUri sipUri, long contactId) {
		Integer count = mSubscribers.get(sipUri);
		count = (count != null) ? count : 0;

		if (count == 0) {
			mExecutor.execute(new SubscribeForUserPresenceTask(sipUri, true));
			mSubscribers.put(sipUri, 1);
		}
		else {
			mSubscribers.put(sipUri, count + 1);
			PresenceInfo pi = mLocalPresenceStorage.getPresenceInfo(sipUri.getUser(), contactId);
			notifyActiveChanged(sipUri.getUser(), pi.getPresenceStatus(), pi.getPresenceTimestamp());
		}
	}

	/**
	 * Example: count 2 becomes 1; count 1 queues a SIP unsubscribe and removes the entry. A
	 * missing entry or a count of 0 does nothing.
	 */
	private void unSubscribe(SipUri sipUri) {
		Integer count = mSubscribers.get(sipUri);
		count = (count != null) ? count : 0;

		if (count > 1) {
			mSubscribers.put(sipUri, count - 1);
		}
		else if (count == 1) {
			mExecutor.execute(new SubscribeForUserPresenceTask(sipUri, false));
			mSubscribers.remove(sipUri);
		}
	}

	private synchronized void release() {
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. That is logged and ignored, so calling both close and onClose is
			// harmless.
			context.unregisterReceiver(mPresenceReceiver);
		} catch (Exception e) {
			Log.w(TAG, "Unregistering presence receiver");
		}
	}

	private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// For SIP_PRESENCE, the EXTRA_URI string is parsed and its user part is used to fetch
			// that contact's last-active data from the web service.
			String act = intent.getAction();
			if ("com.norvilia.yungo.SIP_PRESENCE".equals(act)) {
				SipUri sipUri = null;
				try {
					sipUri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
					sendGetLastActive(sipUri.getUser());
				} catch (JSONException e) {
					Log.e(TAG, "Problem sending web presence refresh action", e);
				}
			}
		}
	};

	/**
	 * A non-static inner class; the boolean chooses between subscribe and unsubscribe for the same
	 * SIP service call.
	 */
	private class SubscribeForUserPresenceTask implements Runnable {

		private SipUri mUri;
		private boolean mSubscribe;

		public SubscribeForUserPresenceTask(SipUri sipUri, boolean subscribe) {
			mUri = sipUri;
			mSubscribe = subscribe;
		}

		@Override
		public void run() {
			// A null uri is skipped. SIP service errors are only logged, and mSubscribers has
			// already changed either way.
			if (mUri != null) {
				subscribe(mUri);
			}
		}

		private void subscribe(SipUri sipUri) {
			if (mSubscribe) {
				Log.v(TAG, String.format("subscribing presence for uri: %s", sipUri));
			}
			else {
				Log.v(TAG, String.format("unSubscribing presence from uri: %s", sipUri));
			}

			try {
				SipManager.getService().subscribeForPresence(sipUri, mSubscribe);
			} catch (Exception e) {
				Log.w(TAG, "Error while subscribing for presence: ", e);
			}
		}
	}

	/**
	 * Captures status and text when queued, so later profile edits do not change what this publish
	 * sends.
	 */
	private static class PublishMyPresenceTask implements Runnable {

		private int mPresenceStatus;
		private String mPresenceText;

		public PublishMyPresenceTask(int presenceStatus, String presenceText) {
			mPresenceStatus = presenceStatus;
			mPresenceText = presenceText;
		}

		@Override
		public void run() {
			publishMyPresenceBlocking(mPresenceStatus, mPresenceText);
		}
	}

	/**
	 * @param settingsPrivacyListener
	 */
	@Override
	public void setSettingsPrivacyListener(SettingsPrivacyListener settingsPrivacyListener) {
		// A single listener slot; a new call replaces the previous listener, and null turns
		// callbacks off.
		this.mSettingsPrivacyListener = settingsPrivacyListener;
	}

	/**
	 * Privacy settings
	 * 
	 * @param privacy
	 */
	@Override
	public void sendSettingsPrivacy(final Privacy privacy) {

		// Gson turns Privacy into JSON text, which is parsed again into a JSONObject for
		// sendRequest. Only HTTP 200 counts as success; any other status passes the full response
		// to onError.
		try {
			Gson gson = new GsonBuilder().create();
			String jonsonString = gson.toJson(privacy);

			final JSONObject jsonObject = new JSONObject(jonsonString);
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					FullResponse fullResponse = sendRequest(SET_SETTINGS, jsonObject);

					if (fullResponse.httpResponse == HttpURLConnection.HTTP_OK) {
						handleSendSettingsPrivacyResponseSuccessful();
					}
					else {
						onErrorSettingsPrivacy(fullResponse);
					}
					Log.d(TAG, "WebPresence: " + SET_SETTINGS + " response: " + fullResponse.response);
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
			onErrorSettingsPrivacy(FullResponse.getEmptyResponse());
		}
	}

	/**
	 * Privacy settings
	 */
	@Override
	public void getSettingsPrivacy() {

		// The body is turned into Privacy by Gson only on HTTP 200; any other status goes to
		// onError with the full response.
		try {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					FullResponse fullResponse = sendRequest(GET_SETTINGS, null);
					if (fullResponse.httpResponse == HttpURLConnection.HTTP_OK) {
						Gson gson = new GsonBuilder().create();
						Privacy privacy = gson.fromJson(fullResponse.response, Privacy.class);
						handleGetSettingsPrivacyResponse(privacy);
					}
					else {
						onErrorSettingsPrivacy(fullResponse);
					}
					Log.d(TAG, "WebPresence: " + GET_SETTINGS + " response: " + fullResponse.response);
				}
			});
		} catch (Exception e) {
			Log.w("WebPresence", e);
			onErrorSettingsPrivacy(FullResponse.getEmptyResponse());
		}
	}

	private void handleGetSettingsPrivacyResponse(Privacy privacy) {
		// With no listener set, this and the two methods below do nothing, and the result is
		// dropped.
		if (mSettingsPrivacyListener != null) {
			mSettingsPrivacyListener.handleGetResponse(privacy);
		}
	}

	private void onErrorSettingsPrivacy(FullResponse fullResponse) {
		if (mSettingsPrivacyListener != null) {
			mSettingsPrivacyListener.onError(fullResponse);
		}
	}

	private void handleSendSettingsPrivacyResponseSuccessful() {
		if (mSettingsPrivacyListener != null) {
			mSettingsPrivacyListener.handleSendResponseSuccessful();
		}
	}

	/**
	 * Queues a buddy-list refresh, a last-active update, a last-active lookup for a fixed login
	 * and a fixed text status.
	 */
	public void test() {
		sendGetBuddyListStatus();
		sendSetLastActive();
		try {
			sendGetLastActive("1000005");
			sendSetTextStatus("test alex sample teraz dziala");
		} catch (JSONException e) {
			Log.e(TAG, "Problem sending w pweb presence action", e);
		}
	}
}
