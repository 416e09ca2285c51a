/*
 * Shows one call-log entry's details together with the contact it belongs to. onCreate loads that
 * contact by the id in the fragment arguments. After the base view is built, the fragment shows
 * the presence widgets and wires the message and call buttons to open the messaging or call
 * screens for the entry's remote SIP URI and contact. A static receiver registered in
 * onViewCreated and unregistered in onDestroyView turns presence broadcasts into status text and
 * an icon on the UI thread. The options menu toggles the favorite flag, writing the Android
 * contacts database before the app repository, and opens contact editing.
 */
package unique.packagename.callslog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.events.data.EventData;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Fragment extends basic call info fragment by contact info extras.
 * Makes calls, viewing and editing contact possible.
 *
 */
public class CallsLogWithContactInfoFragment extends CallsLogInfoFragment {
    /**
     * Log tag, used when a favorite change has been saved.
     */
    private static final String TAG = CallsLogWithContactInfoFragment.class.getSimpleName();

    /**
     * Bundle key for the contact id; newInstance writes it and onCreate reads it back.
     */
    private static final String KEY_EVENT_CONTACT_ID = "contact_id";

    /**
     * Receiver currently registered with the presence manager, or null when none is registered; it
     * also keeps the SipUri that unregistering needs.
     */
    private OnUserPresenceChangedReceiver mOnPresenceChanged;
    private TextView mStatus;
    private ImageView mPresenceIcon;
    private LinearLayout mPresenceSection;
    private TextView mPresenceText;
    /**
     * Last status text built from a presence broadcast, empty until the first one arrives;
     * getSubTitle returns it and the receiver compares it with the shown text.
     */
    private String mPresenseStatus = "";

    /**
     * May be null; avatar, title, presence and favorite-icon code all check for that before using
     * it.
     */
    private Contact contact;

    public static final long CONTACT_EMPTY = -1;

    /**
     * Favorite flag shown by the menu icon, saved across re-creation and refreshed from the
     * contact whenever the icon is set.
     */
    private boolean mFavorite;

    /**
     * Returns new CallsLogWithContactInfoFragment view with given eventData and contactId.
     * @param eventData - object with call info
     * @param contactId - contact id
     * @return new instance of CallsLogWithContactInfoFragment
     */
    public static CallsLogWithContactInfoFragment newInstance(final @NonNull EventData eventData, long contactId) {
        // Arguments survive fragment re-creation, which is why onCreate reads the contact id from
        // them instead of from a field.
        CallsLogWithContactInfoFragment frag = new CallsLogWithContactInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("event_data", eventData);
        bundle.putLong(KEY_EVENT_CONTACT_ID, contactId);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent.
        long contactId = getArguments().getLong(KEY_EVENT_CONTACT_ID);
        contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);

        // The restored flag only matters while contact is null, because setFavoriteIcon overwrites
        // it from the contact otherwise.
        retrieveFavoriteState(savedInstanceState);

        // Without this the options-menu callbacks below would not be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mPresenceIcon = (ImageView) v.findViewById(R.id.avatar_status_icon);
        mPresenceIcon.setVisibility(View.VISIBLE);
        mStatus = (TextView) v.findViewById(R.id.callslog_info_status);
        mPresenceSection = (LinearLayout) v.findViewById(R.id.callslog_info_presence_text_section);
        mPresenceSection.setVisibility(View.VISIBLE);
        mPresenceText = (TextView) v.findViewById(R.id.callslog_info_presence_status);
        
