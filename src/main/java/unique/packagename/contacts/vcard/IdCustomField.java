package unique.packagename.contacts.vcard;

import ezvcard.property.TextProperty;

/**
 * vCard property X-ID: the app login of the contact on the card, e.g. "X-ID:anna77".
 */
public class IdCustomField extends TextProperty {

    public static final String NAME = "X-ID";

    public IdCustomField(String login) {
        super(login);
    }

    public IdCustomField(IdCustomField original) {
        super(original);
    }

    public String getLogin() {
        return getValue();
    }
}
