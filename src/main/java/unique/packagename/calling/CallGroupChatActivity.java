/*
 * Runs a group-chat voice call screen that pairs the call controls with the group's message
 * thread. The two static factories build launch intents carrying both the group chat address and
 * the call address, which differ only by a fixed user prefix. onCreate reads the group address,
 * loads the cached group, starts a server refresh and adds the chat fragment. mGroupChatThreadData
 * is shared by the toolbar, menu, speaker updates and invite logic, and is replaced whenever the
 * refresh answers. Call-engine callbacks that may arrive off the UI thread are posted with
 * runOnUiThread before they touch views.
 */
package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcJoinToConferenceRequestAction;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.GroupChatActionBarView;

public class CallGroupChatActivity extends CallActivity {

    private static final String TAG = CallGroupChatActivity.class.getSimpleName();
    private static final String EXTRA_SEND_CONFERENCE_INVITE = "EXTRA_CONFERENCE_INVITE";
    /**
     * Prefix put in front of a group chat id to form the user part of the call URI;
     * newIncomingGroupChatCall strips it to recover the group id, and IncomingCallFragment tests
     * for it too.
     */
    static final String CALL_USER_ID = "88881";

    /**
     * Builds an outgoing, audio-only, speaker-on call intent. For a group id "g7", EXTRA_URI holds
     * "g7" and EXTRA_CALL_URI holds CALL_USER_ID + "g7". conferenceInvite decides whether
     * onIceConnected later sends a join-conference request.
     */
    public static Intent newGroupChatCall(final Context context, String groupChatId, boolean conferenceInvite) {
        final Intent intent = new Intent(context, CallGroupChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("EXTRA_URI", new SipUri(groupChatId)); // uri of active group chat
        intent.putExtra("EXTRA_CALL_URI", new SipUri(CALL_USER_ID + groupChatId)); // uri that we made call
        intent.putExtra("EXTRA_CALL_VIDEO", false);
        intent.putExtra("EXTRA_CALL_SPEAKER", true);
        intent.putExtra(EXTRA_SEND_CONFERENCE_INVITE, conferenceInvite);
        intent.putExtra("EXTRA_CALL_TYPE", ISipCall.Type.OUTGOING);
        return intent;
    }

    public static Intent newIncomingGroupChatCall(final Context context, final SipUri uri) {
        final Intent intent = new Intent(context, CallGroupChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Only a call URI carrying the prefix yields a group address; for any other URI EXTRA_URI
        // is left out, and onCreate then shows a toast and finishes.
        if (uri.getUser().startsWith(CALL_USER_ID)) {
            intent.putExtra("EXTRA_URI", new SipUri(uri.getUser().substring(CALL_USER_ID.length())));
        }
        intent.putExtra("EXTRA_CALL_URI", uri);     // uri of call (ex: inbound call)
        intent.putExtra("EXTRA_CALL_VIDEO", false);
        intent.putExtra("EXTRA_CALL_SPEAKER", true);
        intent.putExtra("EXTRA_CALL_TYPE", ISipCall.Type.INCOMING);
        return intent;
    }

    private GroupChatThreadData mGroupChatThreadData;
    private GroupChatActionBarView mToolbar;
    private MenuItem mCallMenuItem;
    private boolean isAlreadySentConferenceInvite = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_conference_call;
    }

    @Override
    protected void initFragments(ISipCall call) {
        // A ringing incoming call gets the answer/decline screen and every other call starts on
        // the call bar; onCallStateChanged swaps the incoming screen for the call bar once the
        // call is confirmed.
        if (call.isIncomingCall() && call.isRinging()) {
            mCallFragment = IncomingCallFragment.newInstance(call);
        } else {
            mCallFragment = CallBarFragment.newInstance(call);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        SipUri extraUri = getIntent().getParcelableExtra("EXTRA_URI");
        // super.onCreate still runs on this branch because an Activity must call it even when it
        // finishes at once.
        if (extraUri == null) {
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "Cannot open GroupChat without address", Toast.LENGTH_LONG).show();
            finish();
        } else {
            String groupChatId = extraUri.getUser();
            // The group is loaded from the local cache and the refresh is started before
            // super.onCreate, so mGroupChatThreadData is already set for later setup such as
            // initToolbar, which reads it without a null check. downloadGroupInfo creates an empty
            // object when the cache has none.
            mGroupChatThreadData = GroupEntityImpl.getInstance().fetchGroup(getContext(), groupChatId);
            downloadGroupInfo(groupChatId);
            super.onCreate(savedInstanceState);

            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The message thread is shown in the page container beside the call, and its EXTRA_URI
            // argument points it at this group, the same address read above.
            GroupChatFragment chat = GroupChatFragment.newInstance(MsgThreadsFilter.FREE.ordinal());
            chat.getArguments().putParcelable("EXTRA_URI", extraUri);
            ft.add(R.id.page_fragment_container, chat, "calling.extraContentFragment");
            ft.commit();
        }
    }

    @Override
    protected void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mToolbar = (GroupChatActionBarView) findViewById(R.id.toolbar_header_view);
        // Tapping the toolbar header opens the group info screen; the tap does nothing while there
        // is no group data.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupChatThreadData != null) {
                    startActivity(GroupChatInfoActivity.newInstance(CallGroupChatActivity.this, mGroupChatThreadData));
                }
            }
        });
        // Draws the header from the data held now; the refresh callback in downloadGroupInfo
        // redraws it with server data.
        mToolbar.refresh(mGroupChatThreadData.getGcId(), mGroupChatThreadData);
    }

    @Override
    protected boolean isEnabledStatistics() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.gc_call, menu);
        mCallMenuItem = menu.findItem(R.id.gc_action_call_conference);
        // The conference call action starts hidden and is shown only by noActivePeerConnections,
        // after the call has dropped.
        mCallMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.gc_action_call_conference:
                // Rejoins the conference: reconnects the peer connection, hides the action again
                // and brings back the call controls that noActivePeerConnections hid.
                reConnectPeerConnection();
                mCallMenuItem.setVisible(false);
                findViewById(R.id.call_fragment_container).setVisibility(View.VISIBLE);
                result = true;
                break;
            case R.id.gc_action_messages_settings:
                startActivity(GroupChatInfoActivity.newInstance(this, mGroupChatThreadData));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void noActivePeerConnections() {
        // may be called off the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mirrors the conference action handler in reverse: it offers a rejoin, hides the
                // call controls and clears the current speaker from the header.
                mCallMenuItem.setVisible(true);
                findViewById(R.id.call_fragment_container).setVisibility(View.GONE);
                mToolbar.currentlySpeakingOff(mGroupChatThreadData);
            }
        });
    }

    @Override
    public String getName() {
        // Uses the group subject as the call display name, falling back to the generic group chat
        // title when there is no data or the subject is null or empty.
        if (mGroupChatThreadData != null && !StringUtils.isNullOrEmpty(mGroupChatThreadData.getSubject())) {
            return mGroupChatThreadData.getSubject();
        } else {
            return getString(R.string.gc_activity_title);
        }
    }

    /**
     * Moves another call into this group chat. An external party is SIP-transferred to the group
     * chat address, while an internal user is added as a group member through a queued add-member
     * notification event.
     */
    public void mergeToGroupChat(final int transferingCallId, final SipUri transferingUri, final SipUri groupChatUri) {

        if (transferingUri.isExternal()) {
            transferCall(transferingCallId, groupChatUri);
        } else {
            List<GroupChatMemberData> members = new ArrayList<GroupChatMemberData>(1);
            members.add(GroupChatMemberData.newInstance(transferingUri.getUser(), transferingUri.getUser(), ""));
            GroupChatNotificationEventData.newAddMember(mGroupChatThreadData.getGcId(), members).saveForProcessing(this);
        }
        // In both cases the switch to the other call is posted on the peer connection client's
        // executor instead of running here.
        peerConnectionClient.postExecutor("CALL_DISCONNECT", new Runnable() {
            @Override
            public void run() {
                switchCall();
            }
        });
    }

    private void downloadGroupInfo(final String groupChatId) {
        Log.d(TAG, "downloadGroupInfo id:" + groupChatId);
        // Makes sure there is a data object to request the refresh on, even when the cache had no
        // entry for this group.
        if (mGroupChatThreadData == null) {
            mGroupChatThreadData = GroupChatThreadData.newInstance(groupChatId);
        }
        mGroupChatThreadData.requestRefreshDataAsync(this, true, false, new GroupChatThreadData.OnRefreshResponse() {
            @Override
            public void onStatusResponse(GroupChatThreadData chatData) {
                // The server answer replaces the held data and redraws the header. A WAITING
                // status triggers a join request instead of caching, and any other status is saved
                // to the local group cache. Conference status and error answers are ignored.
                mGroupChatThreadData = chatData;
                mToolbar.refresh(mGroupChatThreadData.getGcId(), mGroupChatThreadData);

                GroupChatMemberData.Status status = mGroupChatThreadData.getStatus();

                if (GroupChatMemberData.Status.WAITING.equals(status)) {
                    joinToGroup();
                } else {
                    GroupEntityImpl.getInstance().saveGroup(getContext(), groupChatId, mGroupChatThreadData);
                }
            }

            @Override
            public void onConferenceStatusResponse(GroupChatThreadData chatData) {

            }

            @Override
            public void onError(int statusCode) {

            }
        });
    }

    private void joinToGroup() {
        // Joining is done by saving a join notification event for processing; no request is made
        // directly here.
        GroupChatNotificationEventData eventData = GroupChatNotificationEventData.newJoinGroupChat(mGroupChatThreadData.getGcId());
        eventData.saveForProcessing(this);
    }

    @Override
    protected void onProximitySensorChangedState() {
        // nothing
    }

    @Override
    public void onConferenceStatusChanged(final JSONObject obj) {
        // The SIP info JSON updates the group data on the UI thread. A non-empty current speaker
        // login shows that speaker in the header, and an empty one clears it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGroupChatThreadData.updateViaSipInfo(obj);
                if (TextUtils.isEmpty(mGroupChatThreadData.getCurrentSpeakingLogin())) {
                    mToolbar.currentlySpeakingOff(mGroupChatThreadData);
                } else {
                    mToolbar.currentlySpeakingOn(mGroupChatThreadData,
                            mGroupChatThreadData.getCurrentSpeakingLogin(),
                            mGroupChatThreadData.getCurrentSpeakingDN());
                }
            }
        });
    }

    @Override
    public void onIceConnected(boolean hasVideo) {
        super.onIceConnected(hasVideo);
        // The join-conference request goes out only when the launch intent asked for it. The flag
        // limits it to the first ICE connection of this activity instance, so later reconnections
        // don't send it again.
        if (!isAlreadySentConferenceInvite
                && getIntent().getBooleanExtra(EXTRA_SEND_CONFERENCE_INVITE, false)) {
            new HttpRequestAsyncTask(this).
                    execute(new GcJoinToConferenceRequestAction(mGroupChatThreadData));
            isAlreadySentConferenceInvite = true;
        }
    }

    @Override
    public void onCallStateChanged(final ISipCall call, int oldState, final int newState, final boolean isMultiCall) {
        super.onCallStateChanged(call, oldState, newState, isMultiCall);
        // Once an incoming call is answered, the ringing screen is replaced with the call bar; the
        // instanceof check keeps this to one swap when further state changes arrive.
        if (call.isIncomingCall() && call.isConfirmed() && !(mCallFragment instanceof CallBarFragment)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallFragment = CallBarFragment.newInstance(call);
                    switchContent(mCallFragment);
                }
            });
        }
    }

    /**
     * Replaces whatever is in the call container and tags it calling.mainFragment; a null argument
     * leaves the container unchanged.
     */
    protected void switchContent(final Fragment newFragment) {
        if (newFragment != null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.call_fragment_container, mCallFragment, "calling.mainFragment");
            ft.commit();
        }
    }
}
