/*
 * Shows a group chat's details screen (avatar, subject, creation line, member list, add and leave
 * controls) from a GroupChatThreadData taken from the arguments or passed later to setData.
 * setData derives the viewer's mode from the member list. That mode decides whether the add-member
 * button shows, which subject hint appears and which actions each member's option dialog offers.
 * Membership, admin and subject changes are handed to the host, which onAttach requires to
 * implement IGroupChatInfoListener. The collapsing app bar toggles the header toolbar, and a
 * contacts-sync broadcast receiver reloads the group after a contact is added from a member's
 * dialog.
 */
package unique.packagename.messages.groupchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.dialog.PhotoChangeDialogFragmentBottom;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.action.GcJoinConferenceCancelRequestAction;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.ActionBarView;
import unique.packagename.widget.PolicyOptionsGroupChatFragment;

/**
 * Listens to app bar offsets so scrolling can toggle the compact header; subclasses can change the
 * layout, adapter listener, toolbar and mode handling through the protected hooks.
 */
public class GroupChatInfoFragment extends VippieFragment implements AppBarLayout.OnOffsetChangedListener {

    public static final String TAG = "GroupChatInfoFragment";
    /**
     * Viewer's role in the group; mMode stays UNKNOWN_MODE until determineMode or
     * setupLeaveGroupOption calls setMode.
     */
    protected static final int ADMIN_MODE = 1;
    protected static final int NORMAL_MODE = 0;
    protected static final int UNKNOWN_MODE = -1;
    /**
     * Argument key under which newInstance stores the group and onCreateView reads it back.
     */
    protected static final String EXTRA_GROUP_CHAT_DATA = "gcdata";
    protected RecyclerView mListView;
    protected GroupChatMembersAdapter mGroupChatMembersAdapter;
    protected GroupChatThreadData groupChatData;
    protected Button mAddMemberIcon;
    protected Button mLeaveButton;
    private ImageView mAvatar;
    private PolicyOptionsGroupChatFragment mPolicyOptionsFragment;
    private RelativeLayout mTitleMembersContainer;
    private TextView mParticipants;
    private TextView mNotParticipant;
    private TextView mSetSubject;
    private String mOwner;
    private ActionBarView toolbarHeaderView;
    /**
     * True while the header toolbar is hidden; onOffsetChanged flips it on each toggle so
     * visibility changes only when the 90% threshold is crossed, not on every offset.
     */
    private boolean isHideToolbarView = false;
    private int mMode = UNKNOWN_MODE;
    private IGroupChatInfoListener mGroupChatInfoListener;
    private PhoneBookActionsHandler mPhoneBookActionsHandler;
    /**
     * Non-null only while a receiver is registered and waiting for a contacts sync; the null check
     * in onActivityResult prevents a second registration and lets onDestroy unregister it.
     */
    private BroadcastReceiver syncActionsReceiver;

