/*
 * Builds, posts and cancels the ongoing-call notification for an active SIP call. show posts the
 * result of build, which gathers a title from the call URI's display name, a fixed "call in
 * progress" text, a large icon from the matching contact's photo or a grey default, and a tap
 * intent that reopens the call screen. show and hide use the same notification id, so hide removes
 * whatever show last posted and a repeated show replaces it.
 */
package unique.packagename.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;

public class CallNotificationBuilder {

	@SuppressWarnings("WeakerAccess")
	public void show(Context context, ISipCall call) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again under CALL_ID_NOTIFICATION replaces the earlier call notification instead
		// of adding a second one.
		notificationManager.notify(NotificationService.CALL_ID_NOTIFICATION,build(context,call));
	}
	/**
	 * Forcefully clear notification.
	 *
	 * @param context
	 */
	@SuppressWarnings("WeakerAccess")
	public void hide(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same id as show, so this is the only way to remove the ongoing notification,
		// which the user cannot swipe away.
		notificationManager.cancel(NotificationService.CALL_ID_NOTIFICATION);
	}

	private String getContentTitle(Context context, ISipCall call){
		String text = call.getUri().getDisplayName();
		// With no display name, the title becomes the voicemail title only when the URI user
		// starts with the fixed prefix; otherwise the empty name is returned unchanged.
		if (TextUtils.isEmpty(text)) {
			if(call.getUri().getUser().startsWith("950msg"))
				text = context
						.getString(R.string.voicemail_notification_title);
		} else {
			// A non-empty URI display name is passed through VippieApplication.getDisplayName
			// before use.
			text = VippieApplication.getDisplayName(text);
		}
		return text;
	}
	private String getContentText(Context context){
		return context.getString(R.string.call_in_progress_notification, context.getString(R.string.app_name));
	}

	private PendingIntent getContentIntent(Context context){
		Intent intent = new Intent(context,CallActivity.getClassInstance());
		intent.putExtra("calling.launch.from.notification", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
		// refreshes its extras each time.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}


	public Notification build(Context context, ISipCall call){
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
		nb.setContentTitle(getContentTitle(context,call));
		nb.setContentText(getContentText(context));
		nb.setSmallIcon(R.drawable.ic_call_in_progress);
		nb.setTicker(context.getText(R.string.ongoing_call_ticked));
		nb.setLargeIcon(getLargeIcon(context, call));
		nb.setOngoing(true);
		nb.setContentIntent(getContentIntent(context));
		return nb.build();
	}

	protected Bitmap getLargeIcon(Context context, ISipCall call) {
		Bitmap icon = null;
		IContactsDAO dao = ContactsDAOProvider.getProvider();
		// The contact is matched on the user part of the call URI.
		Contact contact = dao.fetchByPhoneNumber(call.getUri().getUser(), false);
		if (contact != null) {
			icon = VippieApplication.getContactsRepository().getContactPhoto(
					contact, null);
		}
		// Falls back to the grey round contact drawable when no contact matches or the contact has
		// no photo.
		return icon != null ? icon : BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_contact_grey_round);
	}

	/**
	 * Returns the matched contact's display name, or the event's number when no contact is found;
	 * a matched contact with no display name yields null.
	 */
	protected String getDisplayName(EventData data) {
		String name = null;
		IContactsDAO contactsRepository = ContactsDAOProvider.getProvider();
		Contact contact = contactsRepository.fetchByPhoneNumber(data.getNumber(), false);
		if (contact != null) {
			name = contact.getDisplayName();
		}
		return contact == null ? data.getNumber() : name;
	}
}
