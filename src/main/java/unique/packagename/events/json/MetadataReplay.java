package unique.packagename.events.json;

import com.google.gson.annotations.SerializedName;

/**
 * The "replay" part of a message's metadata JSON: the confId of the message it answers.
 */
public class MetadataReplay {

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
