/*
 * Parses one bonus entry from a JSON object or its string form, reading the description from "btp"
 * and the minutes from "min". Both keys are required; a missing or non-numeric value throws
 * JSONException, which Bonus catches to skip the entry.
 */
package unique.packagename.features.balance.bonus;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusItem {
	private final static String BONUS_TEXT = "btp";
	private final static String BONUS_MIN = "min";
	public String description;
	public Double minutes;
	
	public BonusItem(String JSON_bonus) throws JSONException 
	{
		parseItemString(JSON_bonus);
	}
	
	public BonusItem(JSONObject JSON_bonus) throws JSONException 
	{
		parseItem(JSON_bonus);
	}

	private void parseItemString(String JSON_bonus_item) throws JSONException
	{
		JSONObject field = new JSONObject(JSON_bonus_item);
		parseItem(field);
	}
	
	private void parseItem(JSONObject JSON_bonus_item)throws JSONException
	{
		description = JSON_bonus_item.getString(BONUS_TEXT);
		minutes = JSON_bonus_item.getDouble(BONUS_MIN);
	}
}
