/*
 * Shows one group chat, opened by an intent that carries the group's SIP URI either as a
 * parcelable or as a serialized string. onCreate takes the group id from that URI and loads the
 * stored group record. It then starts an asynchronous refresh, whose status, error and conference
 * callbacks update the toolbar header, the options menu, the join-conference panel and the stored
 * record. While the screen exists, a content observer on the group's notification URI applies
 * subject, photo and membership changes and locks or unlocks the message UI. The call panel and
 * the call menu item both start a conference call screen and close this one.
 */
package unique.packagename.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvatra.sip.SipUri;

import java.io.File;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.messages.groupchat.GcUri;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.dialog.GroupChatDialogProvider;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.util.ObjectUtil;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.GroupChatActionBarView;

/**
 * Receives the refresh callbacks itself, so every response lands on this instance's fields and
 * views.
 */
public class GroupChatActivity extends InnerActivity implements GroupChatThreadData.OnRefreshResponse {

    private static final String TAG = GroupChatActivity.class.getSimpleName();
    /**
     * Built with a no-argument Handler on the thread that constructs the activity, so onChange is
     * posted there and can touch views directly.
     */
    private final ContentObserver mNotificationObserver = new NotificationContentObserver(new Handler());
    private GroupChatFragment mContentFragment;
    private GroupChatActionBarView mToolbarHeader;
    private View mJoinToConferencePanel;
    private GroupChatThreadData mGroupChatThreadData;
    /**
     * Photo timestamp known before the latest refresh, or -1 when there was no earlier data;
     * downloadAvatarIfNeeded compares against it.
     */
    private long mPhotoTimeStamp;
    /**
     * Set only by onConferenceStatusResponse; makeGcCall passes its negation, so it starts out
     * false until a conference status arrives.
     */
    private boolean mIsConferenceActive;
    /**
     * User part of the intent's SIP URI; stays null when onCreate finds no URI.
     */
    private String mGroupChatId;

