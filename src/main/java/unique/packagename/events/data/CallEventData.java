/*
 * Event data for a call, stored under the call content URI, with the call length kept in the
 * generic column data1. Beyond the parent's fields it carries rowCount, taken from an optional
 * count column of the query cursor and written after the parent's fields when parcelled.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.jalvatra.sip.SipFormattedUri;

import java.util.Date;

import unique.packagename.events.EventsContract;

public class CallEventData extends EventData
{
	public static final Parcelable.Creator<CallEventData> CREATOR = new Parcelable.Creator<CallEventData>()
	{
		@Override
		public CallEventData createFromParcel(Parcel source)
		{
			return new CallEventData(source);
		}

		@Override
		public CallEventData[] newArray(int size)
		{
			return new CallEventData[size];
		}
	};

    /**
	 * value of the query's "count" column, 0 when the cursor has none
	 */
	private int rowCount;

	public CallEventData(SipFormattedUri sendTo, int direction, int callDuration, boolean isNew)
	{
		// Timestamped now; the display name is taken from the SIP URI and formatted by the parent.
		super(sendTo, new Date().getTime(), direction);
		setAndFormatDisplayName(sendTo.getDisplayName());
		setIsNew(isNew);
		setCallDuration(callDuration);
	}

	public CallEventData(Cursor cursor)
	{
		super(cursor);

		// getColumnIndex returns -1 when the query has no count column, which leaves rowCount at
		// 0.
		int indexOfCount = cursor.getColumnIndex("count");
		if (indexOfCount > -1)
		{
			rowCount = cursor.getInt(indexOfCount);
		}
	}

	public CallEventData()
	{
	}

	@Override
	@NonNull
	public EventData getNewData()
	{
		return new CallEventData();
	}

	public CallEventData(EventData eventData)
	{
		super(eventData);
	}

	@Override
	protected Uri getContentUri()
	{
		return EventsContract.Call.CONTENT_URI;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	@Override
	public int getType()
	{
		return EventsContract.Call.CONTENT_ITEM_TYPE;
	}

	public int getCallDuration()
	{
		return getDataInt("data1");
	}

	public void setCallDuration(int callDuration)
	{
		setData("data1", callDuration);
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		// Written after the parent's fields; the Parcel constructor reads it back in the same
		// position, so the two must stay in step.
		dest.writeInt(rowCount);
	}

	protected CallEventData(Parcel in)
	{
		super(in);
		rowCount = in.readInt();
	}
}
