/*
 * Shows a shared contact-card message and lets the user save it to the device contacts. bindView
 * runs the base binding and then shows two card fields and the avatar; outgoing messages get white
 * text. Tapping the row opens a dialog listing Google accounts plus one local phone entry. Picking
 * one inserts the vCard, with its photo file when that file exists, through ez-vcard's
 * ContactOperations. When the card has a contact login, the avatar comes from an asynchronous
 * lookup by phone number whose callback writes into the row's holder.
 */
package unique.packagename.events.entry;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import ezvcard.VCard;
import ezvcard.android.ContactOperations;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.SendingProgressImageView;

public class ContactVCardEventEntry extends EventEntry {

	public static class ViewHolder extends EventEntry.ViewHolder {

		ImageView vcardPicture;
		TextView nameVCard;
		TextView phone;
		/**
		 * Hides the base holder's date field; code here that writes date through this holder type
		 * sets this field.
		 */
		TextView date;
		SendingProgressImageView state;
		ImageView cover;
		/**
		 * Filled by the lookup callback; it stays null when no contact matched.
		 */
		Contact vcardContact;

		public ViewHolder(IEntryCache adapterScopeCache) {
			super(adapterScopeCache);
		}

	}

	/**
	 * One field shared by all rows; each lookup replaces it, while each loader keeps its own
	 * holder.
	 */
	private ContactVCardLoader mVCardContactLoader;

	/**
	 * Resolved once at class load from the application context. It is used as both the name and
	 * the type of the extra account that the dialog adds.
	 */
	private static final String LEGACY_PHONE_TYPE = VippieApplication.getContext().getString(
			R.string.account_phone);

