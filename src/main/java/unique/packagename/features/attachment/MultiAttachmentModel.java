/*
 * Turns a picked content or file URI into a local attachment: the constructor decides between
 * video and image from the MIME type, copies the data into a new file under the attachments
 * folder, and derives a thumbnail path beside that file. The model is Parcelable, and its fields
 * are written to and read from the parcel in one fixed order.
 */
package unique.packagename.features.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import unique.packagename.events.data.EventData;
import unique.packagename.util.StorageUtils;

public class MultiAttachmentModel implements Parcelable {

    private static final String TAG = MultiAttachmentModel.class.getSimpleName();
    /**
     * 3 for video/ MIME types, 2 for image/ types and for an unknown MIME type; ImagePagerAdapter
     * shows type 2 as an image.
     */
    private int type;

    /**
     * The source URI as given; fullPath and thumbPath below are plain file paths parsed into URIs,
     * so they carry no scheme.
     */
    private Uri uri;
    private Uri fullPath;
    private Uri thumbPath;
    private String caption;


    MultiAttachmentModel(Context context, Uri uri) {
        this.uri = uri;
        String ext = null;
        String type = getMimeType(context, uri);
        if (type != null) {
            if (type.startsWith("video/")) {
                this.type = 3;
                ext = ".mp4";
            } else if (type.startsWith("image/")) {
                this.type = 2;
                ext = ".jpg";
            }
        } else {
            // unknown MIME type is treated as an image
            this.type = 2;
            ext = ".jpg";
        }

        // The file name is a freshly generated local attachment id plus the extension chosen
        // above.
        File fullPath = new File(
                new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() + ext).getPath());

        // A failed copy is only logged, and the model keeps pointing at the destination path
        // either way.
        try {
            StorageUtils.copyFromUriToFile(context, uri, fullPath);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }

        this.fullPath = Uri.parse(fullPath.getPath());

        StringBuilder thumbPath = new StringBuilder(this.fullPath.getPath());
        // Replaces the last slash with "/thumb_", so "/data/attachments/abc.mp4" becomes
        // "/data/attachments/thumb_abc.mp4".
        thumbPath = thumbPath.replace(this.fullPath.getPath().lastIndexOf("/"), this.fullPath.getPath().lastIndexOf("/") + 1, "/thumb_");
        if (this.type == 3) {
            // For video the text after the last dot becomes "jpg", giving "thumb_abc.jpg"; image
            // paths already end in ".jpg".
            thumbPath = thumbPath.replace(thumbPath.lastIndexOf(".") + 1, thumbPath.length(), "jpg");
        }
        this.thumbPath = Uri.parse(thumbPath.toString());

    }

    public String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        // content URIs are resolved by the ContentResolver; any other scheme uses the extension
        // found in the URI string, lower-cased before lookup, and yields null when that extension
        // is unknown.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    public int getType() {
        return type;
    }

    public Uri getFullPath() {
        return fullPath;
    }

    public Uri getThumbPath() {
        return thumbPath;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below; changing one without the
        // other shifts every field read after it.
        dest.writeInt(this.type);
        dest.writeParcelable(this.uri, flags);
        dest.writeParcelable(this.fullPath, flags);
        dest.writeParcelable(this.thumbPath, flags);
        dest.writeString(this.caption);
    }

    public static final Creator<MultiAttachmentModel> CREATOR = new Creator<MultiAttachmentModel>() {
        @Override
        public MultiAttachmentModel createFromParcel(Parcel source) {
            return new MultiAttachmentModel(source);
        }

        @Override
        public MultiAttachmentModel[] newArray(int size) {
            return new MultiAttachmentModel[size];
        }
    };

    protected MultiAttachmentModel(Parcel in) {
        this.type = in.readInt();
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.fullPath = in.readParcelable(Uri.class.getClassLoader());
        this.thumbPath = in.readParcelable(Uri.class.getClassLoader());
        this.caption = in.readString();
    }
}
