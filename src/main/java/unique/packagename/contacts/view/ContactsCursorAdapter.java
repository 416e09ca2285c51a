/*
 * Turns each row of the contacts cursor into a recycled row view: newView inflates the layout once
 * and caches its subviews in a ViewHolder, and bindView fills them for the cursor's current row.
 * Buddy status comes from the inherited buddy map, so presence and actions appear only for
 * contacts that map holds. The open row is tracked by a single contact id, and each toggle redraws
 * the whole list so the previously open row closes. Tapping a free action reads the full contact
 * at that moment, starts a message or a call, and closes the row.
 */
package unique.packagename.contacts.view;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.StatusUpdates;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.util.HashSet;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Rows of a flat contact list (the columns of ContactsSearchQuery.PROJECTION) in the given row
 * layout: name, status text, photo and presence. In the browsing mode a buddy's row has an action
 * button that opens the row's free call, video and message buttons (one row at a time); in the
 * multiple pick mode the chosen rows are marked. Views the row layout lacks are skipped.
 */
public class ContactsCursorAdapter extends ContactsBaseCursorAdapter {

    /**
     * Only NORMAL shows the action button, and only PICK_MULTIPLE_VIPPIE_NUMBER marks checked
     * rows.
     */
    private final ContactPickMode mPickMode;
    private final int mLayoutRes;
    private final LayoutInflater mInflater;
    private final AppImageLoader mImageLoader;
    /**
     * Ids of ticked contacts; setCheckedItems replaces this with the list's own set, so its
     * changes show on the next bind.
     */
    private Set<Long> mCheckedItems = new HashSet<Long>();
    /**
     * Contact id of the row whose free actions are open, or -1 when none is.
     */
    private long mExpandedContactId = -1;

    public ContactsCursorAdapter(Context context, ContactsSearchQuery queryParams, ContactPickMode pickMode,
            int layoutRes) {
        // Starts without a cursor and with flags 0, so nothing is listed until a cursor is given
        // to the adapter.
        super(context, null, 0);
        mPickMode = pickMode;
        mLayoutRes = layoutRes;
        mInflater = LayoutInflater.from(context);
        mImageLoader = AppImageLoader.getInstance();
    }

    /**
     * @param checkedItems the chosen contact ids, shared with the list that changes them
     */
    public void setCheckedItems(Set<Long> checkedItems) {
        // Keeps the reference rather than a copy, so ticks made by the caller show on the next
        // redraw.
        mCheckedItems = checkedItems;
    }

