/*
 * Balance handler that asks the reseller balance endpoint for JSON, reports the "bt" text to
 * listeners and keeps the last balance for getCurrentBalance. check ignores its action and params
 * and always runs an async request. The task's request builder is overridden to POST to the
 * escaped action URL. That POST carries a Basic Authorization header and a user agent taken from
 * ResellerHttpAuthorizationHelper, so this request authenticates differently from the other
 * handlers.
 */
package unique.packagename.features.balance;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.StringUtils;

public class ResellerHttpBalance implements IBalanceHandler
{
	private CopyOnWriteArraySet<IBalanceListener> mListeners;
	/**
	 * JSON key holding the server-formatted balance text.
	 */
	protected static final String JSON_BALANCE_TAG = "bt";
	protected static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Null until the first response with a "bt" key, so getCurrentBalance can return null.
	 */
	private Balance mCurrentBalance;

	public ResellerHttpBalance()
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
				if (HttpActionResponse.Status.OK.equals(response.getStatus()) && response != null)
				{
					try
					{
						Log.e("ResellerHttpBalance: ws response: " + response.getResults()[0]);

						// Only the first result is read, and it must be a JSON object, otherwise a
						// JSONException is logged.
						JSONObject rates = new JSONObject(response.getResults()[0]);

						// A response without "bt" is ignored; listeners get no error callback.
						if (rates.has(JSON_BALANCE_TAG))
						{
							String balanceStr = rates.getString(JSON_BALANCE_TAG);
							Balance balance = new Balance(balanceStr, -1, "");
							ResellerHttpBalance.this.onBalance(balance);
						}
					}
					catch (JSONException e)
					{
						Log.e("ResellerHttpBalance: error parsing json from response" + e);
					}
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public HttpRequestBase buildHttpRequest(final IHttpAction action)
			{
				String link = action.getUrl();
				link = StringUtils.urlEscapingIllegalCharacters(link);
				HttpPost httpPost = new HttpPost(link);
				if (httpPost != null)
				{
					String resellerAuthorization = ResellerHttpAuthorizationHelper.getResellerAuthorizationString();
					String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();

					// The helper's credential string is Base64-encoded on one line (NO_WRAP) to
					// form the Basic scheme value.
					httpPost.setHeader("Authorization",
							"Basic " + Base64.encodeToString(resellerAuthorization.getBytes(), Base64.NO_WRAP));
					httpPost.setHeader("User-Agent", userAgent);
				}
				return httpPost;
			}
		};
		task.execute(new IHttpAction[]{HttpAction.ResellerBalance});
	}

	private void onBalance(final Balance balance)
	{
		// Cached before notifying, so a listener that calls getCurrentBalance during onBalance
		// sees the new value.
		mCurrentBalance = balance;
		for (IBalanceListener l : mListeners)
		{
			l.onBalance(balance);
		}
	}

	@Override
	public Balance getCurrentBalance()
	{
		return mCurrentBalance;
	}

	@Override
	public CopyOnWriteArrayList<BonusItem> getBonusList()
	{
		// No bonuses from this source; callers get null, not an empty list.
		return null;
	}

}
