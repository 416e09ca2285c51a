// Stand-in for ezvcard.android.AndroidCustomFieldScribe of ez-vcard-android (not served; ez-vcard
// core is): reads and writes AndroidCustomField (X-ANDROID-CUSTOM), the mimetype followed by the
// row's data columns, separated by ";".
package ezvcard.android;

import com.github.mangstadt.vinnie.io.VObjectPropertyValues;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.ParseContext;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.WriteContext;
import ezvcard.parameter.VCardParameters;

public class AndroidCustomFieldScribe extends VCardPropertyScribe<AndroidCustomField> {

    public AndroidCustomFieldScribe() {
        super(AndroidCustomField.class, "X-ANDROID-CUSTOM");
    }

    @Override
    protected VCardDataType _defaultDataType(VCardVersion version) {
        return VCardDataType.TEXT;
    }

    @Override
    protected String _writeText(AndroidCustomField property, WriteContext context) {
        List<String> parts = new ArrayList<String>();
        parts.add(property.getType());
        parts.addAll(property.getValues());
        return VObjectPropertyValues.writeSemiStructured(parts, false, true);
    }

    @Override
    protected AndroidCustomField _parseText(String value, VCardDataType dataType, VCardParameters parameters,
            ParseContext context) {
        List<String> parts = VObjectPropertyValues.parseSemiStructured(value);
        AndroidCustomField field = new AndroidCustomField();
        if (!parts.isEmpty()) {
            field.setType(parts.get(0));
            field.getValues().addAll(parts.subList(1, parts.size()));
        }
        return field;
    }
}
