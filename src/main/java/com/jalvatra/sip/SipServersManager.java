/*
 * Keeps the SIP server table and the TURN relay domain in step with a balancing endpoint, and
 * applies any change to the running SIP stack. init either reparses the last saved response from
 * private storage (the push-triggered path) or may start a background fetch. The fetch thread
 * posts to the balancing URI and parses the "servers" list into SipServersStorage and the "turn"
 * domain into mTurnDomain. It then saves the reply. On success the result setter calls
 * checkServerAfterUpdate, which writes the TURN settings, switches the SIP server if the prefix
 * lookup picks another host, and either restarts the SIP manager or only updates the account. One
 * shared instance comes from getInstance, and isSyncing makes a request that arrives during a
 * fetch be dropped.
 */
package com.jalvatra.sip;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.IResultSetter;
import unique.packagename.http.ThreadWithResult;
import unique.packagename.settings.SettingsEditor;

public class SipServersManager {

	private static final String TAG = "SipServersManager";

	/**
	 * With the limit at 0, the counter is at least 1 after the increment in
	 * doServersCheckIfNeeded, so the count test holds on every call. Only the TURN-from-API
	 * setting then stops a fetch.
	 */
	private static final int MAX_SERVER_COUNT = 0;

	/**
	 * Appended to the TURN domain from the response, so a "turn" value of "host" becomes
	 * "host:3478".
	 */
	private static final String TURN_PORT = "3478";

	private static SipServersManager sInstance;
	/**
	 * Name of the file in app-private storage that holds the last accepted balancing response. It
	 * is read back for push-triggered init and when the server sends a too-short reply.
	 */
	private static final String serversFile = "vservlist";

	/**
	 * Path handed to the servers provider's createUri to build the balancing request URI.
	 */
	private static final String serversLink = "/balancing.ashx";

	private SipServersStorage mStorage = new SipServersStorage();

	/**
	 * TURN host with port from the last parsed response. It is "" when the response had no "turn"
	 * key or after clearServersList.
	 */
	private String mTurnDomain = "";

	/**
	 * Counts check requests since the last applied update; checkServerAfterUpdate resets it to 0.
	 */
	private int mServersCounter = 0;

	/**
	 * Lazily creates the single shared instance on the first call.
	 */
	public static SipServersManager getInstance() {
		if (sInstance == null) {
			sInstance = new SipServersManager();
		}

		return sInstance;
	}

	/**
	 * Last value reported by the fetch thread; true means the reply was parsed and saved.
	 */
	private Boolean mServersThreadResult;
	/**
	 * True while a fetch thread runs; handleServersCheck sets it and the result setter clears it.
	 */
	private Boolean isSyncing = false;

	private SipServersManager() {
		mServersCounter = 0;
	}

	/**
	 * Always returns 0. On the push path the servers are only reparsed from the saved file, with
	 * no network request and no settings change. If the saved text is not valid JSON, the
	 * JSONException is only logged.
	 */
	public int init(Boolean isTriggeredFromPushNotification) {

		Log.i(TAG, "called init(), serverCounter: " + mServersCounter);
		
		// check if triggered from push notification
		if (isTriggeredFromPushNotification) {
			// in this case we only parse servers from file
			String fakeResponse = readJsonFromFile();
			try {
				parseServersResponseAndPut(fakeResponse);
			} catch (JSONException e) {
				Log.e(TAG, "problem parsing servers for push", e);
			}
		} else {

			doServersCheckIfNeeded();
		}

		return 0;
	}

	/**
	 * Synchronized on the manager so increments from concurrent callers do not interleave. A fetch
	 * starts when no table is loaded, the counter exceeds MAX_SERVER_COUNT, or the counter is
	 * zero, and only if TURN from the API is not disabled.
	 */
	private synchronized void doServersCheckIfNeeded() {
		mServersCounter++;
		if ((mStorage.isEmpty() || mServersCounter > MAX_SERVER_COUNT || mServersCounter ==  0) && !VippieApplication.getSettings().isTurnFromApiDisabled()) {
			handleServersCheck();
		}
	}

