/*
 * Tracks which group chat videos are unseen, and treats any id not in the set as seen. When a
 * video's state flips, it posts a GroupVideoSeenChange on the default EventBus. Null or empty ids
 * are ignored.
 */
package unique.packagename.messages.groupchat;

import android.text.TextUtils;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

/**
 * This class to store if video on group chat view seen or not
 */
public class GroupVideoSeenHashSet {

    private HashSet<String> unseenVideoFileIds = new HashSet<>();
    private static GroupVideoSeenHashSet instance;

    public static GroupVideoSeenHashSet getInstance() {
        if( instance == null ) {
            instance = new GroupVideoSeenHashSet();
        }
        return instance;
    }

    private GroupVideoSeenHashSet(){}

    public void setVideoSeenAndPublish( String videoFileId, boolean isSeen ) {
        if( !TextUtils.isEmpty( videoFileId ) ){
            boolean oldVideoSeen = isVideoSeen( videoFileId );
            // Only a real change publishes, so marking an unseen video unseen again posts nothing.
            // The event goes out before the set is updated, so a subscriber run during post still
            // reads the old state.
            if( oldVideoSeen != isSeen ){
                publish( videoFileId );
                if( isSeen ){
                    unseenVideoFileIds.remove( videoFileId );
                } else {
                    unseenVideoFileIds.add( videoFileId );
                }
            }
        }
    }

    public boolean isVideoSeen( String videoFileId ) {
        return !unseenVideoFileIds.contains( videoFileId );
    }

    public void publish( String videoFileId ) {
        GroupVideoSeenChange groupVideoSeenChange = new GroupVideoSeenChange( videoFileId );
        EventBus.getDefault().post( groupVideoSeenChange );
    }
}
