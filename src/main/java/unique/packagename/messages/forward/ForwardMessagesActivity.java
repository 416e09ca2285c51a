/*
 * Lets the user pick recipients for messages passed in the launching intent, then sends a copy of
 * each message to each recipient. Two multi-select tabs offer recent threads and buddy contacts,
 * and the forward button shows only while something is checked. Tapping it gathers checked
 * contacts and threads into receivers keyed by SIP user, hands them to a background thread that
 * builds and saves one outgoing event per receiver and message, and closes the activity.
 */
package unique.packagename.messages.forward;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.ShareForwardActivityAbstract;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;

public class ForwardMessagesActivity extends ShareForwardActivityAbstract implements ItemSelectionChangeListener {

    private static final String EXTRA_MESSAGES_TO_FORWARD = "messages_to_forward";
    public static final String TAG = ForwardMessagesActivity.class.getSimpleName();

    private FloatingActionButton mForwardFab;
    private ArrayList<EventData> mMessagesToForward;

    /**
     * Builds the launching intent; the list travels as a parcelable extra, so each message must
     * survive parceling.
     */
    public static Intent newInstance(Context context, ArrayList<EventData> messagesToForward) {
        Intent intent = new Intent(context, ForwardMessagesActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_MESSAGES_TO_FORWARD, messagesToForward);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMessagesToForward = getIntent().getParcelableArrayListExtra(EXTRA_MESSAGES_TO_FORWARD);
        // Without the extra there is nothing to forward, so the user is told and the screen
        // closes; the forward button is then never looked up or wired.
        if (mMessagesToForward == null) {
            Toast.makeText(this, "Missing messages to forward", Toast.LENGTH_LONG).show();
            finish();
        } else {
            mForwardFab = (FloatingActionButton) findViewById(R.id.share_fab);
            mForwardFab.setOnClickListener(getForwardFabOnClickListener());
        }
    }

    @Override
    public List<PageConfig> getPagesConfig() {
        List<PageConfig> tabs = new ArrayList<>();
        // Both tabs use multi-pick modes so several threads and contacts can be checked at once;
        // their checked items are read back in the button handler and in
        // onItemSelectionStateChange.
        IVippieFragment tabRecent = MsgThreadsFragment.newInstance(MsgThreadsFilter.RECENT, MsgThreadsPickMode.MULTIPLE, false);
        tabs.add(new PageConfig(tabRecent, R.string.forward_tab_recent, R.drawable.tab_messages));

        IVippieFragment tabContacts = ContactsListFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER, false);
        tabs.add(new PageConfig(tabContacts, R.string.forward_tab_contact, R.drawable.tab_contacts));

        return tabs;
    }

    private View.OnClickListener getForwardFabOnClickListener () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<IVippieFragment> pages = getPages();
                /* The same user can be selected on several tabs; receivers are keyed by user
                 * so that each user gets only one forwarded copy*/
                Map<String, ForwardReceiver> threads = new HashMap<>();

                for (IVippieFragment tab : pages) {
                    if (tab instanceof ContactsListFragment) {
                        List<Contact> contacts = ((ContactsListFragment)tab).getCheckedContacts();
                        for (Contact contact : contacts) {

                            // Every phone that is not external yields a receiver with type 3, the
                            // value forwardMessages tests for a buddy, so a contact with two such
                            // numbers on different users gets two copies.
                            for (Phone phone : contact.getPhones()) {
                                if (!phone.isExternal()) {
                                    SipFormattedUri uri = phone.buildFormattedUri();
                                    // The first page to produce a user wins: if a user is checked
                                    // both as a contact and as a thread, the receiver type comes
                                    // from whichever page getPages lists first.
                                    if (!threads.containsKey(uri.getUser())) {
                                        threads.put(uri.getUser(), new ForwardReceiver(uri, 3));
                                    }
                                }
                            }
                        }
                    } else if (tab instanceof MsgThreadsFragment) {
                        Collection<EventData> events = ((MsgThreadsFragment) tab).getCheckedEvents();
                        for (EventData event : events) {
                            SipFormattedUri uri = event.getRemoteSipUri();
                            if (!threads.containsKey(uri.getUser())) {
                                // The thread's own event type becomes the receiver type, which
                                // later picks the branch taken in forwardMessages.
                                threads.put(uri.getUser(), new ForwardReceiver(uri, event.getType()));
                            }
                        }
                    }
                }

                // forwardMessages only starts a thread and returns, so the activity finishes while
                // saving may still be running in the background.
                forwardMessages(threads.values());
                finish();
            }
        };
    }

    /**
     * Runs off the main thread and makes one event per receiver and message, in receiver order;
     * for example 2 receivers and 3 messages give 6 saved events.
     */
    private void forwardMessages(final Collection<ForwardReceiver> receivers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ForwardReceiver receiver : receivers) {
                    for (EventData dataToForward : mMessagesToForward) {
                        EventData eventData;
                        SipFormattedUri uri = receiver.getUri();
                        if (dataToForward instanceof MessageEventData && receiver.getType() == 4) { //group chat we want to copy text message and paste to group
                            eventData = GroupChatEventData.newOutgoingMessage(uri, dataToForward.getMessageBody());
                        } else if (dataToForward instanceof GroupChatEventData && receiver.getType() == 3) { //group message forwarded as a text message to a buddy
                            Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(uri);
                            eventData = MessageEventData.newOutgoingMessage(uri, dataToForward.getMessageBody(), contact);
                        } else { //other cases
                            // Any other pairing clones the original event toward the receiver's
                            // user, display name and type.
                            eventData = dataToForward.cloneDataToForward(uri.getUser(), uri.getDisplayName(), receiver.getType());
                        }
                        // The contact is looked up again for every message; when its first buddy
                        // phone is flagged as having blocked the user, the event is saved with
                        // state -2.
                        Contact contact = ContactsDAOProvider.getProvider().fetchBySipUri(uri);
                        if (contact != null && contact.getFirstBuddyPhone() != null && contact.getFirstBuddyPhone().isContactBlockedYou()) {
                            eventData.setState(-2);
                        }
                        eventData.saveForProcessing(ForwardMessagesActivity.this);
                    }
                }
            }
        }).start();
    }

    /**
     * Sums checked counts across the contact and thread tabs; other page types add nothing. The
     * button shows for a total above zero and is removed from layout at zero.
     */
    @Override
    public void onItemSelectionStateChange() {
        int checkedItemsCount = 0;

        List<IVippieFragment> pages = getPages();
        for (IVippieFragment tab : pages) {
            if (tab instanceof ContactsListFragment) {
                checkedItemsCount = checkedItemsCount + ((ContactsListFragment) tab).getCheckedCount();
            } else if (tab instanceof MsgThreadsFragment) {
                checkedItemsCount = checkedItemsCount + ((MsgThreadsFragment) tab).getCheckedCount();
            }
        }

        int forwardFabVisibility = checkedItemsCount > 0 ? View.VISIBLE : View.GONE;
        mForwardFab.setVisibility(forwardFabVisibility);
    }

    /**
     * Pairs a target SIP URI with the type that decides how each message is rebuilt for it.
     */
    private static class ForwardReceiver {
        private SipFormattedUri uri;
        private int type;

        public ForwardReceiver(SipFormattedUri uri, int type) {
            this.uri = uri;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public SipFormattedUri getUri() {
            return uri;
        }
    }
}