        // The add-contact button from the base layout is hidden in this variant.
        mAddContact.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, because setSipPresence writes to mStatus and the presence views
        // assigned there.
        setSipPresence();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters with the same SipUri used at registration; clearing the field lets the next
        // onViewCreated register a fresh receiver.
        if (mOnPresenceChanged != null) {
            VippieApplication.getSipManager().getPresenceManager().unRegisterPresenceChangedReceiver(getActivity(), mOnPresenceChanged.sipUri, mOnPresenceChanged);
            mOnPresenceChanged = null;
        }
    }

    @Override
    protected void setupFreeCallsButtons() {

        // Every button passes the entry's remote SIP URI together with the contact, which may be
        // null.
        mButtons.free_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), contact));
            }
        });
        mButtons.free_sms.setVisibility(View.VISIBLE);

        mButtons.free_call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The call and video buttons differ only in this last argument: false here, true
                // for video.
                CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), contact, false);

            }
        });
        mButtons.free_call.setVisibility(View.VISIBLE);

        mButtons.free_vid.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), contact, true);

            }
        });
        mButtons.free_vid.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setupIntCallsLogButtons() {
        mButtons.int_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens messaging with the MESSAGES_PAY filter ordinal, unlike the free SMS
                // button.
                startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), contact, MsgThreadsFilter.MESSAGES_PAY.ordinal()));
            }
        });
        mButtons.int_sms.setVisibility(View.VISIBLE);

        // One listener serves both int_call and paid_call; unlike the other buttons, their
        // visibility is left as the base class set it.
        View.OnClickListener outCallListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CallActivity.makeOutgoingSipToGsmCall(getActivity(), eventData.getRemoteSipUri(), contact);
            }
        };

        mButtons.int_call.setOnClickListener(outCallListener);
        mButtons.paid_call.setOnClickListener(outCallListener);
    }

    private void setSipPresence() {
        // Without a contact or a buddy phone there is no presence to show, so the presence section
        // is hidden.
        Phone phone = contact != null ? contact.getFirstBuddyPhone() : null;
        if (null == phone) {
            setPresenceState(false);
        }
        else {

            ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
            final SipUri sipUri = new SipUri(phone.getUser());

            // Current presence is read once here; later changes reach the UI only through the
            // receiver.
            PresenceInfo info = mgr.getPresenceInfo(sipUri, contact.getId());

            mStatus.setText(info.getPresenceText());
            // The receiver is created and registered at most once per view, and is unregistered
            // when the view is destroyed.
            if (null == mOnPresenceChanged) {
                mOnPresenceChanged = new OnUserPresenceChangedReceiver(this, sipUri);
                mgr.registerPresenceChangedReceiver(getActivity(), sipUri, contact.getId(), mOnPresenceChanged);
            }
        }
    }

    /**
     * INVISIBLE hides the views but keeps their layout space, unlike GONE.
     */
    private void setPresenceState(boolean state) {
        if (state) {
            mPresenceText.setVisibility(View.VISIBLE);
            mPresenceSection.setVisibility(View.VISIBLE);
        } else {
            mPresenceText.setVisibility(View.INVISIBLE);
            mPresenceSection.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void loadAvatar() {
        // With no contact the avatar view is left as the base class set it.
        if (contact != null) {
            AppImageLoader.getInstance().displayImage(contact.getPhotoUri(), mAvatar, AppImageLoader.OPTIONS_PHOTO_DEFAULT);
        }
    }

    @Override
    public String getActionBarTitle() {
        // Falls back to the base title when no contact was found.
        return contact != null ? contact.getDisplayName() : super.getActionBarTitle();
    }

    @Override
    protected String getSubTitle() {
        return mPresenseStatus;
    }

    /**
     * Static and holding only a weak reference, so the registered receiver does not keep a
     * destroyed fragment alive.
     */
    private static class OnUserPresenceChangedReceiver extends BroadcastReceiver {

        private final WeakReference<CallsLogWithContactInfoFragment> mFragment;
        private SipUri sipUri;

        public OnUserPresenceChangedReceiver(CallsLogWithContactInfoFragment fragment, SipUri sipUri) {
            mFragment = new WeakReference<>(fragment);
            this.sipUri = sipUri;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final CallsLogWithContactInfoFragment fragment = mFragment.get();

            // If the fragment has been garbage-collected the broadcast is simply dropped.
            if (fragment != null) {

                fragment.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        propagateStatusFromIntent(fragment, intent);
                    }
                });
            }
        }

        private void propagateStatusFromIntent(CallsLogWithContactInfoFragment fragment, Intent intent) {
            // A missing status extra reads as 0; any value matching none of the cases leaves
            // mPresenseStatus unchanged.
            int status = intent.getIntExtra("onPresenceChangedStatusExtra", 0);

            switch (status) {
                case ISipPresenceManager.PRESENCE_STATUS_ONLINE:
                    fragment.mPresenseStatus = fragment.getString(R.string.presence_online);
                    break;
                case ISipPresenceManager.PRESENCE_STATUS_OFFLINE:
                    // A missing timestamp reads as -1 and only positive values are used. For
                    // example, a timestamp five minutes old with minute resolution gives text like
                    // "5 minutes ago"; otherwise the plain offline string is shown.
                    long timestamp = intent.getLongExtra("onPresenceChangedTimestampExtra", -1);
                    if (timestamp > 0) {
                        CharSequence lastSeen = DateUtils.getRelativeTimeSpanString(timestamp, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS);
                        fragment.mPresenseStatus = lastSeen.toString();
                    } else {
                        fragment.mPresenseStatus = fragment.getString(R.string.presence_offline);
                    }
                    break;
                case ISipPresenceManager.PRESENCE_STATUS_BUSY:
                    fragment.mPresenseStatus = fragment.getString(R.string.presence_busy);
                    break;
                case ISipPresenceManager.PRESENCE_STATUS_AWAY:
                    fragment.mPresenseStatus = fragment.getString(R.string.presence_away);
                    break;
                default:
                    break;
            }

            // Runs for every status, including unmatched ones, which then only re-check the
            // existing text.
            setStatusIconIfChanged(fragment, status);
        }

        private void setStatusIconIfChanged(CallsLogWithContactInfoFragment fragment, int status) {
            // Text and icon are updated only when the new status text differs from the displayed
            // one. Two ONLINE broadcasts in a row therefore change nothing the second time.
            if (!fragment.mPresenceText.getText().equals(fragment.mPresenseStatus)) {
                fragment.mPresenceText.setText(fragment.mPresenseStatus);
                switch(status) {
                    case ISipPresenceManager.PRESENCE_STATUS_ONLINE:
                        fragment.mPresenceIcon.setBackgroundResource(R.drawable.online);
                        break;
                    case ISipPresenceManager.PRESENCE_STATUS_OFFLINE:
                        fragment.mPresenceIcon.setBackgroundResource(R.drawable.offline);
                        break;
                    case ISipPresenceManager.PRESENCE_STATUS_BUSY:
                        fragment.mPresenceIcon.setBackgroundResource(R.drawable.busy);
                        break;
                    case ISipPresenceManager.PRESENCE_STATUS_AWAY:
                        fragment.mPresenceIcon.setBackgroundResource(R.drawable.away);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void retrieveFavoriteState(Bundle savedInstanceState) {
        // A fresh creation has no saved state and leaves mFavorite false.
        if (savedInstanceState != null) {
            mFavorite = savedInstanceState.getBoolean("extra_favorite_state");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by retrieveFavoriteState on re-creation.
        outState.putBoolean("extra_favorite_state", mFavorite);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_info, menu);
        // The items are configured before super so the base class receives the already-prepared
        // menu.
        setupOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupOptionsMenu(Menu menu) {
        MenuItem favorite = menu.findItem(R.id.action_contact_favorite);
        MenuItem edit = menu.findItem(R.id.action_contact_edit);

        favorite.setVisible(true);
        edit.setVisible(true);

        setFavoriteIcon(favorite);
    }

    private void setFavoriteIcon(MenuItem item) {
        if (contact != null) {
            // The contact's stored flag takes precedence over any value restored from saved state.
            mFavorite = contact.isFavorite();
        }
        item.setIcon(getFavoriteResId(mFavorite));
    }

    private int getFavoriteResId(boolean isFavorite) {
        return isFavorite ? R.drawable.heart_fill : R.drawable.heart_outline;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact_favorite:
                setContactFavorite(item);
                break;
            case R.id.action_contact_edit:
                requestContactEdit();
                break;
        }

        // Handled items still go to super, and its result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    private void requestContactEdit() {
        // REQUEST_EDIT is inherited; the repository builds the intent from the current contact.
        Intent intent = VippieApplication.getContactsRepository().requestEdit(contact);
        try {
            // If starting the edit activity throws, for example because no
            // activity handles the intent, a toast is shown instead.
            startActivityForResult(intent, REQUEST_EDIT);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.no_activity), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles in memory, then writes to the Android contacts database; a positive row count counts
     * as success. For example, with a favorite contact, mFavorite becomes false; if the write
     * returns 0, mFavorite and the contact are both set back to true and the icon stays as it was.
     */
    private void setContactFavorite(MenuItem item) {
        mFavorite = !contact.isFavorite();
        contact.setFavorite(mFavorite);
        int result = ContactsRepositoryImpl.getInstance().saveFavoriteToAndroidDB(contact, mFavorite);
        if (result > 0) {
            // setFavoriteIcon re-reads contact.isFavorite, which already holds the new value.
            setFavoriteIcon(item);
            // The app repository is updated only after the Android database write has succeeded.
            VippieApplication.getContactsRepository().saveContact(contact);
            Log.d(TAG, "setContactFavorite:" + contact.getDisplayName() + ", favorite state: " + contact.isFavorite());
        } else {
            mFavorite = !mFavorite;
            contact.setFavorite(mFavorite);
        }
    }

}
