/*
 * Models an image attachment event and maps it to files in the attachments storage folders. data1
 * holds the attachment source id, data2 a temporary file name, data5 an optional caption and data7
 * a download flag. The path getters turn either name into an original or thumbnail path through
 * buildPath. The resolve methods prefer the source id and fall back to the temporary name.
 * getPropertiesSection builds the ~[ATT ...] marker text, and cloneDataToForward copies the
 * temporary files so a forwarded event gets its own.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.util.StorageUtils;

public class ImageAttachmentEventData extends EventData {

    /**
     * Placeholders, in order, are source id, web API type, extension and a fixed 0 for or. The
     * caption form appends the caption as a fifth value.
     */
    private static final String AttFormat = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d']";
    private static final String AttFormatCaption = "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d' caption:'%s']";

    /**
     * The thumbnail path is cut down to its bare file name and stored as the temporary name in
     * data2. An empty or null path leaves data2 unset.
     */
    public ImageAttachmentEventData(SipFormattedUri sendTo, long dateInMilis, int direction, String pathToTempThumbnail) {
        super(sendTo, dateInMilis, direction);
        setSubtype(EventsContract.Image.CONTENT_ITEM_SUBTYPE);
        if (!TextUtils.isEmpty(pathToTempThumbnail)){
            setTemporaryFilenameFromPath(pathToTempThumbnail);
        }
    }
    public ImageAttachmentEventData(Cursor cursor) {
        super(cursor);
    }
    public ImageAttachmentEventData() {

    }

    @Override
    public EventData getNewData() {
        return new ImageAttachmentEventData();
    }

    public ImageAttachmentEventData(EventData eventData) {
        super(eventData);
    }

    private static final String TAG = ImageAttachmentEventData.class.getSimpleName();

    /* ===== Constants ===== */

    public static final String THUMB_PREFIX = "thumb_";
    public static final String EXTENSION = ".jpg";

    /* ===== Creators from static context ===== */

    public static ImageAttachmentEventData newOutgoingAttachment(SipFormattedUri sendTo, String pathToTempThumb){
        ImageAttachmentEventData event = new ImageAttachmentEventData(sendTo, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, pathToTempThumb);
        // The conference id is six characters cut from a random UUID string, skipping its first
        // two.
        event.setConfId(UUID.randomUUID().toString().substring(2, 8));
        return event;
    }

    public ImageAttachmentEventData setAttSourceId(String originFilename){
        setData("data1", originFilename);
        return this;
    }

    public void setTemporaryFilenameFromPath(String pathToTempOrigin){
        setTemporaryFilemame(getFilenameFromPath(pathToTempOrigin));
    }

    /**
     * Both temporary paths derive from data2, so they come back empty when no temporary name is
     * stored.
     */
    public String getTempOrigPath(){
        return buildPath("", getTemporaryFilename());
    }

    public String getTempThumbPath(){
        return buildPath(THUMB_PREFIX, getTemporaryFilename());
    }

    public String resolveOrigPath() {
        return buildResolvePath("");
    }

    public String resolveThumpPath() {
        return buildResolvePath(THUMB_PREFIX);
    }

    /**
     * Tries the source id first and the temporary name second. For example, with data1 empty and
     * data2 "123", the original resolves to the PUBLIC or HIDDEN attachments folder plus
     * "123.jpg", and with both empty the result is "".
     */
    private String buildResolvePath(String prefix) {
        String filepath = buildPath(prefix, getAttachmentSourceId());
        if (TextUtils.isEmpty(filepath)){
            filepath = buildPath(prefix, getTemporaryFilename());
            if (TextUtils.isEmpty(filepath)){
                filepath = "";
            }
        }
        return filepath;
    }

    /**
     * The metadata is a Gson-serialised MetadataJson that carries only the caption. It is an empty
     * string when there is no caption.
     */
    @Override
    protected String getMetadataJsonString() {
        String json = "";
        String caption = getCaption();
        if (!TextUtils.isEmpty(caption)){
            MetadataJson jsonObject = new MetadataJson();
            jsonObject.setCaption(caption);
            Gson gson = new Gson();
            json = gson.toJson(jsonObject);
        }
        return json;
    }

    public String getOrigPath(){
        return buildPath("", getAttachmentSourceId());
    }

    public String getThumpPath(){
        return buildPath(THUMB_PREFIX, getAttachmentSourceId());
    }

    /**
     * An empty file name gives "". Thumbnails always go to the default attachments folder.
     * Originals go to PUBLIC storage when FLAG_OPEN_STORAGE is set and to HIDDEN storage otherwise. For
     * example, THUMB_PREFIX with "abc" gives <folder>thumb_abc.jpg.
     */
    protected String buildPath(String prefix, String fileName){
        if (TextUtils.isEmpty(fileName)){
            return "";
        }

        if (prefix.equals(THUMB_PREFIX)){
            return StorageUtils.getFolder("attachments/") + prefix + fileName + getThumbExtension();
        }
        else if (hasFlag(EventsContract.DataColumns.Flags.FLAG_OPEN_STORAGE)){
            return StorageUtils.getFolder("attachments/", StorageUtils.StorageType.PUBLIC) + fileName + getExtension();
        } else {
            return StorageUtils.getFolder("attachments/", StorageUtils.StorageType.HIDDEN) + fileName + getExtension();

        }
    }

    /**
     * Takes the text between the last slash and the last dot, so "/a/b/photo.jpg" gives "photo".
     * The path must contain a dot after its last slash, or substring throws.
     */
    protected String getFilenameFromPath(String pathToFile){
        // file name without folder and extension
        return pathToFile.substring(pathToFile.lastIndexOf("/")+1, pathToFile.lastIndexOf("."));
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Image.CONTENT_URI;
    }

    /* ===== Getters setters ===== */

    public String getAttachmentSourceId(){
        return getData("data1");
    }

    public String getTemporaryFilename() {
        return getData("data2");
    }

    public ImageAttachmentEventData setTemporaryFilemame(String temporaryFilemame) {
        setData("data2", temporaryFilemame);
        return this;
    }

    /* ===== eventData getters ===== */

    @Override
    public String getPropertiesSection() {
        // With data1 "abc" and no caption, this gives ~[ATT RID:'abc' type:'0' ext:'.jpg' or:'0'].
        // Locale.US keeps the numbers in ASCII digits whatever the device locale.
        String content;
        if (TextUtils.isEmpty(getCaption())){
            content = String.format(Locale.US, AttFormat, getAttachmentSourceId(), getWebApiType(), getExtension(), 0);
        } else {
            content = String.format(Locale.US, AttFormatCaption, getAttachmentSourceId(), getWebApiType(), getExtension(), 0, getCaption());
        }
        return content;
    }

    /**
     * Gives the resolved original's file name plus extension, such as abc.jpg, or an empty string
     * when neither name is stored.
     */
    @Override
    public String getEmailString() {
        String origPath = resolveOrigPath();
        if (TextUtils.isEmpty(origPath)){
            return "";
        }
        return getFilenameFromPath(origPath) + getExtension();
    }

    public String getAttachmentContentType(){
        return "image/jpeg";
    }

    public String getCaption() { return getData("data5"); }

    /**
     * buildPath and getPropertiesSection read the extensions and the web API type through these
     * methods, not from the constant directly.
     */
    public String getExtension() {
        return EXTENSION;
    }

    public String getThumbExtension() {
        return EXTENSION;
    }

    public int getWebApiType() {
        return 0;
    }


    /* ===== Parcelable ===== */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ImageAttachmentEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ImageAttachmentEventData> CREATOR = new Parcelable.Creator<ImageAttachmentEventData>() {
        @Override
        public ImageAttachmentEventData createFromParcel(Parcel source) {
            return new ImageAttachmentEventData(source);
        }

        @Override
        public ImageAttachmentEventData[] newArray(int size) {
            return new ImageAttachmentEventData[size];
        }
    };

    @Override
    public EventData cloneDataToForward(String sendToLogin, String sendToDisplayName, int sendToType) {
        ImageAttachmentEventData newDataToForward =  (ImageAttachmentEventData) super.cloneDataToForward(sendToLogin, sendToDisplayName, sendToType);

        // Files are copied only for an event that has a temporary name but no source id. The clone
        // first gets a new temporary name from the current time, because its copy paths derive
        // from that name. An IOException from either copy is logged, and the clone is still
        // returned.
        if (TextUtils.isEmpty(getAttachmentSourceId()) && !TextUtils.isEmpty(getTemporaryFilename())){
            newDataToForward.setTemporaryFilemame(Long.toString(new Date().getTime()));
            try {
                StorageUtils.copyFile(getTempThumbPath(), newDataToForward.getTempThumbPath());
                StorageUtils.copyFile(getTempOrigPath(), newDataToForward.getTempOrigPath());
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }
        return newDataToForward;
    }

    public boolean hasDownloadFullContent() {
        return getDataBoolean("data7");
    }

    public void setDownloadFullContent(boolean download){
        setData("data7", download);
    }
}
