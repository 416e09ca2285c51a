/*
 * Holds one media item's id, path and bucket in final fields; the picker parses the id as a number
 * and appends it to a content URI.
 */
package unique.packagename.features.gallery;

public class MediaContent {

    protected final String id;

    protected final String path;

    protected final String bucket;

    public MediaContent(String id, String path, String bucket) {
        this.id = id;
        this.path = path;
        this.bucket = bucket;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }


    public String getBucket() {
        return bucket;
    }
}
