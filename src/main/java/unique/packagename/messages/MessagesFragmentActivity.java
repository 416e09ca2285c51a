/*
 * Runs a one-to-one conversation screen. It works out the recipient address and contact from the
 * launch intent, shows them in a toolbar header and passes both to the conversation fragment
 * returned by getFragment. The address is resolved before super.onCreate runs, and the activity
 * finishes at once if none is found. While resumed, it listens for SIP INFO messages to toggle a
 * typing indicator. On the first resume it registers one presence receiver, whose broadcasts
 * become status text that a Handler posts to the header; onDestroy unregisters that receiver.
 */
package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.Calendar;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.sip.IOnSipInfoListener;
import unique.packagename.util.ObjectUtil;
import unique.packagename.widget.ConversationActionBarView;

public class MessagesFragmentActivity extends InnerActivity implements IOnSipInfoListener
{
    private static final int MSG_UPDATE_PRESENCE_TEXT = 1;
    private static final String TAG = MessagesFragmentActivity.class.getSimpleName();

    /**
     * The extra keys set here are the ones onCreate and getFragment read back. NEW_TASK lets a
     * non-activity context start this activity. CLEAR_TOP removes any activities above an existing
     * instance in the task.
     */
    public static Intent newInstance(Context context, SipUri sipUri, Contact contact, int type) {
        Intent intent = new Intent(context, MessagesFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_URI", sipUri);
        intent.putExtra("EXTRA_CONTACT", contact);
        intent.putExtra("EXTRA_CHAT_TYPE", type);
        return intent;
    }

    public static Intent newInstance(Context context, SipUri sipUri, Contact contact) {
        // Defaults the chat type to the ordinal of MESSAGES_FREE.
        return newInstance(context, sipUri, contact, MsgThreadsFilter.MESSAGES_FREE.ordinal());
    }

    private ConversationActionBarView mToolbarHeader;
    private Contact mContact;
    private SipUri mReceiverUri;
    /**
     * A Handler built with no arguments binds to the looper of the creating thread, which is the
     * UI thread for an activity, so presence text posted to it is applied there.
     */
    private MessagesHandler mHandler = new MessagesHandler();
    /**
     * Stays null until updatePresenceStatus registers a receiver, and its non-null value is what
     * stops a second registration.
     */
    private OnUserPresenceChangedReceiver mOnPresenceChanged;
    private String extraText;


    @Override
    protected void setupContentView()
    {
        setContentView(R.layout.conversation_frame);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mToolbarHeader = (ConversationActionBarView) findViewById(R.id.toolbar_header_view);
        mToolbarHeader.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The header is always clickable, but a tap does nothing when no contact was
                // resolved.
                if(mContact != null)
                {
                    startActivity(ContactInfoActivity.newInstance(MessagesFragmentActivity.this, mContact));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        // A MIME type on the intent means the activity may have been opened from a contacts data
        // row rather than through newInstance.
        String type = getIntent().getType();
        if (!TextUtils.isEmpty(type)) {
            boolean isPay = false;
            boolean fromContactEntry = true;
            switch (type) {
                // The ".out" type marks a paid message, and isPay is passed into the Phone address
                // built below.
                case "vnd.android.cursor.item/vnd.com.fortis.yungo.message.out":
                    isPay = true;
                    break;
                case "vnd.android.cursor.item/vnd.com.fortis.yungo.message":
                    break;
                // Any other type skips the contact query, so the address must come from the extras
                // below.
                default:
                    fromContactEntry = false;
                    break;
            }
            if (fromContactEntry) {
                // opened from a contact data row of one of this app's message types
                Cursor cursor = getContentResolver().query(getIntent().getData(), ContactOperations.BUDDY_CONTACT_PROJECTION, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Columns are read by position, so these indexes must follow the order of
                        // BUDDY_CONTACT_PROJECTION.
                        mContact = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(cursor.getLong(0)));
                        mReceiverUri = new Phone(cursor.getString(2), cursor.getString(1), cursor.getInt(4), cursor.getString(5), isPay);
                    }
                    // Closed whether or not a row was found.
                    cursor.close();
                }
            }
        }

        // The address is tried in order: the contact row, then the parcelable EXTRA_URI, then the
        // serialized string EXTRA_URI_STRING.
        if (mReceiverUri == null) {
            mReceiverUri = getIntent().getParcelableExtra("EXTRA_URI");
        }

        if (mReceiverUri == null) {
            String strUri = getIntent().getStringExtra("EXTRA_URI_STRING");
            if (!TextUtils.isEmpty(strUri)) {
                mReceiverUri = (SipUri) ObjectUtil.stringToObject(strUri, SipUri.class);
            }
        }

        // The base class is initialized before the missing-address check, so finish() runs on an
        // already created activity.
        super.onCreate(savedInstanceState);
        // Returning here keeps the code below from dereferencing a null address.
        if (mReceiverUri == null) {
            Toast.makeText(this, "Cannot open Messages without address",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The contact is tried in order: the data row, then the EXTRA_CONTACT extra, then a lookup
        // by formatted URI. It can still be null, and getName and the header click handle that.
        if (mContact == null) {
            mContact = getIntent().getParcelableExtra("EXTRA_CONTACT");
        }
        if (mContact == null) {
            mContact = ContactsDAOProvider.getProvider().fetchBySipUri(mReceiverUri.buildFormattedUri());
        }

        if (extraText == null) {
            extraText = getIntent().getStringExtra("EXTRA_TEXT");
        }

        //hide soft keyboard when starting app
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Gives the header a non-empty name by falling back to the normalized number.
        if (TextUtils.isEmpty(mReceiverUri.getDisplayName())) {
            mReceiverUri.setDisplayName(mReceiverUri.getNormalizedNumber());
        }

        mToolbarHeader.setAvatarEnabled(false);
        mToolbarHeader.loadContact(mContact, mReceiverUri.getDisplayName());

        mHandler = new MessagesHandler();
    }

    @Override
    public Fragment getFragment() {
        // Falls back to chat type 0 when the intent carries no EXTRA_CHAT_TYPE.
        return MessagesFragment.newInstance(mReceiverUri, mContact, extraText, getIntent().getIntExtra("EXTRA_CHAT_TYPE", 0));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener is registered only while the activity is resumed, because onPause removes
        // it, so typing updates arrive only while the screen is visible.
        VippieApplication.getSipManager().getMassagesManager().addInfoListener(this);
        // Called on every resume, but it registers at most once per activity instance.
        updatePresenceStatus();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        VippieApplication.getSipManager().getMassagesManager().removeInfoListener(this);
    }

    @Override
    protected void onDestroy()
    {
        if(mOnPresenceChanged != null)
        {
            // Unregisters with the same formatted URI used at registration, which the receiver
            // keeps in its own field.
            VippieApplication.getSipManager().getPresenceManager().unRegisterPresenceChangedReceiver(this, mOnPresenceChanged.sipUri, mOnPresenceChanged);
        }
        super.onDestroy();
    }

    @Override
    public String getName() {
        // The name comes from the contact, else the address display name, else the user part. For
        // example, with no contact and an empty display name, the user part is returned.
        return mContact != null ? mContact.getDisplayName() : TextUtils.isEmpty(mReceiverUri.getDisplayName()) ? mReceiverUri.getUser() : mReceiverUri.getDisplayName();
    }

    private void updatePresenceStatus()
    {
        Log.d(TAG, "update presence called");
        // External addresses never get a presence receiver. The contact id passed is -1 when there
        // is no contact.
        if(!mReceiverUri.isExternal() && mOnPresenceChanged == null)
        {
            SipUri sipUri = mReceiverUri.buildFormattedUri();
            mOnPresenceChanged = new OnUserPresenceChangedReceiver(sipUri);
            VippieApplication.getSipManager().getPresenceManager().registerPresenceChangedReceiver(this, sipUri, mContact != null ? mContact.getId() : -1L, mOnPresenceChanged);
        }
    }

    private void postPresenceText(String text)
    {
        // Goes through the Handler so the header is updated in handleMessage and not inside the
        // receiver callback.
        Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_TEXT, text);
        mHandler.sendMessage(msg);
    }

    private class OnUserPresenceChangedReceiver extends BroadcastReceiver
    {
        private SipUri sipUri;

        public OnUserPresenceChangedReceiver(SipUri sipUri)
        {
            this.sipUri = sipUri;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            propagateStatusFromIntent(intent);
        }
    }

    private void propagateStatusFromIntent(Intent intent) {
        // A missing extra gives 0, which matches no case, so nothing is posted.
        int presenceState = intent.getIntExtra("onPresenceChangedStatusExtra", 0);
        // 2 online, 3 offline, 4 away, 5 busy
        switch (presenceState)
        {
            case 4:
                postPresenceText(getString(R.string.presence_away));
                break;
            case 5:
                postPresenceText(getString(R.string.presence_busy));
                break;

            case 3:
                long timestamp = intent.getLongExtra("onPresenceChangedTimestampExtra", -1L);
                // A positive timestamp is shown as a relative time rounded to minutes, such as "5
                // minutes ago" in English. Without one, the plain offline string is shown.
                if(timestamp > 0)
                {
                    Calendar calendar = Calendar.getInstance();
                    CharSequence lastSeen = DateUtils.getRelativeTimeSpanString(timestamp, calendar.getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS);
                    postPresenceText(lastSeen.toString());
                }
                else
                {
                    postPresenceText(getString(R.string.presence_offline));
                }
                break;
            case 2:
                postPresenceText(getString(R.string.presence_online));
                break;
        }

    }

    @Override
    public void onSipInfo(SipUri uri, String info) {
        try {
            // 14 is the length of "<typing_state>", so start points just past the opening tag. For
            // "<typing_state>start</typing_state>", inf is "start". Any exception from parsing or
            // matching is logged by the catch below.
            int start = info.indexOf("<typing_state>") + 14;
            int end = info.indexOf("</typing_state>");
            String inf = info.substring(start, end);
            // A sender with a null display name is ignored. Otherwise the sender matches this
            // conversation if either its display name or its user part equals that of the
            // formatted receiver URI.
            if (uri.getDisplayName() != null) {
                SipUri formatuUri = mReceiverUri.buildFormattedUri();
                if (uri.getDisplayName().equals(formatuUri.getDisplayName()) || uri.getUser().equals(formatuUri.getUser())) {
                    // Any value other than "start" stops the indicator.
                    if ("start".equals(inf)) {
                        mToolbarHeader.startTyping();
                    } else {
                        mToolbarHeader.stopTyping();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }


    private class MessagesHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_UPDATE_PRESENCE_TEXT:
                    String presenceText = (String) msg.obj;
                    // Wraps the text in parentheses; "online" becomes "(online)".
                    mToolbarHeader.setPresenceText(String.format("(%s)", presenceText));
                    break;
            }
        }
    }

}
