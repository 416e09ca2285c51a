/*
 * Reuses the group-chat info screen to set up a new group. It switches on the create button, hides
 * the leave button and the add-member icon, drops the toolbar, fixes the mode to ADMIN_MODE and
 * lists members through an adapter in CREATE_MODE. Pressing create hands the current groupChatData
 * to the hosting activity if that activity implements OnGroupChatCreateListener; otherwise the tap
 * does nothing. The thread data arrives through newInstance as a parcelable argument under
 * "gcdata".
 */
package unique.packagename.messages.groupchat.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.GroupChatInfoFragment;

public class GroupChatCreateFragment extends GroupChatInfoFragment implements IVippieFragment {

    public interface OnGroupChatCreateListener {
        void onGroupChatCreateChosen(GroupChatThreadData groupChatData);
    }

    public static GroupChatCreateFragment newInstance(GroupChatThreadData groupChatData) {
        GroupChatCreateFragment f = new GroupChatCreateFragment();
        Bundle args = new Bundle();
        // Keeping the data in the arguments Bundle, not a field, lets it survive when the system
        // re-creates the fragment.
        args.putParcelable("gcdata", groupChatData);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        //show button to create the group
        View createGroupChatButton = v.findViewById(R.id.gc_action_btn_create_group);
        createGroupChatButton.setVisibility(View.VISIBLE);
        createGroupChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is checked at click time, so a host without the interface simply
                // gets no callback.
                if (getActivity() instanceof OnGroupChatCreateListener) {
                    ((OnGroupChatCreateListener) getActivity()).onGroupChatCreateChosen(groupChatData);
                }
            }
        });

        // GONE, unlike INVISIBLE, also frees the button's space in the layout.
        mLeaveButton.setVisibility(View.GONE);
        return v;
    }

    @Override
    protected void setupToolbarAndAppBarLayout(View view) {
        //no bar
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.gc_create_title);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.group_chat_drawer_for_create_group;
    }

    /**
     * The passed data is ignored; creation always starts in ADMIN_MODE.
     */
    @Override
    protected void determineMode(GroupChatThreadData gc) {
        //initially create mode
        setMode(ADMIN_MODE);
    }

    @Override
    protected void updateAddMember() {
        // INVISIBLE hides the add-member icon but keeps its space, so nearby views do not shift.
        mAddMemberIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setUpAdapter() {
        // The cast holds only while the fragment is attached to an activity, which the adapter
        // needs for its layout inflater.
        Activity a = (Activity) getContext();
        // In CREATE_MODE the adapter shows no status text, admin label or media icon for members.
        mGroupChatMembersAdapter = new GroupChatMembersAdapter(a, GroupChatMembersAdapter.TypeMode.CREATE_MODE);
        mGroupChatMembersAdapter.setAdapterListener(getAdapterListener());
        mListView.setAdapter(mGroupChatMembersAdapter);
    }

    @Override
    protected GroupChatMembersAdapter.IAdapterListener getAdapterListener() {
        return new GroupChatMembersAdapter.IAdapterListener() {

            // Row taps are ignored while a group is being created.
            @Override
            public void onUserClick(GroupChatMemberData contact) {

            }

            @Override
            public void onUserCountChanged(int total) {
                // The total comes from the adapter's refresh and leaves out deleted members.
                setParticipantsCount(total);
            }
        };
    }
}
