/*
 * Base RecyclerView adapter for group-chat member lists. setData takes the member collection and
 * owner login from a thread, then calls the subclass's refreshMembers, which turns getItems() into
 * what the list shows. The two static helpers fill a row's avatar: one uses the user's own avatar
 * URI, the other a contact's thumbnail, or the member's display name when there is no contact.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.Collection;

import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.imageloader.AppImageLoader;

public abstract class BaseGCMenuListAdapter extends RecyclerView.Adapter {

    protected Activity mContext;
    protected LayoutInflater mInflater;
    private Collection<GroupChatMemberData> mMembers;
    protected String mOwnerLogin;

    public BaseGCMenuListAdapter(Activity context) {
        mContext = context;
        mMembers = new ArrayList<>();
        mInflater = mContext.getLayoutInflater();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever the list is re-sorted and do not identify a
        // member.
        return position;
    }

    @SuppressWarnings("SameReturnValue")
    protected Collection<GroupChatMemberData> getItems() {
        return mMembers;
    }

    public void setData(GroupChatThreadData gc) {
        // The collection is replaced before refreshMembers runs, so each refresh reads the data
        // from the latest setData call.
        mMembers = gc.getMembers();
        mOwnerLogin = gc.getOwnerLogin();

        refreshMembers();
    }

    protected abstract void refreshMembers();

    static void setMyOwnAvatarImage(ImageView avatarIcon) {
        String uri = AvatarManager.getInstance().getMyAvatarUri();
        AppImageLoader.getInstance().displayPhoto(uri, avatarIcon, "ME");
    }

    static void setAvatar(Contact contact, GroupChatMemberData gcContact, ImageView avatarIcon) {
        if (contact != null) {
            AppImageLoader.getInstance().displayPhoto(contact.getThumbnailUri(), avatarIcon, contact.getDisplayName());
        } else {
            // Without a contact there is no thumbnail, so a null URI is passed with the member's
            // display name as the label.
            AppImageLoader.getInstance().displayPhoto(null, avatarIcon, gcContact.getDisplayName());
        }
    }

}
