package unique.packagename.contacts.view;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.groups.GroupManager;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.operations.ContactOperations;

/**
 * What a contact list shows: the filter, the typed search text and, for the group tree, the
 * current group. It builds the loaders of the list (getCursorLoader) and of the buddy map
 * (getBuddyMapCursorLoader).
 */
public class ContactsSearchQuery {

    /**
     * Columns of the contacts cursor: 0 contact id, 1 display name, 2 photo thumbnail, 3 starred,
     * 4 presence, 5 status text, 6 lookup key.
     */
    public static final String[] PROJECTION = {Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_THUMBNAIL_URI, Contacts.STARRED, Contacts.CONTACT_PRESENCE, Contacts.CONTACT_STATUS,
            Contacts.LOOKUP_KEY};

    /**
     * Columns of the buddy map cursor: rows of the app's account that are its numbers or its
     * photos.
     */
    public static final String[] BUDDY_MAP_PROJECTION = {Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE};

    /** Name of the tree's top group. */
    public static final String HOME_GROUP = "Home";

    private ContactsFilter mType = ContactsFilter.ALL;
    private String mTextQuery;
    private final boolean mWithGroups;
    private SparseArray<Group> mGroups = new SparseArray<Group>();
    private Group mRootGroup;
    private Group mCurrentGroup;

    public ContactsSearchQuery(Context context) {
        this(context, false);
    }

    /**
     * @param withGroups true for the group tree, which reads the account's groups now
     */
    public ContactsSearchQuery(Context context, boolean withGroups) {
        mWithGroups = withGroups;
        if (withGroups) {
            reloadContactGroups(context);
        }
    }

    public ContactsFilter getType() {
        return mType;
    }

    public void setType(ContactsFilter type) {
        mType = type;
    }

    public String getTextQuery() {
        return mTextQuery;
    }

    public void setTextQuery(String textQuery) {
        mTextQuery = textQuery;
    }

    /**
     * @return the shown group, or null when the list is not inside a group
     */
    public Group getCurrentGroup() {
        return mCurrentGroup;
    }

    /**
     * Reads the account's groups again into a tree under the "Home" group; the current group is
     * kept if it still exists.
     */
    public void reloadContactGroups(Context context) {
        SparseArray<Group> groups = new SparseArray<Group>();
        Group root = new Group(0, -1, HOME_GROUP);
        groups.put(root.getId(), root);
        List<Group> stored = mWithGroups ? GroupManager.getDao().getGroups(context) : new ArrayList<Group>();
        for (Group group : stored) {
            groups.put(group.getId(), group);
        }
        for (Group group : stored) {
            Group parent = groups.get(group.getParentId());
            (parent != null && parent != group ? parent : root).addChild(group);
        }
        mGroups = groups;
        mRootGroup = root;
        if (mCurrentGroup != null) {
            mCurrentGroup = groups.get(mCurrentGroup.getId());
        }
    }

    /**
     * @param group the group to show, or null to leave the groups
     * @return the path from group up to "Home" (group first), or null for no group
     */
    public List<Group> changeGroupTo(Group group) {
        mCurrentGroup = group;
        return getPath(group);
    }

    public List<Group> changeGroupToParent() {
        if (mCurrentGroup != null && mCurrentGroup != mRootGroup) {
            Group parent = mGroups.get(mCurrentGroup.getParentId());
            mCurrentGroup = parent != null ? parent : mRootGroup;
        }
        return getPath(mCurrentGroup);
    }

