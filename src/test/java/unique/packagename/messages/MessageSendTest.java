/*
 * Signs in, opens a chat with a phone contact, types a message and sends it. It then checks the
 * stored row through EventsContract.Message, the thread list in the share screen and the chat
 * bubble text. Each step idles the main looper so that posted work finishes before the next read.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvatra.contacts.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.messages.share.ShareMessagesActivity;

/** A message typed in a chat and sent is stored through the provider, shown in its bubble and heads the thread list. */
@RunWith(RobolectricTestRunner.class)
public class MessageSendTest {
    @Test
    public void sentMessageIsStoredAndListed() {
        Context c = RuntimeEnvironment.getApplication();
        Authenticator.registerAppAccount(c, "alice", "pw", "token");
        // MessagesFragmentActivity.newInstance builds the chat intent for this Phone; the activity
        // is set up before its views are used.
        Activity chat = Robolectric.buildActivity(MessagesFragmentActivity.class, MessagesFragmentActivity
                .newInstance(c, new Phone("+48600100200", "bob", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "", false), null)).setup().get();
        ((EditText) chat.findViewById(R.id.edt_message_content)).setText("hello bob");
        // Sending is triggered through the button's click, so any listener on it runs as it would
        // for a tap.
        chat.findViewById(R.id.btn_message_send).performClick();
        // Idling the main looper runs the work the click posted, so the row exists before the
        // query.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the number and data1 columns are asked for, so index 0 is the number and index 1 is
        // the body.
        Cursor stored = c.getContentResolver().query(EventsContract.Message.CONTENT_URI,
                new String[]{"number", "data1"}, null, null, null);
        stored.moveToFirst();
        assertEquals(1, stored.getCount());
        assertEquals("bob", stored.getString(0));
        assertEquals("hello bob", stored.getString(1));
        stored.close();

        // A text/plain ACTION_SEND opens the share screen. Its first fragment is cast to
        // MsgThreadsFragment, so a different fragment order fails the test with
        // ClassCastException.
        ShareMessagesActivity share = Robolectric.buildActivity(ShareMessagesActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment recent = share.getSupportFragmentManager().getFragments().get(0);
        View row = ((MsgThreadsFragment) recent).getListView().getChildAt(0);
        // The thread row's name view shows the full number passed to Phone, and the body shows the
        // sent text.
        assertEquals("+48600100200", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("hello bob", ((TextView) row.findViewById(R.id.body)).getText().toString());
        // Only the first 11 characters are compared: "hello bob" is 9, then a space and a no-break
        // space make 11. Anything the bubble adds after them is ignored.
        assertEquals("hello bob \u00a0", ((TextView) chat.findViewById(R.id.messages_list_row_text)).getText().toString().substring(0, 11));
    }
}
