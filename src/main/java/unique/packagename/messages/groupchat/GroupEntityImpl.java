/*
 * Keeps group chat thread records in the threads content provider, found by the th_number column
 * that holds the group id. A single instance comes from getInstance, and its methods are
 * synchronized on it, so saves, fetches and removals run one at a time. fetchGroup and remove both
 * read only the first matching row, and saveGroup writes the id onto the data before saving it.
 */
package unique.packagename.messages.groupchat;

import android.content.Context;
import android.database.Cursor;

import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.thread.GroupChatThreadData;

public class GroupEntityImpl
    implements IGroupEntity
{
    private static GroupEntityImpl instance;

    protected GroupEntityImpl()
    {
    }

    public static IGroupEntity getInstance()
    {
        // The class lock makes concurrent first calls build a single instance.
        synchronized (GroupEntityImpl.class) {
            if (instance == null) {
                instance = new GroupEntityImpl();
            }
        }
        return instance;
    }

    @Override
    public synchronized void saveGroup(Context context, String groupId, GroupChatThreadData gc)
    {
        gc.setNumber(groupId);
        gc.save(context, false);
    }

    @Override
    public synchronized GroupChatThreadData fetchGroup(Context context, String groupId)
    {
        // A null groupId is sent as the text "null", because String.valueOf turns null into that
        // string. With no cursor or no rows the result is null, and the cursor is closed on both
        // paths.
        Cursor cur = context.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI, ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER, "th_number=?", new String[] { String.valueOf(groupId) }, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                GroupChatThreadData data = new GroupChatThreadData(cur);
                cur.close();
                return data;
            }
            cur.close();
        }
        return null;
    }

    @Override
    public synchronized void remove(Context context, String groupId)
    {
        Cursor cur = context.getContentResolver().query(ThreadsContract.GroupChatThread.CONTENT_URI, ThreadsContract.GroupChatThread.PROJECTION_JOINED_WITH_MEMBER, "th_number=?", new String[] { String.valueOf(groupId) }, null);
        if (cur != null) {
            if (cur.moveToFirst() && cur.moveToFirst()) {
                // The stored record is rebuilt from the row and saved with true, where saveGroup
                // passes false.
                new GroupChatThreadData(cur).save(context, true);
            }
            cur.close();
        }
    }
}