    /**
     * Goes to the group marked as default, or to "Home" when none is.
     */
    public List<Group> changeGroupToDefault() {
        Group target = mRootGroup;
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.valueAt(i).isDefault()) {
                target = mGroups.valueAt(i);
                break;
            }
        }
        return changeGroupTo(target);
    }

    private List<Group> getPath(Group group) {
        if (group == null) {
            return null;
        }
        List<Group> path = new ArrayList<Group>();
        Group node = group;
        while (node != null && !path.contains(node)) {
            path.add(node);
            node = node == mRootGroup ? null : mGroups.get(node.getParentId(), mRootGroup);
        }
        return path;
    }

    public Loader<Cursor> getCursorLoader(Context context) {
        Group group = mCurrentGroup != null && mCurrentGroup != mRootGroup ? mCurrentGroup : null;
        return new ContactsLoader(context, mType, mTextQuery, group);
    }

    /**
     * Loads the rows telling which contacts have an app number and which have an app photo; with
     * no account the loader delivers no cursor.
     */
    public Loader<Cursor> getBuddyMapCursorLoader(Context context) {
        return new BuddyMapLoader(context);
    }

    private static class ContactsLoader extends CursorLoader {
        private final ContactsFilter mType;
        private final Group mGroup;

        ContactsLoader(Context context, ContactsFilter type, String textQuery, Group group) {
            super(context,
                    TextUtils.isEmpty(textQuery) ? Contacts.CONTENT_URI
                            : Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(textQuery)),
                    PROJECTION, null, null, Contacts.SORT_KEY_PRIMARY);
            mType = type;
            mGroup = group;
        }

        @Override
        public Cursor loadInBackground() {
            StringBuilder selection = new StringBuilder(Contacts.HAS_PHONE_NUMBER + "=1");
            List<String> args = new ArrayList<String>();
            if (mType == ContactsFilter.FAVORITE) {
                selection.append(" AND ").append(Contacts.STARRED).append("=1");
            } else if (mType == ContactsFilter.BUDDY) {
                appendIdsIn(selection, args, queryBuddyContactIds(getContext()));
            }
            if (mGroup != null) {
                appendIdsIn(selection, args, queryGroupContactIds(getContext(), mGroup));
            }
            setSelection(selection.toString());
            setSelectionArgs(args.toArray(new String[args.size()]));
            return super.loadInBackground();
        }

        private static void appendIdsIn(StringBuilder selection, List<String> args, Set<Long> ids) {
            selection.append(" AND ").append(Contacts._ID).append(" IN (");
            int i = 0;
            for (Long id : ids) {
                selection.append(i++ == 0 ? "?" : ",?");
                args.add(String.valueOf(id));
            }
            selection.append(i == 0 ? "NULL)" : ")");
        }

        private static Set<Long> queryBuddyContactIds(Context context) {
            Set<Long> ids = new LinkedHashSet<Long>();
            Uri uri = accountDataUri(context);
            if (uri != null) {
                collectContactIds(context, uri, Data.MIMETYPE + "=? AND " + Phone.LABEL + " LIKE ?",
                        new String[]{Phone.CONTENT_ITEM_TYPE, ContactOperations.BUDDY_LABEL + "%"}, ids);
            }
            return ids;
        }

        private static Set<Long> queryGroupContactIds(Context context, Group group) {
            Set<Long> ids = new LinkedHashSet<Long>();
            collectContactIds(context, Data.CONTENT_URI,
                    Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
                    new String[]{GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group.getRowId())}, ids);
            return ids;
        }

        private static void collectContactIds(Context context, Uri uri, String selection, String[] args,
                Set<Long> ids) {
            Cursor c = context.getContentResolver().query(uri, new String[]{Data.CONTACT_ID}, selection, args, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        ids.add(c.getLong(0));
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    private static class BuddyMapLoader extends CursorLoader {

        BuddyMapLoader(Context context) {
            super(context, Data.CONTENT_URI, BUDDY_MAP_PROJECTION,
                    "(" + Data.MIMETYPE + "=? AND " + Phone.LABEL + " LIKE ?) OR (" + Data.MIMETYPE + "=? AND "
                            + Photo.PHOTO + " IS NOT NULL)",
                    new String[]{Phone.CONTENT_ITEM_TYPE, ContactOperations.BUDDY_LABEL + "%",
                            Photo.CONTENT_ITEM_TYPE},
                    null);
        }

        @Override
        public Cursor loadInBackground() {
            Uri uri = accountDataUri(getContext());
            if (uri == null) {
                return null;
            }
            setUri(uri);
            return super.loadInBackground();
        }
    }

    /**
     * @return the data rows of the app's account, or null before sign-in
     */
    private static Uri accountDataUri(Context context) {
        Account account = Authenticator.getAccount(context);
        if (account == null) {
            return null;
        }
        return Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
    }
}
