package unique.packagename.features.did;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A number (DID) the user owns, as the DID web service sends it: "pn" is the number without "+".
 */
public class DidNumber {

    public static final String JSON_NUMBER = "pn";

    public String number;

    public DidNumber(JSONObject json) throws JSONException {
        number = json.getString(JSON_NUMBER);
    }

    @Override
    public String toString() {
        return number;
    }
}
