/*
 * Spinner adapter that lists the pricing periods offered for one country, taken from the same
 * country-to-offers map CountryAdapter receives. setIso picks the country and loads its offers
 * array, which getItem and getCount read. The closed view and the dropped-down view both show an
 * offer as its period length in months plus its formatted cost, each in its own layout.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;

public class PeriodAdapter extends CountryAdapter {

	private CountryOffer[] mOffers;
	/**
	 * "-1" is only a default. mOffers stays null until setIso runs, even when the second
	 * constructor supplies a country, so getCount reports zero rows until then.
	 */
	private String mIso = "-1";
	private IBalanceHandler mBalanceHandler;

	public PeriodAdapter(Context context, TreeMap<String, CountryOffer[]> countryList) {
		super(context, countryList);
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
	}

	public PeriodAdapter(Context context, TreeMap<String, CountryOffer[]> countryList, String countryIso) {
		super(context, countryList);
		mIso = countryIso;
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
	}

	public void setIso(String countryIso) {
		mIso = countryIso;
		// Looks the country up in the inherited map; an ISO with no entry leaves mOffers null and
		// the spinner empty.
		mOffers = mMap.get(mIso);
	}

	@Override
	public Object getItem(int position) {
		return mOffers[position];
	}

	@Override
	public int getCount() {
		return mOffers == null ? 0 : mOffers.length;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup viewGroup) {
		return getSpinnerView(position, contentView, viewGroup);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates a new row only when the list offers no recycled view; a recycled row just
			// gets its text replaced.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_droped, null);
		}
		CountryOffer entry = (CountryOffer) getItem(position);
		String value = "";
		if (entry != null) {
			// For an offer with periodNumber 3, this reads "3 month/" followed by the cost as
			// formatted by Money.
			value = entry.periodNumber + " month/" + Money.getFormatedValueCurrency(entry.periodCost);
		}
		TextView row = (TextView) convertView.findViewById(R.id.did_spiner_text);
		row.setText(value);
		return convertView;
	}

	@Override
	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_closed, null);
		}
		CountryOffer entry = (CountryOffer) getItem(position);
		String value = "";
		if (entry != null) {
			value = entry.periodNumber + " month/" + Money.getFormatedValueCurrency(entry.periodCost);
		}
		TextView row = (TextView) convertView.findViewById(R.id.did_spiner_text);
		row.setText(value);
		return convertView;
	}
}
