/*
 * Builds a share-chooser Intent that emails a chat transcript. It queries a conversation's events
 * from the content provider and turns each cursor row into an EventData through a factory chosen
 * by the row's type. Each event with text becomes one "time - name: text" line in the mail body.
 * When attachments are requested, image files and vCards written to the attachments folder are
 * added as streams. Sender names come from contacts or the event for incoming entries, and from
 * the user's settings for outgoing ones.
 */
package unique.packagename.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.StorageUtils;

public class EmailChatUtil {
	private static final String TAG = EmailChatUtil.class.getSimpleName();
	/**
	 * 1024 * 1024 * 20 = 20,971,520 bytes, a cap checked against the running total of attachment
	 * sizes before each image is added.
	 */
	private static final long MAX_ATTACHMENTS_LENGTH = 1024 * 1024 * 20;//20 MB;
	private static final String EMAIL_PLAIN_ENTRY_FORMAT = "%s - %s: %s";

	/**
	 * The context is cast to Activity for ShareCompat, so any other Context type throws
	 * ClassCastException. eventType selects which table is read (3 or 4, see
	 * getChatContentAsEventDataList).
	 */
	public static Intent getEmailForwardIntent(Context context, SipUri sipUri, int eventType, boolean withAttachments) {
		
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from((Activity) context);
		builder.setType("message/rfc822");
		builder.setChooserTitle(R.string.email_chat);
		builder.setSubject(context.getString(R.string.app_name) + " " + context.getString(R.string.email_chat));
		
		List<EventData> eventDataList = getChatContentAsEventDataList(context,
			sipUri, eventType);
		long totalAttachmentsSize = 0;
		StringBuilder body = new StringBuilder();
		
		for (EventData eventData : eventDataList) {
			String content = getContentText(context, eventData);
			if (!TextUtils.isEmpty(content)) {
				//date and time
				Date date = new Date(eventData.getTimestamp());
				String timeBuild = DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(context, date);

				//user name and colon
				String name = getNameForMessage(eventData);

				// For example "<formatted time> - Alice: hello" followed by a newline. Events
				// whose content text is empty add no line but can still contribute an attachment
				// below.
				body.append(String.format(EMAIL_PLAIN_ENTRY_FORMAT, timeBuild, name, content)).append("\n");
			}
			
			if (withAttachments) {
				if (eventData instanceof ImageAttachmentEventData) {
					ImageAttachmentEventData image = (ImageAttachmentEventData) eventData;
					String origPath = image.getOrigPath();

					if (!TextUtils.isEmpty(origPath)) {
						File file = new File(origPath);
						if (file.exists()) {
							// The size is added before the check, so a file that would cross the
							// limit is counted but not attached. Because the total only grows, no
							// later image is attached once the limit is reached.
							totalAttachmentsSize += file.length();
							if (totalAttachmentsSize < MAX_ATTACHMENTS_LENGTH) {
								builder.addStream(Uri.fromFile(file));
							}
						}
					}
				} else if (eventData instanceof ContactVCardEventData) {
					ContactVCardEventData vCardEvent = (ContactVCardEventData)eventData;
					String folder = StorageUtils.getFolder("attachments/");
					// getName() keeps only the text after the last separator, so a contact name
					// "a/b" yields "b.vcf" inside the attachments folder.
					String fileName = new File(vCardEvent.getContactName() + ".vcf").getName();
					String path = folder + fileName;
					File file = new File(path);
					try {
						// vCard files are attached whatever the running total is; their length is
						// only added to it, which can keep later images out.
						StorageUtils.saveStringInFile(file, vCardEvent.getVCardString());
						totalAttachmentsSize += file.length();
						builder.addStream(Uri.fromFile(file));
					} catch (IOException e) {
						Log.e(TAG, "ContactVCard: Problem saving vcf file in temp directory", e);
					}
				}
			}
		}
		builder.setText(body.toString());

		return builder.createChooserIntent();
	}

	/**
	 * Group chat events with a known subtype use the localized notification text. The "empty"
	 * marker returned for unhandled subtypes becomes null, so that event adds no body line. A null
	 * description (unknown subtype) falls through to getEmailString.
	 */
	private static String getContentText(Context context, EventData eventData) {
		String content;
		if (eventData instanceof GroupChatEventData) {
			content = getGroupChatNotificationDescription(context, eventData);
			if (!TextUtils.isEmpty(content)) {
				if (content.equals("empty")) {
					content = null;
				}
				return content;
			}
		}

		content = eventData.getEmailString();
		return content;
	}

