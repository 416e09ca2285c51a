package unique.packagename.contacts.vcard;

import ezvcard.property.TextProperty;

/**
 * vCard property X-AVATAR: the id of the contact's picture sent along with the card, either as a
 * sent attachment (ATT_ID) or as a file not yet uploaded (TEMP_ID). The kind is its TYPE
 * parameter, e.g. "X-AVATAR;TYPE=ATT_ID:4f2a9c".
 */
public class AvatarCustomField extends TextProperty {

    public static final String NAME = "X-AVATAR";
    private static final String PARAM_TYPE = "TYPE";

    public enum AvatarType {
        ATT_ID, TEMP_ID
    }

    public AvatarCustomField(String value) {
        super(value);
    }

    public AvatarCustomField(AvatarCustomField original) {
        super(original);
    }

    public static AvatarCustomField item(AvatarType type, String value) {
        AvatarCustomField field = new AvatarCustomField(value);
        field.setParameter(PARAM_TYPE, type.name());
        return field;
    }

    /**
     * @return the kind of id, or null when the card names none this app knows
     */
    public AvatarType getType() {
        String type = getParameter(PARAM_TYPE);
        for (AvatarType t : AvatarType.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }
}
