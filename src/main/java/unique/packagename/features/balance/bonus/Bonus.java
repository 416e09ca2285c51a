/*
 * Holds the list of bonus items parsed from JSON, taken either from a raw array string or from the
 * "bn" array inside a balance object. Every constructor makes a fresh copy-on-write list, and each
 * later parse rebuilds that same list in place. An element that is not an object, or lacks a field
 * BonusItem needs, is logged and skipped rather than failing the whole parse.
 */
package unique.packagename.features.balance.bonus;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bonus {

	private final static String BONUS_LIST = "bn";
	private CopyOnWriteArrayList<BonusItem> mList;
	
	public Bonus() 
	{
		mList = new CopyOnWriteArrayList<BonusItem>();
	}
	
	public Bonus(String JSONArrayBonusList) throws JSONException {
		mList = new CopyOnWriteArrayList<BonusItem>();
		parseBonusListString(JSONArrayBonusList);
	}
	
	public Bonus(JSONObject balance) throws JSONException {
		mList = new CopyOnWriteArrayList<BonusItem>();
		parseBonusListFromBalance(balance);
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes affect this object.
	 */
	public CopyOnWriteArrayList<BonusItem> getBonusList()
	{
		return mList;
	}

	public void parseBonusListString(String JSON_Array_bonus) throws JSONException
	{
		JSONArray bonusList = new JSONArray(JSON_Array_bonus);
		parseBonusList(bonusList);
	}

	public void parseBonusListFromBalance(JSONObject balance) throws JSONException
	{
		// When "bn" is missing or not an array, the list keeps whatever it held before, because
		// only parseBonusList clears it.
		JSONArray bonus_list = balance.optJSONArray(BONUS_LIST);
		if(bonus_list != null)
			parseBonusList(bonus_list);
	}
	
	private void parseBonusList(JSONArray JSON_bonus_list)
	{
		// Clearing first makes each parse replace the list rather than append. For an array of
		// three objects where the second lacks "min", the list ends with two items.
		mList.clear();
		BonusItem item;
		JSONObject json_item;
		for(int i = 0; i<JSON_bonus_list.length(); i++) {
			try {
				json_item = JSON_bonus_list.getJSONObject(i);
				item = new BonusItem(json_item);
				mList.add(item);
			} catch (JSONException e) {
				Log.e("BonusList error parsing item",e);
			}
		}
	}

	public int getSize() {
		return mList.size();
	}

}
