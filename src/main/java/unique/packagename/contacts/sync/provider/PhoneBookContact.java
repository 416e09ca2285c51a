/*
 * Builds an in-memory view of one device contact's phone data and decodes server deltas. Provider
 * rows are fed one at a time into addPhone. It groups them by normalized number into PhoneIds
 * entries, which record the row id found for each kind of row, with -1 meaning none was seen. A
 * phone row from the given account also sets the contact's raw contact id and can mark the contact
 * as PBX through its label. Phone rows from other accounts keep their own raw id, type and label.
 * PhoneDelta and parseDeltaContacts separately turn a JSON "phones" array into add or delete
 * entries.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PhoneNumberVippie;

public class PhoneBookContact {
    /**
     * Both ids start at -1, and rawContactId stays -1 unless a phone row of the syncing account is
     * added.
     */
    private long contactId = -1;
    private long rawContactId = -1;
    private String displayName = "";
    /**
     * Set once a matching label is seen and never cleared, so a single such row marks the whole
     * contact.
     */
    private boolean isPbxContact = false;

    /**
     * Keyed by the normalized number, so rows whose numbers normalize to the same string share one
     * PhoneIds entry.
     */
    private Map<String, PhoneIds> phones = new HashMap<>();


    /**
     * Package-private, so instances come from code in this package, such as the collector, which
     * then adds each data row in turn.
     */
    PhoneBookContact(long contactId, String displayName) {
        this.contactId = contactId;
        this.displayName = displayName;
    }


    public void addPhone(Account account,
                         String originalNumber,
                         int phoneType, String phoneLabel,
                         String mimetype,
                         String phoneAccType,
                         long phoneRowId,
                         long contactRawId) {

        // The normalized form is only the map key; the raw text is what gets stored as the
        // original number.
        String number = PhoneNumberVippie.normalizeNumber(originalNumber);

        PhoneIds values = phones.get(number);
        // The first row for a number creates the entry and fixes its original number, and later
        // rows only fill further id slots. The entry is stored before the switch, so a row of an
        // unlisted mimetype still leaves an entry with every id at -1.
        if (values == null) {
            values = new PhoneIds();
            values.setOriginalNumber(originalNumber);
            phones.put(number, values);
        }

        // Each custom mimetype fills its own slot, and a second row of the same kind for the same
        // number overwrites the earlier id. Switching on a String requires mimetype to be
        // non-null.
        switch (mimetype) {
            case "vnd.android.cursor.item/vnd.com.fortis.yungo.phone":
                values.setOurMimeTypedAudioId(phoneRowId);
                break;
            case "vnd.android.cursor.item/vnd.com.fortis.yungo.phone.out":
                values.setOurMimeTypedAudioOutId(phoneRowId);
                break;
            case "vnd.android.cursor.item/vnd.com.fortis.yungo.video":
                values.setOurMimeTypedVideoId(phoneRowId);
                break;
            case "vnd.android.cursor.item/vnd.com.fortis.yungo.message":
                values.setOurMimeTypedMessageId(phoneRowId);
                break;
            case "vnd.android.cursor.item/vnd.com.fortis.yungo.message.out":
                values.setOurMimeTypedMessageOutId(phoneRowId);
                break;
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                // Phone rows of our own account vs. rows of other accounts
                if (phoneAccType != null && phoneAccType.equals(account.type)) {
                    // The contact-level raw id comes from the last own-account phone row added, so
                    // with several own raw contacts the last one wins.
                    rawContactId = contactRawId;
                    values.setOurId(phoneRowId);
                    // Only the label prefix decides the PBX flag; a null or empty label leaves the
                    // flag as it was.
                    if (!TextUtils.isEmpty(phoneLabel) && phoneLabel.startsWith("YunGO:")) {
                        isPbxContact = true;
                    }
                } else {
                    // For another account's phone row, its id, raw contact, type and label go on
                    // the number's entry. A later foreign row with the same normalized number
                    // replaces them.
                    values.setForeignId(phoneRowId);
                    values.setRawContactId(contactRawId);
                    values.setPhoneType(phoneType);
                    values.setPhoneLabel(phoneLabel);
                }
                break;
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers change this contact.
     */
    public Map<String, PhoneIds> getPhonesMap() {
        return phones;
    }

    public long getContactId() {
        return contactId;
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PhoneBookContact{");
        sb.append("contactId=").append(contactId);
        sb.append(", rawContactId=").append(rawContactId);
        sb.append(", isPbxContact=").append(isPbxContact);
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", phones=").append(phones);
        sb.append('}');
        return sb.toString();
    }


    /**
     * Holds the row ids found for one normalized number. A -1 in any id field means no such row
     * was added, which the collector's filters test for.
     */
    static class PhoneIds {
        private long foreignId = -1;
        private long rawContactId = -1;
        private long ourId = -1;
        private long ourMimeTypedAudioId = -1;
        private long ourMimeTypedAudioOutId = -1;
        private long ourMimeTypedVideoId = -1;
        private long ourMimeTypedMessageId = -1;
        private long ourMimeTypedMessageOutId = -1;
        private String originalNumber;
        /**
         * Type and label are set only from foreign phone rows; otherwise they stay 0 and null.
         */
        private int phoneType;
        private String phoneLabel;

        public int getPhoneType() {
            return phoneType;
        }

        public void setPhoneType(int phoneType) {
            this.phoneType = phoneType;
        }

        public String getPhoneLabel() {
            return phoneLabel;
        }

        public void setPhoneLabel(String phoneLabel) {
            this.phoneLabel = phoneLabel;
        }

        public String getOriginalNumber() {
            return originalNumber;
        }

        public long getForeignId() {
            return foreignId;
        }

        public void setForeignId(long foreignId) {
            this.foreignId = foreignId;
        }

        public long getOurId() {
            return ourId;
        }

        public void setOurId(long ourId) {
            this.ourId = ourId;
        }

        public long getOurMimeTypedAudioId() {
            return ourMimeTypedAudioId;
        }

        public void setOurMimeTypedAudioId(long ourMimeTypedAudioId) {
            this.ourMimeTypedAudioId = ourMimeTypedAudioId;
        }

        public long getOurMimeTypedVideoId() {
            return ourMimeTypedVideoId;
        }

        public void setOurMimeTypedVideoId(long ourMimeTypedVideoId) {
            this.ourMimeTypedVideoId = ourMimeTypedVideoId;
        }

        public long getOurMimeTypedMessageId() {
            return ourMimeTypedMessageId;
        }

        public void setOurMimeTypedMessageId(long ourMimeTypedMessageId) {
            this.ourMimeTypedMessageId = ourMimeTypedMessageId;
        }

        public void setOriginalNumber(String originalNumber) {
            this.originalNumber = originalNumber;
        }

        public void setRawContactId(long contactRawId) {
            this.rawContactId = contactRawId;
        }

        public long getRawContactId() {
            return rawContactId;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PhoneIds{");
            sb.append("foreignId=").append(foreignId);
            sb.append(", ourId=").append(ourId);
            sb.append(", ourMimeTypedAudioId=").append(ourMimeTypedAudioId);
            sb.append(", ourMimeTypedAudioOutId=").append(ourMimeTypedAudioOutId);
            sb.append(", ourMimeTypedVideoId=").append(ourMimeTypedVideoId);
            sb.append(", ourMimeTypedMessageId=").append(ourMimeTypedMessageId);
            sb.append(", ourMimeTypedMessageOutId=").append(ourMimeTypedMessageOutId);
            sb.append(", phoneType=").append(phoneType);
            sb.append(", phoneLabel='").append(phoneLabel).append('\'');
            sb.append('}');
            return sb.toString();
        }

        public void setOurMimeTypedAudioOutId(long ourMimeTypedAudioOutId) {
            this.ourMimeTypedAudioOutId = ourMimeTypedAudioOutId;
        }

        public long getOurMimeTypedAudioOutId() {
            return ourMimeTypedAudioOutId;
        }

        public void setOurMimeTypedMessageOutId(long ourMimeTypedMessageOutId) {
            this.ourMimeTypedMessageOutId = ourMimeTypedMessageOutId;
        }

        public long getOurMimeTypedMessageOutId() {
            return ourMimeTypedMessageOutId;
        }
    }
    /**
     * Immutable add or delete entry for one number from a server response, built by
     * parseDeltaContacts.
     */
    public static class PhoneDelta {
        public enum Type {
            ADD, DEL
        }

        private final Type type;
        /**
         * Read as an int from the JSON "id" field, unlike the long ids used for provider rows.
         */
        private final int contactId;
        private final String number;
        private final String login;

        public PhoneDelta(Type type, int contactId, String number, String login) {
            this.type = type;
            this.contactId = contactId;
            this.number = number;
            this.login = login;
        }

        public Type getType() {
            return type;
        }

        public int getContactId() {
            return contactId;
        }

        public String getNumber() {
            return number;
        }

        public String getLogin() {
            return login;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PhoneDelta{");
            sb.append("type=").append(type);
            sb.append(", contactId=").append(contactId);
            sb.append(", number='").append(number).append('\'');
            sb.append(", login='").append(login).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
    public boolean isPbxContact() {
        return isPbxContact;
    }

    /**
     * Reads the optional "phones" array and gives every element the same type. A missing array
     * yields an empty list. An element without "id" or "n" throws JSONException, while a missing
     * "l" becomes an empty login. For example, {"phones":[{"id":7,"n":"123"}]} with ADD gives one
     * delta with contactId 7, number "123" and login "".
     */
    public static List<PhoneDelta> parseDeltaContacts(PhoneDelta.Type type, JSONObject responseObj) throws JSONException {
        List<PhoneDelta> phones = new ArrayList<>();
        JSONArray phonesObj = responseObj.optJSONArray("phones");
        if (phonesObj != null) {
            for (int i = 0; i < phonesObj.length(); i++) {
                JSONObject contactObj = phonesObj.getJSONObject(i);
                PhoneDelta delta = new PhoneDelta(type,
                        contactObj.getInt("id"),
                        contactObj.getString("n"),
                        contactObj.optString("l")
                );
                phones.add(delta);
            }
        }
        return phones;
    }
}