	/**
	 * Maps the event's subtype to a localized sentence, with data1 and data2 filling the format
	 * arguments. Returns null when the subtype is unknown and "empty" for recognised subtypes that
	 * have no case here.
	 */
	private static String getGroupChatNotificationDescription(Context context, EventData eventData) {
		String gcDesc;
		EventsContract.GroupChatNotification.SubType subType = EventsContract.GroupChatNotification.SubType.fromSubtype(eventData.getSubtype());
		if (subType == null) {
			return null;
		}
		switch (subType) {
			case JOIN_GROUP:
				gcDesc = context.getString(R.string.gc_notification_join_simple);
				break;
			case LEAVE_GROUP:
				gcDesc = context.getString(R.string.gc_notification_left_simple);
				break;
			case DEL_GROUP:
				gcDesc = context.getString(R.string.gc_notification_group_del);
				break;
			case DEL_MEMBER:
				gcDesc = context.getString(R.string.gc_notification_deleted_simple, eventData.getData("data2"));
				break;
			case DEL_YOU:
				String displayName = getDisplayName(eventData);
				gcDesc = context.getString(R.string.gc_notification_deleted_local, displayName);
				break;
			case SUBJECT_CHANGE:
				if (eventData.isError()) {
					gcDesc = context.getString(R.string.gc_notification_subject_err, eventData.getData("data1"), eventData.getData("data2"));
				} else {
					gcDesc = context.getString(R.string.gc_notification_subject_simple, eventData.getData("data1"), eventData.getData("data2"));
				}
				break;
			default:
				return "empty";
		}
		return gcDesc;
	}

	/**
	 * Type 3 reads messages matching the URI's search reference, and type 4 reads joined group
	 * chat rows by group chat id; both are ordered by timestamp. Any other type leaves the cursor
	 * null and yields an empty list.
	 */
	private static List<EventData> getChatContentAsEventDataList(Context context, SipUri sipUri, int eventType) {

		Cursor cursor = null;
		switch (eventType) {
			case 3:
				cursor = context.getContentResolver().query(
					EventsContract.Message.CONTENT_URI,
					EventsContract.Message.PROJECTION,
					"number=?",
					new String[]{sipUri.getSearchEventReference()},
					"timestamp");

				break;
			case 4:
				cursor = context.getContentResolver().query(EventsContract.GroupChat.CONTENT_JOIN_URI,
						EventsContract.GroupChat.JOINED_PROJECTION,
						"number=?",
						new String[]{sipUri.getGroupChatId()}, "timestamp");
				break;
			default:
				break;
		}


		List<EventData> eventsData = new ArrayList<>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Columns 6 and 7 are read as event type and payload type, so both projections
				// must keep those columns at these positions. Rows for which no factory is found
				// are dropped from the list.
				int cursorEventType = cursor.getInt(6);
				int cursorPayloadType = cursor.getInt(7);
				IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(cursorEventType, cursorPayloadType);
				if (eventFactory != null) {
					EventData event = eventFactory.newData(cursor);
					eventsData.add(event);
				}
			} while (cursor.moveToNext());
		}
		// Closed only after the whole list is built, since each factory reads the cursor's current
		// row.
		if (cursor != null) {
			cursor.close();
		}
		return eventsData;
	}

	private static String getNameForMessage(EventData eventData) {
		String name;
		if(eventData.isIncoming()) {
			name = getDisplayName(eventData);
		} else {
			Settings s = VippieApplication.getSettings();
			name = s.getDisplayName();
		}
		return name;
	}

	/**
	 * Tries the contact's display name first, falling back to the number. Without a contact it
	 * tries the event's own display name, again falling back to the number. Returns "" only when
	 * no contact is found and eventData is null.
	 */
	private static String getDisplayName(EventData eventData) {
		String name = "";
		Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(eventData, false);

		if(contact != null) {
			if (TextUtils.isEmpty(contact.getDisplayName())) {
                name = getNumber(eventData);
            } else {
                name = contact.getDisplayName();
            }
		} else if(eventData != null){
            name = eventData.getDisplayName();
            if (TextUtils.isEmpty(name)) {
                name = getNumber(eventData);
            }
        }
		
		return name;
	}

	/**
	 * Group chat events use getGcFrom instead of the conversation number.
	 */
	private static String getNumber(EventData eventData) {
		if (eventData.isGroupChatType()) {
			return eventData.getGcFrom();
		} else {
			return eventData.getNumber();
		}
	}
}
