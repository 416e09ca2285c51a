/*
 * Builds and routes file-attachment events. The data, entry and tiny-entry methods create new
 * file-specific objects, while the parser is one static instance. An incoming event goes to the
 * base factory once its original file exists locally or when no full download is wanted; otherwise
 * it goes there only after a synchronous download returns HTTP 200. Outgoing events branch on
 * their state: one state is handed straight to the base factory, one registers participants for an
 * already uploaded attachment, and state 0 copies a picked URI into a temp file, uploads it, moves
 * it to its final path and sends the message. Failed copies, uploads and downloads store the event
 * with the error code instead of dispatching it.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpStatus;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.parser.FileDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.FileEventEntry;
import unique.packagename.events.tiny.entry.FileTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.util.StorageUtils;

/**
 * Class for handling File Evetns
 */
public class FileEventFactory extends SubEventFactory {
    private static final String TAG = FileEventFactory.class.getSimpleName();
    /**
     * Being static, this one parser is shared by every instance of the factory, and getParser
     * returns it rather than building a new one.
     */
    private static final FileDataParser NEW_INSTANCE_PARSER = new FileDataParser();

    @Override
    public EventData newData() {
        return new FileEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new FileEventData(cursor);
    }

    @Override
    public EventData newData(EventData msg) {
        return new FileEventData(msg);
    }

    @Override
    public EventEntry getEntry() {
        return new FileEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new FileTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public void dispatchIncomingEvent(final Context context, EventData d) {
        final FileEventData data = (FileEventData) d;
        // A local copy of the original already exists, so no download is needed.
        if (new File(data.getOrigPath()).exists()) {
            getBaseFactory(data).dispatchIncomingEvent(context, d);
        } else {
            // Without an explicit request or a passing auto-download setting, the event is
            // dispatched with the file still remote, and the return keeps the download below from
            // running.
            if (!hasDownloadFullContent(data)) {
                getBaseFactory(data).dispatchIncomingEvent(context, d);
                return;
            }
            // The download blocks the calling thread. Only HTTP 200 lets the event through; any
            // other status is stored as the event's error string, so 404 becomes "404".
            int status = downloadFile(context, data);
            if (status == HttpStatus.SC_OK) {
                getBaseFactory(data).dispatchIncomingEvent(context, d);
            } else {
                data.saveWithError(context, Integer.toString(status));
            }
        }
    }

    /**
     * The event's own flag is checked first, so the file auto-download setting is only read and
     * passed through checkAutodownload when the event has not asked for full content.
     */
    private boolean hasDownloadFullContent(FileEventData data) {
        return data.hasDownloadFullContent()
                || checkAutodownload(VippieApplication.getSettings().hasDownloadFileAutomatically());
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData eventData) {
        FileEventData fileEventData = (FileEventData) eventData;
        // States -2, -1 and 0 have their own handling; any other value takes the default path,
        // which ensures the file is local before dispatching.
        switch (fileEventData.getState()) {
            case -2:
                getBaseFactory(fileEventData).dispatchOutgoingEvent(context, fileEventData);
                break;
            // With no attachment source id there is nothing to share yet, so the event is set back
            // to state 0 and saved for later processing instead of being uploaded here.
            case -1: {
                if (TextUtils.isEmpty(fileEventData.getAttachmentSourceId())) {
                    fileEventData.setState(0);
                    fileEventData.saveForProcessing(context);
                    break;
                }
                // Registers the participants against the existing attachment id; only a 200
                // response lets the message be sent.
                int response = getBaseFactory(eventData).uploadParticipantsToServer(context,
                        fileEventData.getAttachmentSourceId(), fileEventData.getNumber());
                if (response == HttpStatus.SC_OK) {
                    getBaseFactory(eventData).sendMessage(fileEventData, context);
                } else {
                    fileEventData.saveWithError(context, String.valueOf(response));
                }
                break;
            }
            case 0: {
                // Runs only when a source URI is set and no temp file name exists yet, so a
                // retried event whose file was already copied skips the copy.
                if (!TextUtils.isEmpty(fileEventData.getTemporaryUri()) &&
                        TextUtils.isEmpty(fileEventData.getTemporaryFilename())) {
                    try {
                        // A new local id is set as the temp file name before the copy target path
                        // is read on the next line.
                        fileEventData.setTemporaryFilemame(EventData.generateLocalAttId());
                        StorageUtils.copyFromUriToFile(context, Uri.parse(fileEventData.getTemporaryUri()),
                                new File(fileEventData.getTempOrigPath()));
                        // Clearing the URI and saving records that the copy is done, so a later
                        // pass will not copy again.
                        fileEventData.setTemporaryUri("");
                        fileEventData.saveForProcessing(context);
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot copy from Uri to file", e);
                        fileEventData.saveWithError(context, Integer.toString(HttpActionResponse.Code.IO_EXCEPTION));
                        break;
                    }
                }
                // Uploads only when no source id exists yet; otherwise the file is already on the
                // server and the message is sent directly.
                if (TextUtils.isEmpty(fileEventData.getAttachmentSourceId())) {
                    String response = getBaseFactory(fileEventData).uploadToServer(
                            context, fileEventData.getNumber(),
                            fileEventData.getTempOrigPath(),
                            fileEventData.getAttachmentContentType(),
                            null, fileEventData);
                    // A result longer than three characters is taken as the new source id; a
                    // shorter one, such as a three-digit status like "500", is stored as the
                    // error.
                    if (response.length() > 3) {
                        fileEventData.setAttSourceId(response);
                        // After a successful upload the temp file is moved to the original path
                        // and the temp name is cleared before saving, so the stored record points
                        // at the final file.
                        StorageUtils.renameFile(fileEventData.getTempOrigPath(),
                                fileEventData.getOrigPath());
                        fileEventData.setTemporaryFilemame("");
                        fileEventData.saveForProcessing(context);
                        getBaseFactory(fileEventData).sendMessage(eventData, context);
                    } else {
                        fileEventData.saveWithError(context, response);
                    }
                } else {
                    getBaseFactory(fileEventData).sendMessage(eventData, context);
                }
                break;
            }
            default: {
                // For other states the path resolved from the event's URI is checked; if no file
                // is there, it is downloaded before the base factory dispatches the event.
                if (new File(fileEventData.resolveUri().toString()).exists()) {
                    getBaseFactory(fileEventData).dispatchOutgoingEvent(context, fileEventData);
                } else {
                    final int status = downloadFile(context, fileEventData);
                    if (status == HttpStatus.SC_OK) {
                        getBaseFactory(fileEventData).dispatchOutgoingEvent(context, fileEventData);
                    } else {
                        fileEventData.saveWithError(context, Integer.toString(status));
                    }
                }
                break;
            }
        }
    }

    /**
     * Downloads the original file synchronously to getOrigPath, using the value stored under
     * "data1" as the source. It adds the received size to the event's transferred byte count and
     * returns the HTTP status code.
     */
    private int downloadFile(Context context, final FileEventData fileEventData) {
        AttachmentDownloader attachmentDownloader = new AttachmentDownloader(context,
                AttachmentDownloader.Type.ORIG, fileEventData.getOrigPath(),
                fileEventData.getData("data1"),
                fileEventData);
        AttachmentDownloader.Result result = attachmentDownloader.runInSyncMode();
        fileEventData.setTransferredBytes(fileEventData.getTransferredBytes() + result.size);
        return result.statusCode;
    }
}
