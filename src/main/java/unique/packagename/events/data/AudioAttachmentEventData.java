/*
 * Event data for an audio attachment, reusing the image attachment model but with its own subtype,
 * content URI, content type and extension. The audio length in milliseconds is kept in the generic
 * column data4, which is filled when an event is built from a file path by reading the file's
 * metadata. When the metadata JSON for sending is built, the stored length is used, and the file
 * is read again only if that length is zero. A reply reference is added when eventDataReplay is
 * set; the cursor, copy and Parcel constructors defer to the parent.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.EventsContract;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;

public class AudioAttachmentEventData extends ImageAttachmentEventData
{
	private static final String TAG = AudioAttachmentEventData.class.getSimpleName();

	/**
	 * Rebuilds instances through the protected Parcel constructor, so unparcelled objects keep
	 * this subclass type.
	 */
	public static final Parcelable.Creator<AudioAttachmentEventData> CREATOR = new Parcelable.Creator<AudioAttachmentEventData>()
	{
		public AudioAttachmentEventData createFromParcel(Parcel source)
		{
			return new AudioAttachmentEventData(source);
		}

		public AudioAttachmentEventData[] newArray(int size)
		{
			return new AudioAttachmentEventData[size];
		}
	};

	public AudioAttachmentEventData(SipFormattedUri sendTo, long timestamp, int direction, String path)
	{
		// The duration is read from the file once, here, and stays 0 if the
		// file is missing or cannot be read.
		super(sendTo, timestamp, direction, path);
		setSubtype(EventsContract.Audio.CONTENT_ITEM_SUBTYPE);
		setData("data4", calculateDurationFromAudioFile(path));
	}

	public AudioAttachmentEventData(Cursor cursor)
	{
		super(cursor);
	}

	public AudioAttachmentEventData()
	{
	}

	public AudioAttachmentEventData(EventData data)
	{
		super(data);
	}

	@NonNull
	@Override
	public EventData getNewData()
	{
		return new AudioAttachmentEventData();
	}

	/**
	 * Timestamped now and marked outgoing; the conversation ID is the six characters at positions
	 * 2 to 7 of a random UUID string, so "a81f6b2c-..." gives "1f6b2c".
	 */
	public static AudioAttachmentEventData newOutgoingAttachment(SipFormattedUri sendTo, String path)
	{
		AudioAttachmentEventData data = new AudioAttachmentEventData(sendTo, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING, path);
		// short random conversation ID
		data.setConfId(UUID.randomUUID().toString().substring(2, 8));

		return data;
	}

	@Override
	protected String getMetadataJsonString()
	{
		// Duration comes from data4 when positive; otherwise the original file is read again,
		// which does file I/O on the calling thread.
		MetadataJson metadataJson = new MetadataJson();
		int duration = getAudioDurationInMils();
		if (duration > 0)
		{
			metadataJson.setDuration(duration);
		}
		else
		{
			metadataJson.setDuration(calculateDurationFromAudioFile(getOrigPath()));
		}
		// A reply carries only the conference ID of the message being replied to.
		if (eventDataReplay != null)
		{
			MetadataReplay metadataReplay = new MetadataReplay();
			metadataReplay.setId(eventDataReplay.getConfId());
			metadataJson.setMetadataReplay(metadataReplay);
		}
		Gson gson = new Gson();
		return gson.toJson(metadataJson);
	}

	@Override
	protected Uri getContentUri()
	{
		return EventsContract.Audio.CONTENT_URI;
	}

	@Override
	public int getWebApiType()
	{
		// Numeric type code sent to the web API for audio attachments.
		return 2;
	}

	@Override
	@NonNull
	public String getAttachmentContentType()
	{
		return "audio/mpeg";
	}

	@Override
	public String getExtension()
	{
		return ".3gp";
	}

	/**
	 * Parses data4 as an int, giving 0 when it is null or empty; a non-numeric value makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getAudioDurationInMils()
	{
		String durationStr = getData("data4");
		return TextUtils.isEmpty(durationStr) ? 0 : Integer.parseInt(durationStr);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
	}

	protected AudioAttachmentEventData(Parcel in)
	{
		super(in);
	}

	@Override
	@NonNull
	public String getEmailString()
	{
		return super.getEmailString();
	}

	/**
	 * Returns the length in milliseconds reported by the media metadata, or 0 when the file does
	 * not exist, the source is rejected or no duration is reported. release() sits in finally so
	 * the retriever is freed even when setDataSource throws.
	 */
	@WorkerThread
	private int calculateDurationFromAudioFile(String path)
	{
		int duration = 0;
		try
		{
			if (new File(path).exists())
			{
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				String durationStr;
				try
				{
					mmr.setDataSource(path);
					durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				}
				finally
				{
					mmr.release();
				}
				if (!TextUtils.isEmpty(durationStr))
					duration = Integer.parseInt(durationStr);
			}
		}
		catch (IllegalArgumentException | IOException e)
		{
			Log.e(TAG, "Cannot calculate duration for:" + path, e);
		}
		return duration;
	}

	public int getDuration()
	{
		// Reads the same data4 value as getAudioDurationInMils, through the parent's integer
		// accessor.
		return getDataInt("data4");
	}
}
