// Stand-in for ezvcard.android.AndroidCustomField of ez-vcard-android (not served; ez-vcard core
// is): the X-ANDROID-CUSTOM property Android's contacts export writes for rows vCard has no
// property for, e.g. "X-ANDROID-CUSTOM:vnd.android.cursor.item/nickname;Bobby;1;;;;;;;;;;;;;".
package ezvcard.android;

import java.util.ArrayList;
import java.util.List;

import ezvcard.property.VCardProperty;

public class AndroidCustomField extends VCardProperty {

    private String type;
    private final List<String> values = new ArrayList<String>();

    public AndroidCustomField() {
    }

    public AndroidCustomField(AndroidCustomField original) {
        super(original);
        type = original.type;
        values.addAll(original.values);
    }

    /**
     * @return the data row's mimetype, e.g. "vnd.android.cursor.item/nickname"
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the data row's columns data1, data2, ... in order
     */
    public List<String> getValues() {
        return values;
    }
}
