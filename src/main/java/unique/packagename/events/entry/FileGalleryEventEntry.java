/*
 * Renders a file attachment as a gallery item whose icon and type label come from its MIME type,
 * and handles taps on it. newView caches the child views in the ViewHolder, and bindView fills in
 * the name, size, icon and type from the holder's FileEventData. A tap opens the file in an
 * external viewer when it exists locally. Otherwise, if no transfer is pending, the tap marks the
 * data for full download and saves it for processing, and both missing-file cases show a not-ready
 * toast. Unlike the file message entry, binding here never checks that mark, so a finished
 * download opens only on a later tap.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.util.MimeTypeResolver;

public class FileGalleryEventEntry extends EventEntry {

    /**
     * Holder for the gallery item's name, size, type label and icon views.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {
        public ViewHolder(IEntryCache adapterScopeCache) {
            super(adapterScopeCache);
        }

        public TextView fileName, size, type;
        public ImageView image;

    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
        return new ViewHolder(adapterScopeCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode,
            IEntryCache adapterScopeCache) {
        View view = inflateWrappedView(inflater, parent, cursor,
                R.layout.file_gallery_attachment_item, viewMode, adapterScopeCache);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.fileName = (TextView) view.findViewById(R.id.file_name);
        holder.type = (TextView) view.findViewById(R.id.type);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.size = (TextView) view.findViewById(R.id.size);
        holder.date = (TextView) view.findViewById(R.id.date);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor c, EventsSearchQuery searchQuery, IEntryCache cache) {
        super.bindView(view, context, c, searchQuery, cache);
        ViewHolder holder = (ViewHolder) view.getTag();
        FileEventData fileEventData = (FileEventData) holder.data;
        // data5 is shown as the file name; data6 is read as the MIME type further down.
        String fileName = fileEventData.getData("data5");

        highlightText(holder.fileName, fileName, searchQuery);

        long size = fileEventData.getSize();
        // A size of zero or less, or a NumberFormatException while formatting, leaves the size
        // text blank.
        if (size > 0) {
            try {

                holder.size.setText(Formatter.formatShortFileSize(context, size));
            } catch (NumberFormatException e) {
                Log.w("Incorrect format number:" + size);
                holder.size.setText("");
            }
        } else {
            holder.size.setText("");
        }

        setImageAndType(holder.image, holder.type, fileEventData.getData("data6"));
    }

    /**
     * Splits the MIME type on "/" and looks up only the subtype. For "application/pdf" the
     * resolver is asked about "pdf"; if it returns null, the icon is the generic document and the
     * label reads "PDF". Strings with no slash, with more than one slash, or ending in a slash
     * fall back to the unknown-type label, as do null or empty values; Java's split drops the
     * trailing empty part, so "image/" yields one part.
     */
    private void setImageAndType(ImageView image, TextView type, String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            String[] separated = mimeType.split("/");
            if (separated.length == 2) {
                MimeTypeResolver.Res res = MimeTypeResolver.getResourcesByMimetype(separated[1]);
                if (res != null) {
                    image.setImageResource(res.getIconId());
                    type.setText(res.getStringId());
                } else {
                    image.setImageResource(R.drawable.ic_doc);
                    type.setText(separated[1].toUpperCase());
                }
            } else {
                image.setImageResource(R.drawable.ic_doc);
                type.setText(R.string.document_type_unknown);
            }

        } else {
            image.setImageResource(R.drawable.ic_doc);
            type.setText(R.string.document_type_unknown);
        }
    }

    @Override
    public void onItemClick(View view, Activity activity, Object cache) {
        ViewHolder holder = (ViewHolder) view.getTag();
        openFileInExternalViewer(activity, holder);
    }

    private void openFileInExternalViewer(Context context, ViewHolder holder) {
        FileEventData fileEventData = (FileEventData) holder.data;
        Uri fileUri = fileEventData.resolveUri();

        String mime = fileEventData.getData("data6");
        try {

            File path = new File(fileUri.toString());

            if (path.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(path), mime);
                context.startActivity(intent);
            } else {
                // Only the first tap on a missing file queues the download; later taps while it is
                // pending just repeat the toast.
                if (!fileEventData.isPendingTransaction()) {
                    fileEventData.setDownloadFullContent(true);
                    fileEventData.saveForProcessing(context);
                    Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
                }

            }
        } catch (ActivityNotFoundException e) {
            // Thrown by startActivity when no installed app handles this MIME type; the user sees
            // a cannot-open toast instead.
            Log.e("File cannot be handled by system path:" + fileUri.toString(), e);
            Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
        }
    }
}
