/*
 * Action bar for a one-to-one conversation: it fills the title and avatar from a contact, shows a
 * presence line in the subtitle, and swaps that line for an animated typing indicator. The title,
 * avatar, subTittle, typingContainer and typing views come from ActionBarView. The avatar flag
 * must be set before loadContact runs to take effect.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jalvatra.contacts.Contact;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class ConversationActionBarView extends ActionBarView {

    /**
     * Read only by loadContact, so changing it does not hide or show an avatar already on screen
     * until loadContact runs again.
     */
    private boolean isAvatarEnabled = true;

    public ConversationActionBarView(Context context) {
        super(context);
    }

    public ConversationActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConversationActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * A null contact still gets a generated avatar built from the given name, with the extra true
     * flag passed to the image loader; the title then comes from loadTitle's activity fallback.
     */
    public void loadContact(Contact contact, String name) {
        loadTitle(contact);
        if (isAvatarEnabled) {
            avatar.setVisibility(VISIBLE);
            if (contact != null) {
                AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), avatar, contact.getDisplayName());
            } else {
                AppImageLoader.getInstance().displayPhoto(null, avatar, name, true);
            }
        } else {
            avatar.setVisibility(GONE);
        }
    }

    public void setAvatarEnabled(boolean enabled) {
        isAvatarEnabled = enabled;
    }

    private void loadTitle(Contact contact) {
        if (contact != null) {
            title.setText(contact.getDisplayName());
        } else if (getContext() instanceof VippieActionBarActivity) {
            title.setText(((VippieActionBarActivity) getContext()).getName());
        }
    }

    /**
     * Set presence status of the contact
     *
     * @param status presence text
     */
    public void setPresenceText(String status) {
        subTittle.setText(status);
        boolean visibility = !TextUtils.isEmpty(status) && !typingContainer.isShown(); // only if presence text exists and typing isn't shown
        subTittle.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void startTyping() {
        typingContainer.setVisibility(VISIBLE);
        subTittle.setVisibility(GONE);
        typing.start();
    }

    public void stopTyping() {
        typingContainer.setVisibility(GONE);
        // The subtitle is made visible here whatever its text; only setPresenceText hides it again
        // when the text is empty.
        subTittle.setVisibility(VISIBLE);
        typing.stop();
    }
}
