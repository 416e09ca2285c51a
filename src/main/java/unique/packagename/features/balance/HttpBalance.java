/*
 * Balance handler that fetches balance text over HTTP with the HttpAction.Balance action and
 * passes each result to registered listeners. check ignores its action type and params and always
 * starts an async request. On an OK response each result string becomes a Balance with value -1
 * and no currency code. Nothing is cached, so getCurrentBalance builds a fresh object each time
 * and bonuses come from a new Bonus on each call.
 */
package unique.packagename.features.balance;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.features.balance.bonus.Bonus;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

public class HttpBalance implements IBalanceHandler
{
	/**
	 * Copy-on-write set: duplicates are ignored, and listeners may register or unregister while a
	 * notification loop is running.
	 */
	private CopyOnWriteArraySet<IBalanceListener> mListeners;
	protected static final int CONNECTION_TIMEOUT = 5000;

	public HttpBalance()
	{
		mListeners = new CopyOnWriteArraySet<IBalanceListener>();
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
		HttpRequestAsyncTask task = new HttpRequestAsyncTask(context)
		{
			@Override
			public void onResponseResult(final HttpActionResponse response)
			{
				if (HttpActionResponse.Status.OK.equals(response.getStatus()))
				{
					// Each result becomes its own Balance and notification, so a response with two
					// results notifies each listener twice.
					for (String result : response.getResults())
					{
						// Only the text carries the amount; the numeric value is fixed at -1.
						Balance balance = new Balance(result, -1, "");
						HttpBalance.this.onBalance(balance);
					}
				}
			}
		};
		task.execute(new IHttpAction[]{HttpAction.Balance});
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
		// Returns a new object with text "-1" and value -1 on every call, since this handler keeps
		// no balance.
		return new Balance("-1", -1, "");
	}

	@Override
	public CopyOnWriteArrayList<BonusItem> getBonusList()
	{
		Bonus bonus = new Bonus();
		CopyOnWriteArrayList<BonusItem> res = bonus.getBonusList();
		return res;
	}

}
