/*
 * Event data for a contact card sent as a message. The raw vCard text lives in data1, and one
 * parse with ezvcard and the app's custom scribes fills the formatted name (data2), the login from
 * the id field (data3) and the avatar id: a final attachment id in data4 or a temporary id in
 * data5. Photo ids map to .jpg files in the attachments storage folder. Forwarding gives a photo
 * that has only a temporary id a fresh copy of its file. In messages, the body is the raw vCard
 * text and the properties section marks it as a .vcf attachment.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import ezvcard.Ezvcard;
import ezvcard.io.chain.ChainingTextWriter;
import ezvcard.VCard;
import ezvcard.android.AndroidCustomFieldScribe;
import ezvcard.io.text.VCardReader;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import unique.packagename.contacts.vcard.AvatarCustomField;
import unique.packagename.contacts.vcard.AvatarCustomFieldScribe;
import unique.packagename.contacts.vcard.IdCustomField;
import unique.packagename.contacts.vcard.IdentifierCustomFieldScribe;
import unique.packagename.events.EventsContract;
import unique.packagename.util.StorageUtils;

public class ContactVCardEventData extends EventData
{

	private static final String TAG = ContactVCardEventData.class.getSimpleName();
	/**
	 * Attachment header template; getPropertiesSection fills it as "~[ATT RID:'0' type:'5'
	 * ext:'.vcf' or:'0']".
	 */
	private static final String AttFormat = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d']";

	public static final Parcelable.Creator<ContactVCardEventData> CREATOR = new Parcelable.Creator<ContactVCardEventData>()
	{
		@Override
		public ContactVCardEventData createFromParcel(Parcel source)
		{
			return new ContactVCardEventData(source);
		}

		@Override
		public ContactVCardEventData[] newArray(int size)
		{
			return new ContactVCardEventData[size];
		}
	};


	public static ContactVCardEventData
	newOutgoingVCard(SipUri uri, String vcardStr)
	{
		// Parses the card during construction; the conversation ID is six characters from a random
		// UUID, as in the other outgoing factories.
		ContactVCardEventData data = new ContactVCardEventData(uri, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, vcardStr);
		// short random conversation ID
		data.setConfId(UUID.randomUUID().toString().substring(2, 8));
		return data;
	}

    public ContactVCardEventData()
    {
        super();
    }

    /**
     * Private, so outgoing cards are built through newOutgoingVCard; the subtype is set after
     * parsing.
     */
    private ContactVCardEventData(SipUri sendTo, long timestamp, int direction, String vcardStr)
	{
		super(sendTo, timestamp, direction);
		parseVCard(vcardStr);
		setSubtype(EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE);
	}

	public ContactVCardEventData(Cursor cursor)
	{
		super(cursor);
	}

	public ContactVCardEventData(EventData eventData)
	{
		super(eventData);
	}

	/**
	 * Stores the raw text first, then fills data2, data3 and the avatar column from one parse. The
	 * text must parse to a card with a formatted name, since both the card and that name are
	 * dereferenced.
	 */
	public void parseVCard(String vcardStr)
	{
		setData("data1", vcardStr);
		VCard vCard = parseVCardFromText(vcardStr);
		setData("data2", vCard.getFormattedName().getValue());
		setData("data3", parseContactLogin(vCard));
		parseAvatarProperties(vCard);
	}

	/**
	 * Only one of data4 and data5 is written, chosen by the avatar type; with no avatar property
	 * or another type, neither column is touched and earlier values remain.
	 */
	private void parseAvatarProperties(VCard vCard)
	{
		AvatarCustomField avatarProperty = vCard.getProperty(AvatarCustomField.class);
		if (avatarProperty != null)
		{
			if (AvatarCustomField.AvatarType.ATT_ID.equals(avatarProperty.getType()))
			{
				setData("data4", avatarProperty.getValue());
			}
			else if (AvatarCustomField.AvatarType.TEMP_ID.equals(avatarProperty.getType()))
			{
				setData("data5", avatarProperty.getValue());
			}
		}

	}

	@Override
	protected Uri getContentUri()
	{
		return EventsContract.ContactVCard.CONTENT_URI;
	}

	/**
	 * Gives an empty string, not null, when the card has no id field.
	 */
	private String parseContactLogin(VCard vCard)
	{
		IdCustomField idField = vCard.getProperty(IdCustomField.class);
		String login = "";
		if (idField != null)
		{
			login = idField.getLogin();
		}
		return login;
	}

	public String getContactLogin()
	{
		return getData("data3");
	}

	public String getVCardString()
	{
		return getData("data1");
	}

	/**
	 * Parses data1 again on every call; changes to the returned card are not stored unless the
	 * text is written back, as replaceTempPhotoId does.
	 */
	public VCard getVCard()
	{
		return parseVCardFromText(getData("data1"));
	}

	/**
	 * Replaces any avatar with one that points at a final attachment id. go() runs after the new
	 * property is added, so the written text includes it. Only data1 changes here; data4 and data5
	 * keep their old values.
	 */
	public void replaceTempPhotoId(String newPhotoId)
	{
		VCard vCard = getVCard();
		vCard.removeProperties(AvatarCustomField.class);
		ChainingTextWriter write = Ezvcard.write(vCard);
		write.register(new IdentifierCustomFieldScribe());
		write.register(new AvatarCustomFieldScribe());
		vCard.addProperty(AvatarCustomField.item(AvatarCustomField.AvatarType.ATT_ID, newPhotoId));
		String vCardString = write.go();
		setData("data1", vCardString);
	}

	/**
	 * Registers the custom scribes so avatar and id properties are read back as their own classes.
	 * Returns the first card in the text, or null when reading throws IOException or no card is
	 * found.
	 */
	private VCard parseVCardFromText(String VCardString)
	{
		VCard vCard = null;
		VCardReader vCardReader = new VCardReader(VCardString);
		vCardReader.registerScribe(new AndroidCustomFieldScribe());
		vCardReader.registerScribe(new AvatarCustomFieldScribe());
		vCardReader.registerScribe(new IdentifierCustomFieldScribe());

		try
		{
			vCard = vCardReader.readNext();
		}
		catch (IOException e)
		{
			Log.e(TAG, "", e);
		}
		finally
		{
			try
			{
				vCardReader.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "", e);
			}
		}
		return vCard;
	}


	public String getPhotoContentType()
	{
		return "image/jpeg";
	}

	public static String getExtension()
	{
		return ".jpg";
	}

	public String getPhotoId()
	{
		return getData("data4");
	}

	public void setPhotoId(String photoId)
	{
		setData("data4", photoId);
	}

	public String getPhotoTempId()
	{
		return getData("data5");
	}

    public String getPhotoPath()
    {
        return getFilePath(getPhotoId());
    }

    public String getPhotoTempPath()
    {
        return getFilePath(getPhotoTempId());
    }

	public void setPhotoTempId(String tempId)
	{
		setData("data5", tempId);
	}

	@Nullable
	public String resolvePhotoPathOrNull()
	{
		// Null when there is no final photo id; the temporary id is ignored here.
		return !TextUtils.isEmpty(getPhotoId()) ? getFilePath(getPhotoId()) : null;
	}

	@NonNull
	public String resolvePhotoPath()
	{
		// Falls back to the temporary id without checking it, so with both ids empty the path is
		// the attachments folder followed by just ".jpg".
		return !TextUtils.isEmpty(getPhotoId()) ? getFilePath(getPhotoId()) : getFilePath(getPhotoTempId());
	}

	private String getFilePath(String file)
	{
		// For example, id "42" gives the attachments folder path followed by "42.jpg".
		return StorageUtils.getFolder("attachments/") + file + getExtension();
	}

	@NonNull
	@Override
	public EventData getNewData()
	{
		return new ContactVCardEventData();
	}

	@Override
	public EventData cloneDataToForward(String sendTo, String sendToDisplayName, int sendToType)
	{
        // When the photo has only a temporary id, the forwarded copy gets a new temporary id from
        // the current time in milliseconds and its own copy of the file. If the copy fails, its
        // temporary id is cleared so it names no file. With a final photo id, nothing is copied
        // here.
        ContactVCardEventData newDataToForward = (ContactVCardEventData) super.cloneDataToForward(sendTo, sendToDisplayName, sendToType);
        if (TextUtils.isEmpty(getPhotoId()) && !TextUtils.isEmpty(getPhotoTempId()))
        {
            try
            {
                newDataToForward.setPhotoTempId(Long.toString(new Date().getTime()));
                StorageUtils.copyFile(getPhotoTempPath(), newDataToForward.getPhotoTempPath());
            }
            catch (IOException e)
            {
                Log.e(TAG, "", e);
                newDataToForward.setPhotoTempId("");
            }
        }
        return newDataToForward;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
	}

	protected ContactVCardEventData(Parcel in)
	{
		super(in);
	}

    public String getContactName()
    {
        return getData("data2");
    }

	@Override
	public String getMessageBody()
	{
		// The message body is the raw vCard text, the same value as getVCardString.
		return getData("data1");
	}

	@Override
	public String getPropertiesSection()
	{
		return String.format(Locale.US, AttFormat, 0, 5, ".vcf", 0);
	}

	@Override
	@NonNull
	public String getEmailString()
	{
		// Attachment name is the contact's formatted name with ".vcf" appended, for example
		// "Anna.vcf".
		return getContactName() + ".vcf";
	}
}
