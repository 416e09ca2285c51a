/*
 * Base for attachment factories. Every lookup and dispatch method forwards to the base factory
 * that EventFactoryProvider picks for the event's type, so subclasses override only the steps they
 * add, such as downloads, and then call the base path themselves. It also holds a synchronous
 * original-file download that adds the received size to the event's byte count. A further check
 * reports whether an auto-download preference allows downloading on the current connection.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;

import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.settings.preference.AutoDownloadPreference;

public abstract class SubEventFactory implements IEventFactory {

	/**
	 * The lookup is by type only, so events of one type with different subtypes share one base
	 * factory.
	 */
	protected IBaseEventFactory getBaseFactory(EventData eventData) {
		return EventFactoryProvider.getBaseEventFactory(eventData.getType());
	}

	@Override
	public List<EventData> findMatched(ContentResolver contentResolver, EventData eventData) {
		return getBaseFactory(eventData).findMatched(contentResolver, eventData);
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData eventData) {
		return getBaseFactory(eventData).findReplayByConfirmationId(contentResolver, eventData);
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		getBaseFactory(eventData).dispatchIncomingEvent(context, eventData);
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
		getBaseFactory(eventData).dispatchOutgoingEvent(context, eventData);
	}

	@Override
	public void dispatchEventConf(Context context, EventData eventData, Status status, int statusCode) {
		getBaseFactory(eventData).dispatchEventConf(context, eventData, status, statusCode);
	}

	int downloadFileFromServer(Context context, ImageAttachmentEventData data) {
		AttachmentDownloader downloader = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, data.getOrigPath(), data.getAttachmentSourceId(), data);
		AttachmentDownloader.Result result = downloader.runInSyncMode();
		// Sizes add up across downloads: an earlier count of 20 and a 500-byte result give 520.
		data.setTransferredBytes(data.getTransferredBytes() + result.size);
		return result.statusCode;
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new TinyEventEntry();
	}

	/**
	 * AUTODOWNLOAD_WIFI_AND_3G passes on either mobile or Wi-Fi, AUTODOWNLOAD_WIFI passes only on
	 * Wi-Fi, and any other type returns false whatever the connection.
	 */
	protected boolean checkAutodownload(AutoDownloadPreference.Type type) {
		boolean result = false;
		switch (type) {
		case AUTODOWNLOAD_WIFI_AND_3G:
			if (VippieApplication.isMobileConnectionActive() || VippieApplication.isWifiConectionActive()) {
				result = true;
			}
			break;
		case AUTODOWNLOAD_WIFI:
			if (VippieApplication.isWifiConectionActive()) {
				result = true;
			}
			break;
		default:
			break;
		}
		return result;
	}
}
