/*
 * Action bar for a group chat: refresh draws the group avatar, the subject as the title and a
 * comma-separated member list as the subtitle. While someone speaks, currentlySpeakingOn replaces
 * the member list with a speaking indicator, and currentlySpeakingOff hides the indicator and
 * rebuilds the list. The list and the speaker text both shorten names through
 * getMemberDisplayName. The current user is recognised by comparing logins with the stored user
 * name.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatActionBarView extends ActionBarView {

    public GroupChatActionBarView(Context context) {
        super(context);
    }

    public GroupChatActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupChatActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GroupChatActionBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void refresh(String login, GroupChatThreadData groupChatData) {
        loadAvatar(login, groupChatData);
        loadTitle(groupChatData);
        loadMembers(groupChatData);
    }

    public void loadAvatar(String login, GroupChatThreadData groupChatData) {
        // The group icon is looked up as a file named after the login, so login "g42" gives the
        // avatars folder plus "g42.jpg". When no such file exists, a placeholder is generated from
        // the subject, or from an empty string when there is no group data.
        String groupChatIconPath = StorageUtils.getFolder("avatars/") + login + ".jpg";
        File gcImage = new File(groupChatIconPath);
        if (gcImage.exists()) {
            AppImageLoader.getInstance()
                    .displayPhoto(groupChatIconPath, avatar, groupChatData != null ? groupChatData.getSubject() : "",
                            true);
        } else if (groupChatData != null) {
            AppImageLoader.getInstance().displayPhoto(null, avatar, groupChatData.getSubject(), true);
        } else {
            AppImageLoader.getInstance().displayPhoto(null, avatar, "", true);
        }
    }

    private void loadMembers(GroupChatThreadData groupChatData) {
        if (groupChatData != null) {
            List<String> membersInvited = new ArrayList<>();
            String myLogin = VippieApplication.getSettings().getUserName();

            for (GroupChatMemberData data : groupChatData.getMembers()) {
                // Only WAITING and JOINED members are listed. Every other status is skipped, as
                // are the current user and any member whose name resolves to null.
                switch (data.getStatus()) {
                    case WAITING:
                    case JOINED:
                        if (!myLogin.equals(data.getLogin())) {
                            String displayName = getMemberDisplayName(data);
                            if (displayName != null) {
                                membersInvited.add(displayName);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Sorting happens before the "me" label is appended, so that label always ends the
            // list. For example, members "Zoe Lee" and "Adam Roe" give "Adam, Zoe" followed by ",
            // " and the label. String natural order puts uppercase names before lowercase ones.
            Collections.sort(membersInvited);
            membersInvited.add(getContext().getString(R.string.gc_me_text));
            subTittle.setText(TextUtils.join(", ", membersInvited));
        }
    }

    /**
     * Returns null when the bound contact has no name, which drops the member from the list. A
     * one-word contact name falls back to the member data's own display name, and a multi-word
     * name is cut to its first word, so "Anna Maria Smith" becomes "Anna".
     */
    private String getMemberDisplayName(GroupChatMemberData data) {
        String displayName = data.bindContact().getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            return null;
        } else if (!displayName.contains(" ")) {
            return data.getDisplayName();
        } else {
            String[] split = displayName.split(" ");
            return split[0];
        }
    }

    public void loadTitle(GroupChatThreadData groupChatData) {
        if (groupChatData != null) {
            if (TextUtils.isEmpty(groupChatData.getSubject())) {
                // An empty subject shows a generic new-group-chat string; a null groupChatData
                // leaves the title unchanged.
                title.setText(R.string.push_notyfication_new_gc);
            } else {
                title.setText(groupChatData.getSubject());
            }
        }
    }

    public void loadTitle(String title) {
        this.title.setText(title);
    }

    /**
     * Shows that a member of the group chat is speaking
     *
     * @param groupChatData current group chat data
     * @param login         speaking member's login
     * @param displayName   speaking member's display name
     */
    public void currentlySpeakingOn(GroupChatThreadData groupChatData, String login, String displayName) {
        if (VippieApplication.getSettings().getUserName().equals(login)) {
            typingText.setText(R.string.conference_speaking_you);
        } else {
            // Here groupChatData must not be null. The member's short name is preferred, and the
            // caller's displayName is used only when the member is unknown or has no usable name.
            GroupChatMemberData data = groupChatData.getMember(login);
            String memberName = data != null ? getMemberDisplayName(data) : null;
            if (memberName != null) {
                typingText.setText(typingText.getContext().getString(R.string.conference_speaking, memberName));
            } else {
                typingText.setText(typingText.getContext().getString(R.string.conference_speaking, displayName));
            }
        }
        typingContainer.setVisibility(VISIBLE);
        subTittle.setVisibility(GONE);
        typing.start();
    }

    /**
     * Hides the speaking indicator and shows the member list again
     *
     * @param groupChatData current group chat data
     */
    public void currentlySpeakingOff(GroupChatThreadData groupChatData) {
        typingContainer.setVisibility(GONE);
        subTittle.setVisibility(VISIBLE);
        typing.stop();
        // The member list is rebuilt so the subtitle shows current membership again; with null
        // data it keeps its previous text.
        loadMembers(groupChatData);
    }
}
