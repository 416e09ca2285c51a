/*
 * Tells ez-vcard that X-AVATAR values are plain strings, each parsed into a new AvatarCustomField.
 */
package unique.packagename.contacts.vcard;

import ezvcard.io.scribe.StringPropertyScribe;

/**
 * Reads and writes AvatarCustomField (X-AVATAR).
 */
public class AvatarCustomFieldScribe extends StringPropertyScribe<AvatarCustomField> {

    public AvatarCustomFieldScribe() {
        super(AvatarCustomField.class, AvatarCustomField.NAME);
    }

    @Override
    protected AvatarCustomField _parseValue(String value) {
        return new AvatarCustomField(value);
    }
}
