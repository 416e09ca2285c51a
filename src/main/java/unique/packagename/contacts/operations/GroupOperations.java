/*
 * Builds ContentProviderOperations that insert, rewrite or delete the account's group rows and
 * queues them in a BatchOperation, which writes nothing until it is executed. Each group URI
 * carries the caller-is-sync-adapter parameter. findMatchedGroup pairs a remote group with a
 * stored one by server id, which lets a caller choose between insertGroup, updateGroup and
 * deleteGroup for each group.
 */
package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.provider.ContactsContract.Groups;

import java.util.List;

import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.sync.BatchOperation;

/**
 * Queues writes of the account's contact groups. A group row keeps the server's group id as
 * SOURCE_ID and "parentId;isDefault" as NOTES, the form GroupsDaoImpl reads back.
 */
public class GroupOperations {

    public static void insertGroup(Account account, Group group, BatchOperation batchOperation) {
        // New groups are visible and act as yield points. NOTES comes from notesOf, so the parent
        // id and the default flag share one text column.
        batchOperation.add(ContentProviderOperation.newInsert(ContactOperations.addCallerIsSyncAdapterParameter(Groups.CONTENT_URI, true))
                .withValue(Groups.ACCOUNT_NAME, account.name)
                .withValue(Groups.ACCOUNT_TYPE, account.type)
                .withValue(Groups.SOURCE_ID, String.valueOf(group.getId()))
                .withValue(Groups.TITLE, group.getName())
                .withValue(Groups.NOTES, notesOf(group))
                .withValue(Groups.GROUP_VISIBLE, 1)
                .withYieldAllowed(true)
                .build());
    }

    /**
     * Rewrites the stored group localGroup when remoteGroup differs from it in name, parent or
     * default flag.
     */
    public static void updateGroup(Group localGroup, Group remoteGroup, BatchOperation batchOperation) {
        // The remote group's name must not be null, because equals is called on it.
        if (!remoteGroup.getName().equals(localGroup.getName())
                || remoteGroup.getParentId() != localGroup.getParentId()
                || remoteGroup.isDefault() != localGroup.isDefault()) {
            // Only TITLE and NOTES are rewritten. The row is addressed by its local row id, and
            // SOURCE_ID keeps the server id it was inserted with.
            batchOperation.add(ContentProviderOperation
                    .newUpdate(ContentUris.withAppendedId(ContactOperations.addCallerIsSyncAdapterParameter(Groups.CONTENT_URI, true), localGroup.getRowId()))
                    .withValue(Groups.TITLE, remoteGroup.getName())
                    .withValue(Groups.NOTES, notesOf(remoteGroup))
                    .build());
        }
    }

    public static void deleteGroup(Group group, BatchOperation batchOperation) {
        // The row is removed by the stored row id, not by the server id.
        batchOperation.add(ContentProviderOperation
                .newDelete(ContentUris.withAppendedId(ContactOperations.addCallerIsSyncAdapterParameter(Groups.CONTENT_URI, true), group.getRowId()))
                .withYieldAllowed(true)
                .build());
    }

    /**
     * @return the stored group with remoteGroup's server id, or null
     */
    public static Group findMatchedGroup(Group remoteGroup, List<Group> localGroups) {
        // This is a linear scan, and when several stored groups share the server id, the first one
        // in list order is returned.
        for (Group local : localGroups) {
            if (local.getId() == remoteGroup.getId()) {
                return local;
            }
        }
        return null;
    }

    private static String notesOf(Group group) {
        // For example, parent 7 with the default flag set gives "7;true".
        return group.getParentId() + ";" + group.isDefault();
    }
}
