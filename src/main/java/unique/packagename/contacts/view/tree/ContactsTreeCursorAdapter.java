/*
 * Shows one level of a contact group tree as a single list: the child groups of the current group
 * come first, followed by the contact rows from the cursor. Each list position below the group
 * count maps to a group, and every other position is shifted down by that count before the base
 * cursor adapter handles it. Contact rows show the name with the search match highlighted,
 * presence text and an avatar. Buddy contacts also get an action button that opens a popup with
 * call, video, message and cancel actions. While the popup is open, every row except the chosen
 * contact is dimmed, and the listener is told so it can dim other UI.
 */
package unique.packagename.contacts.view.tree;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.util.Locale;

import unique.packagename.R;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.view.ContactPartialViewData;
import unique.packagename.contacts.view.ContactsBaseCursorAdapter;
import unique.packagename.contacts.view.ContactsSearchQuery;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * List adapter straight from cursor
 */
public class ContactsTreeCursorAdapter extends ContactsBaseCursorAdapter {

    /**
     * View type for contact rows that come from the cursor.
     */
    public static final int SECTION_NORMAL = 0;
    /**
     * View type for the child-group rows shown above the contacts.
     */
    public static final int SECTION_GROUP = 1;

    /**
     * Told when dim mode is turned on or off, so views outside the list can fade together with the
     * rows.
     */
    public static interface IFreeActionsVisibilityListener {
        void onVisibilityChange(boolean isDimmed);
    }

    private static final int VIEW_TYPE_COUNT = 2;

    private Context mContext;
    private AppImageLoader mImageLoader;
    private IFreeActionsVisibilityListener mFreeActionsListener;

    protected ContactsSearchQuery mQueryParams;

    protected LayoutInflater mInflater;

    /**
     * High light text appearance span
     */
    private TextAppearanceSpan highlightTextSpan;

    /**
     * True only while an action popup is open; mActiveItem is the contact id that stays at full
     * alpha.
     */
    private boolean mDimModeEnabled;
    private long mActiveItem;


    public ContactsTreeCursorAdapter(Context context, ContactsSearchQuery params,
            IFreeActionsVisibilityListener listener) {
        super(context, null, 0);
        mContext = context;
        mImageLoader = AppImageLoader.getInstance();
        mQueryParams = params;
        mFreeActionsListener = listener;
        mInflater = LayoutInflater.from(context);
        highlightTextSpan = new TextAppearanceSpan(mContext, R.style.searchTextHiglight);
    }


