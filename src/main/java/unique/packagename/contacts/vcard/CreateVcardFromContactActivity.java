package unique.packagename.contacts.vcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Telephone;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

/**
 * Sends a phone book contact as a contact card (vCard) message to the chat's receiver and ends
 * with RESULT_OK, or RESULT_CANCELED when the contact cannot be read. The card holds the name,
 * the numbers, the app login of a buddy (X-ID) and the contact's photo, which goes out as an
 * attachment file not yet uploaded (X-AVATAR TEMP_ID).
 */
public class CreateVcardFromContactActivity extends Activity {

    private static final String TAG = "CreateVcardFromContact";

    private static final String EXTRA_CONTACT_ID = "extra_contact_id";
    private static final String EXTRA_LOOKUP_KEY = "extra_lookup_key";
    private static final String EXTRA_RECEIVER_URI = "extra_receiver_uri";
    private static final String EXTRA_MESSAGES_TYPE = "extra_messages_type";
    private static final String EXTRA_REPLAY = "extra_replay";

    /**
     * @param contactId the contact to send (used when lookupKey is empty)
     * @param receiverUri who receives the card
     * @param messagesType the message type of the chat (free or paid)
     * @param replay the message the card answers, or null
     * @param currentContact the chat's contact, or null (not used: the card carries the picked contact)
     */
    public static Intent newInstance(Context context, long contactId, String lookupKey, SipUri receiverUri,
            int messagesType, EventData replay, Contact currentContact) {
        Intent intent = new Intent(context, CreateVcardFromContactActivity.class);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        intent.putExtra(EXTRA_LOOKUP_KEY, lookupKey);
        intent.putExtra(EXTRA_RECEIVER_URI, receiverUri);
        intent.putExtra(EXTRA_MESSAGES_TYPE, messagesType);
        intent.putExtra(EXTRA_REPLAY, replay);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String lookupKey = intent.getStringExtra(EXTRA_LOOKUP_KEY);
        Contact contact = TextUtils.isEmpty(lookupKey)
                ? ContactsDAOProvider.getProvider().fetchByContactId(intent.getLongExtra(EXTRA_CONTACT_ID, -1))
                : ContactsDAOProvider.getProvider().fetchByLookupKey(lookupKey);
        SipUri receiver = intent.getParcelableExtra(EXTRA_RECEIVER_URI);
        if (contact == null || receiver == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ContactVCardEventData data = ContactVCardEventData.newOutgoingVCard(receiver, buildVCard(contact));
        data.setType(intent.getIntExtra(EXTRA_MESSAGES_TYPE, 0));
        data.setEventDataReplay((EventData) intent.getParcelableExtra(EXTRA_REPLAY));
        data.saveForProcessing(this);
        setResult(RESULT_OK);
        finish();
    }

    private String buildVCard(Contact contact) {
        VCard vCard = new VCard();
        vCard.setFormattedName(contact.getDisplayName() != null ? contact.getDisplayName() : "");
        Phone buddyPhone = contact.getFirstBuddyPhone();
        for (Phone phone : contact.getPhoneList()) {
            Telephone telephone = new Telephone(phone.getNumber());
            telephone.getTypes().add(phone.isExternal() ? TelephoneType.VOICE : TelephoneType.CELL);
            vCard.addTelephoneNumber(telephone);
        }
        if (buddyPhone != null && !TextUtils.isEmpty(buddyPhone.getLogin())) {
            vCard.addProperty(new IdCustomField(buddyPhone.getLogin()));
        }
        String photoId = savePhoto(contact);
        if (photoId != null) {
            vCard.addProperty(AvatarCustomField.item(AvatarCustomField.AvatarType.TEMP_ID, photoId));
        }
        return Ezvcard.write(vCard)
                .register(new IdentifierCustomFieldScribe())
                .register(new AvatarCustomFieldScribe())
                .go();
    }

    /**
     * Copies the contact's photo to the attachments folder under a new id.
     *
     * @return the id, or null when the contact has no photo or it cannot be read
     */
    private String savePhoto(Contact contact) {
        String photoUri = !TextUtils.isEmpty(contact.getPhotoUri()) ? contact.getPhotoUri() : contact.getThumbnailUri();
        if (TextUtils.isEmpty(photoUri)) {
            return null;
        }
        String photoId = Long.toString(System.currentTimeMillis());
        File file = new File(StorageUtils.getFolder("attachments/") + photoId + ContactVCardEventData.getExtension());
        try {
            StorageUtils.copyFromUriToFile(this, Uri.parse(photoUri), file);
            return photoId;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "contact photo not sent: " + photoUri, e);
            return null;
        }
    }
}
