/*
 * Opens the older contact, calls log, block list, dialer, codec and data usage screens under
 * Robolectric, with an app account and one phone book contact set up before each test. The contact
 * is read back through the contacts DAO provider by its lookup key and used to build the intents
 * that need it, including a call event on its first buddy phone. The first test checks the contact
 * info screen in detail. The second opens each screen from a list of intents and checks that it
 * has content and stays open, then opens two screens that finish at once. Each screen is opened
 * through open(), which idles the main looper so that work posted during creation runs before the
 * checks.
 */
package unique.packagename.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.norvilia.yungo.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unique.packagename.R;
import unique.packagename.block.BlockListActivity;
import unique.packagename.block.PickerContactForBlockActivity;
import unique.packagename.callslog.CallsLogInfoActivity;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecActivity;
import unique.packagename.contacts.add.AddContactActivity;
import unique.packagename.contacts.auth.AccountAuthenticatorFailActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.contacts.dialog.GroupChatBadgeFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.datausage.DataUsageActivity;
import unique.packagename.dialer.AboutAndHelpActivity;
import unique.packagename.dialer.CheckrateActivity;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.dialer.FeedbackActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.features.policies.Policy;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.widget.LinearListView;

/** The older contacts, calls log, block list, dialer, codecs and data usage screens. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers the app account, then installs one phone book contact with id 7, lookup key "lk7",
     * a phone number and a buddy login under the app's account type.
     */
    @Before
    public void signedInWithPhoneBook() {
        Authenticator.registerAppAccount(app, "alice", "secret", "secret");
        FakePhoneBook.install(7, "lk7", "Bob Brown", "+48500100200", "YunGO:bob",
                app.getString(R.string.account_type));
    }

    /** Bob from the phone book, as the contact lists hand him on. */
    private Contact bob() {
        // Looks the contact up with the lookup key it was installed with, so the tests get it in
        // the form the app's contact lists would give.
        return ContactsDAOProvider.getProvider().fetchByLookupKey("lk7");
    }

    @Test
    public void contactInfoShowsTheContactAndItsNumber() {
        Intent intent = ContactInfoActivity.newInstance(app, bob());
        // The intent is built from the contact, and the looper is idled after setup so that the
        // numbers and the policy fragment are in place before they are checked.
        AppCompatActivity activity = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Bob Brown", activity.getSupportActionBar().getTitle().toString());
        LinearListView numbers = activity.findViewById(R.id.contact_info_number);
        // The contact has one phone number, so exactly one row is expected.
        assertEquals(1, numbers.getChildCount());
        TextView number = numbers.getChildAt(0).findViewById(R.id.contacts_info_numbers_number);
        assertEquals("+48500100200", number.getText().toString());
        // bob is a buddy: the chat options are shown under the numbers
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_policy_fragment)).getChildCount());
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        Contact bob = bob();
        // An incoming call event on the contact's first buddy phone, with its thread set; it feeds
        // both calls log info intents.
        EventData call = new CallEventData(bob.getFirstBuddyPhone().buildFormattedUri(), EventsContract.Call.Direction.INCOMING, 30, false);
        call.setThread(new ThreadData(call, "Bob Brown"));
        Intent customNotifications = new Intent(app, CustomNotificationsActivity.class);
        // Some screens take their subject from extras: notifications and personal details get the
        // contact's login, the web view gets a localhost address, the not-a-contact screen gets a
        // bare number, and the codec screen gets the audio type by name.
        Policy.FetchValues.addPolicyFetchValues(customNotifications, new Policy.FetchValues("bob", Policy.TYPE_SIP_LOGIN));
        Intent personalDetails = new Intent(app, PersonalDetailsActivity.class);
        PersonalDetailsActivity.setExtraLogin(personalDetails, "bob");
        Intent checkrate = new Intent(app, CheckrateActivity.class);
        Intent webView = new Intent(app, SimpleWebView.class);
        SimpleWebView.setWebViewUri(webView, "http://localhost/faq");
        Intent notAContact = new Intent(app, ContactInfoActivity.class)
                .putExtra(ContactInfoActivity.EXTRA_NOT_A_CONTACT_NUMBER, "+48600700800");
        Intent codecs = new Intent(app, CodecActivity.class).putExtra("codecs_type", Codec.TYPE.AUDIO.name());

        // Every intent in this array must open a screen that has added a view under
        // android.R.id.content and is not finishing.
        Intent[] withLayout = {
                TabsFragmentActivity.newIntent(app, TabsFragmentActivity.Tabs.TAB_CALLSLOG),
                notAContact,
                ContactsFragmentActivity.newInstance(app, ContactPickMode.PICK_CONTACT, ContactsFilter.BUDDY),
                customNotifications,
                new Intent(app, FindFriendsActivity.class),
                personalDetails,
                new Intent(app, AddContactActivity.class),
                ContactBadgeFragmentActivity.newInstance(app, bob.getFirstBuddyPhone().buildFormattedUri(), bob),
                GroupChatBadgeFragmentActivity.newInstance(app, "gc1"),
                CallsLogInfoActivity.newInstance(app, call),
                CallsLogInfoActivity.newInstance(app, call, bob.getId()),
                new Intent(app, BlockListActivity.class),
                new Intent(app, PickerContactForBlockActivity.class),
                codecs,
                new Intent(app, DataUsageActivity.class),
                new Intent(app, DialerFragmentActivity.class),
                checkrate,
                new Intent(app, AboutAndHelpActivity.class),
                new Intent(app, FeedbackActivity.class),
                new Intent(app, HelpActivity.class),
                webView,
        };
        for (Intent intent : withLayout) {
            Activity activity = open(intent);
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The class name serves as the assertion message, so a failure names the screen that
            // broke.
            assertTrue(intent.getComponent().getClassName(), content.getChildCount() > 0);
            assertFalse(intent.getComponent().getClassName(), activity.isFinishing());
        }

        // the account screen of the system's "Add account" and the card sender have no layout:
        // they do their work and finish
        Intent addAccount = new Authenticator(app).addAccount(null, app.getString(R.string.account_type), null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertTrue(open(addAccount).isFinishing());
        // The vcard sender gets the contact's id and a SIP URI for another user, and must finish
        // with RESULT_OK.
        Intent vcard = CreateVcardFromContactActivity.newInstance(app, bob.getId(), null,
                new SipUri("carol", null, "Carol", null), 0, null, null);
        Activity sender = open(vcard);
        assertTrue(sender.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sender).getResultCode());
    }

    /**
     * Builds and sets up the activity through Screen.open, then idles the main looper once so work
     * posted during creation has run before the caller checks the screen.
     */
    private Activity open(Intent intent) {
        Activity activity = Screen.open(intent).get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
