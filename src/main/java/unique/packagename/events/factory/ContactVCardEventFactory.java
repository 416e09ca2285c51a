/*
 * Builds contact vCard data and entries, and moves their optional photo between the server and
 * local storage. Incoming events and outgoing events past the upload states need the photo on
 * disk, downloading it when missing. Outgoing states -1 and 0 register participants, or upload the
 * temporary photo, before the message is sent. Every failure saves the event with the status code
 * or upload result as error text.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import org.apache.http.HttpStatus;

import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ContactVCardDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.ContactVCardEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.ContactVCardTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

public class ContactVCardEventFactory extends SubEventFactory {
    private static final ContactVCardDataParser NEW_INSTANCE_PARSER = new ContactVCardDataParser();

    @Override
    public EventData newData() {
        return  new ContactVCardEventData();
    }

    @Override
    public EventData newData(Cursor c) {
        return  new ContactVCardEventData(c);
    }

    @Override
    public EventData newData(EventData msg) {
        return  new ContactVCardEventData(msg);
    }

    @Override
    public EventEntry getEntry() {
        return  new ContactVCardEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return  new ContactVCardTinyEventEntry();    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData d) {
        final ContactVCardEventData msg = (ContactVCardEventData) d;
        // A vCard without a photo id has nothing to fetch and goes straight to the base factory.
        if (TextUtils.isEmpty(msg.getPhotoId())) {
            getBaseFactory(d).dispatchIncomingEvent(context, d);
        } else {
            if (new File(msg.getPhotoPath()).exists()) {
                getBaseFactory(d).dispatchIncomingEvent(context, d);
            } else {
                final int statusCode = downloadPhoto(context, msg);
                if (statusCode == HttpStatus.SC_OK) {
                    getBaseFactory(d).dispatchIncomingEvent(context, d);
                } else {
                    msg.saveWithError(context, Integer.toString(statusCode));
                }
            }
        }
    }

    /**
     * Blocks until the download into the photo path finishes, then returns its status code. The
     * downloaded size is added to the transferred byte count whatever the status.
     */
    private int downloadPhoto(Context context, ContactVCardEventData msg) {
        final AttachmentDownloader downloader = new AttachmentDownloader(
                context,
                AttachmentDownloader.Type.ORIG,
                msg.getPhotoPath(),
                msg.getPhotoId(),
                null);
        final AttachmentDownloader.Result result = downloader.runInSyncMode();
        msg.setTransferredBytes(msg.getTransferredBytes() + result.size);
        return result.statusCode;
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData d) {
        final ContactVCardEventData msg = (ContactVCardEventData) d;
        switch (msg.getState()) {
            // State -2 skips all photo handling.
            case -2: {
                getBaseFactory(d).dispatchOutgoingEvent(context, msg);
                break;
            }
            case -1: {
                // With no photo id, the state becomes 0 and the event is re-saved, so the 0 branch
                // handles any upload on a later pass. Otherwise participants are registered for
                // the existing photo id, and the message is sent only on HTTP 200.
                if (TextUtils.isEmpty(msg.getPhotoId())) {
                    msg.setState(0);
                    msg.saveForProcessing(context);
                } else {
                    final int respCode = getBaseFactory(d).uploadParticipantsToServer(context, msg.getPhotoId(), msg.getNumber());
                    if (respCode == HttpStatus.SC_OK) {
                        getBaseFactory(d).sendMessage(msg, context);
                    } else {
                        msg.saveWithError(context, String.valueOf(respCode));
                    }
                }
                break;
            }
            case 0: {
                // Nothing to upload when there is no temporary photo, or when a photo id is
                // already set; the message is sent as it is.
                if (TextUtils.isEmpty(msg.getPhotoTempId()) || !TextUtils.isEmpty(msg.getPhotoId())) {
                    getBaseFactory(d).sendMessage(msg, context);
                } else {
                    final String photoId = getBaseFactory(d).uploadToServer(context, msg.getNumber(), msg.getPhotoTempPath(), msg.getPhotoContentType(), null, msg);
                    // An upload result longer than three characters is taken as the new id, and
                    // anything shorter is saved as the error. For example, a 20-character id
                    // passes, while a short code such as a 3-digit status fails.
                    if (photoId.length() > 3) {
                        // The temporary id is replaced inside the data before the real photo id is
                        // set. Then the temporary file is renamed to the photo path, the temporary
                        // id is cleared, and the event is saved before sending.
                        msg.replaceTempPhotoId(photoId);
                        msg.setPhotoId(photoId);

                        StorageUtils.renameFile(msg.getPhotoTempPath(), msg.getPhotoPath());

                        msg.setPhotoTempId("");
                        msg.saveForProcessing(context);
                        getBaseFactory(d).sendMessage(msg, context);
                    } else {
                        msg.saveWithError(context, photoId);
                    }
                }
                break;
            }

            default: {
                if (TextUtils.isEmpty(msg.getPhotoId())) {
                    getBaseFactory(d).dispatchOutgoingEvent(context, msg);
                } else {
                    // As on the incoming path, a photo already on disk is dispatched without a
                    // download.
                    if (new File(msg.getPhotoPath()).exists()) {
                        getBaseFactory(d).dispatchOutgoingEvent(context, msg);
                        // Leaves the switch so the download below is skipped.
                        break;
                    }
                    final int statusCode = downloadPhoto(context, msg);
                    if (statusCode == HttpStatus.SC_OK) {
                        getBaseFactory(d).dispatchOutgoingEvent(context, msg);
                    } else {
                        msg.saveWithError(context, Integer.toString(statusCode));
                    }
                }
                break;
            }
        }
    }
}