	private void handleServersCheck() {
		// Checks and sets isSyncing inside one synchronized block. A request that finds the flag
		// true is dropped, not queued.
		synchronized (isSyncing) {

			if (isSyncing) {
				dropNewSync();
				return;
			} else {
				isSyncing = true;
			}
		}
		// Runs on the fetch thread. It applies the update only when the fetch succeeded, then
		// clears isSyncing in both cases so that a later check can start a new fetch.
		IResultSetter resultSetter = new IResultSetter() {
			@Override
			public void setResult(Boolean result) {

				SipServersManager.this.mServersThreadResult = result;
				if (mServersThreadResult) {
					checkServerAfterUpdate();
				}
				synchronized (isSyncing) {
					isSyncing = false;
				}
			}
		};

			Log.d(TAG, "thread start");
			ServersUpdateThread thread = new ServersUpdateThread();
			thread.setResultSetter(resultSetter);
			thread.start();
		
	}
	
	private void dropNewSync() {
		Log.e(TAG, "sync in progress droping new request!");
	}

	/**
	 * A changed TURN value wins: the SIP manager is closed, reopened and registered again, which
	 * also picks up a server change already written to settings. Only a server change with the
	 * same TURN value calls createOrModifyAccount. Example: TURN unchanged, server "a" maps to
	 * "b", so setSipServer("b") runs and only the account is updated.
	 */
	private synchronized void checkServerAfterUpdate() {
		Log.d(TAG, "check for server change");

		Settings settings = VippieApplication.getSettings();
		String actualServer = settings.getSipServer();
		String checkedServer = getHostForLogin(settings.getUserName());
		Log.d(TAG, "server old: " + actualServer + "new: " + checkedServer);

		boolean doReregister = false;
		boolean doRestart = false;

		Log.d(TAG, "turn server : " + mTurnDomain);

		// Read before putTurnIntoSettings overwrites it, so the comparison below sees the old
		// value.
		String actualTurn = settings.getTurnServer();

		putTurnIntoSettings();

		if (!mTurnDomain.equals(actualTurn)) {
			doRestart = true;
		}

		// An empty lookup result leaves the configured server as it is.
		if (!TextUtils.isEmpty(checkedServer) && !actualServer.equals(checkedServer)) {
			Log.d(TAG, "server changed, will reregister, old: "
					+ actualServer + " new: " + checkedServer);
			settings.setSipServer(checkedServer);
			doReregister = true;
		}

		if (doRestart) {
			VippieApplication.getSipManager().close();
			try {
				VippieApplication.getSipManager().open(false);
				VippieApplication.register();
			} catch (ISipManager.SipManagerException e) {
				Log.e(TAG, "Problem starting sipManager");
			}
		} else if (doReregister) {
			VippieApplication.getSipManager().createOrModifyAccount();
		}
		// Reached only after a successful fetch, so the counter restarts from zero each time an
		// update is applied.
		mServersCounter = 0;
	}


	/**
	 * An empty TURN domain turns TURN off and sets stun mode DISCOVER_STUN. Any domain turns TURN
	 * on, forces it, and sets stun mode DISABLED.
	 */
	private void putTurnIntoSettings() {
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		settingsEditor.get("settings_key_enabled_turn").setValue(hasTurn());
		settingsEditor.get("settings_key_forced_turn").setValue(hasTurn());
		settingsEditor.get("settings_key_turn_server").setValue(mTurnDomain);
		settingsEditor.get("settings_key_stun_mode").setValue(
				hasTurn() ? Settings.StunMode.DISABLED 
						: Settings.StunMode.DISCOVER_STUN);
		settingsEditor.commit();
	}

	private boolean hasTurn() {
		return !TextUtils.isEmpty(mTurnDomain);
	}