    @Override
    public int getItemViewType(int position) {
        // Groups take the first positions, so with 3 child groups, positions 0 to 2 are groups and
        // position 3 is the first contact.
        int groups = getGroupCount();
        return position < groups ? SECTION_GROUP : SECTION_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public Object getItem(int position) {
        Object rv = null;
        int type = getItemViewType(position);
        if (type == SECTION_GROUP) {
            // The list position indexes straight into the children list, because groups always
            // come first.
            rv = mQueryParams.getCurrentGroup().getChilds().get(position);
        } else {
            // Removes the group rows from the position before asking the cursor adapter, so list
            // position 3 with 3 groups becomes cursor row 0.
            rv = super.getItem(position - getGroupCount());
        }
        return rv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup view) {
        View rv = null;
        int type = getItemViewType(position);
        if (type == SECTION_GROUP) {
            rv = convertView;
            if (rv == null) {
                rv = mInflater.inflate(R.layout.contacts_group_item, view, false);
            }
            TextView tv = (TextView) rv.findViewById(R.id.text);
            if (tv != null) {
                tv.setText(((Group) getItem(position)).getName());
            }
        } else {
            // Contact rows are built by the base adapter, which calls newView and bindView below.
            rv = super.getView(position - getGroupCount(), convertView, view);
        }
        return rv;
    }

    @Override
    public int getCount() {
        // The total is the cursor rows plus the child groups of the current level.
        return super.getCount() + getGroupCount();
    }

    /**
     * @return count of groups at level
     */
    private int getGroupCount() {
        // At the root, when there is no current group, no group rows are shown.
        return mQueryParams.getCurrentGroup() != null ? mQueryParams.getCurrentGroup().getChilds().size() : 0;
    }

    /**
     * @return search query index or -1 if search query string not set or not
     *         found
     */
    private int indexOfSearchQuery(String displayName) {
        // Lowercases both strings with the default locale so the match ignores case. For example,
        // the query "AN" in "Joanna" gives "joanna".indexOf("an") = 2.
        return !TextUtils.isEmpty(mQueryParams.getTextQuery()) ? displayName.toLowerCase(Locale.getDefault()).indexOf(
                mQueryParams.getTextQuery().toLowerCase(Locale.getDefault())) : -1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Builds the row once and caches its child views in a ViewHolder tag, so bindView can skip
        // repeated lookups when a view is recycled.
        final View itemLayout = mInflater.inflate(R.layout.contacts_list_row, viewGroup, false);
        final ViewHolder holder = new ViewHolder();
        holder.name = (TextView) itemLayout.findViewById(R.id.contacts_row_name);
        holder.presenceIcon = (ImageView) itemLayout.findViewById(R.id.avatar_status_icon);
        holder.presenceText = (TextView) itemLayout.findViewById(R.id.contacts_row_presence);
        holder.avatar = (ImageView) itemLayout.findViewById(R.id.avatar_image);
        holder.action = itemLayout.findViewById(R.id.contacts_actions);
        itemLayout.setTag(holder);
        return itemLayout;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Rows without a holder or a name view, which are not built by newView, are left as they
        // are.
        if (holder != null && holder.name != null) {
            /* bind NAME */
            String displayName = cursor.getString(1);
            // Column 1 of the cursor is the display name. A match from indexOfSearchQuery is
            // highlighted over the length of the query; "Joanna" with "an" gets the span over
            // characters 2 to 4.
            int indexOf = indexOfSearchQuery(displayName);
            if (indexOf == -1) {
                holder.name.setText(displayName);
            } else {
                SpannableString highlightedName = new SpannableString(displayName);
                highlightedName.setSpan(highlightTextSpan, indexOf,
                        indexOf + mQueryParams.getTextQuery().length(), 0);
                holder.name.setText(highlightedName);
            }

            /* bind PRESENCE TEXT */
            if (cursor.getString(5) == null) {
                // Clears the text explicitly so a recycled row does not keep an earlier contact's
                // presence.
                holder.presenceText.setText("");
            } else {
                holder.presenceText.setText(cursor.getString(5));
            }

            /* bind PHOTO */
            final long contactId = cursor.getLong(0);
            // A thumbnail URI from the partial contact data is preferred. Otherwise column 2 of
            // the cursor is passed to the image loader along with the name.
            ContactPartialViewData partialContact = getPartialContact(contactId);
            if (partialContact != null) {
                if (partialContact.tumbPhotoUri != null) {
                    mImageLoader.displayPhoto(partialContact.tumbPhotoUri, holder.avatar, displayName);
                } else {
                    // initials only
                    mImageLoader.displayPhoto(cursor.getString(2),
                            holder.avatar, displayName);
                }
            } else {
                // initials only
                mImageLoader
                        .displayPhoto(cursor.getString(2), holder.avatar,
                                displayName);
            }

            /** bind ACTION BUTTON click listener */
            if (holder.action != null) {
                // The action button is bound on every bind, because a recycled view may carry the
                // listener of another contact.
                bindActionBtn(cursor, holder);
            }

            /** dim */
            if (mDimModeEnabled) {
                // The active contact stays fully visible and all other rows fade to 0.1 alpha.
                // Both branches set alpha, because a recycled view may keep the alpha from its
                // earlier row.
                long id = getItemId(cursor.getPosition());
                if (id == mActiveItem) {
                    // full alpha, since a recycled view may still be dimmed
                    view.setAlpha(1f);
                } else {
                    view.setAlpha(0.1f);
                }
            } else {
                view.setAlpha(1f);
            }

            /** set avatar on click listener - show contact card */
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The contact is fetched on click rather than when the row is bound. The card
                    // opens for the first buddy phone, or else the first phone.
                    Contact cnt = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(contactId));
                    Phone p = cnt.getFirstBuddyPhone();

                    // fall back to any phone when there is no buddy phone
                    if (p == null) {
                        p = cnt.getFirstPhone();
                    }
                    // the card acts on a number, so a contact without one gets none
                    if (p == null) {
                        return;
                    }
                    // display contact card with phone
                    Intent intent = ContactBadgeFragmentActivity.newInstance(context,
                            p.buildFormattedUri(), cnt);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Turns on dim mode for one contact and tells the listener. notifyDataSetChanged rebinds the
     * visible rows, so bindView applies the new alpha.
     */
    private void setDimMode(long itemId) {
        mDimModeEnabled = true;
        mActiveItem = itemId;
        if (mFreeActionsListener != null) {
            mFreeActionsListener.onVisibilityChange(mDimModeEnabled);
        }
        notifyDataSetChanged();
    }

    /**
     * Ends dim mode and rebinds the rows, which puts every row back to full alpha.
     */
    private void disableDimMode() {
        mDimModeEnabled = false;
        if (mFreeActionsListener != null) {
            mFreeActionsListener.onVisibilityChange(mDimModeEnabled);
        }
        notifyDataSetChanged();
    }

    /**
     * Cached child views of one contact row, stored as the row's tag in newView.
     */
    private class ViewHolder {
        TextView name;
        ImageView avatar;
        ImageView presenceIcon;
        TextView presenceText;
        View action;
    }

    /**
     * Bind action button visibility and onclick
     */
    private void bindActionBtn(Cursor cursor, final ViewHolder holder) {
        final long contactId = cursor.getLong(0);
        // Non-buddy rows get INVISIBLE rather than GONE, so the space stays and rows line up.
        // Their listener is cleared so a recycled row cannot open the popup for another contact.
        if (isBuddyContact(contactId)) {
            holder.action.setVisibility(View.VISIBLE);
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFreeActions(holder.action.getContext(), holder.action, contactId);
                }
            });
        } else {
            holder.action.setVisibility(View.INVISIBLE);
            holder.action.setOnClickListener(null);
        }
    }

    /**
     * Shows dialog on provided view
     */
    protected void showFreeActions(Context context, View vippieActions, long contactId) {
        // The popup is inflated from the button's context and sized to its content. Dim mode
        // starts before it is shown, and the popup's click handlers end it again.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.contact_actions, null);
        final PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        setDimMode(contactId);

        setContactActionsPopupListeners(context, pw, popupView, contactId);

        pw.setFocusable(true);
        pw.setTouchable(true);
        pw.setAnimationStyle(R.style.contacts_actions_animation);
        // Setting a background drawable together with outside touch makes touches outside the
        // popup reach the interceptor below.
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setOutsideTouchable(true);
        pw.setFocusable(false);
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch outside the popup ends dim mode and closes it. Returning false lets the
                // popup go on handling the event as usual.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    disableDimMode();
                    pw.dismiss();
                }
                return false;
            }
        });

        // Figure out where the button is on the screen at this point in time.
        Rect location = new Rect();
        // The button's rectangle on screen is read when the popup opens, so it follows the row's
        // current scroll position.
        vippieActions.getGlobalVisibleRect(location);

        int x = location.centerX();
        int y = location.centerY();

        Log.d("Contacts: clicked at x,y: " + x + " , " + y);

        int leftOffset = UIHelper.getDpAsPx(context, 85);
        int topOffset = UIHelper.getDpAsPx(context, 31);
        // The popup is placed at the button's center, raised by 31 dp. For example, a center of
        // (600, 500) at a density that gives 62 px shows it at (600, 438).
        pw.showAtLocation(vippieActions, Gravity.NO_GRAVITY, x, y - topOffset);

    }

    /**
     * Each action looks up the contact again by id. After it runs, it dismisses the popup and ends
     * dim mode, so rows and listener views are back to full alpha.
     */
    private void setContactActionsPopupListeners(final Context context, final PopupWindow pw, View popupView,
            final long contactId) {

        ImageView freeCall = (ImageView) popupView.findViewById(R.id.contact_actions_call);
        ImageView freeVid = (ImageView) popupView.findViewById(R.id.contact_actions_video);
        ImageView freeSms = (ImageView) popupView.findViewById(R.id.contact_actions_sms);
        FrameLayout dismiss = (FrameLayout) popupView.findViewById(R.id.contact_actions_cancel);

        freeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // make free call
                Log.d("Contacts: free call clicked");
                Contact c = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(contactId));
                Phone p = c.getFirstBuddyPhone();
                // The last argument is false here and true for video; everything else matches the
                // video handler.
                CallActivity.makeOutgoingSipToSipCall(context, p.buildFormattedUri(), c, false);
                pw.dismiss();
                disableDimMode();
            }
        });

        freeVid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // make free video
                Log.d("Contacts: free vid clicked");
                Contact c = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(contactId));
                Phone p = c.getFirstBuddyPhone();
                CallActivity.makeOutgoingSipToSipCall(context, p.buildFormattedUri(), c, true);
                pw.dismiss();
                disableDimMode();
            }
        });

        freeSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open free messages
                Log.d("Contacts: free sms clicked");
                Contact c = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(contactId));
                Phone p = c.getFirstBuddyPhone();
                // Opens messages for the contact's first buddy phone, not a call.
                Intent intent = MessagesFragmentActivity.newInstance(context, p, c);
                context.startActivity(intent);
                pw.dismiss();
                disableDimMode();
            }
        });

        // Cancel only closes the popup and ends the dimming.
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only dismiss popup
                pw.dismiss();
                disableDimMode();
            }
        });
    }

}
