/*
 * Event data for a generic file attachment, built on the image attachment model. Details from
 * StorageUtils.FileMetadata go into generic data columns: the source URI in data4, the file name
 * in data5, the extension in data3 and the content type in data6, plus the size. The same fields
 * become the metadata JSON sent with the file, and setFileMetadata writes them back from received
 * JSON. resolveUri prefers the stored URI in data4 and falls back to the parent's original path.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.StorageUtils;

public class FileEventData extends ImageAttachmentEventData
{
	private static final String TAG = FileEventData.class.getSimpleName();

	private static final String KEY_JSON_FILENAME = "filename";
	private static final String KEY_JSON_SIZE = "size";
	private static final String KEY_JSON_CONTENT_TYPE = "contentType";


	public FileEventData(SipFormattedUri sendTo, long timestamp, int direction, StorageUtils.FileMetadata fileMetadata)
	{
		// The parent gets an empty path because the file is reached through the URI stored in
		// data4.
		super(sendTo, timestamp, direction, "");
		setSubtype(EventsContract.File.CONTENT_ITEM_SUBTYPE);
		setData("data4", fileMetadata.uri.toString());
		setData("data5", fileMetadata.filename);
		setData("data3", fileMetadata.extension);
		setData("data6", fileMetadata.contentType);
		setSize(fileMetadata.size);
	}

	public static FileEventData newOutgoingFile(@NonNull SipFormattedUri sendTo, @NonNull StorageUtils.FileMetadata fileMetadata)
	{
		// Unlike the audio and vCard factories, this one marks the event dirty as soon as it is
		// created; the conversation ID is six characters from a random UUID.
		FileEventData fileEventData = new FileEventData(sendTo, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, fileMetadata);
        fileEventData.setDirty(true);
		fileEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
		return fileEventData;
	}

	public FileEventData()
	{
	}

	public FileEventData(Cursor cursor)
	{
		super(cursor);
	}

	public FileEventData(EventData eventData)
	{
		super(eventData);
	}

	@Override
	public String getExtension()
	{
		// Extension and content type come from the stored metadata rather than fixed values, so
		// they vary with each file.
		return getData("data3");
	}

	@Override
	@Nullable
	public String getAttachmentContentType()
	{
		return getData("data6");
	}

	@Override
	@NonNull
	public String getEmailString()
	{
		return super.getEmailString();
	}

	@Override
	public int getWebApiType()
	{
		// Numeric type code sent to the web API for generic files.
		return 6;
	}

	@Override
	protected String getMetadataJsonString()
	{
		MetadataJson metadataJson = new MetadataJson();
		// Filename, size and content type are read back from the columns the constructor or
		// setFileMetadata filled.
		metadataJson.setFilename(getData("data5"));
		metadataJson.setSize(getSize());
		metadataJson.setContentType(getData("data6"));

		if (eventDataReplay != null)
		{
			MetadataReplay metadataReplay = new MetadataReplay();
			metadataReplay.setId(eventDataReplay.getConfId());

			metadataJson.setMetadataReplay(metadataReplay);
		}
		Gson gson = new Gson();
		return gson.toJson(metadataJson);
	}

	public void setFileMetadata(MetadataJson metadataJson)
	{
		setData("data5", metadataJson.getFilename());
		// The JSON size must be non-null, since longValue() is called on it directly.
		setData("size", metadataJson.getSize().longValue());
		setData("data6", metadataJson.getContentType());
	}

	public String getTemporaryUri()
	{
		return getData("data4");
	}

	public void setTemporaryUri(String uri)
	{
		setData("data4", uri);
	}

	@NonNull
	public Uri resolveUri()
	{
		String uriString = getTemporaryUri();
		// With data4 empty, the parent's resolved original path is parsed as the URI instead.
		if (TextUtils.isEmpty(uriString))
			uriString = super.resolveOrigPath();
		return Uri.parse(uriString);
	}

	@NonNull
	@Deprecated
	public String getThumpPath()
	{
		return super.getThumpPath();
	}

	@Deprecated
	@NonNull
	public String getTempThumbPath()
	{
		return super.getTempThumbPath();
	}

	@NonNull
	@Override
	public EventData getNewData()
	{
		return new FileEventData();
	}

	@Override
	public EventData cloneDataToForward(String sendTo, String sendToDisplayName, int sendToType)
	{
        // The file is copied only when there is no attachment source id and a temporary file name
        // exists. The forwarded copy then gets a new temporary name from the current time in
        // milliseconds and its own copy of the file. If the copy fails, that name is cleared.
        FileEventData newDataToForward = (FileEventData) super.cloneDataToForward(sendTo, sendToDisplayName, sendToType);
        if (TextUtils.isEmpty(getAttachmentSourceId()))
        {
            try
            {
                if (!TextUtils.isEmpty(getTemporaryFilename()))
                {
                    newDataToForward.setTemporaryFilemame(Long.toString(new Date().getTime()));
                    StorageUtils.copyFile(getTemporaryFilename(), newDataToForward.getTemporaryFilename());
                }

            }
            catch (IOException e)
            {
                newDataToForward.setTemporaryFilemame("");
                Log.e(TAG, "", e);
            }
        }
        return newDataToForward;
	}

}
