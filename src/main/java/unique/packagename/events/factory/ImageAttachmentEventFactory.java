/*
 * Builds and routes image-attachment events, which keep both a thumbnail and an original image on
 * disk. Incoming events first make sure the thumbnail is present, downloading it at half the
 * screen size if missing. They fetch the original only when the event or the image auto-download
 * setting allows it, and then the base factory dispatches them. Outgoing events branch on state:
 * -2 goes straight to the base factory, -1 registers participants, 0 uploads the temp original
 * with its temp thumbnail and moves both to their final paths, and other states ensure the
 * thumbnail exists before dispatch. Failed downloads and uploads store the event with the error
 * code.
 */
package unique.packagename.events.factory;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import org.apache.http.HttpStatus;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.ImageAttachmentDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.ImageAttachmentEventEntry;
import unique.packagename.events.tiny.entry.ImageTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.util.StorageUtils;

class ImageAttachmentEventFactory extends SubEventFactory {
    private static final ImageAttachmentDataParser NEW_INSTANCE_PARSER = new ImageAttachmentDataParser();
    /**
     * This fraction of the screen width and height sets the requested thumbnail size, so a
     * 1080x1920 display asks for 540x960.
     */
    private double THUMB_FACTOR = 0.5f;

    @Override
    public EventData newData() {
        return new ImageAttachmentEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new ImageAttachmentEventData(cursor);
    }

    @Override
    public EventData newData(EventData msg) {
        return new ImageAttachmentEventData(msg);
    }

    @Override
    public EventEntry getEntry() {
        return new ImageAttachmentEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new ImageTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }

    @Override
    public void dispatchIncomingEvent(Context context, EventData d) {
        final ImageAttachmentEventData data = (ImageAttachmentEventData) d;
        // Every incoming path needs the thumbnail; the full image is an extra step taken only when
        // allowed.
        if (new File(data.getThumpPath()).exists()) {
            if (allowFullDownload(data)) {
                dispatchFullImage(context, data);
            } else {
                getBaseFactory(data).dispatchIncomingEvent(context, d);
            }
        } else {
            // A missing thumbnail is downloaded first. If that fails, the status is stored and the
            // full image is not attempted.
            final int status = downloadThumbImage(context, data);
            if (status == HttpStatus.SC_OK) {
                if (allowFullDownload(data)) {
                    dispatchFullImage(context, data);
                } else {
                    getBaseFactory(data).dispatchIncomingEvent(context, d);
                }
            } else {
                data.saveWithError(context, Integer.toString(status));
            }
        }
    }

    /**
     * Works the same way as the file check but reads the image auto-download setting; the event's
     * own flag wins without consulting settings.
     */
    private boolean allowFullDownload(ImageAttachmentEventData data) {
        return data.hasDownloadFullContent()
                || checkAutodownload(VippieApplication.getSettings().hasDownloadImageAutomatically());
    }

    /**
     * Dispatches once the original image is present, downloading it synchronously when absent; a
     * non-200 status stores the error instead of dispatching.
     */
    private void dispatchFullImage(Context context, final ImageAttachmentEventData data) {
        if (new File(data.getOrigPath()).exists()) {
            getBaseFactory(data).dispatchIncomingEvent(context, data);
        } else {
            final int status = downloadFullImage(context, data);
            if (status == HttpStatus.SC_OK) {
                getBaseFactory(data).dispatchIncomingEvent(context, data);
            } else {
                data.saveWithError(context, Integer.toString(status));
            }
        }
    }

    /**
     * Fetches the original image to getOrigPath from the "data1" value, blocking the caller, and
     * adds the received size to the transferred byte total.
     */
    private int downloadFullImage(Context context, final ImageAttachmentEventData data) {
        AttachmentDownloader imgDownloader = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG,
                data.getOrigPath(), data.getData("data1"), data);
        AttachmentDownloader.Result result = imgDownloader.runInSyncMode();
        data.setTransferredBytes(data.getTransferredBytes() + result.size);
        return result.statusCode;
    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData d) {
        final ImageAttachmentEventData data = (ImageAttachmentEventData) d;
        switch (data.getState()) {
            case -2:
                getBaseFactory(d).dispatchOutgoingEvent(context, data);
                break;
            case -1: {
                // Without a source id the event is moved back to state 0 and saved, so the upload
                // step handles it on a later pass.
                if (TextUtils.isEmpty(data.getAttachmentSourceId())) {
                    data.setState(0);
                    data.saveForProcessing(context);
                    break;
                }

                int response = getBaseFactory(d)
                        .uploadParticipantsToServer(context, data.getAttachmentSourceId(), data.getNumber());
                if (response == HttpStatus.SC_OK) {
                    getBaseFactory(d).sendMessage(data, context);
                } else {
                    data.saveWithError(context, String.valueOf(response));
                }
                break;
            }
            case 0: {
                // No URI copy happens here; the temp original and temp thumbnail paths are passed
                // together to the upload.
                if (TextUtils.isEmpty(data.getAttachmentSourceId())) {
                    String response = getBaseFactory(d).uploadToServer(
                            context, data.getNumber(),
                            data.getTempOrigPath(),
                            data.getAttachmentContentType(),
                            data.getTempThumbPath(), data);
                    // A result longer than three characters counts as the new source id; anything
                    // shorter is saved as the error code string.
                    if (response.length() > 3) {
                        data.setAttSourceId(response);
                        // Both temp files are moved to their final names before the temp name is
                        // cleared and the event saved, so the stored paths match the files on
                        // disk.
                        StorageUtils.renameFile(data.getTempThumbPath(), data.getThumpPath());
                        StorageUtils.renameFile(data.getTempOrigPath(), data.getOrigPath());
                        data.setTemporaryFilemame("");
                        data.saveForProcessing(context);
                        getBaseFactory(d).sendMessage(data, context);
                    } else {
                        data.saveWithError(context, response);
                    }
                } else {
                    getBaseFactory(d).sendMessage(data, context);
                }
                break;
            }
            default: {
                // For other states only the thumbnail is ensured before dispatch; the original is
                // not downloaded on this path.
                if (new File(data.getThumpPath()).exists()) {
                    getBaseFactory(d).dispatchOutgoingEvent(context, data);
                } else {
                    final int status = downloadThumbImage(context, data);
                    if (status == HttpStatus.SC_OK) {
                        getBaseFactory(d).dispatchOutgoingEvent(context, data);
                    } else {
                        data.saveWithError(context, Integer.toString(status));
                    }
                }
                break;
            }

        }
    }

    /**
     * Requests a thumbnail scaled by THUMB_FACTOR against the default display size, so 720x1280
     * gives 360x640. It saves the thumbnail at getThumpPath and adds its size to the transferred
     * byte count before returning the HTTP status.
     */
    private int downloadThumbImage(Context context, final ImageAttachmentEventData data) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        AttachmentDownloader imgDownloader = new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB,
                data.getThumpPath(), data.getData("data1"),
                (int) (display.getWidth() * THUMB_FACTOR), (int) (display.getHeight() * THUMB_FACTOR), data);
        AttachmentDownloader.Result result = imgDownloader.runInSyncMode();
        data.setTransferredBytes(data.getTransferredBytes() + result.size);
        return result.statusCode;
    }

}