    /**
     * onCreate reads this back with getParcelableExtra as a SipUri and uses only its user part.
     */
    public static Intent newInstance(final Context context, String gcid) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("EXTRA_URI", new GcUri(gcid));
        return intent;
    }

    /**
     * Same target as newInstance, but the URI travels as a string from ObjectUtil.objectToString;
     * onCreate decodes it only when EXTRA_URI is absent.
     */
    public static Intent newInstanceWithoutParcelableAndSerializable(final Context context, String gcid) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("EXTRA_URI_STRING", ObjectUtil.objectToString(new GcUri(gcid)));
        return intent;
    }

    @Override
    protected void setupContentView() {

        setContentView(R.layout.gc_frame);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // onCreate calls refresh on this header right after super.onCreate, so it must be looked
        // up here.
        mToolbarHeader = (GroupChatActionBarView) findViewById(R.id.toolbar_header_view);
        mToolbarHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while no group id has been resolved.
                if (mGroupChatId != null)
                    startActivity(GroupChatInfoActivity.newInstance(GroupChatActivity.this, mGroupChatId));
            }
        });
        mJoinToConferencePanel = findViewById(R.id.join_to_conference_panel);
        mJoinToConferencePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeGcCall();
            }
        });
    }

    @Override
    public GroupChatFragment getFragment() {

        if (mContentFragment == null) {
            // Created lazily and cached, so every caller (lockUi, unLockUi) reaches the same
            // fragment.
            mContentFragment = GroupChatFragment.newInstance(MsgThreadsFilter.FREE.ordinal());
            // the fragment reads the group URI from its arguments once it has any
            mContentFragment.getArguments().putAll(getIntent().getExtras());
        }
        return mContentFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The parcelable extra wins. An intent built by
        // newInstanceWithoutParcelableAndSerializable has no EXTRA_URI, so the string extra is
        // decoded instead.
        final SipUri extraUri = getIntent().getParcelableExtra("EXTRA_URI");
        SipUri uri = extraUri;
        if (extraUri == null) {
            String uriString = getIntent().getStringExtra("EXTRA_URI_STRING");
            if (!TextUtils.isEmpty(uriString)) {
                uri = (SipUri) ObjectUtil.stringToObject(uriString, SipUri.class);
            }
        }

        // super.onCreate is still called on this path, as Android requires, before the screen
        // closes; no observer is registered then.
        if (uri == null) {
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "Cannot open GroupChatData without address", Toast.LENGTH_LONG).show();
            finish();
        } else {
            mGroupChatId = uri.getUser();
            // Must come before downloadGroupInfo, which reads this value to record the old photo
            // timestamp.
            mGroupChatThreadData = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatId);
            downloadGroupInfo(mGroupChatId);
            super.onCreate(savedInstanceState);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mToolbarHeader.refresh(mGroupChatId, mGroupChatThreadData);
            // notifyForDescendants is false, so only changes reported on exactly this group's
            // notification URI reach the observer.
            Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
            builder.appendPath(mGroupChatId);
            getContext().getContentResolver().registerContentObserver(builder.build(), false, mNotificationObserver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);
    }

    private void joinToGroup() {
        // Queued for processing rather than sent here; onStatusResponse calls it when this user's
        // status is WAITING.
        GroupChatNotificationEventData data = GroupChatNotificationEventData.newJoinGroupChat(mGroupChatId);
        data.saveForProcessing(this);
    }

    private void downloadGroupInfo(String groupChatId) {
        Log.d(TAG, "downloadGroupInfo id:" + groupChatId);
        // The refresh updates mGroupChatThreadData in place, so the photo timestamp is kept first;
        // -1 stands for no earlier data.
        mPhotoTimeStamp = mGroupChatThreadData == null ? -1 : mGroupChatThreadData.getPhotoTimeStamp();
        if (mGroupChatThreadData == null) {
            // With nothing stored, a bare instance is created just to issue the request, so
            // mGroupChatThreadData is non-null after this method.
            mGroupChatThreadData = GroupChatThreadData.newInstance(groupChatId);
        }
        // This activity is both the context and the callback, so results arrive in
        // onStatusResponse, onError and onConferenceStatusResponse.
        mGroupChatThreadData.requestRefreshDataAsync(this, true, true, this);
    }

    @Override
    public void onStatusResponse(GroupChatThreadData newGroupChatData) {
        mGroupChatThreadData = newGroupChatData;
        // Runs against the old mPhotoTimeStamp. With a stored timestamp of 100 and a new one of
        // 120 the avatar is refreshed; with no earlier data (-1) any timestamp of 0 or more
        // triggers it.
        downloadAvatarIfNeeded(mGroupChatThreadData);
        mToolbarHeader.refresh(mGroupChatId, mGroupChatThreadData);
        final GroupChatMemberData.Status status = mGroupChatThreadData.getStatus();
        GroupEntityImpl.getInstance().saveGroup(getContext(), mGroupChatThreadData.getGcId(), mGroupChatThreadData);
        if (GroupChatMemberData.Status.WAITING.equals(status)) {
            joinToGroup();
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onError(int statusCode) {
        // Only status 444 is handled, and it is treated as the group being gone; every other code
        // leaves the screen unchanged.
        if (statusCode == 444) {
            if (mGroupChatThreadData != null) {
                // The stored record is replaced by one with an empty subject and DELETED status,
                // so later fetches see the group as deleted.
                mGroupChatThreadData = GroupChatThreadData.newInstance(mGroupChatThreadData.getGcId(), "", null);
                mGroupChatThreadData.setStatus(GroupChatMemberData.Status.DELETED);
                GroupEntityImpl.getInstance().saveGroup(getContext(), mGroupChatThreadData.getGcId(),
                        mGroupChatThreadData);
            }
            // Locks the message UI even when there was no group data to mark.
            getFragment().lockUi();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onConferenceStatusResponse(GroupChatThreadData data) {
        // A conference counts as active as soon as one member uses AUDIO or VIDEO media. Members
        // that are all in other media types, or null data, leave it false and hide the panel.
        this.mIsConferenceActive = false;
        if (null != data) {
            for (GroupChatMemberData participantData : data.getMembers()) {
                if (participantData.getMediaType().equals(GroupChatMemberData.MediaType.AUDIO)
                        || participantData.getMediaType().equals(GroupChatMemberData.MediaType.VIDEO)) {
                    this.mIsConferenceActive = true;
                    break;
                }
            }
        }

        if (this.mIsConferenceActive) {
            showJoinToConference();
        } else {
            hideJoinToConference();
        }
    }

    @Override
    public String getName() {
        // Falls back to the default title when there is no data or the subject is null or empty,
        // as after a 444 error.
        return mGroupChatThreadData != null && !StringUtils.isNullOrEmpty(mGroupChatThreadData.getSubject()) ? mGroupChatThreadData
                .getSubject() : getString(R.string.gc_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The call menu appears only for a JOINED member; the invalidateOptionsMenu calls after
        // each status change rerun this check.
        if (mGroupChatThreadData != null && GroupChatMemberData.Status.JOINED.equals(mGroupChatThreadData.getStatus())) {
            getMenuInflater().inflate(R.menu.gc_call, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.gc_action_call_conference:
                makeGcCall();
                break;
            case R.id.gc_action_messages_settings:
                if (mGroupChatThreadData != null)
                    startActivity(GroupChatInfoActivity.newInstance(this, mGroupChatThreadData));
                break;
            case R.id.action_messages_delete:
                deleteMessages();
                break;
            case R.id.action_messages_leave:
                leaveGC();
                break;
            default:
                // Unhandled item ids go to the superclass, whose result is returned as is.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void deleteMessages() {
        // Rows are not removed but flagged: every GroupChat row whose number equals the group id
        // gets deleted=1 and sync=1.
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        cv.put("sync", 1);
        getContentResolver().update(EventsContract.GroupChat.CONTENT_URI, cv, "number=?", new String[]{mGroupChatId});
    }

    private void leaveGC() {
        // Reads the stored record instead of mGroupChatThreadData, and offers the dialog only to a
        // JOINED member.
        final GroupChatThreadData mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatId);
        if (mGroupChatData != null && mGroupChatData.getStatus() == GroupChatMemberData.Status.JOINED) {
            GroupChatDialogProvider.getLeaveDialog(this,
                    new GroupChatDialogProvider.DialogListener() {
                        @Override
                        public void onPositive(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Confirming queues a leave notification; the local status is not
                            // changed here.
                            GroupChatEventData data = GroupChatNotificationEventData.newLeaveGroup(mGroupChatData
                                    .getGcId());
                            data.saveForProcessing(GroupChatActivity.this);
                        }

                        @Override
                        public void onNegative() {
                        }
                    }).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

        }
    }

    private void downloadAvatarIfNeeded(GroupChatThreadData newGroupChatData) {
        // Does nothing unless the refreshed photo is newer than the one known before the refresh.
        if (newGroupChatData.getPhotoTimeStamp() > mPhotoTimeStamp) {
            // Same path that clearAvatarCache uses as its cache key.
            String path = StorageUtils.getFolder("avatars/") + mGroupChatId + ".jpg";
            if (newGroupChatData.isPhotoExist()) {
                Log.d(TAG, "downloadGroupPhoto for id:" + mGroupChatId);
                new DownloadAvatarTask().execute(mGroupChatId);
            } else {
                Log.d(TAG, "removeGroupPhoto for id:" + mGroupChatId);
                // With no group photo left, the local file is removed and the cache entry dropped,
                // so loadAvatar cannot reuse the old image.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
                clearAvatarCache();
                mToolbarHeader.loadAvatar(mGroupChatId, mGroupChatThreadData);
            }
        }
    }

    private void clearAvatarCache() {
        // The image loader caches by file path, so removing this key makes the next loadAvatar
        // read the file again.
        String path = StorageUtils.getFolder("avatars/") + mGroupChatId + ".jpg";
        AppImageLoader.getInstance().removeFromCache(path);
    }

    private void showJoinToConference() {
        // Visibility is set only when it actually changes.
        if (mJoinToConferencePanel.getVisibility() != View.VISIBLE) {
            mJoinToConferencePanel.setVisibility(View.VISIBLE);
        }
    }

    private void hideJoinToConference() {
        if (mJoinToConferencePanel.getVisibility() != View.GONE) {
            mJoinToConferencePanel.setVisibility(View.GONE);
        }
    }

    private void makeGcCall() {
        // The last argument is true only when no conference is known to be active; this screen
        // closes once the call screen starts.
        startActivity(CallGroupChatActivity.newGroupChatCall(this, mGroupChatId, !mIsConferenceActive));
        finish();
    }

    /**
     * Registered only after onCreate has ensured that mGroupChatThreadData is non-null, which the
     * status updates below rely on.
     */
    private class NotificationContentObserver extends ContentObserver {

        NotificationContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "NotificationContentObserver.onChange: " + uri);
            // Notifications without a subtype query parameter are ignored; a present value must be
            // the name of a SubType constant.
            String subtypeStr = uri.getQueryParameter("subtype");
            if (!TextUtils.isEmpty(subtypeStr)) {
                EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType
                        .valueOf(subtypeStr);
                switch (subtype) {
                    case SUBJECT_CHANGE:
                        // The new subject arrives in the data2 query parameter and is shown
                        // without refreshing the group data.
                        String title = uri.getQueryParameter("data2");
                        mToolbarHeader.loadTitle(title);
                        break;

                    case PHOTO_CHANGE:
                        clearAvatarCache();
                        mToolbarHeader.loadAvatar(mGroupChatId, mGroupChatThreadData);
                        break;

                    case LEAVE_GROUP:
                        // Only data1 equal to "me" means this user left; another member leaving
                        // changes nothing here.
                        String data1 = uri.getQueryParameter("data1");
                        if (data1.equals("me")) {
                            mGroupChatThreadData.setStatus(GroupChatMemberData.Status.LEFT);
                            getFragment().lockUi();
                            invalidateOptionsMenu();
                        }
                        break;
                    case DEL_YOU:
                        mGroupChatThreadData.setStatus(GroupChatMemberData.Status.DELETED);
                        getFragment().lockUi();
                        invalidateOptionsMenu();
                        break;
                    // Each of these three subtypes marks this user JOINED and unlocks the UI.
                    case ADD_MEMBER:
                    case DEL_MEMBER:
                    case JOIN_GROUP:
                        mGroupChatThreadData.setStatus(GroupChatMemberData.Status.JOINED);
                        getFragment().unLockUi();
                        invalidateOptionsMenu();
                        break;

                }
            }
        }
    }

    /**
     * Fetches the full-size group avatar off the main thread; onPostExecute runs on the main
     * thread.
     */
    private class DownloadAvatarTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            return VippieApplication.getSipManager().getAvatarsManager().getGCAvatar(params[0], AvatarManager.AvatarType.FULL_SIZE);
        }

        @Override
        protected void onPostExecute(Integer response) {
            super.onPostExecute(response);
            // Skipped when the screen is finishing or the download did not report DOWNLOAD_OK, so
            // the header keeps its old avatar.
            if (!isFinishing() && response == AvatarManager.DOWNLOAD_OK) {
                clearAvatarCache();
                mToolbarHeader.loadAvatar(mGroupChatId, mGroupChatThreadData);
            }
        }
    }

}
