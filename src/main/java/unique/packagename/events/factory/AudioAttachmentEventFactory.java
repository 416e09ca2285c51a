/*
 * Builds audio attachment data and entries, and runs their incoming and outgoing flow. Downloads,
 * uploads, the auto-download check and the base factory lookup come from SubEventFactory. Each
 * branch either hands the event to its base factory, sends it, or saves it with an error. The
 * error text is a response code or the upload result.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import org.apache.http.HttpStatus;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.parser.AudioAttachmentDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.AudioAttachmentEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.AudioTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

class AudioAttachmentEventFactory extends SubEventFactory {
    /**
     * Static, so every instance of this factory, in the message map and the group chat map alike,
     * returns the same parser object.
     */
    private static final AudioAttachmentDataParser NEW_INSTANCE_PARSER = new AudioAttachmentDataParser();

    @Override
    public EventData newData() {
        return  new AudioAttachmentEventData();
    }

    @Override
    public EventData newData(Cursor c) {
        return  new AudioAttachmentEventData(c);
    }

    @Override
    public EventData newData(final EventData msg) {
        return  new AudioAttachmentEventData(msg);
    }

    @Override
    public EventEntry getEntry() {
        return  new AudioAttachmentEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new AudioTinyEventEntry();
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData d) {
        final AudioAttachmentEventData msg = (AudioAttachmentEventData) d;

        // A file already at the original path is dispatched without any network work.
        if (new File(msg.getOrigPath()).exists()) {
            getBaseFactory(msg).dispatchIncomingEvent(context, d);
        } else {
            // With no local file and no full-content download wanted, the event is still
            // dispatched, just without the audio file.
            if (hasDownloadFullContent(msg)) {
                final int respCode = downloadFileFromServer(context, msg);
                if (respCode == HttpStatus.SC_OK) {
                    getBaseFactory(msg).dispatchIncomingEvent(context, d);
                } else {
                    msg.saveWithError(context, Integer.toString(respCode));
                }
            } else {
                getBaseFactory(msg).dispatchIncomingEvent(context, d);
            }
        }
    }

    private boolean hasDownloadFullContent(AudioAttachmentEventData msg) {
        // Short-circuits, so the auto-download setting is only checked when the message itself
        // does not ask for full content.
        return msg.hasDownloadFullContent() || checkAutodownload(VippieApplication.getSettings().hasDownloadAudioAutomatically());
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData d) {
        final ImageAttachmentEventData msg = (ImageAttachmentEventData) d;
        switch (msg.getState()) {
            // With no source id yet, the state becomes 0 and the event is saved for processing, so
            // the upload happens in the 0 branch on a later pass. With an id, participants are
            // registered first and the message is sent only on HTTP 200.
            case -1: {
                if (TextUtils.isEmpty(msg.getAttachmentSourceId())) {
                    msg.setState(0);
                    msg.saveForProcessing(context);
                } else {
                    final int respCode = getBaseFactory(d).uploadParticipantsToServer(context, msg.getAttachmentSourceId(), msg.getNumber());
                    if (respCode == HttpStatus.SC_OK) {
                        getBaseFactory(d).sendMessage(msg, context);
                    } else {
                        msg.saveWithError(context, String.valueOf(respCode));
                    }
                }
                break;
            }
            case 0: {
                if (TextUtils.isEmpty(msg.getAttachmentSourceId())) {
                    // The upload result is either an id or error text. A result longer than three
                    // characters is taken as the id, and anything shorter is saved as the error.
                    final String attSourceId = getBaseFactory(d).uploadToServer(context, msg.getNumber(), msg.getTempOrigPath(),
                            msg.getAttachmentContentType(), null, msg);
                    if (attSourceId.length() > 3) {
                        msg.setAttSourceId(attSourceId);

                        // After a successful upload, the temporary file is moved to the original
                        // path and the temporary name is cleared. The event is then saved before
                        // it is sent.
                        StorageUtils.renameFile(msg.getTempOrigPath(), msg.getOrigPath());

                        msg.setTemporaryFilemame("");
                        msg.saveForProcessing(context);
                        getBaseFactory(d).sendMessage(msg, context);
                    } else {
                        msg.saveWithError(context, attSourceId);
                    }
                } else {
                    getBaseFactory(d).sendMessage(msg, context);
                }
                break;
            }

            // Every other state needs the original file locally, and downloads it first when
            // missing. A non-200 code is saved as the error.
            default: {
                if (new File(msg.getOrigPath()).exists()) {
                    getBaseFactory(d).dispatchOutgoingEvent(context, msg);
                } else {
                    final int respCode = downloadFileFromServer(context, msg);
                    if (respCode == HttpStatus.SC_OK) {
                        getBaseFactory(d).dispatchOutgoingEvent(context, msg);
                    } else {
                        msg.saveWithError(context, Integer.toString(respCode));
                    }
                }
                break;
            }
        }
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
