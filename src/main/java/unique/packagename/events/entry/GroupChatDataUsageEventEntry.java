/*
 * Shows a group chat's data-usage row with the group's avatar and subject in place of a contact's.
 * The avatar is read from a JPEG named after the event's number in the avatars folder when that
 * file exists; otherwise null is passed along with the subject. The name falls back to a generic
 * group-chat label when the subject is null or empty.
 */
package unique.packagename.events.entry;

import android.text.TextUtils;

import java.io.File;

import unique.packagename.R;
import unique.packagename.util.StorageUtils;

public class GroupChatDataUsageEventEntry extends MessageDataUsageEventEntry {
	public GroupChatDataUsageEventEntry(int dataUsageType) {
		super(dataUsageType);
	}

	@Override
    protected void setContactDetailsView(unique.packagename.events.entry.EventEntry.ViewHolder holder) {
        super.setContactDetailsView(holder);

        String path = StorageUtils.getFolder("avatars/") + holder.data.getNumber() + ".jpg";
        String subject = holder.data.getThread().getName();

        if (new File(path).exists()) {
            holder.imageLoader.displayPhoto("file:/"+ path, holder.avatar, subject, true);
        } else {
            holder.imageLoader.displayPhoto(null, holder.avatar, subject, true);
        }
        if (holder.name != null) {

            if (TextUtils.isEmpty(subject)) {
                holder.name.setText(R.string.msg_threads_group_chat);
            } else {
                holder.name.setText(subject);
            }
        }
    }

	
}
