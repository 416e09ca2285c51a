/*
 * Shows a group chat's members in a RecyclerView, sorted by display name with the user's own entry
 * last. refreshMembers runs on a new background thread: it filters the members held by the base
 * class and binds their contacts, then posts the finished list to a Handler, which swaps it into
 * mMembers, reports the count and redraws. A generation counter tags each refresh, so only the
 * newest result is applied, whichever thread finishes last. In INFO_MODE each row also shows an
 * admin label, connection text and a status icon; CREATE_MODE shows only names and avatars.
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.NonContactNameManager;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.util.StringUtils;

public class GroupChatMembersAdapter extends BaseGCMenuListAdapter implements NonContactNameManager.IUnknownNumbers {

    /**
     * Name lookups that arrive later through this callback are ignored; rows show only what
     * loadName returns while binding.
     */
    @Override
    public void onName(String phoneNumber, String firstLastName) {

    }

    public enum TypeMode {
        CREATE_MODE,
        INFO_MODE,
    }

    public interface IAdapterListener {
        void onUserCountChanged(int total);

        void onUserClick(GroupChatMemberData contact);
    }

    /**
     * The what code of the message that carries a finished member list to the handler.
     */
    protected static final int MSG_REFRESH_SLIDER = 0;
    private TypeMode mode;

    private IAdapterListener mListener;
    /**
     * The prepared list that rows are drawn from, kept apart from the base class's raw collection,
     * which getItems() returns and which still includes left, deleted and own members.
     */
    private List<GroupChatMemberData> mMembers;

    /**
     * Incremented by each refreshMembers call; a result is applied only while its generation still
     * equals the current value.
     */
    private final AtomicInteger mRefreshGeneration = new AtomicInteger();

    /**
     * The no-argument Handler uses the looper of the thread that builds the adapter, so mMembers
     * is replaced and notifyDataSetChanged runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_SLIDER:
                    // Example: two quick setData calls give generations 1 and 2; if the first
                    // thread posts last, its arg1 of 1 no longer matches 2 and its list is
                    // dropped.
                    if (msg.arg1 != mRefreshGeneration.get())
                        break;
                    @SuppressWarnings("unchecked")
                    List<GroupChatMemberData> members = (List<GroupChatMemberData>) msg.obj;
                    // The displayed list is a copy of the posted one.
                    mMembers = new ArrayList<>(members);
                    notifyUserCountChanged(members);
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    public GroupChatMembersAdapter(Activity context, TypeMode mode) {
        super(context);
        this.mode = mode;
        mMembers = new ArrayList<>();
    }

    public void setAdapterListener(IAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_chat_menu_user_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;

        // getItem reads the prepared list, so positions match what getItemCount reports.
        final GroupChatMemberData contact = (GroupChatMemberData) getItem(position);
        setUpView(vh, contact);
    }

    @Override
    public int getItemCount() {
        // This list is empty until the first refresh result reaches the handler.
        return mMembers.size();
    }

    /**
     * Looks up each row's views once, when the row is inflated, so binding only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout userDetailContainer;
        public TextView userName;
        public TextView userStatus;
        public TextView groupAdminTxt;
        public ImageView userAvatar;
        public ImageView userPresenceIcon;
        public ImageView userIcon;
        public TextView userAdditionalName;
        public View row;

        public ViewHolder(View view) {
            super(view);
            row = view;
            userDetailContainer = (LinearLayout) view.findViewById(R.id.gc_menu_user_container);
            userName = (TextView) view.findViewById(R.id.gc_menu_user_name);
            userIcon = (ImageView) view.findViewById(R.id.gc_menu_user_status_icon);
            userStatus = (TextView) view.findViewById(R.id.gc_menu_user_status);
            groupAdminTxt = (TextView) view.findViewById(R.id.gc_menu_user_admin);
            userAvatar = (ImageView) view.findViewById(R.id.avatar_image);
            userPresenceIcon = (ImageView) view.findViewById(R.id.avatar_status_icon);
            userAdditionalName = (TextView) view.findViewById(R.id.gc_menu_additional_name);
        }
    }

    /**
     * Holders are recycled, so the click listener is set again on each bind to report the member
     * now shown, and text set to "" clears what a previous member left.
     */
    private void setUpView(ViewHolder holder, final GroupChatMemberData groupChatcontact) {

        //fill data
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onUserClick(groupChatcontact);
            }
        });

        // The own entry is recognised by login and always shows the "me" text and the user's own
        // avatar.
        if (groupChatcontact.getLogin().equals(GroupChatFragment.getVippieLogin())) {
            holder.userName.setText(R.string.gc_me_text);
            holder.userAdditionalName.setText("");
            setMyOwnAvatarImage(holder.userAvatar);
        } else {
            Contact contact = groupChatcontact.getContact();
            if (contact == null) {
                holder.userName.setText(groupChatcontact.getDisplayName());

                // A member without a device contact may still have a name known to
                // NonContactNameManager, looked up by display name and login.
                String foundName = new NonContactNameManager(holder.userAdditionalName.getContext(), this).loadName(
                        groupChatcontact.getDisplayName(), groupChatcontact.getLogin());

                // A found name "Ann" is shown as "~ Ann"; a null or empty result leaves the line
                // blank.
                holder.userAdditionalName.setText(StringUtils.isNullOrEmpty(foundName) ? "" : "~ " + foundName);
            } else {
                String name = contact.getDisplayName();
                holder.userName.setText(name);
                holder.userAdditionalName.setText("");
            }
            setAvatar(contact, groupChatcontact, holder.userAvatar);
        }
        // Only INFO_MODE rows get status details; in CREATE_MODE those views keep whatever the
        // layout gives them.
        if (mode == TypeMode.INFO_MODE) {
            setMemberAttr(groupChatcontact, holder);
        }
    }

    public Object getItem(int position) {
        return mMembers.get(position);
    }

    private void setMemberAttr(GroupChatMemberData member, ViewHolder holder) {
        // LEFT members get the left icon and lose the admin label, skipping the connection and
        // media checks below.
        if (member.getStatus().equals(GroupChatMemberData.Status.LEFT)) {
            holder.userIcon.setBackgroundResource(R.drawable.ic_gc_left);
            holder.groupAdminTxt.setVisibility(View.GONE);
        } else {
            if (member.isAdmin()) {
                holder.groupAdminTxt.setVisibility(View.VISIBLE);
            } else
                holder.groupAdminTxt.setVisibility(View.GONE);

            // Connection code 100 shows the dialing text and 400 the disconnected text; any other
            // code clears it.
            switch (member.getConnectionStatus()) {
                case 100:
                    holder.userStatus.setText(R.string.call_state_dialing);
                    break;
                case 400:
                    holder.userStatus.setText(R.string.call_state_disconnected);
                    break;
                default:
                    holder.userStatus.setText("");
                    break;
            }

            // Icon precedence: WAITING comes first, then a missing media type clears the icon,
            // then AUDIO or VIDEO; for other media types the end-call icon appears only with
            // connection code 100.
            if (member.getStatus() == GroupChatMemberData.Status.WAITING)
                holder.userIcon.setBackgroundResource(R.drawable.ic_gc_waiting);
            else if (member.getMediaType() == null) {
                // Resource 0 removes the background, clearing an icon left from a recycled row.
                holder.userIcon.setBackgroundResource(0);
            } else {
                switch (member.getMediaType()) {
                    case AUDIO:
                        holder.userIcon.setBackgroundResource(R.drawable.ic_calling_toggle_speaker_active);
                        break;

                    case VIDEO:
                        holder.userIcon.setBackgroundResource(R.drawable.ic_calling_enable_video_active);
                        break;

                    default:
                        if (member.getConnectionStatus() == 100) {
                            holder.userIcon.setBackgroundResource(R.drawable.ic_calling_end_call_1);
                        } else
                            holder.userIcon.setBackgroundResource(0);
                        break;
                }
            }
        }
    }

    /**
     * Refresh group members: get current data form threadItem, prepare data to display, update arrayList
     */
    @Override
    protected void refreshMembers() {
        // contacts are bound to members off the main thread
        final int generation = mRefreshGeneration.incrementAndGet();
        // Each call starts its own thread; bindContact runs here, off the handler's thread, and
        // the result reaches the list only through updateSliderView.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //build a new list of members with bound contacts
                GroupChatMemberData ownMember = null;
                // Sized for all members, although left, deleted and own members are filtered out
                // below.
                List<GroupChatMemberData> members = new ArrayList<>(getItems().size());
                String myOwnLogin = VippieApplication.getSettings().getUserName();
                for (GroupChatMemberData member : getItems()) {
                    // The own login comes from settings, and the own member is set aside whatever
                    // its status, so it can be appended after sorting.
                    if (member.getLogin().equals(myOwnLogin)) {
                        ownMember = member;
                    } else if (member.getStatus() != GroupChatMemberData.Status.DELETED &&
                            member.getStatus() != GroupChatMemberData.Status.LEFT) {
                        // Members with status DELETED or LEFT are dropped; each kept member is
                        // stored as returned by bindContact.
                        members.add(member.bindContact());
                    }
                }

                // sort contacts by their display name
                Collections.sort(members, getContactComparator());

                //still we want the me at the end
                if (ownMember != null)
                    members.add(ownMember.bindContact());

                // Example: members Bob, alice, own and a LEFT Carl yield [alice, Bob, own], since
                // the sort ignores case.
                updateSliderView(generation, members);
            }
        }).start();
    }


    private void updateSliderView(int generation, List<GroupChatMemberData> members) {
        // The generation rides in arg1 and the list in obj, so the handler can discard stale
        // results.
        Message msg = mHandler.obtainMessage(MSG_REFRESH_SLIDER, generation, 0, members);
        mHandler.sendMessage(msg);
    }

    private void notifyUserCountChanged(List<GroupChatMemberData> members) {
        if (mListener != null) {
            int count = 0;
            for (GroupChatMemberData member : members) {
                // Only the own member can still be DELETED here, so the count is the list size,
                // minus one if the own member is DELETED.
                if (member.getStatus() != GroupChatMemberData.Status.DELETED) {
                    count++;
                }
            }
            mListener.onUserCountChanged(count);
        }
    }

    private Comparator<GroupChatMemberData> getContactComparator() {
        return new Comparator<GroupChatMemberData>() {
            @Override
            public int compare(GroupChatMemberData lhs, GroupChatMemberData rhs) {
                String lName = lhs.getDisplayName();
                String rName = rhs.getDisplayName();

                // compareToIgnoreCase puts "alice" before "Bob", whereas compareTo would put "Bob"
                // first because uppercase letters have lower char values.
                return lName.compareToIgnoreCase(rName);
            }
        };
    }
}
