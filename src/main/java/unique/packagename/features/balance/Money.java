/*
 * Formats amounts with the currency symbol, the side of the symbol and the decimal places held in
 * app settings. Instances load those three values once, in the constructor. The static
 * getFormatedValueCurrency methods re-read settings on each call, so they see whatever Balance
 * saved last. Numbers use US style with a fixed number of decimals, cut off rather than rounded
 * and with no grouping.
 */
package unique.packagename.features.balance;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

public class Money
{
	protected boolean isCurrencyOnLeft;
	protected String currencySymbol;
	protected int fractionDigits;
	protected NumberFormat numberFormat;

	public Money()
	{
		// These defaults are replaced just below by the stored settings values.
		isCurrencyOnLeft = true;
		currencySymbol = "";
		fractionDigits = 2;
		AndroidSettings settings = VippieApplication.getSettings();
		currencySymbol = settings.getEditor().get("currency_symbol")
				.getValue();
		isCurrencyOnLeft = settings.getEditor().get("currency_on_left")
				.getValueBoolean();
		fractionDigits = settings.getEditor().get("currency_fraction_digits")
				.getValueInt();

		numberFormat = intNumberFormat(fractionDigits);
	}

	/**
	 * With two digits, 1234.567 formats as "1234.56" (RoundingMode.DOWN, no grouping) and 3
	 * formats as "3.00".
	 */
	protected static NumberFormat intNumberFormat(final int fractionDigits)
	{
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(fractionDigits);
		numberFormat.setMinimumFractionDigits(fractionDigits);
		numberFormat.setRoundingMode(RoundingMode.DOWN);
		numberFormat.setGroupingUsed(false);
		return numberFormat;
	}

	public String getFormatedValue(final String value)
	{
		// Joins the symbol with no space, e.g. "$" and "5.00" give "$5.00" on the left or "5.00$"
		// on the right.
		return isCurrencyOnLeft ? currencySymbol + value : value + currencySymbol;
	}

	/**
	 * Uses the decimal places captured at construction, not the current settings.
	 */
	public String getFormatedValue(final double value)
	{
		String stringValue = numberFormat.format(value);
		return getFormatedValue(stringValue);
	}

	/**
	 * The value of currency, obtained by access to a Android Settings
	 * @param value
	 */
	public static String getFormatedValueCurrency(final double value)
	{
		AndroidSettings settings = VippieApplication.getSettings();
		
		int fractionDigits = settings.getEditor().get("currency_fraction_digits")
				.getValueInt();

		// A new formatter on each call, built from the decimal places stored now.
		NumberFormat numberFormat = intNumberFormat(fractionDigits);
		String stringValue = numberFormat.format(value);

		return getFormatedValueCurrency(stringValue);
	}

	/**
	 * The value of currency, obtained by access to a Android Settings
	 * @param value, value according to the number of decimal places
	 */
	public static String getFormatedValueCurrency(final String value)
	{
		AndroidSettings settings = VippieApplication.getSettings();
		String currencySymbol = settings.getEditor().get("currency_symbol")
				.getValue();
		boolean isCurrencyOnLeft = settings.getEditor().get("currency_on_left")
				.getValueBoolean();

		return isCurrencyOnLeft ? currencySymbol + value : value + currencySymbol;
	}
}
