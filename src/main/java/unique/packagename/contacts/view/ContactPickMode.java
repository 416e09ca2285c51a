package unique.packagename.contacts.view;

/**
 * What a contact list does with a chosen row. The mode travels as its ordinal under the key
 * "mode", which ContactMode uses too, so the constants the two enums share keep ContactMode's
 * order; PICK_CONTACT, which ContactMode lacks, comes last.
 */
public enum ContactPickMode {
    NORMAL,
    PICK_MULTIPLE_VIPPIE_NUMBER,
    PICK_PHONE_NUMBER_FOR_SHARE,
    PICK_PHONE_NUMBER,
    PICK_CONTACT_ID,
    PICK_PHONE_NUMBER_FOR_TELL,
    PICK_PHONE_NUMBER_FOR_TELL_SMS,
    PICK_CONTACT
}
