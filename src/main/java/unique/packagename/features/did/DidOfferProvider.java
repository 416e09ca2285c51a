/*
 * Talks to one server endpoint to list the user's numbers, list country offers and their areas,
 * buy a number and cancel one. Each public operation starts its own thread and calls
 * onRequestStart on the IDidOfferProvider. It then posts form values: the "dm" entry names the
 * server method, and an optional "pm" entry holds JSON arguments. It parses the reply, hands the
 * result to a callback and calls onRequestEnd. Callbacks therefore run on that worker thread, not
 * the caller's, and the provider is the only state the operations share.
 */
package unique.packagename.features.did;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;

public class DidOfferProvider {

	private Context mContext;
	/**
	 * Receives every parsed result and error report; set once in the constructor and then called
	 * from each worker thread.
	 */
	private IDidOfferProvider provider;

	private static final String DID_WA_LINK = "/did.ashx";
	/**
	 * Form key whose value names the server-side method, such as getDids or buyDid.
	 */
	private static final String REQUEST_METHOD = "dm";
	/**
	 * Form key carrying the method's arguments as a JSON object string; getDids and getCountries
	 * send no arguments.
	 */
	private static final String REQUEST_PARAMETER = "pm";

	private static final String GET_DIDS = "getDids";

	private static final String GET_COUNTRIES = "getCountries";
	private static final String GET_AREAS = "getAreas";

	private static final String BUY_DID = "buyDid";
	/**
	 * Three-digit codes the buy reply can carry instead of JSON; parseBuyErrorCode maps them to
	 * callbacks.
	 */
	private static final int BUY_RESPONSE_NO_FOUNDS = 442;
	private static final int RESPONSE_UNKNOWN_ERROR = 500;

	private static final String REMOVE_DID = "cancelDid";

	public DidOfferProvider(Context context, IDidOfferProvider provider) {
		mContext = context;
		this.provider = provider;
	}

	/**
	 * Posts the values to the URI built from DID_WA_LINK and returns the reply body. It blocks
	 * until the reply arrives, so the operations below call it only from their own threads.
	 */
	public String request(ArrayList<NameValuePair> values) {
		FastPostHttpUserAuth fastPost = new FastPostHttpUserAuth();
		return fastPost.request(values, VippieApplication.getWAServersProvider().createUri(DID_WA_LINK));
	}

