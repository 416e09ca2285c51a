package unique.packagename.events.json;

import com.google.gson.annotations.SerializedName;

/**
 * Metadata JSON sent in an attachment message's body (Gson): file name, size and content type of
 * a file, the duration of audio and video, a caption, and the message it replies to. Fields left
 * null are not written.
 */
public class MetadataJson {

    @SerializedName("contentType")
    private String contentType;

    @SerializedName("filename")
    private String filename;

    @SerializedName("size")
    private Long size;

    @SerializedName("duration")
    private Integer duration;

    @SerializedName("caption")
    private String caption;

    @SerializedName("replay")
    private MetadataReplay metadataReplay;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public MetadataReplay getMetadataReplay() {
        return metadataReplay;
    }

    public void setMetadataReplay(MetadataReplay metadataReplay) {
        this.metadataReplay = metadataReplay;
    }
}
