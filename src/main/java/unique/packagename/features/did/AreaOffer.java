/*
 * Holds one area offering (name, area code, local area and group number), built directly or from a
 * compact JSON object with two-letter keys, with string helpers for logging a single offer or a
 * list.
 */
package unique.packagename.features.did;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class AreaOffer {

    public static String JSON_AREA_NAME = "an";
    public static String JSON_AREA_CODE = "ac";
    public static String JSON_LOCAL_AREA = "la";
    public static String JSON_VOXBONE_GROUP = "vg";
    public String areaName = "";
    /**
     * -999 marks a value that was never set; it survives when JSON parsing fails.
     */
    public int areaCode = -999;
    public int localArea = -999;
    public int voxboneGroup = -999;

    public AreaOffer(String areaName, int areaCode, int localArea, int voxboneGroup) {
        this.areaName = areaName;
        this.areaCode = areaCode;
        this.localArea = localArea;
        this.voxboneGroup = voxboneGroup;
    }

    public AreaOffer(JSONObject object) {
        // All four values are read into locals before any field is assigned, so a missing key or
        // wrong type leaves every field at its default rather than half-filled.
        try {
            String an = object.getString(JSON_AREA_NAME);
            int ac = object.getInt(JSON_AREA_CODE);
            int la = object.getInt(JSON_LOCAL_AREA);
            int vg = object.getInt(JSON_VOXBONE_GROUP);
            this.areaName = an;
            this.areaCode = ac;
            this.localArea = la;
            this.voxboneGroup = vg;
        } catch (Exception e) {
            Log.e("Error parsing areaOffer json: " + object, e);
        }
    }

    @Override
    public String toString() {
        String str = "";
        str = str + areaName + " " + areaCode + " " + localArea
                + " " + voxboneGroup + "\n";
        return str;
    }

    public static String arrayToString(ArrayList<AreaOffer> list) {
        String str = "";
        for (AreaOffer co : list) {
            str = str + co.toString() + "\n";
        }
        return str;
    }

}
