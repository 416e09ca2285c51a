/*
 * Contract for saving, loading and removing a group chat thread record by its group id.
 */
package unique.packagename.messages.groupchat;

import android.content.Context;

import unique.packagename.events.data.thread.GroupChatThreadData;

public interface IGroupEntity
{
    void saveGroup(Context context, String groupId, GroupChatThreadData gc);

    GroupChatThreadData fetchGroup(Context context, String groupId);

    void remove(Context context, String groupId);
}
