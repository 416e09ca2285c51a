/*
 * Handles video attachment events on top of the base factory for their type. An incoming event
 * first needs its thumbnail file on disk, which is downloaded if missing. The full video is then
 * fetched when the event asks for it or the auto-download setting allows it on the current
 * connection, and only once the needed files exist is the event handed to the base dispatch.
 * Outgoing events move through states: the attachment is uploaded, temporary files are renamed
 * into place, and the message is sent through the base factory. A failed download or upload stops
 * the flow and saves the HTTP status as the event's error.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import org.apache.http.HttpStatus;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.VideoAttachmentDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.VideoAttachmentEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.tiny.entry.VideoTinyEventEntry;
import unique.packagename.util.StorageUtils;

class VideoAttachmentEventFactory extends SubEventFactory {
	/**
	 * Shared by all getParser calls.
	 */
	private static final VideoAttachmentDataParser NEW_INSTANCE_PARSER = new VideoAttachmentDataParser();

	@Override
	public EventData newData() {
		return new VideoAttachmentEventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new VideoAttachmentEventData(cursor);
	}

	@Override
	public EventData newData(EventData msg) {
		return new VideoAttachmentEventData(msg);
	}

	@Override
	public EventEntry getEntry() {
		return new VideoAttachmentEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return new VideoTinyEventEntry();
	}

	@Override
	public ISipMessageEventParser getParser() {
		return NEW_INSTANCE_PARSER;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		VideoAttachmentEventData videoData = (VideoAttachmentEventData) eventData;
		File thumpFile = new File(videoData.getThumpPath());

		// LOGIC: either the thump exists already, or it is downloaded first;
		// the full video follows when requested or auto-downloaded.
		if (thumpFile.exists()) {
			// With the thumb present, base dispatch runs here only when the full video is not
			// wanted; dispatchFullVideo runs it itself otherwise.
			if (hasDownloadFullContent(videoData)) {
				dispatchFullVideo(context, videoData);
			} else {
				getBaseFactory(videoData).dispatchIncomingEvent(context, eventData);
			}
		} else {
			// download thump image
			int thumbStatus = downloadThumbImage(context, videoData);
			if (thumbStatus == HttpStatus.SC_OK) {
				// check auto download
				if (hasDownloadFullContent(videoData)) {
					dispatchFullVideo(context, videoData);
				} else {
					getBaseFactory(videoData).dispatchIncomingEvent(context, eventData);
				}
			} else {
				// A failed thumbnail download saves the error and skips both the full video and
				// the base dispatch.
				videoData.saveWithError(context, Integer.toString(thumbStatus));
			}
		}

	}

	/**
	 * An explicit request on the event wins; otherwise the video auto-download setting is checked
	 * against the active connection, e.g. a Wi-Fi-only setting on mobile data returns false.
	 */
	private boolean hasDownloadFullContent(VideoAttachmentEventData videoData) {
		boolean downloadFull = false;
		if (videoData.hasDownloadFullContent()) {
			downloadFull = true;
		} else {
			downloadFull = checkAutodownload(VippieApplication.getSettings().hasDownloadVideoAutomatically());
		}
		return downloadFull;
	}

	private void dispatchFullVideo(Context context, VideoAttachmentEventData videoData) {
		File origFile = new File(videoData.getOrigPath());
		// An original already on disk is not downloaded again.
		if (origFile.exists()) {
			getBaseFactory(videoData).dispatchIncomingEvent(context, videoData);
		} else {
			int status = downloadFullVideo(context, videoData);
			if (status == HttpStatus.SC_OK) {
				getBaseFactory(videoData).dispatchIncomingEvent(context, videoData);
			} else {
				videoData.saveWithError(context, Integer.toString(status));
			}
		}
	}

	private int downloadFullVideo(Context context, VideoAttachmentEventData videoData) {
		// The attachment's source id is read from the data1 field, and the event itself is passed
		// to the downloader along with the target path.
		AttachmentDownloader downloaderOrig = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, videoData.getOrigPath(), videoData.getData("data1"), videoData);
		AttachmentDownloader.Result downloadResult = downloaderOrig.runInSyncMode();
		videoData.setTransferredBytes(videoData.getTransferredBytes() + downloadResult.size);
		return downloadResult.statusCode;

	}

	private int downloadThumbImage(Context context, ImageAttachmentEventData imageData) {
		// Unlike the full download, no event is passed to the downloader; the received size is
		// still added to the event's byte count afterwards.
		AttachmentDownloader downloader = new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB, imageData.getThumpPath(), imageData.getData("data1"), null);
		AttachmentDownloader.Result result = downloader.runInSyncMode();
		imageData.setTransferredBytes(imageData.getTransferredBytes() + result.size);
		return result.statusCode;
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
		// Video events are handled through their ImageAttachmentEventData type, which this cast
		// relies on.
		ImageAttachmentEventData imageData = (ImageAttachmentEventData) eventData;
		switch (imageData.getState()) {
		// State -2 goes straight to the base outgoing path without upload or send.
		case -2:
			getBaseFactory(eventData).dispatchOutgoingEvent(context, imageData);
			break;
		case -1:
			// With no attachment id yet, the event is reset to state 0 and saved for processing,
			// so the upload happens when state 0 is dispatched.
			if (TextUtils.isEmpty(imageData.getAttachmentSourceId())) {
				imageData.setState(0);
				imageData.saveForProcessing(context);
				break;
			} else {
				// With an id present, the participants are registered for that attachment first,
				// and the message is sent only on HTTP 200.
				int response = getBaseFactory(eventData).uploadParticipantsToServer(context, imageData.getAttachmentSourceId(), imageData.getNumber());
				if (response == HttpStatus.SC_OK) {
					getBaseFactory(eventData).sendMessage(imageData, context);
				} else {
					imageData.saveWithError(context, String.valueOf(response));
				}
			}
			break;
		case 0:
			if (TextUtils.isEmpty(imageData.getAttachmentSourceId())) {
				final String uploadStatus = getBaseFactory(eventData).uploadToServer(context, imageData.getNumber(), imageData.getTempOrigPath(),
						imageData.getAttachmentContentType(), imageData.getTempThumbPath(), imageData);
				// A status of at most three characters, e.g. "500", is an HTTP code and is saved
				// as the error; anything longer is taken as the new attachment id.
				if (uploadStatus.length() > 3) {
					imageData.setAttSourceId(uploadStatus);
					// After a successful upload, the temporary thumbnail and original are moved to
					// their final paths; the temporary name is then cleared and the event saved
					// before sending.
					StorageUtils.renameFile(imageData.getTempThumbPath(), imageData.getThumpPath());
					StorageUtils.renameFile(imageData.getTempOrigPath(), imageData.getOrigPath());
					imageData.setTemporaryFilemame("");
					imageData.saveForProcessing(context);
					getBaseFactory(eventData).sendMessage(imageData, context);
				} else {
					imageData.saveWithError(context, uploadStatus);
				}
			} else {
				// An attachment that already has an id is sent without uploading again.
				getBaseFactory(imageData).sendMessage(imageData, context);
			}
			break;
		default:
			// Other states only need the thumbnail on disk before the base outgoing path runs; a
			// failed thumbnail download saves the HTTP code as the error.
			if (new File(imageData.getThumpPath()).exists()) {
				getBaseFactory(imageData).dispatchOutgoingEvent(context, imageData);
			} else {
				int status = downloadThumbImage(context, imageData);
				if (status == HttpStatus.SC_OK) {
					getBaseFactory(imageData).dispatchOutgoingEvent(context, imageData);
				} else {
					imageData.saveWithError(context, Integer.toString(status));
				}
			}
			break;
		}
	}

}
