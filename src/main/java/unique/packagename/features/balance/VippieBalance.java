/*
 * Balance handler for the app's own web API. A REFRESH posts the stored user name and password to
 * the balance endpoint on a new thread, then parses the one JSON reply for both bonuses and
 * balance. Bonuses are parsed into the shared Bonus object and sent to listeners first. Then the
 * "bt", "bv" and "bc" fields become a Balance that is stored under a lock and sent out, so all
 * listener callbacks run on that background thread. getCurrentBalance and getBonusList start a
 * fetch when nothing is cached yet but return at once, without the new data.
 */
package unique.packagename.features.balance;

import android.content.Context;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.bonus.Bonus;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.FastPostHttp;

public class VippieBalance implements IBalanceHandler
{
	/**
	 * Latest balance; null until the first response that holds all three balance keys.
	 */
	private Balance currentValue;

	private CopyOnWriteArraySet<IBalanceListener> mListeners;
	private Bonus mBonus;

	private static final String JSON_BALANCE_STRING = "bt";
	private static final String JSON_BALANCE_VALUE = "bv";
	private static final String JSON_BALANCE_CURRENCY = "bc";

	private static final String WS_BALANCE_LINK = "/balance.ashx";

	/**
	 * Monitor for currentValue; the write in handleBalance and the final read in getCurrentBalance
	 * hold it.
	 */
	private final Integer balanceLock = 0;

	public VippieBalance()
	{
		currentValue = null;
		mListeners = new CopyOnWriteArraySet<IBalanceListener>();
		mBonus = new Bonus();
	}

	@Override
	public void registerListener(final IBalanceListener listener)
	{
		if (listener != null)
		{
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(final IBalanceListener listener)
	{
		if (listener != null)
		{
			mListeners.remove(listener);
		}
	}

	@Override
	public void check(final Context context, final OnAction action, final String... params)
	{
		switch (action)
		{
			// Registration does not start a fetch here; only REFRESH does.
			case ON_REGISTRATION:
				break;
			case REFRESH:
				checkBalance();
				break;
		}
	}

	private void checkBalance()
	{
		// A new thread per call, so overlapping calls send overlapping requests and each reply
		// notifies listeners again.
		new Thread()
		{
			@Override
			public void run()
			{
				FastPostHttp post = new FastPostHttp();
				Settings settings = VippieApplication.getSettings();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
				nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));

				String response = post.request(nameValuePairs,
						VippieApplication.getWAServersProvider().createUri(WS_BALANCE_LINK));

				handleBalanceResponse(response);
			}
		}.start();
	}

	private void handleBalanceResponse(final String response)
	{
		try
		{
			Log.d("VippieBalance: " + response);
			// A JSON failure here, e.g. a body that is not JSON, skips both bonus and balance
			// handling.
			JSONObject json = new JSONObject(response);
			// Bonus runs first in its own try, so a bonus parsing error is logged and the balance
			// is still handled; listeners get onBonus before onBalance.
			handleBonus(json);
			handleBalance(json);
		}
		catch (JSONException e)
		{
			Log.e("VippieBalance error parsing webapi balance response", e);
		}
	}

	private void handleBalance(final JSONObject json)
	{
		try
		{
			// A missing key throws JSONException, so all three keys are needed; e.g.
			// {"bt":"$5.00","bv":5.0,"bc":"USD"} gives a Balance with value 5.0 and code "USD".
			String balanceStr = json.getString(JSON_BALANCE_STRING);
			double balanceVal = json.getDouble(JSON_BALANCE_VALUE);
			String currency = json.getString(JSON_BALANCE_CURRENCY);
			Balance balance = new Balance(balanceStr, balanceVal, currency);
			synchronized (balanceLock)
			{
				currentValue = balance;
			}
			onBalance(balance);
		}
		catch (JSONException e)
		{
			Log.e("VippieBalance error parsing balance response", e);
		}
	}

	private void handleBonus(final JSONObject json)
	{
		try
		{
			// Listeners get onBonus only when this parse succeeds.
			mBonus.parseBonusListFromBalance(json);
			onBonus(mBonus.getBonusList());
		}
		catch (JSONException e)
		{
			Log.e("VippieBalance error parsing bonus info", e);
		}
	}

	private void onBonus(final CopyOnWriteArrayList<BonusItem> items)
	{
		for (IBalanceListener l : mListeners)
		{
			l.onBonus(items);
		}
	}

	private void onBalance(final Balance balance)
	{
		for (IBalanceListener l : mListeners)
		{
			l.onBalance(balance);
		}
	}

	@Override
	public Balance getCurrentBalance()
	{
		// Starts a background fetch but does not wait for it, so this call still returns null.
		if (currentValue == null)
		{
			checkBalance();
		}
		synchronized (balanceLock)
		{
			return currentValue;
		}
	}

	@Override
	public CopyOnWriteArrayList<BonusItem> getBonusList()
	{
		// An empty bonus list starts a fetch, but the list returned is the one Bonus holds now.
		if (mBonus.getSize() < 1)
		{
			checkBalance();
		}

		return mBonus.getBonusList();
	}

}