	@Override
	protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
		return new ViewHolder(adapterScopeCache);
	}

	@Override
	public View newView(LayoutInflater inflater, ViewGroup parentView, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, IEntryCache adapterScopeCache) {
		final View view = inflateWrappedView(inflater, parentView, cursor, R.layout.messages_contact_vcard, viewMode, adapterScopeCache);
		final ViewHolder holder = (ViewHolder) view.getTag();

		holder.nameVCard = (TextView) view.findViewById(R.id.name_contact_vCard);
		holder.phone = (TextView) view.findViewById(R.id.phone);
		holder.vcardPicture = (ImageView) view.findViewById(R.id.contact_avatar_image);
		holder.date = (TextView) view.findViewById(R.id.date);
		holder.state = (SendingProgressImageView) view.findViewById(R.id.state);
		holder.cover = (ImageView) view.findViewById(R.id.cover);
		// The tiny component field is declared in the base holder and is filled here.
		holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);

		return view;
	}

	@Override
	public void bindView(View v, final Context context, Cursor cursor, EventsSearchQuery searchQuery, IEntryCache entryScopeCache) {
		super.bindView(v, context, cursor, searchQuery, entryScopeCache);
		final ViewHolder holder = (ViewHolder) v.getTag();
		final ContactVCardEventData contactVCardEventData = (ContactVCardEventData) holder.data;
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads holder.data at click time rather than the captured local, so a recycled
				// row saves the card it currently shows.
				ContactVCardEventData data = (ContactVCardEventData) holder.data;
				showDialogWithAccounts(context, data.getVCard(), data);
			}
		});
		// The phone view gets the display name, while the name view gets the card's data2 value,
		// highlighted for the search query.
		holder.phone.setText(contactVCardEventData.getDisplayName());
		highlightText(holder.nameVCard, contactVCardEventData.getData("data2"), searchQuery);
		loadAvatar(holder, contactVCardEventData);
		// Only outgoing rows are restyled here; incoming rows keep the colours and cover they
		// already have.
		if (!holder.data.isIncoming()) {
			int color = context.getResources().getColor(R.color.white);
			holder.date.setTextColor(color);
			holder.nameVCard.setTextColor(color);
			holder.phone.setTextColor(color);
			holder.cover.setImageResource(R.drawable.left_top_corner);
		}
	}

	private void loadAvatar(ViewHolder holder, ContactVCardEventData contactVCardEventData) {
		// A null or empty photo path hides both the picture and its cover.
		if (TextUtils.isEmpty(contactVCardEventData.resolvePhotoPathOrNull())) {
			holder.vcardPicture.setVisibility(View.GONE);
			holder.cover.setVisibility(View.GONE);
		} else {
			holder.vcardPicture.setVisibility(View.VISIBLE);
			holder.cover.setVisibility(View.VISIBLE);
			// With no contact login, the picture is loaded from the card's photo path, with data2
			// passed as the name.
			if (TextUtils.isEmpty(contactVCardEventData.getContactLogin())) {
				holder.imageLoader.displayPhoto(contactVCardEventData.resolvePhotoPath(), holder.vcardPicture, contactVCardEventData.getData("data2"));
			} else {
				// The contact login is passed on as the phone number to search for.
				loadBuddyContactForVCard(holder, contactVCardEventData.getContactLogin());
			}
		}
	}

	protected void loadBuddyContactForVCard(final ViewHolder holder, String number) {
		mVCardContactLoader = new ContactVCardLoader(holder);
		// An empty number starts no lookup, so the picture keeps whatever it showed before.
		if (!TextUtils.isEmpty(number)) {
			mContactDAO.fetchByPhoneNumber(number, false, mVCardContactLoader);
		}
	}

	private void onVCardContactLoaded(ViewHolder holder) {
		if (holder.vcardContact != null) {
			holder.imageLoader.displayPhoto(holder.vcardContact.getThumbnailUri(), holder.vcardPicture, holder.vcardContact.getDisplayName());
		} else {
			// When no contact matched, null is passed to the image loader for both the uri and the
			// name.
			holder.imageLoader.displayPhoto(null, holder.vcardPicture, null);
		}
	}

	private void goToSendMessagePage(String login, VCard vcard, Context context) {
		String telNumber = getFirstNoEmptyTelNumber(vcard);
		SipUri uriToSend = new SipUri(login, null, telNumber, null);
		Intent intent = MessagesFragmentActivity.newInstance(context, uriToSend, null);
		context.startActivity(intent);
	}

	private String getFirstNoEmptyTelNumber(VCard vcard) {
		for(Telephone telephone : vcard.getTelephoneNumbers()) {
			if (!TextUtils.isEmpty(telephone.getText())) {
				return telephone.getText();
			}
		}

		return null;
	}

	private void showDialogWithAccounts(final Context context, final VCard vcard, final ContactVCardEventData contactVCardEventData) {
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
		builderSingle.setCancelable(true);
		builderSingle.setIcon(R.drawable.icon);
		builderSingle.setTitle(R.string.contact_add_choose_account);

		final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		// copyOf adds one empty slot at the end, and the next line fills it. For example, 2 Google
		// accounts give an array of 3, with the local entry at index 2.
		final Account[] accountsWithLegacy = Arrays.copyOf(accounts, accounts.length +1);
		accountsWithLegacy[accountsWithLegacy.length - 1] = new Account(LEGACY_PHONE_TYPE, LEGACY_PHONE_TYPE);
		// Resource 0 is never used to inflate rows, because the adapter's getView inflates its own
		// layout.
		final AccountArrayAdapter adapter = new AccountArrayAdapter(context, 0, accountsWithLegacy);
		builderSingle.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// The position maps straight to the adapter item, so the last position saves to
				// the local entry.
				saveContactToNativePhoneBook(adapter.getItem(position), vcard, contactVCardEventData, context);
			}
		});
		builderSingle.show();
	}

	private void saveContactToNativePhoneBook(Account acc, VCard vcard, ContactVCardEventData contactVCardEventData, Context context) {
		// The account's name and type decide which account the new contact belongs to.
		ContactOperations operations = new ContactOperations(context, acc.name, acc.type);
		try {
			File file = new File(contactVCardEventData.resolvePhotoPath());
			// The photo is added only if the file exists on disk, and it is always tagged as JPEG.
			if(file.exists()){
				vcard.addPhoto(new Photo(file, ImageType.JPEG));
			}
			operations.insertContact(vcard);

			Toast.makeText(context, R.string.save_contact_success, Toast.LENGTH_SHORT).show();
		} catch (RemoteException | OperationApplicationException | IOException e) {
			Log.e(e);
		}
	}

	/**
	 * Binds a lookup result to the holder captured when the lookup started, then refreshes that
	 * holder's picture.
	 */
	private class ContactVCardLoader implements IContactLoaderCallback {
		private final ViewHolder mHolder;

		public ContactVCardLoader(final ViewHolder holder) {
			mHolder = holder;
		}

		@Override
		public void onContactLoaded(Contact contact) {
			mHolder.vcardContact = contact;
			onVCardContactLoaded(mHolder);
		}
	}

	private class AccountArrayAdapter extends ArrayAdapter<Account> {
		private LayoutInflater layoutInflater;

		public AccountArrayAdapter(Context context, int resource, Account[] objects) {
			super(context, resource, objects);
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Account acc = getItem(position);
			View row = convertView;

			// Reuses the recycled row when one is given, and inflates a new one only otherwise.
			if (row == null) {
				// Inflates with no parent, so layout parameters on the XML root are not applied.
				row = layoutInflater.inflate(R.layout.select_dialog_account_choice, null);
			}

			TextView v = (TextView) row.findViewById(R.id.choice_account_name);
			// Shows only the account name; for the local entry that name is the same string as its
			// type.
			v.setText(acc.name);

			return row;
		}
	}

}