	/**
	 * isLocalDialingPlanEnabled always returns true, so the first branch always runs. It returns
	 * the prefix table's match for the login, or the configured SIP server when nothing matches.
	 */
	String getHostForLogin(String login) {
		Settings settings = VippieApplication.getSettings();
		String returnString;
		if (isLocalDialingPlanEnabled(login, settings)) {
			returnString = mStorage.getMatchedHost(login);
			if (TextUtils.isEmpty(returnString)) {
				returnString = settings.getSipServer();
			}
		}
		else {
			returnString = settings.getSipServer();
		}
		return returnString;
	}

	private static boolean isLocalDialingPlanEnabled(String login, Settings settings) {
		return true;
	}
	/**
	 * Forcing to the custom server is enabled and current account is not the account of logged user
	 */
	@SuppressWarnings("unused")
	private static boolean isForcingCustomServerEnabled(String login, Settings settings) {
		return settings.isForceCallServerEnabled() && !login.equals(settings.getUserName());
	}

	/**
	 * Forcing to the registration server is enabled and current account is the account of logged user
	 */
	@SuppressWarnings("unused")
	private static boolean isForcingLocalServerEnabled(String login, Settings settings) {
		return settings.isForcingRegServerEnabled() && login.equals(settings.getUserName());
	}

	/**
	 * Returns false when the request throws or when the reply is not JSON with a "servers" string;
	 * otherwise it stores and saves the reply. A reply shorter than 10 characters is replaced by
	 * the saved file before parsing, so the last saved list is reused.
	 */
	private boolean getServersRequest() {
		Log.i(TAG, "reading servers from webserver");
		String response;
		FastPostHttp httpPoster = new FastPostHttp();
		try {
			response = httpPoster.request(null, VippieApplication.getWAServersProvider().createUri(serversLink));
			Log.d(TAG, "response: " + response);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			return false;
		}
		if (response.length() < 10) {
			response = readJsonFromFile();
		}
		try {
			parseServersResponseAndPut(response);
		} catch (JSONException e) {
			Log.e(TAG, "", e);
			return false;
		}
		saveJsonToFile(response);


		Log.i(TAG, "reading servers from webserver done");
		return true;
	}

	/**
	 * "servers" is required and throws JSONException when absent, while "turn" is optional. A
	 * failure here happens before either field is updated, so both keep their old values.
	 */
	private void parseServersResponseAndPut(String response) throws JSONException {
		JSONObject object = new JSONObject(response);
		mStorage.setServers(object.getString("servers"));
		mTurnDomain = parseTurnResponse(response);
	}

	private String parseTurnResponse(String response) {
		String result = "";
		try {
			JSONObject object = new JSONObject(response);
			String turnDomain = object.getString("turn");
			result =  turnDomain + ":" + TURN_PORT;

		} catch (JSONException e) {
			// no TURN server in the response
		}
		return result;

	}

	/**
	 * Replaces the file's contents on each call. Write errors are logged and the method still
	 * returns 0.
	 */
	private int saveJsonToFile(String json) {

		try {
			FileOutputStream fos;
			fos = VippieApplication.getContext().openFileOutput(serversFile, Context.MODE_PRIVATE);
			try {
				fos.write(json.getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
		return 0;
	}

	/**
	 * Returns "" when the file cannot be opened or read; the error is logged.
	 */
	private String readJsonFromFile() {
		String json = "";
		try {
			FileInputStream fis = VippieApplication.getContext().openFileInput(serversFile);
			InputStreamReader isr = new InputStreamReader(fis);
			try {
				char[] inputBuffer = new char[fis.available()];
				isr.read(inputBuffer);
				json = new String(inputBuffer);
			} finally {
				isr.close();
				fis.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
		return json;
	}

	/**
	 * Empties the in-memory table and the copy stored on the account, and clears the TURN domain.
	 * TURN settings already written are left unchanged.
	 */
	public void clearServersList() {
		mTurnDomain = "";
		mStorage.clear();
	}

	/**
	 * Performs the fetch off the calling thread and hands the boolean to the setter, which must be
	 * set before start.
	 */
	private class ServersUpdateThread extends ThreadWithResult {
		@Override
		public void run() {
			Boolean result = getServersRequest();
			setter.setResult(result);
		}
	}

}
