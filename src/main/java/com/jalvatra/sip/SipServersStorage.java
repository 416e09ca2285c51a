/*
 * Maps login prefixes to SIP server hosts in a PrefixTree and mirrors the raw JSON list into the
 * device account's user data so that it can be reloaded. setServers stores the list and loads it,
 * getMatchedHost loads it lazily from the account when nothing is in memory, and clear drops both
 * copies.
 */
package com.jalvatra.sip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.jalvatra.util.Log;
import com.jalvatra.util.PrefixTree;

import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;

class SipServersStorage {

	private static final String ACC_SERVER_LIST = "sip.serverList";
	/**
	 * null means not loaded. isEmpty reports only that, not whether the tree holds any entries.
	 */
	private PrefixTree prefixTree;
	

	public boolean isEmpty() {
		return (prefixTree == null);
	}

	/**
	 * Without an account the tree is created empty. Later calls then search that empty tree and do
	 * not read the account again until clear or setServers runs.
	 */
	String getMatchedHost(String login) {
		if (prefixTree == null) {
			Context context = VippieApplication.getContext();
			if (Authenticator.hasAccount(context)) {
				AccountManager accountManager = AccountManager.get(context);
				String serversJson = accountManager.getUserData(Authenticator.getAccount(context), ACC_SERVER_LIST);
				loadServers(serversJson);
			} else {
				prefixTree = new PrefixTree();
			}
		}
		return prefixTree.searchObject(login);
	}

	/**
	 * Expects an array of objects with "prefix" and "dns"; for example
	 * [{"prefix":"48","dns":"host"}] maps "48" to "host". A malformed entry stops the loop, and
	 * entries inserted before it stay.
	 */
	private void loadServers(String serversJson) {
		prefixTree = new PrefixTree();


		if (!TextUtils.isEmpty(serversJson)) {
			try {
				JSONArray jsonNumbers = new JSONArray(serversJson);
				for (int i = 0; i < jsonNumbers.length(); i++) {
					String prefix = jsonNumbers.getJSONObject(i).getString("prefix");
					String dns = jsonNumbers.getJSONObject(i).getString("dns");
					
					prefixTree.insert(prefix, dns);
				}
			} catch (JSONException e) {
				Log.e("Cannot parse servers from json", e);
			}
		}
	}

	/**
	 * The account copy is written only when an account exists, but the in-memory tree is always
	 * rebuilt.
	 */
	public void setServers(String serversJson) {
		Context context = VippieApplication.getContext();
		if (Authenticator.hasAccount(context)) {
			Account account = Authenticator.getAccount(context);
			AccountManager.get(context).setUserData(account, ACC_SERVER_LIST, serversJson);
		}
		loadServers(serversJson);

	}

	public void clear() {
		prefixTree = null;
		Context context = VippieApplication.getContext();
		if (Authenticator.hasAccount(context)) {
			Account account = Authenticator.getAccount(context);
			AccountManager.get(VippieApplication.getContext()).setUserData(account, ACC_SERVER_LIST, "");
		}
	}

}
