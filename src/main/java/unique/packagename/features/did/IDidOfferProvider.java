/*
 * Callbacks through which DidOfferProvider reports its requests, invoked on its worker threads:
 * onRequestStart and onRequestEnd wrap the work, and the rest deliver parsed results, buy errors
 * or a failed number fetch.
 */
package unique.packagename.features.did;

import java.util.ArrayList;
import java.util.TreeMap;

public interface IDidOfferProvider {

	public void onNumbersList(ArrayList<DidNumber> numbers);

	public void onCountryList(TreeMap<String, CountryOffer[]> countries);

	public void onAreaList(ArrayList<AreaOffer> areas);

	public void onBuyErrorNoFounds();

	public void onBuyErrorUnknown();

	public void onBuyResponse(DidNumber response);

	public void onRequestStart();

	public void onRequestEnd();

	public void onRemoveResponse(String response);

	public void onCommunicationError();
}
