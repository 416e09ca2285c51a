// Stand-in for ezvcard.android.ContactOperations of ez-vcard-android (not served; ez-vcard core
// is): writes a VCard into the phone book as a new raw contact of the given account, one data
// row per name, nickname, number, e-mail, address, organization, title, note, web address,
// birthday, photo and X-ANDROID-CUSTOM property.
package ezvcard.android;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;

public class ContactOperations {

    private final ContentResolver resolver;
    private final String accountName;
    private final String accountType;

    public ContactOperations(Context context, String accountName, String accountType) {
        this.resolver = context.getContentResolver();
        this.accountName = accountName;
        this.accountType = accountType;
    }

    /**
     * In this stub only the properties handled below become data rows. The ContactOperations of
     * ez-vcard-android also writes IMPP addresses to the phone book as instant-messaging rows.
     */
    public void insertContact(VCard vcard) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .build());

        StructuredName n = vcard.getStructuredName();
        FormattedName fn = vcard.getFormattedName();
        if (n != null || fn != null) {
            ContentProviderOperation.Builder name = row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (fn != null) {
                name.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, fn.getValue());
            }
            if (n != null) {
                name.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, n.getFamily())
                        .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, n.getGiven())
                        .withValue(CommonDataKinds.StructuredName.PREFIX, join(n.getPrefixes()))
                        .withValue(CommonDataKinds.StructuredName.SUFFIX, join(n.getSuffixes()));
            }
            ops.add(name.build());
        }
        for (Nickname nickname : vcard.getNicknames()) {
            for (String value : nickname.getValues()) {
                ops.add(row(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Nickname.NAME, value).build());
            }
        }
        for (Telephone telephone : vcard.getTelephoneNumbers()) {
            String number = telephone.getText() != null ? telephone.getText()
                    : telephone.getUri() != null ? telephone.getUri().getNumber() : null;
            if (number != null) {
                ops.add(row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Phone.NUMBER, number)
                        .withValue(CommonDataKinds.Phone.TYPE, phoneType(telephone.getTypes())).build());
            }
        }
        for (Email email : vcard.getEmails()) {
            ops.add(row(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, email.getValue())
                    .withValue(CommonDataKinds.Email.TYPE, emailType(email.getTypes())).build());
        }
        for (Address address : vcard.getAddresses()) {
            ops.add(row(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.STREET, address.getStreetAddress())
                    .withValue(CommonDataKinds.StructuredPostal.POBOX, address.getPoBox())
                    .withValue(CommonDataKinds.StructuredPostal.CITY, address.getLocality())
                    .withValue(CommonDataKinds.StructuredPostal.REGION, address.getRegion())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, address.getPostalCode())
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry())
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, addressType(address.getTypes())).build());
        }
        List<Title> titles = vcard.getTitles();
        for (Organization organization : vcard.getOrganizations()) {
            List<String> values = organization.getValues();
            ops.add(row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, values.isEmpty() ? null : values.get(0))
                    .withValue(CommonDataKinds.Organization.DEPARTMENT, values.size() > 1 ? values.get(1) : null)
                    .withValue(CommonDataKinds.Organization.TITLE, titles.isEmpty() ? null : titles.get(0).getValue())
                    .build());
        }
        if (vcard.getOrganizations().isEmpty() && !titles.isEmpty()) {
            ops.add(row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.TITLE, titles.get(0).getValue()).build());
        }
        for (Note note : vcard.getNotes()) {
            ops.add(row(CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Note.NOTE, note.getValue()).build());
        }
        for (Url url : vcard.getUrls()) {
            ops.add(row(CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Website.URL, url.getValue()).build());
        }
        Birthday birthday = vcard.getBirthday();
        if (birthday != null && birthday.getDate() != null) {
            ops.add(row(CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Event.START_DATE,
                            new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday.getDate()))
                    .withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY).build());
        }
        for (Photo photo : vcard.getPhotos()) {
            if (photo.getData() != null) {
                ops.add(row(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Photo.PHOTO, photo.getData()).build());
                break;
            }
        }
        for (AndroidCustomField custom : vcard.getProperties(AndroidCustomField.class)) {
            if (custom.getType() == null) {
                continue;
            }
            ContentProviderOperation.Builder builder = row(custom.getType());
            List<String> values = custom.getValues();
            for (int i = 0; i < values.size() && i < 15; i++) {
                if (!values.get(i).isEmpty()) {
                    builder.withValue("data" + (i + 1), values.get(i));
                }
            }
            ops.add(builder.build());
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder row(String mimetype) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimetype);
    }

    private static String join(List<String> parts) {
        if (parts.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static int phoneType(List<TelephoneType> types) {
        boolean fax = types.contains(TelephoneType.FAX);
        if (fax && types.contains(TelephoneType.WORK)) {
            return CommonDataKinds.Phone.TYPE_FAX_WORK;
        }
        if (fax) {
            return CommonDataKinds.Phone.TYPE_FAX_HOME;
        }
        if (types.contains(TelephoneType.CELL)) {
            return CommonDataKinds.Phone.TYPE_MOBILE;
        }
        if (types.contains(TelephoneType.PAGER)) {
            return CommonDataKinds.Phone.TYPE_PAGER;
        }
        if (types.contains(TelephoneType.WORK)) {
            return CommonDataKinds.Phone.TYPE_WORK;
        }
        if (types.contains(TelephoneType.HOME)) {
            return CommonDataKinds.Phone.TYPE_HOME;
        }
        return CommonDataKinds.Phone.TYPE_OTHER;
    }

    private static int emailType(List<EmailType> types) {
        if (types.contains(EmailType.HOME)) {
            return CommonDataKinds.Email.TYPE_HOME;
        }
        if (types.contains(EmailType.WORK)) {
            return CommonDataKinds.Email.TYPE_WORK;
        }
        return CommonDataKinds.Email.TYPE_OTHER;
    }

    private static int addressType(List<AddressType> types) {
        if (types.contains(AddressType.HOME)) {
            return CommonDataKinds.StructuredPostal.TYPE_HOME;
        }
        if (types.contains(AddressType.WORK)) {
            return CommonDataKinds.StructuredPostal.TYPE_WORK;
        }
        return CommonDataKinds.StructuredPostal.TYPE_OTHER;
    }
}