	public void getNumbers() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				provider.onRequestStart();
				String response;
				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);
				try {
					values.add(new BasicNameValuePair(REQUEST_METHOD, GET_DIDS));
					response = request(values);
					ArrayList<DidNumber> list = parseNumbersResponse(response);
					provider.onNumbersList(list);
				} catch (Exception e) {
					Log.e("DidOfferProvider: error getting numbers array ", e);
					provider.onCommunicationError();
				}
				// Runs after both the success path and the caught failure, so a started request is
				// also reported as ended.
				provider.onRequestEnd();
			}
		};
		thread.start();

	}

	/**
	 * Expects a JSON array of number objects. An empty array yields an empty list, and a reply
	 * that is not an array throws JSONException, which getNumbers catches.
	 */
	protected ArrayList<DidNumber> parseNumbersResponse(String response) throws JSONException {
		Log.d("Dids reposne: " + response);
		ArrayList<DidNumber> list = new ArrayList<DidNumber>();
		JSONArray numbers = new JSONArray(response);
		for (int i = 0; i < numbers.length(); i++) {
			list.add(new DidNumber(numbers.getJSONObject(i)));
		}
		return list;
	}

	public void getOffers() {
		new Thread() {
			@Override
			public void run() {
				provider.onRequestStart();
				String response;
				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new BasicNameValuePair(REQUEST_METHOD, GET_COUNTRIES));
				response = request(values);
				try {
					TreeMap<String, CountryOffer[]> countryList = parseCountriesResponse(response);
					Log.e("DidOfferProvider: offers: )" + CountryOffer.treemapToString(countryList));
					provider.onCountryList(countryList);
				} catch (Exception e) {
					Log.e("DidOfferProvider: error getting offers ", e);
				}
				provider.onRequestEnd();
			}

		}.start();
	}

	/**
	 * Groups the offers by ISO code, so one country may carry several offers; the TreeMap keeps
	 * the keys in sorted string order.
	 */
	protected TreeMap<String, CountryOffer[]> parseCountriesResponse(String response) throws JSONException {
		TreeMap<String, CountryOffer[]> offersList = new TreeMap<String, CountryOffer[]>();

		JSONArray countriesArray = new JSONArray(response);
		JSONObject country;
		for (int i = 0; i < countriesArray.length(); i++) {
			country = countriesArray.getJSONObject(i);
			CountryOffer countryOffer = new CountryOffer(country);
			addToMap(countryOffer, offersList);
		}
		return offersList;
	}

	/**
	 * Appends the offer to its country's array by copying it into an array one longer, which keeps
	 * arrival order. For example, with two offers for the same ISO, the first creates a
	 * one-element array and the second copies it into a two-element array with the new offer last.
	 */
	private void addToMap(CountryOffer offer, TreeMap<String, CountryOffer[]> offersList) {

		CountryOffer[] offers = offersList.get(offer.countryIso);
		if (offers != null) {
			CountryOffer[] offersNew = new CountryOffer[offers.length + 1];
			System.arraycopy(offers, 0, offersNew, 0, offers.length);
			offersNew[offers.length] = offer;
			offersList.put(offer.countryIso, offersNew);
		} else {
			offersList.put(offer.countryIso, new CountryOffer[] { offer });
		}
	}

	public void getAreas(final CountryOffer offer) {
		new Thread() {
			@Override
			public void run() {
				provider.onRequestStart();
				String response;
				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);
				try {
					// The areas request needs only the chosen offer's id, sent under the same key
					// the offer JSON uses.
					JSONObject json = new JSONObject().put(CountryOffer.JSON_ID, offer.id);
					values.add(new BasicNameValuePair(REQUEST_METHOD, GET_AREAS));
					values.add(new BasicNameValuePair(REQUEST_PARAMETER, json.toString()));
					response = request(values);
					ArrayList<AreaOffer> areaList = parseAreaResponse(response);
					provider.onAreaList(areaList);
				} catch (Exception e) {
					Log.e("DidOfferProvider: error getting areas ", e);
				}
				provider.onRequestEnd();
			}
		}.start();
	}

	public void buyNumber(final CountryOffer country, final AreaOffer area) {
		new Thread() {
			@Override
			public void run() {
				provider.onRequestStart();
				String response;
				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);
				try {
					JSONObject json = buildBuyJson(country, area);
					values.add(new BasicNameValuePair(REQUEST_METHOD, BUY_DID));
					values.add(new BasicNameValuePair(REQUEST_PARAMETER, json.toString()));

					response = request(values);
					handleBuyResponse(response);
				} catch (Exception e) {
					Log.e("DidOfferProvider: error buying number ", e);
				}
				provider.onRequestEnd();
			}

			// Merges the chosen country offer and area into one JSON argument object, using the
			// key constants those classes declare.
			private JSONObject buildBuyJson(final CountryOffer country, final AreaOffer area) throws JSONException {
				JSONObject json = new JSONObject();
				json.put(CountryOffer.JSON_ID, country.id);
				json.put(CountryOffer.JSON_CC, country.countryCode);
				json.put(CountryOffer.JSON_CO, country.countryIso);
				json.put(AreaOffer.JSON_AREA_NAME, area.areaName);
				json.put(AreaOffer.JSON_AREA_CODE, area.areaCode);
				json.put(AreaOffer.JSON_LOCAL_AREA, area.localArea);
				json.put(AreaOffer.JSON_VOXBONE_GROUP, area.voxboneGroup);
				return json;
			}
		}.start();
	}

	/**
	 * A null reply throws here; buyNumber's handler catches it, so no buy callback fires.
	 */
	private void handleBuyResponse(String response) {
		// a three-character response is an error code, anything else is the bought number as JSON
		if (response.length() == 3) {
			parseBuyErrorCode(response);
		} else {
			parseBuyResponseJson(response);
		}
	}

	/**
	 * Builds the bought number from the reply; if the reply is not valid JSON, only a log entry is
	 * written and no buy callback runs.
	 */
	private void parseBuyResponseJson(String responseJson) {
		try {
			JSONObject numberJson = new JSONObject(responseJson);
			DidNumber number = new DidNumber(numberJson);
			provider.onBuyResponse(number);
		} catch (JSONException e) {
			Log.e("Error parsing buy response json ", e);
		}
	}

	/**
	 * Maps the code to a callback: "442" calls onBuyErrorNoFounds and "500" calls
	 * onBuyErrorUnknown. Any other number, such as "404", produces no callback, and a non-numeric
	 * reply like "abc" fails parseInt and is only logged.
	 */
	private void parseBuyErrorCode(String codeString) {
		try {
			int code = Integer.parseInt(codeString);
			switch (code) {
				case BUY_RESPONSE_NO_FOUNDS:
					provider.onBuyErrorNoFounds();
					break;
				case RESPONSE_UNKNOWN_ERROR:
					provider.onBuyErrorUnknown();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Log.e("Error parsing buy response code ", e);
		}
	}

	public void removeNumber(final String number, final boolean cancelNow) {
		new Thread() {
			@Override
			public void run() {
				provider.onRequestStart();
				String response = "";
				ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(1);
				try {
					JSONObject json = new JSONObject();
					// The server takes the number under "pn" and the cancelNow flag under "cn".
					json.put("pn", number);
					json.put("cn", cancelNow);
					values.add(new BasicNameValuePair(REQUEST_METHOD, REMOVE_DID));
					values.add(new BasicNameValuePair(REQUEST_PARAMETER, json.toString()));
					response = request(values);
					handleRemoveResponse(response);
				} catch (Exception e) {
					Log.e("Error during number remove ", e);
				}
				provider.onRequestEnd();
			}
		}.start();
	}

	/**
	 * Forwards the raw reply text without parsing it; being protected, it can be overridden to
	 * interpret the reply first.
	 */
	protected void handleRemoveResponse(String response) {
		provider.onRemoveResponse(response);
	}

	/**
	 * Same pattern as parseNumbersResponse: each array element becomes one AreaOffer, kept in
	 * server order.
	 */
	protected ArrayList<AreaOffer> parseAreaResponse(String response) throws JSONException {
		ArrayList<AreaOffer> list = new ArrayList<AreaOffer>();
		JSONArray areasArray = new JSONArray(response);
		JSONObject areaJson;
		for (int i = 0; i < areasArray.length(); i++) {
			areaJson = areasArray.getJSONObject(i);
			AreaOffer areaOffer = new AreaOffer(areaJson);
			list.add(areaOffer);
		}
		return list;
	}

}
