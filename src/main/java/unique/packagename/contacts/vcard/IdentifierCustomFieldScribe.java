/*
 * Maps the vCard property X-ID to IdCustomField, so its plain text value is read and written as
 * the contact's login.
 */
package unique.packagename.contacts.vcard;

import ezvcard.io.scribe.StringPropertyScribe;

/**
 * Reads and writes IdCustomField (X-ID).
 */
public class IdentifierCustomFieldScribe extends StringPropertyScribe<IdCustomField> {

    public IdentifierCustomFieldScribe() {
        super(IdCustomField.class, IdCustomField.NAME);
    }

    @Override
    protected IdCustomField _parseValue(String value) {
        return new IdCustomField(value);
    }
}