    /**
     * Puts the group into the fragment arguments so it is restored with the fragment instead of
     * being passed through a constructor.
     */
    public static GroupChatInfoFragment newInstance(GroupChatThreadData groupChatData) {
        final GroupChatInfoFragment fragment = new GroupChatInfoFragment();
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_GROUP_CHAT_DATA, groupChatData);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The group is read before any view is built because displayAvatar and initInfoOptions
        // both read groupChatData.
        if (getArguments() != null) {
            groupChatData = getArguments().getParcelable(EXTRA_GROUP_CHAT_DATA);
        }
        final View drawer = inflater.inflate(getContentLayoutId(), container, false);
        // A grid with a span count of 1 behaves as a single-column vertical list.
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 1);
        llm.setOrientation(GridLayoutManager.VERTICAL);
        mListView = (RecyclerView) drawer.findViewById(R.id.gc_drawer_list);
        mListView.setLayoutManager(llm);
        mListView.setHasFixedSize(false);
        getActivity().registerForContextMenu(mListView);
        mAddMemberIcon = (Button) drawer.findViewById(R.id.gc_add_member_icon);
        mLeaveButton = (Button) drawer.findViewById(R.id.gc_leave_btn);
        mTitleMembersContainer = (RelativeLayout) drawer.findViewById(R.id.gc_members_layout);
        mParticipants = (TextView) drawer.findViewById(R.id.gc_participants_text);
        mNotParticipant = (TextView) drawer.findViewById(R.id.gc_not_participant);
        toolbarHeaderView = (ActionBarView) drawer.findViewById(R.id.toolbar_header_view);
        if (toolbarHeaderView != null) {
            toolbarHeaderView.hideBackBtn();
        }
        mSetSubject = (TextView) drawer.findViewById(R.id.gc_subject_edit);
        mAvatar = (ImageView) drawer.findViewById(R.id.avatar_image);
        // Tapping the avatar opens the bottom photo-change dialog; setupLeaveGroupOption later
        // removes this listener for groups the user has left.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoChangeDialogFragmentBottom fragment = PhotoChangeDialogFragmentBottom.newInstance(true);
                fragment.show(getActivity().getSupportFragmentManager(), "photoChange");
            }
        });

        displayAvatar();
        mAddMemberIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupChatInfoListener != null) {
                    mGroupChatInfoListener.onAddMembers();
                }
            }
        });

        mLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupChatInfoListener != null) {
                    mGroupChatInfoListener.onLeaveGroup();
                }

            }
        });
        // The adapter must exist before setData, which pushes the group into
        // mGroupChatMembersAdapter.
        setUpAdapter();
        // setData called before the view existed only stored the group and returned early because
        // isAdded was false, so it is applied here.
        if (groupChatData != null) {
            setData(groupChatData);
        }
        setupToolbarAndAppBarLayout(drawer);
        initInfoOptions();
        return drawer;
    }

    /**
     * Adds the policy options fragment only when hosted by GroupChatInfoActivity and only once; it
     * is keyed by the group id as a string.
     */
    protected void initInfoOptions() {
        if (mPolicyOptionsFragment == null && (getActivity() instanceof GroupChatInfoActivity)) {
            mPolicyOptionsFragment = PolicyOptionsGroupChatFragment.newInstance(String.valueOf(groupChatData.getGcId()));
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_policy_fragment, mPolicyOptionsFragment);
            ft.commit();
        }
    }

    /**
     * Installs the layout's toolbar as the action bar with an up button when the host is an
     * InnerActivity, then registers this fragment for app bar offset callbacks.
     */
    protected void setupToolbarAndAppBarLayout(View view) {
        if (getActivity() instanceof InnerActivity) {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            ((InnerActivity) getActivity()).setSupportActionBar(toolbar);
            final ActionBar ab = ((InnerActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        AppBarLayout mAppBarLAyout = (AppBarLayout) view.findViewById(R.id.appbar);
        mAppBarLAyout.addOnOffsetChangedListener(this);
    }

    /**
     * Used for groups whose status is LEFT or DELETED: hides the leave button and the members
     * title, shows the not-participant notice, and makes avatar and subject non-clickable.
     */
    void setupLeaveGroupOption() {
        mLeaveButton.setVisibility(View.GONE);
        mTitleMembersContainer.setVisibility(View.GONE);
        mNotParticipant.setVisibility(View.VISIBLE);
        // setMode runs updateView, which reinstalls the subject click listener, so it must come
        // before the listeners are cleared below.
        setMode(NORMAL_MODE);
        mAvatar.setOnClickListener(null);
        mSetSubject.setOnClickListener(null);
    }

    /**
     * Called for every mode change; the subject is always clickable afterwards, and only the
     * add-member button depends on the mode.
     */
    private void updateView() {
        mSetSubject.setVisibility(View.VISIBLE);
        mSetSubject.setOnClickListener(getSubjectContainerListener());
        updateAddMember();
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the header does not shift when the mode
     * changes.
     */
    protected void updateAddMember() {
        if (isAdminMode()) {
            mAddMemberIcon.setVisibility(View.VISIBLE);
        } else {
            mAddMemberIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * offset runs from 0 when expanded to minus the total scroll range when collapsed. With a
     * range of 400, offset -380 gives 0.95 and shows a hidden header, while offset -100 gives 0.25
     * and hides a shown one.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(offset) / (float) maxScroll;
        if (percentage >= 0.9f && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;
        } else if (percentage < 0.9 && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;
        }
    }

    /**
     * True only after determineMode found the current user listed as an admin; leave mode and
     * unknown mode both give false.
     */
    public boolean isAdminMode() {
        return mMode == ADMIN_MODE;
    }

    protected int getContentLayoutId() {
        return R.layout.group_chat_drawer_for_info_group;
    }

    /**
     * Keeps the participant count text in step with the adapter and opens the options dialog when
     * a member row is tapped.
     */
    protected GroupChatMembersAdapter.IAdapterListener getAdapterListener() {
        return new GroupChatMembersAdapter.IAdapterListener() {
            @Override
            public void onUserCountChanged(int count) {
                setParticipantsCount(count);
            }

            @Override
            public void onUserClick(GroupChatMemberData contact) {
                showUserProfileDialog(contact);
            }
        };
    }

    /**
     * No dialog opens for the user's own entry, matched by comparing the member login with the
     * settings user name.
     */
    private void showUserProfileDialog(GroupChatMemberData contact) {
        if (!contact.getLogin().equals(VippieApplication.getSettings().getUserName())) {
            UserOptionsAdapter adapter = new UserOptionsAdapter(groupChatData, isAdminMode(), contact);
            new AlertDialog.Builder(getActivity()).setAdapter(adapter, getUserOptionsListener(adapter, contact)).show();
        }
    }

    @NonNull
    private DialogInterface.OnClickListener getUserOptionsListener(final UserOptionsAdapter adapter, final GroupChatMemberData contact) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int option = (Integer) adapter.getItem(which);
                switch (option) {
                    case R.string.gc_view_profile:
                        showContactDetails(contact);
                        break;
                    case R.string.gc_message:
                        //Global thread(sip) option for this contact
                        SipUri uri = new SipUri(contact.getLogin(), null, contact.getDisplayName(), null);
                        Intent intent = MessagesFragmentActivity.newInstance(getActivity(), uri, null);
                        getActivity().startActivity(intent);
                        break;
                    case R.string.gc_call:
                        // Builds a SIP URI from the member login and formats it as the number to
                        // dial.
                        SipUri callUri = new SipUri(contact.getLogin(), "", contact.getDisplayName(), "");
                        CallActivity.makeOutgoingCall(getActivity(), callUri.buildFormattedUri(), false);
                        break;
                    case R.string.gc_call_cancel:
                        // Sends the cancel request for this member's pending conference join on a
                        // background HTTP task.
                        IHttpAction action = new GcJoinConferenceCancelRequestAction(groupChatData, contact);
                        new HttpRequestAsyncTask(getActivity()).execute(action);
                        break;
                    case R.string.gc_make_admin:
                        // Admin and kick actions only reach this listener from dialogs built in
                        // admin mode, and the host performs them.
                        mGroupChatInfoListener.onAddAdmin(contact);
                        break;
                    case R.string.gc_remove_admin:
                        mGroupChatInfoListener.onDelAdmin(contact);
                        break;
                    case R.string.gc_kick:
                        mGroupChatInfoListener.onRemoveMember(contact);
                        break;
                    case R.string.gc_add_to_contacts:
                        addToContacts(contact);
                        break;
                }
            }
        };
    }

    /**
     * The handler is kept so onActivityResult can pass the phonebook result back to it.
     */
    private void addToContacts(GroupChatMemberData contact) {
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(contact.getDisplayName(), null).perform(this);
    }

    /**
     * Looks the member up by login as a phone number and passes both the contact id and the
     * display name, the name serving the details screen for a number that is not a contact.
     */
    private void showContactDetails(GroupChatMemberData contact) {
        Contact con = ContactsDAOProvider.getProvider().fetchByPhoneNumber(contact.getLogin(), false);
        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
        intent.putExtra("EXTRA_CONTACT_ID", con.getId());
        intent.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", contact.getDisplayName());
        getActivity().startActivity(intent);
    }

    /**
     * Opens a dialog for editing the subject. OK starts disabled and the watcher enables it only
     * while the field is non-empty, so an empty subject cannot be confirmed.
     */
    private View.OnClickListener getSubjectContainerListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PasswordDialogTheme);
                builder.setTitle(R.string.gc_dialog_title);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog has its own gc_subject_edit field, looked up in the dialog
                        // rather than in the fragment's view, which uses the same id for its
                        // TextView.
                        EditText editText = (EditText) ((AlertDialog) dialog).findViewById(R.id.gc_subject_edit);
                        final String subject = editText.getText().toString();
                        // The subject is applied locally first, then reported to the host so it
                        // can propagate the change.
                        setSubject(subject);
                        if (mGroupChatInfoListener != null) {
                            mGroupChatInfoListener.onSubjectChange(subject);
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.setView(R.layout.subject_groupchat_dialog);
                final AlertDialog alertDialog = builder.create();
                // The dialog is shown before its positive button and EditText are looked up, since
                // both are used right after.
                alertDialog.show();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                EditText et = (EditText) alertDialog.findViewById(R.id.gc_subject_edit);
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (TextUtils.isEmpty(s)) {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
            }
        };
    }

    /**
     * INFO_MODE adapter; its listener reports count changes and member taps back to this fragment.
     */
    protected void setUpAdapter() {
        mGroupChatMembersAdapter = new GroupChatMembersAdapter(getActivity(), GroupChatMembersAdapter.TypeMode.INFO_MODE);
        mGroupChatMembersAdapter.setAdapterListener(getAdapterListener());
        mListView.setAdapter(mGroupChatMembersAdapter);

    }

    /**
     * Admin mode only if a member whose login equals the current user name is flagged admin. No
     * match, or an empty member list, gives normal mode, and setMode refreshes the view either
     * way.
     */
    protected void determineMode(GroupChatThreadData gc) {
        for (GroupChatMemberData member : gc.getMembers()) {
            if (member.getLogin().equals(VippieApplication.getSettings().getUserName()) && member.isAdmin()) {
                setMode(ADMIN_MODE);
                return;
            }
        }
        setMode(NORMAL_MODE);
    }

    protected void setMode(int mode) {
        mMode = mode;
        updateView();
    }

    /**
     * The count is inserted as a string into the participants template from resources.
     */
    protected void setParticipantsCount(int count) {
        String msg = String.format(getContext().getString(R.string.gc_settings_participants), String.valueOf(count));
        mParticipants.setText(msg);
    }

    /**
     * A T between date and time is replaced by a space before parsing the value as UTC. Empty
     * timestamps are skipped, and parse failures are logged and leave the subtitle unchanged.
     */
    private void prepareAndSetDate(String timeStamp) {
        if (!TextUtils.isEmpty(timeStamp)) {
            try {
                setGroupDate(DateAndTimeFormater.formatDateAsDateAndTime(getContext(), DateAndTimeFormater.parseToDateFromUTC(timeStamp.replace("T", " "))));
            } catch (ParseException e) {
                Log.e("Error with preparing group chat date:" + e.getMessage());
            }
        }
    }

    /**
     * Two formatting passes: the date fills the date template, then that text and mOwner fill the
     * created-by template, so mOwner must already be set.
     */
    private void setGroupDate(final String text) {
        String groupCreationInfo = String.format(getContext().getString(R.string.gc_settings_date), text);
        groupCreationInfo = String.format(getContext().getString(R.string.gc_created_by), groupCreationInfo, mOwner);
        if (toolbarHeaderView != null) {
            toolbarHeaderView.bindSubtitle(groupCreationInfo);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mGroupChatInfoListener = (IGroupChatInfoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IGroupChatInfoListener");
        }
    }

    /**
     * Always stores the group, but updates views only once the fragment is added; onCreateView
     * applies a group stored earlier.
     */
    public void setData(GroupChatThreadData gc) {
        groupChatData = gc;
        if (!isAdded()) {
            return;
        }
        // Mode is decided first because setSubject picks its hint, and updateAddMember its
        // visibility, from the mode.
        determineMode(gc);
        mGroupChatMembersAdapter.setData(gc);
        setSubject(gc.getSubject());
        // The owner is assigned before prepareAndSetDate because setGroupDate formats mOwner into
        // the subtitle.
        mOwner = gc.getOwnerDisplayName();
        prepareAndSetDate(gc.getTimeStamp());
        // Only LEFT and DELETED switch the screen into the non-participant layout; every other
        // status keeps the normal one.
        if (gc.getStatus() != null) {
            switch (gc.getStatus()) {
                case LEFT:
                case DELETED:
                    setupLeaveGroupOption();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Also writes the subject into groupChatData. An empty subject clears the text and title and
     * shows a hint that invites admins to set one and tells others there is none.
     */
    public void setSubject(final String subject) {
        groupChatData.setSubject(subject);
        if (TextUtils.isEmpty(subject)) {
            mSetSubject.setHint(isAdminMode() ? R.string.gc_settings_setup_subject : R.string.gc_settings_no_subject);
            mSetSubject.setText("");
            if (toolbarHeaderView != null) {
                toolbarHeaderView.bindTittle("");
            }
        } else {
            mSetSubject.setText(subject);
            if (toolbarHeaderView != null) {
                toolbarHeaderView.bindTittle(subject);
            }
        }
    }

    /**
     * Refreshes member rows after changes made to the data outside this fragment.
     */
    public void notifyDataSetChanged() {
        mGroupChatMembersAdapter.notifyDataSetChanged();
    }

    /**
     * Detaches the adapter listener so the adapter no longer calls back into this fragment.
     */
    public void dispose() {
        mGroupChatMembersAdapter.setAdapterListener(null);
    }

    /**
     * Same test as isAdminMode.
     */
    public boolean isAdmin() {
        return mMode == ADMIN_MODE;
    }

    /**
     * Loads the group photo into the large avatar and, when present, into the compact header.
     */
    protected void displayAvatar() {
        AppImageLoader.getInstance().displayImage(groupChatData.getPhotoPath(), mAvatar, AppImageLoader.OPTIONS_GC_THUMB_PHOTO);
        if (toolbarHeaderView != null) {
            toolbarHeaderView.bindAvatar(groupChatData.getPhotoPath(), true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Contract the host activity must implement; onAttach fails with ClassCastException otherwise.
     */
    public interface IGroupChatInfoListener {

        void onAddMembers();

        void onLeaveGroup();

        void onAddAdmin(GroupChatMemberData member);

        void onDelAdmin(GroupChatMemberData member);

        void onRemoveMember(GroupChatMemberData member);

        void onSubjectChange(String subject);
    }

    /**
     * Returns an empty name.
     */
    @Override
    public String getName(Context context) {
        return "";
    }

    /**
     * Every result is forwarded to the pending phonebook handler. Only REQUEST_CONTACT_ADD with
     * RESULT_OK also registers a receiver, unless one is already waiting, which reloads the group
     * once the contacts sync reports completion.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving without a pending phonebook handler are ignored.
        if (mPhoneBookActionsHandler != null) {
            if (requestCode == PhoneBookActionsHandler.REQUEST_CONTACT_ADD && resultCode == Activity.RESULT_OK && syncActionsReceiver == null) {
                syncActionsReceiver = getContactsSyncBroadcastReceiver();
                getActivity().registerReceiver(syncActionsReceiver, new IntentFilter("com.norvilia.yungo.CONTACTS_SYNC"));
            }
            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Only an extra equal to "ok" reloads the group from storage. The receiver then unregisters
     * itself and clears the field so a later add can register again; other values leave it
     * waiting.
     */
    private BroadcastReceiver getContactsSyncBroadcastReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("com.norvilia.yungo.CONTACTS_SYNC").equals("ok")) {
                    setData(GroupEntityImpl.getInstance().fetchGroup(getContext(), groupChatData.getGcId()));
                    getActivity().unregisterReceiver(syncActionsReceiver);
                    syncActionsReceiver = null;
                }
            }
        };
    }

    /**
     * Unregisters a receiver still waiting for a sync so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (syncActionsReceiver != null) {
            getActivity().unregisterReceiver(syncActionsReceiver);
        }
    }

    /**
     * Dialog list whose items are string resource ids. Each id is both the option key for the
     * click listener and a label template formatted with the member's name.
     */
    private static class UserOptionsAdapter extends BaseAdapter {
        private List<Integer> mOptions = new ArrayList<>();
        private final GroupChatThreadData mGroupChatDataData;
        private GroupChatMemberData mMember;

        public UserOptionsAdapter(GroupChatThreadData groupChatDataData, boolean isAdmin, GroupChatMemberData member) {
            mGroupChatDataData = groupChatDataData;
            mMember = member;
            // Full option set only for another member while the group status is JOINED. For the
            // user's own login only view profile is offered. Otherwise contact, message and call
            // options are offered without admin actions.
            if (!member.getLogin().equals(GroupChatFragment.getVippieLogin()) && mGroupChatDataData.getStatus() == GroupChatMemberData.Status.JOINED) {
                // Cancel is offered first when the member's connection status equals 100.
                if (member.getConnectionStatus() == 100) {
                    mOptions.add(R.string.gc_call_cancel);
                }
                if (member.getContact() == null) {
                    mOptions.add(R.string.gc_add_to_contacts);
                } else {
                    mOptions.add(R.string.gc_view_profile);
                }
                mOptions.add(R.string.gc_message);
                mOptions.add(R.string.gc_call);
                // Example: an admin viewing a non-admin member who has a contact and another
                // status gets view profile, message, call, make admin and kick, which is five
                // rows.
                if (isAdmin) {
                    mOptions.add(member.isAdmin() ? R.string.gc_remove_admin : R.string.gc_make_admin);
                    // Kick is not offered for the member whose login equals the registration
                    // number from settings.
                    if (!member.getLogin().equals(VippieApplication.getSettings().getRegistrationNumber())) {
                        mOptions.add(R.string.gc_kick);
                    }
                }
            } else if (member.getLogin().equals(GroupChatFragment.getVippieLogin())) {
                mOptions.add(R.string.gc_view_profile);
            } else {
                if (member.getContact() == null) {
                    mOptions.add(R.string.gc_add_to_contacts);
                } else {
                    mOptions.add(R.string.gc_view_profile);
                }
                mOptions.add(R.string.gc_message);
                mOptions.add(R.string.gc_call);
            }
        }

        @Override
        public int getCount() {
            return mOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return mOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The click listener resolves options by position through getItem, so item ids are not
            // used.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only text and color are set on each call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.gc_member_options_list_row, null);
            }
            TextView view = (TextView) convertView.findViewById(R.id.gc_member_option_item);
            int option = (Integer) getItem(position);
            // Kick is shown in red and every other option in black; both are set every time
            // because rows are recycled.
            if (option == R.string.gc_kick) {
                Log.d("GC OPTION set color red");
                view.setTextColor(parent.getContext().getResources().getColor(R.color.vippie_red));
            } else {
                view.setTextColor(parent.getContext().getResources().getColor(R.color.vippie_black));
            }

            // The name of the linked contact is preferred; without one the member's own display
            // name fills the label template.
            if (mMember.getContact() != null) {
                view.setText(parent.getContext().getString(option, mMember.getContact().getDisplayName()));
            } else {
                view.setText(parent.getContext().getString(option, mMember.getDisplayName()));
            }
            return convertView;
        }
    }
}
