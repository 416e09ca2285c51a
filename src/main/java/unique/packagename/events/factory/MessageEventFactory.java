/*
 * Builds text message event data and moves message events between storage and the SIP service. The
 * dispatch methods read the event's state and either hand it to sendMessage, which posts the send
 * onto the service executor, or save it as finished. dispatchEventConf then advances the state
 * once a confirmation status arrives. Any failure is stored through saveWithError with a numeric
 * code. Lookups query the message content provider by confirmation id and rebuild each row through
 * the factory chosen by its type and subtype.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.MessageEventDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.service.IServiceExecutor;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

public class MessageEventFactory implements IBaseEventFactory {
	private static final String TAG = MessageEventFactory.class.getSimpleName();
	/**
	 * One shared parser instance is returned by every getParser call.
	 */
	private static final MessageEventDataParser NEW_INSTANCE_PARSER = new MessageEventDataParser();

	@Override
	public EventData newData() {
		return new MessageEventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new MessageEventData(cursor);
	}

	@Override
	public EventData newData(EventData msg) {
		return new MessageEventData(msg);
	}

	@Override
	public EventEntry getEntry() {
		return new MessageEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new TinyEventEntry();
	}

	@Override
	public List<EventData> findMatched(ContentResolver contentResolver, EventData data) {
		// Stays null when the event has no confirmation id, so callers get null rather than an
		// empty list in that case.
		List<EventData> result = null;
		if (!TextUtils.isEmpty(data.getConfId())) {
			Cursor c;
			// A source id of -1 means no source filter; otherwise rows stored with source_id -1
			// still match alongside rows of the same source, e.g. source 7 matches rows with 7 or
			// -1.
			if (data.getSourceId() == -1) {
				c = contentResolver.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
						"type=3 AND conf_id=? AND direction=?", new String[] {
								data.getConfId(), Integer.toString(data.getDirection()) }, null);
			} else {
				c = contentResolver.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
						"type=3 AND conf_id=? AND direction=? AND (source_id=? OR source_id=-1)",
						new String[] { data.getConfId(), Integer.toString(data.getDirection()), Integer.toString(data.getSourceId()) }, null);
			}
			List<EventData> contentData = new ArrayList<EventData>();
			// A null cursor yields an empty list, not null.
			if (c != null) {
				while (c.moveToNext()) {
					// Columns 6 and 7 of the projection are read as type and subtype to pick the
					// factory for each row; rows with no matching factory are skipped.
					int type = c.getInt( 6);
					int subtype = c.getInt(7);
					IEventFactory factory = EventFactoryProvider.getFactoryByType(type, subtype);
					if (factory != null) {
						EventData msgEvent = factory.newData(c);
						contentData.add(msgEvent);
					}
				}
				c.close();
			}
			result = contentData;
		}
		return result;
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData eventData) {
		EventData replayOnEvent = null;

		String replayOnConf = eventData.getConfIdReplay();
		if (!TextUtils.isEmpty(replayOnConf)) {
			Cursor c = contentResolver.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "conf_id=?",
					new String[] { replayOnConf }, null);
			if (c != null) {
				// Every matching row is rebuilt, but each one overwrites the previous one, so the
				// last row with a known factory is returned; the result is null if no row matches
				// or the reply id is empty.
				while (c.moveToNext()) {
					int type = c.getInt(6);
					int subtype = c.getInt(7);
					IEventFactory factory = EventFactoryProvider.getFactoryByType(type, subtype);
					if (factory != null) {
						replayOnEvent = factory.newData(c);
					}

				}
				c.close();
			}
		}
		return replayOnEvent;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData data) {
		Log.d(TAG, "dispatchIncomingEvent:" + data);

		// Runs before the confirmation id check, so the byte count is set even when nothing is
		// dispatched.
		saveTransferredBytes(data);

		String confIdString = data.getConfId();

		// An event without a confirmation id is neither sent nor saved.
		if (!TextUtils.isEmpty(confIdString)) {
			int state = data.getState();
			// State 0 is sent; state 1 is sent again only when the event is not new; every other
			// state, including a new state 1, is saved as finished without sending.
			if (state == 0) {

				sendMessage(data, context);

			} else if (state == 1 && !data.isNew()) {

				sendMessage(data, context);

			} else {
				data.saveAndFinishProcessing(context);
			}
		}
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData data) {
		Log.d(TAG, "dispatchOutgoingEvent:" + data);
		saveTransferredBytes(data);
		String confIdString = data.getConfId();
		if (!TextUtils.isEmpty(confIdString)) {
			// State -2 is logged as blocked and saved; -1 and 0 go to sendMessage; any other state
			// is saved as finished without being sent.
			switch (data.getState()) {
			case -2:
				Log.d(TAG, "dispatchOutgoingEvent: cannot send message to contact that blocked you. Finish processing.");
				data.saveAndFinishProcessing(context);
				break;
			case -1:
			case 0:
				sendMessage(data, context);
				break;
			default:
				data.saveAndFinishProcessing(context);
				break;
			}
		}
	}

	private void saveTransferredBytes(EventData data) {
		if (data.getSubtype() == EventsContract.Message.CONTENT_ITEM_SUBTYPE) {
			// Only the plain text subtype is measured. The no-argument getBytes uses the platform
			// default charset, so bytes are counted rather than characters: a five-character body
			// with one two-byte character counts 6. The value replaces any earlier count instead
			// of adding to it.
			long txtLength = data.getMessageBody().getBytes().length;
			data.setTransferredBytes(txtLength);
		}
	}

	@Override
	public void dispatchEventConf(Context context, EventData data, IEventFactory.Status status, int statusCode) {
		Log.d(TAG, "dispatchEventConf:" + data);
		if (data.isIncoming()) {
			String confIdString = data.getConfId();
			if (!TextUtils.isEmpty(confIdString)) {
				// An incoming OK advances state 0 to 1 and a non-new state 1 to 2, leaving other
				// states as they are, then saves; e.g. state 0 confirmed OK is saved as 1.
				if (IEventFactory.Status.OK.equals(status)) {
					int state = data.getState();
					if (state == 0) {
						data.setState(1);
					} else if (state == 1 && !data.isNew()) {
						data.setState(2);
					}
					data.saveAndFinishProcessing(context);
				} else {
					// Any non-OK status stores statusCode as text and leaves the state unchanged.
					data.saveWithError(context, Integer.toString(statusCode));
				}
			}
		} else {
			String confIdString = data.getConfId();
			if (!TextUtils.isEmpty(confIdString)) {
				// An outgoing OK sets state 1 whatever the prior state was.
				if (IEventFactory.Status.OK.equals(status)) {
					data.setState(1);
					data.saveAndFinishProcessing(context);
				} else {
					data.saveWithError(context, Integer.toString(statusCode));
				}
			}

		}
	}

	@Override
	public void sendMessage(final EventData data, final Context context) {
		IServiceExecutor serviceExecutor = ServiceExecutorProvider.getServiceExecutor();
		// The send runs later on the service executor, so this method returns before the result is
		// known; a zero status leaves the data untouched, and any other value is saved as the
		// error.
		serviceExecutor.execute(new ServiceRunnable() {
			@Override
			public void run(SipService sipService) {
				int status = sipService.sendMessage(data);
				if (status != 0) {
					data.saveWithError(context, Integer.toString(status));
				}
			}
		});
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}

	@Override
	public String uploadToServer(Context context, String to, String origPath, String contentType, String thumbPath, EventData data) {
		// The recipient argument is the user name and the target number joined by ";". The
		// uploaded size is then added to the running transferred byte count.
		AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(origPath, VippieApplication.getSettings().getUserName() + ";" + to, contentType, thumbPath, data);
		data.setTransferredBytes(data.getTransferredBytes() + result.size);
		// Returned as text; VideoAttachmentEventFactory treats a value longer than three
		// characters as the new attachment id and anything shorter as an error code.
		return result.statusCode;
		
	}

	@Override
	public int uploadParticipantsToServer(Context context, String attId, String number) {
		// Returns the uploader's status code unchanged; context is not used.
		return AttachmentUploader.uploadParticipantsToServer(number, attId);
	
	}

}
