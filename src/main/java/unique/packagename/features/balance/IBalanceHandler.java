/*
 * Contract for balance sources: callers register listeners, call check with a reason and optional
 * extra strings, and receive balance, bonus or error callbacks. getCurrentBalance and getBonusList
 * give direct access without waiting for a callback.
 */
package unique.packagename.features.balance;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.features.balance.bonus.BonusItem;

public interface IBalanceHandler
{
	void registerListener(IBalanceListener listener);

	void unregisterListener(IBalanceListener listener);

	void check(Context context, OnAction action, String... params);

	Balance getCurrentBalance();

	CopyOnWriteArrayList<BonusItem> getBonusList();

	interface IBalanceListener
	{
		void onBalance(Balance balance);

		void onBonus(CopyOnWriteArrayList<BonusItem> mBonusList);

		void onError();
	}

	/**
	 * Why check was called; each implementation decides per value whether to act, e.g. a handler
	 * may act on REFRESH and ignore ON_REGISTRATION.
	 */
	enum OnAction
	{
		ON_REGISTRATION,
		REFRESH
	}

}