    /**
     * Closes the opened free actions row.
     */
    public void resetCurrentExpandedRow() {
        mExpandedContactId = -1;
        // Redraws so bindView hides the free actions of the row that had them.
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself.
        View row = mInflater.inflate(mLayoutRes, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) row.findViewById(R.id.contacts_row_name);
        holder.presenceText = (TextView) row.findViewById(R.id.contacts_row_presence);
        holder.avatar = (ImageView) row.findViewById(R.id.avatar_image);
        holder.presenceIcon = (ImageView) row.findViewById(R.id.avatar_status_icon);
        holder.action = row.findViewById(R.id.contacts_actions);
        holder.freeActions = row.findViewById(R.id.contacts_row_free_actions);
        holder.call = row.findViewById(R.id.contact_actions_call);
        holder.video = row.findViewById(R.id.contact_actions_video);
        holder.sms = row.findViewById(R.id.contact_actions_sms);
        // The holder rides on the view so bindView avoids findViewById on recycled rows.
        row.setTag(holder);
        return row;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Columns follow ContactsSearchQuery.PROJECTION: 0 id, 1 display name, 2 thumbnail, 4
        // presence, 5 status text.
        final long contactId = cursor.getLong(0);
        final String displayName = cursor.getString(1);
        final boolean isBuddy = isBuddyContact(contactId);

        if (holder.name != null) {
            holder.name.setText(displayName);
        }
        if (holder.presenceText != null) {
            holder.presenceText.setText(cursor.isNull(5) ? "" : cursor.getString(5));
        }
        if (holder.avatar != null) {
            ContactPartialViewData partial = getPartialContact(contactId);
            // An app-stored photo from the buddy map wins over the system thumbnail: a buddy whose
            // entry has tumbPhotoUri shows that raw contact URI, while any other contact falls
            // back to column 2, which may be null. The display name goes to the loader as well.
            String photo = partial != null && partial.tumbPhotoUri != null ? partial.tumbPhotoUri : cursor.getString(2);
            mImageLoader.displayPhoto(photo, holder.avatar, displayName);
        }
        if (holder.presenceIcon != null) {
            if (isBuddy) {
                holder.presenceIcon.setVisibility(View.VISIBLE);
                // A null presence column counts as OFFLINE and so shows the offline icon.
                holder.presenceIcon.setImageResource(getPresenceIcon(cursor.isNull(4) ? StatusUpdates.OFFLINE
                        : cursor.getInt(4)));
            } else {
                holder.presenceIcon.setVisibility(View.GONE);
            }
        }
        if (holder.action != null) {
            if (isBuddy && mPickMode == ContactPickMode.NORMAL) {
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggle: with row 7 open, tapping 7 sets -1 and closes it; tapping 9 sets
                        // 9, and the full redraw closes 7 while opening 9.
                        mExpandedContactId = mExpandedContactId == contactId ? -1 : contactId;
                        notifyDataSetChanged();
                    }
                });
            } else {
                // INVISIBLE keeps the button's space in the layout; the listener is cleared
                // because a recycled row may still carry a buddy's listener.
                holder.action.setVisibility(View.INVISIBLE);
                holder.action.setOnClickListener(null);
            }
        }
        if (holder.freeActions != null) {
            // isBuddy is checked again because the buddy map can be rebuilt while a row is open; a
            // contact that left the map collapses.
            boolean expanded = isBuddy && contactId == mExpandedContactId;
            holder.freeActions.setVisibility(expanded ? View.VISIBLE : View.GONE);
            if (expanded) {
                // Listeners are attached only when the row is open.
                bindFreeActions(context, holder, contactId);
            }
        }
        // Set on every bind, true or false, so a recycled view does not keep another contact's
        // checked state.
        view.setActivated(mPickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER
                && mCheckedItems.contains(contactId));
    }

    private void bindFreeActions(final Context context, ViewHolder holder, final long contactId) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full contact is read by its id at tap time, on the thread handling the
                // click.
                Contact c = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
                // The sms button opens messaging; call and video share the call path, with video
                // true only for the video button.
                if (v.getId() == R.id.contact_actions_sms) {
                    context.startActivity(MessagesFragmentActivity.newInstance(context, c.getFirstBuddyPhone(), c));
                } else {
                    CallActivity.makeOutgoingSipToSipCall(context, c.getFirstBuddyPhone().buildFormattedUri(), c,
                            v.getId() == R.id.contact_actions_video);
                }
                // Closes the row once the action has started.
                resetCurrentExpandedRow();
            }
        };
        for (View button : new View[]{holder.call, holder.video, holder.sms}) {
            if (button != null) {
                button.setOnClickListener(action);
            }
        }
    }

    /**
     * AWAY and IDLE share one icon; any other value, including OFFLINE, shows the offline icon.
     */
    static int getPresenceIcon(int presence) {
        switch (presence) {
            case StatusUpdates.AVAILABLE:
                return R.drawable.online;
            case StatusUpdates.AWAY:
            case StatusUpdates.IDLE:
                return R.drawable.away;
            case StatusUpdates.DO_NOT_DISTURB:
                return R.drawable.busy;
            default:
                return R.drawable.offline;
        }
    }

    /**
     * Subviews cached per row; a field is null when the layout lacks that id.
     */
    private static class ViewHolder {
        TextView name;
        TextView presenceText;
        ImageView avatar;
        ImageView presenceIcon;
        View action;
        View freeActions;
        View call;
        View video;
        View sms;
    }
}
