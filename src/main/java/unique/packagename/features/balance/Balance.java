/*
 * Immutable account balance. On construction it works out the currency symbol, the decimal places
 * and the side of the symbol from the currency code and the server's preformatted text. It then
 * writes those into settings, so later Money objects and the static formatters reuse them. The raw
 * value, code and text are kept as given.
 */
package unique.packagename.features.balance;

import com.jalvatra.util.Log;

import java.util.Currency;
import java.util.Locale;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

public class Balance extends Money
{
	private final double value;
	private final String formatedString;
	private final String currencyCode;

	public Balance(final String balanceFormated, final double balanceValue, final String balanceCurrencyCode)
	{
		super();
		try
		{
			// Currency.getInstance throws IllegalArgumentException for an unknown code; then the
			// code itself becomes the symbol, and fractionDigits keeps the value Money loaded from
			// settings.
			Currency currency = Currency.getInstance(balanceCurrencyCode);
			currencySymbol = currency.getSymbol(Locale.US);
			fractionDigits = currency.getDefaultFractionDigits();
			// Currencies with no defined minor unit report -1, so two decimals are used instead.
			if (fractionDigits == -1)
			{
				fractionDigits = 2;
			}
		}
		catch (IllegalArgumentException e)
		{
			Log.e(e);
			currencySymbol = balanceCurrencyCode;
		}
		formatedString = balanceFormated;
		currencyCode = balanceCurrencyCode;
		value = balanceValue;
		numberFormat = intNumberFormat(fractionDigits);
		// The side is taken from the server text, e.g. "$12.50" with symbol "$" gives true and
		// "12.50 $" gives false.
		isCurrencyOnLeft = formatedString.startsWith(currencySymbol);
		// Every construction overwrites the stored currency settings that Money and its static
		// formatters read.
		saveSetingsCurrency();
	}

	public void saveSetingsCurrency()
	{
		AndroidSettings settings = VippieApplication.getSettings();
		
		settings.getEditor().get("currency_symbol").setValue(currencySymbol);
		settings.getEditor().get("currency_on_left").setValue(isCurrencyOnLeft);
		settings.getEditor().get("currency_fraction_digits").setValue(fractionDigits);

		settings.getEditor().commit();
	}

	public double getValue()
	{
		return value;
	}

	public String getFormatedBalance()
	{
		return formatedString;
	}

	public String getCurrencyCode()
	{
		return currencyCode;
	}
}
