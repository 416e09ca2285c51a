/*
 * Receives an Android share intent (one file, plain text, or several files) and records the shared
 * URIs with their MIME types or the text. It then shows tabs of recent threads, group chats and
 * contacts so the user can pick a recipient. handleShareIntent runs once in onCreate and fills
 * sharedFilesMap or plainTextToShare, and the recipient callbacks read both. shareFiles turns each
 * recorded file into an outgoing attachment on a background thread, choosing the kind by MIME
 * prefix, and saves it for processing. Meanwhile the activity opens the matching conversation
 * screen, passing along any shared text, and finishes.
 */
package unique.packagename.messages.share;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.ShareForwardActivityAbstract;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.util.FileUtils;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Lets the user pick a conversation or contact to share incoming files or text with.
 */

public class ShareMessagesActivity extends ShareForwardActivityAbstract
    implements MsgThreadsFragment.OnMsgThreadChosenListener,
               ContactsCursorFragmentAbstract.IContactNumberChoose {

    private static final String TAG = ShareMessagesActivity.class.getSimpleName();

    /**
     * These prefixes are compared with the part of a MIME type up to and including its first
     * slash, so "image/png" matches "image/". The vCard constant is compared with the whole type
     * instead.
     */
    private static final String SHARE_TYPE_AUDIO = "audio/";
    private static final String SHARE_TYPE_VIDEO = "video/";
    private static final String SHARE_TYPE_IMAGE = "image/";
    private static final String SHARE_TYPE_VCARD = "text/x-vcard";

    /**
     * Maps each shared URI to its MIME type. Because it is a HashMap, the same URI shared twice is
     * kept once, and files are processed in no particular order.
     */
    private Map<Uri, String> sharedFilesMap = new HashMap<Uri, String>();
    /**
     * Set only for ACTION_SEND without EXTRA_STREAM; otherwise null, and no text extra is added to
     * the conversation intent.
     */
    private String plainTextToShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is parsed before any recipient can be chosen, so both callbacks find
        // sharedFilesMap and plainTextToShare already filled.
        handleShareIntent(getIntent());
    }

    @Override
    public List<PageConfig> getPagesConfig() {
        // Three pages in this order: recent threads, group chats, buddy contacts. Each allows a
        // single pick, which leads to onThreadChosen or onContactChosen.
        ArrayList<PageConfig> result = new ArrayList<PageConfig>();

        IVippieFragment tabRecent = MsgThreadsFragment.newInstance(MsgThreadsFilter.RECENT, MsgThreadsPickMode.SINGLE, false);
        result.add(new PageConfig(tabRecent, R.string.forward_tab_recent, R.drawable.ic_recents_selected));

        IVippieFragment tabGC = MsgThreadsFragment.newInstance(MsgThreadsFilter.GROUP_CHAT, MsgThreadsPickMode.SINGLE, false);
        result.add(new PageConfig(tabGC, R.string.forward_tab_gc, R.drawable.tab_messages));

        IVippieFragment tabContacts = ContactsListFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_CONTACT_ID, false);
        result.add(new PageConfig(tabContacts, R.string.forward_tab_contact, R.drawable.tab_contacts));

        return result;
    }

    @Override
    public void onThreadChosen(EventData destination) {
        // The thread number is used only to open a group chat; files and one-to-one chats are
        // addressed by the remote SIP URI.
        String toNumber = destination.getNumber();
        int toMsgType = destination.getType();

        // Attachments are built on a separate thread, so they may be saved after the conversation
        // screen below has already started.
        shareFiles(sharedFilesMap, destination.getRemoteSipUri(), toMsgType);

        Intent intent = null;
        switch (toMsgType) {
            case 3: // chat
                intent = MessagesFragmentActivity.newInstance(this, destination.getRemoteSipUri(), null);
                break;
            case 4: // group chat
                intent = GroupChatActivity.newInstance(this, toNumber);
                break;
            default:
                break;
        }

        // Shared text is not saved as an attachment; it is handed to the conversation screen as an
        // extra.
        if (plainTextToShare != null) {
            intent.putExtra("EXTRA_PLAIN_TEXT_ATTACHMENT", plainTextToShare);
        }

        // CLEAR_TOP removes any activities above an existing instance of the target. finish()
        // takes this picker off the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();

    }

    @Override
    public void onContactChosen(long contactId, String lookupKey) {
        // The lookupKey argument is not consulted; the contact is fetched by id alone.
        Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);

        // Only the first phone that is not external is used, because the loop breaks after it. If
        // every phone is external, nothing is shared and this activity stays open.
        for (Phone phone : contact.getPhones()) {
            if (phone.isExternal()) continue;
            final SipFormattedUri receiverUri = phone.buildFormattedUri();
            // Message type 3 is a one-to-one chat, the same value onThreadChosen handles as chat.
            shareFiles(sharedFilesMap, receiverUri, 3);

            Intent intent = MessagesFragmentActivity.newInstance(this, phone, contact);
            if (plainTextToShare != null) {
                intent.putExtra("EXTRA_PLAIN_TEXT_ATTACHMENT", plainTextToShare);
            }

            startActivity(intent);
            finish();
            break;
        }
    }


    /**
     * ACTION_SEND with EXTRA_STREAM is treated as one file, and without it as plain text.
     * ACTION_SEND_MULTIPLE is treated as a list of files. Any other action leaves both stores
     * empty.
     */
    protected void handleShareIntent(Intent intent){

        if(intent.getAction().equals(Intent.ACTION_SEND)){
            final Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileUri != null) {
                handleShareSingleFile(intent);
            } else {
                handleSharePlainText(intent);
            }

        } else if(intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)){
            handleShareMultipleFiles(intent);
        }
    }

    /**
     * The intent's type is stored as given, with no per-URI resolution, unlike the multiple-file
     * path.
     */
    private void handleShareSingleFile(Intent intent) {
        final String fileType = intent.getType();
        final Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (isPrivateFileUri(fileUri)) {
            Log.w(TAG, "Ignoring shared file from application data directory: " + fileUri);
            return;
        }
        sharedFilesMap.put(fileUri, fileType);
    }

    private boolean isPrivateFileUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())
                || uri.getPath() == null) {
            return false;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator stops a sibling folder whose name merely starts with the
            // data directory's name from matching.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            // A path that cannot be resolved is treated as private, so the caller skips that file.
            return true;
        }
    }


    private void handleSharePlainText(Intent intent) {
        // This is null when the intent carries no EXTRA_TEXT.
        plainTextToShare = intent.getStringExtra(Intent.EXTRA_TEXT);
    }


    private void handleShareMultipleFiles(Intent intent) {
        ArrayList<Uri> fileUrisList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String type = intent.getType();

        boolean needToResolve = type.startsWith("*/");
        for(Uri uri: fileUrisList){
            if (isPrivateFileUri(uri)) {
                Log.w(TAG, "Ignoring shared file from application data directory: " + uri);
                continue;
            }
            if(needToResolve){
               String resolvedType = resolveTypeForUri(uri);
               // When resolution fails, the file falls back to the intent's wildcard type, which
               // shareFiles then routes to shareDocument.
               type = resolvedType != null ? resolvedType : intent.getType();
            }
            sharedFilesMap.put(uri, type);
        }
    }

    @Nullable
    private String resolveTypeForUri(Uri uri) {
        String contentResolverType = getContext().getContentResolver().getType(uri);

        if (contentResolverType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null) {
                contentResolverType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }

        return contentResolverType;
    }

    /**
     * The parameter shadows the field of the same name. Toasts are posted with runOnUiThread
     * because this work runs off the UI thread.
     */
    private void shareFiles(final Map<Uri, String> sharedFilesMap, final SipFormattedUri receiverUri,
                            final int toMsgType) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                for(Map.Entry<Uri, String> entry: sharedFilesMap.entrySet()){
                    EventData attachment = null;
                    // A type such as "audio/mpeg" gives "audio/". A type with no slash gives
                    // indexOf -1, so the prefix is empty and the default branch handles it.
                    String typePrefix = entry.getValue().substring(0, entry.getValue().indexOf("/") + 1);
                    switch(typePrefix){
                        case SHARE_TYPE_AUDIO:
                            attachment = shareAudio(entry.getKey(), receiverUri);
                            break;
                        case SHARE_TYPE_VIDEO:
                            attachment = shareVideo(entry.getKey(), receiverUri);
                            break;
                        case SHARE_TYPE_IMAGE:
                            attachment = shareImage(entry.getKey(), receiverUri);
                            break;
                        default:
                            // vCards are not sent; the user only sees a failure toast, and no
                            // attachment is saved for them.
                            if (!entry.getValue().equals(SHARE_TYPE_VCARD)) {
                                attachment = shareDocument(entry.getKey(), entry.getValue(), receiverUri);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ShareMessagesActivity.this, R.string.share_vcard_failed, Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                            break;
                    }
                    if (attachment != null) {
                        // Stamps the destination message type (3 chat, 4 group chat) on the
                        // attachment before it is handed to saveForProcessing. Files whose helper
                        // returned null are skipped.
                        attachment.setType(toMsgType);
                        attachment.saveForProcessing(getContext());
                    }
                }
            }
        }).start();
    }

    /**
     * Copies the shared audio file to the local attachments folder.
     */
    private EventData shareAudio(Uri fileUri, SipFormattedUri receiverUri) {
        AudioAttachmentEventData attachment;
        // The copy is always named with a freshly generated local attachment id plus ".3gp",
        // whatever the source format, inside the attachments folder.
        File destFile = new File(new File(StorageUtils.getFolder("attachments/"),
                                          EventData.generateLocalAttId() + ".3gp").getPath());
        try {
            StorageUtils.copyFromUriToFile(getContext(), fileUri, destFile);
            attachment = AudioAttachmentEventData.newOutgoingAttachment(receiverUri, destFile.getPath());
        } catch (IOException e) {
            Log.e(TAG, "", e);
            // A null return makes shareFiles skip this file.
            attachment = null;
        }
        return attachment;
    }

    /**
     * We must create the thumbnail from the video.
     */
    private EventData shareVideo(Uri fileUri, SipFormattedUri receiverUri) {
        // Starts as null so any IOException during the copy or thumbnail writing returns no
        // attachment.
        VideoAttachmentEventData attachment = null;
        File destFile = new File(new File(StorageUtils.getFolder("attachments/"),
                                          EventData.generateLocalAttId() + ".mp4").getPath());

        try {
            StorageUtils.copyFromUriToFile(getContext(), fileUri, destFile);
            Bitmap thumb = AppImageLoader.getInstance().loadPhotoSync(destFile.getPath(), null);
            // The thumbnail goes next to the copy, and "42.mp4" becomes "thumb_42.jpg".
            String thumbPath = "thumb_" + destFile.getName().replace("mp4", "jpg");
            FileOutputStream outputStreamForThumb = new FileOutputStream(new File(destFile.getParent(), thumbPath));
            // The thumbnail is written as JPEG at quality 50.
            thumb.compress(Bitmap.CompressFormat.JPEG, 50, outputStreamForThumb);
            outputStreamForThumb.close();
            attachment = VideoAttachmentEventData.newOutgoingAttachment(receiverUri, destFile.getPath());
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }

        return attachment;
    }

    /**
     * We must copy the image to our local folder and create the thumbnail from the image too.
     */
    private EventData shareImage(Uri fileUri, SipFormattedUri receiverUri) {
        ImageAttachmentEventData attachment;
        File destFile = new File(new File(StorageUtils.getFolder("attachments/"),
                                          EventData.generateLocalAttId() + ".jpg").getPath());
        // The thumbnail path is built by replacing the last "/" with "/thumb_", so
        // ".../attachments/42.jpg" becomes ".../attachments/thumb_42.jpg".
        StringBuilder thumbPath = new StringBuilder(destFile.getPath());
        thumbPath.replace(destFile.getPath().lastIndexOf("/"), destFile.getPath().lastIndexOf("/") + 1, "/thumb_");
        File thumbFile = new File(thumbPath.toString());
        try {
            StorageUtils.copyFromUriToFile(getContext(), fileUri, destFile);

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The thumbnail is decoded at 70% of the screen size; a 1080x1920 display gives
            // 756x1344.
            ImageSize targetSize = new ImageSize((int) (size.x * 0.7F), (int) (size.y * 0.7F));
            Bitmap thumb = AppImageLoader.getInstance().loadPhotoSync(destFile.getPath(),
                    targetSize, AppImageLoader.OPTIONS_IMAGE_ATTACHMENT_THUMB);

            FileOutputStream outputStreamForThumb = new FileOutputStream(thumbFile);
            thumb.compress(Bitmap.CompressFormat.JPEG, 50, outputStreamForThumb);
            outputStreamForThumb.flush();
            outputStreamForThumb.close();
            attachment = ImageAttachmentEventData.newOutgoingAttachment(receiverUri, FileUtils.fixImagePath(destFile.getPath()));
        } catch (IOException e) {
            Log.e(TAG, "", e);
            attachment = null;
        }

        return attachment;
    }

    /**
     * Builds a file attachment from the document's metadata.
     */
    private EventData shareDocument(Uri fileUri, String mimeType, SipFormattedUri receiverUri) {
        FileEventData attachment;
        // Documents are not copied; the attachment is built from metadata read through the URI. A
        // null result shows a toast and returns null so the file is skipped.
        final StorageUtils.FileMetadata metadata = StorageUtils.dumpImageMetaData(getContext(), fileUri, mimeType);
        if(metadata != null) {
            attachment = FileEventData.newOutgoingFile(receiverUri, metadata);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ShareMessagesActivity.this, R.string.share_document_failed, Toast.LENGTH_LONG).show();
                }
            });
            attachment = null;
        }

        return attachment;
    }
}
