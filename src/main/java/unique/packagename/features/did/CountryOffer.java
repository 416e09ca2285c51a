/*
 * Holds one number offer for a country: an id, country code, ISO code, billing period, period
 * count, per-period cost and startup cost. It is built directly or parsed from a JSON object with
 * two-letter keys. treemapToString flattens a map of offer arrays, such as the one CountryAdapter
 * sorts, into one log string.
 */
package unique.packagename.features.did;

import com.jalvatra.util.Log;

import java.util.TreeMap;

import org.json.JSONObject;

public class CountryOffer {

    public static String JSON_ID = "id";
    public static String JSON_CC = "cc";
    public static String JSON_CO = "co";
    /**
     * These keys are instance fields, unlike the public static ones above, but the JSON
     * constructor reads them the same way.
     */
    private String JSON_PD = "pd";
    private String JSON_PN = "pn";
    private String JSON_PC = "pc";
    private String JSON_SC = "sc";
    public String countryCode = "";
    public String countryIso = "";
    public int id;
    public int period;
    public int periodNumber;
    public double periodCost;
    public double startupCost;

    public CountryOffer(int id, String countryCode, String country, int period, int periodNumber, double periodCost,
            double startupCost) {
        this.id = id;
        this.countryCode = countryCode;
        this.countryIso = country;
        this.period = period;
        this.periodNumber = periodNumber;
        this.periodCost = periodCost;
        this.startupCost = startupCost;
    }

    public CountryOffer(JSONObject object) {
        // Every value is read before any field is set, so a missing or mistyped key leaves all
        // fields at their defaults: zero numbers and empty strings.
        try {
            int id = object.getInt(JSON_ID);
            String cc = object.getString(JSON_CC);
            String co = object.getString(JSON_CO);
            int pd = object.getInt(JSON_PD);
            int pn = object.getInt(JSON_PN);
            double pc = object.getDouble(JSON_PC);
            double sc = object.getDouble(JSON_SC);
            this.id = id;
            this.countryCode = cc;
            this.countryIso = co;
            this.period = pd;
            this.periodNumber = pn;
            this.periodCost = pc;
            this.startupCost = sc;
        } catch (Exception e) {
            Log.e("Error parsing DidOffer Json", e);
        }
    }

    @Override
    public String toString() {
        String str = "";
        str = str + id + " " + countryCode + " " + countryIso
                + " " + period + " " + periodNumber + " " + periodCost + " " + startupCost + "\n";
        return str;
    }

    public static String treemapToString(TreeMap<String, CountryOffer[]> list) {
        String str = "";
        for (CountryOffer[] array : list.values()) {
            for (int i = 0; i < array.length; i++) {
                // Each offer's string already ends in a newline, so entries are separated by a
                // blank line.
                str = str + array[i].toString() + "\n";
            }
        }
        return str;
    }

}
