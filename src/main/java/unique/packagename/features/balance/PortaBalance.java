/*
 * Balance handler driven by registration data rather than a web request. On ON_REGISTRATION it
 * scans the given strings for a funds-and-currency line and notifies listeners with the
 * reformatted text. On REFRESH it only starts a new registration and notifies no one itself. No
 * balance is stored, so getCurrentBalance returns a fresh object and there is no bonus list.
 */
package unique.packagename.features.balance;

import android.content.Context;

import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.bonus.BonusItem;

public class PortaBalance implements IBalanceHandler
{
	/**
	 * Group 1 is the funds made of digits and dots, group 2 the currency token up to the next
	 * whitespace; the prefix, funds and currency must appear in this order, separated by
	 * whitespace.
	 */
	private static final Pattern PATTERN = Pattern
			.compile("PortaBilling:\\s+available-funds:([0-9\\.]+)\\s+currency:(\\S+)");

	private CopyOnWriteArraySet<IBalanceListener> mListeners;

	public PortaBalance()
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
		switch (action)
		{
			case ON_REGISTRATION:
				// Null when no param matches; listeners are then not called, but the result is
				// still logged.
				String balanceStr = parseBalance(params);
				if (balanceStr != null)
				{
					Balance balance = new Balance(balanceStr, -1, "");
					onBalance(balance);
				}
				Log.d(String.format("PortaBalance check() Balance on registration results: %s", balanceStr));
				break;
			case REFRESH:
				Log.d("PortaBalance check() On finish Sip call: re-register action for retrieve balance");
				VippieApplication.register();
				break;
		}
	}

	private void onBalance(final Balance balance)
	{
		for (IBalanceListener l : mListeners)
		{
			l.onBalance(balance);
		}
	}

	private String parseBalance(final String[] extraInfro)
	{
		// Null entries are skipped, and only the first string that contains a match is used.
		for (String str : extraInfro)
		{
			if (str != null)
			{
				Matcher matcher = PATTERN.matcher(str);
				if (matcher.find())
				{
					double funds = 0;
					try
					{
						// The character class also accepts text like "1.2.3", which parseDouble
						// rejects; funds then stays 0 and "0.00" is reported.
						funds = Double.parseDouble(matcher.group(1));
					}
					catch (Exception e)
					{
						//ignore
					}
					String currency = matcher.group(2);

					// E.g. funds 12.5 and currency "USD" give "12.50 USD".
					DecimalFormat df = new DecimalFormat("0.00");
					return String.format("%s %s", df.format(funds), currency);
				}
			}
		}
		return null;
	}

	@Override
	public Balance getCurrentBalance()
	{
		return new Balance("-1", -1, "");
	}

	@Override
	public CopyOnWriteArrayList<BonusItem> getBonusList()
	{
		// No bonuses from this source; callers get null, not an empty list.
		return null;
	}

}
