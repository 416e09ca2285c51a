package unique.packagename.messages.groupchat;

/**
 * Event posted when the seen state of a group chat video changes
 */
public class GroupVideoSeenChange {

    private String filleId = "";

    /**
     * Posted on the default EventBus by GroupVideoSeenHashSet.publish with the changed id.
     */
    public GroupVideoSeenChange( String fileId ) {
        this.filleId = fileId;
    }

    public String getFilleId() {
        return filleId;
    }
}
