/*
 * Renders a file-attachment message row and opens the file when the row is tapped. newView
 * inflates the wrapped layout and caches its child views in the ViewHolder, and bindView fills in
 * the name, size, progress bar and text colours from the holder's FileEventData. A tap opens the
 * local file in an external viewer. If the file is absent and no transfer is pending, the tap
 * instead marks the data for full download and saves it for processing. A later bind that finds
 * the file present with that mark still set clears the mark and opens the viewer itself.
 */
package unique.packagename.events.entry;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.messages.EventsSearchQuery;

public class FileEventEntry extends EventEntry {

    /**
     * Adds the file name, size and progress views to the base holder; data, date and tinyComponent
     * come from the base holder and are assigned or read here too.
     */
    public static class ViewHolder extends EventEntry.ViewHolder {
        public ViewHolder(IEntryCache adapterScopeCache) {
            super(adapterScopeCache);
        }

        public TextView fileName, size;
        ProgressBar progressBar;

    }

    @Override
    protected ViewHolder getViewHolderInstance(IEntryCache adapterScopeCache) {
        return new ViewHolder(adapterScopeCache);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode,
            IEntryCache adapterScopeCache) {
        View view = inflateWrappedView(inflater, parent, cursor,
                R.layout.messages_file_attachment, viewMode, adapterScopeCache);
        // The cast expects the inflated view's tag to be this class's ViewHolder; child views are
        // looked up once here so bindView can reuse them on recycled rows.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.fileName = (TextView) view.findViewById(R.id.file_name);
        holder.size = (TextView) view.findViewById(R.id.size);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.file_progress_bar);
        holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor c, EventsSearchQuery searchQuery,
            IEntryCache entryScopeCache) {
        super.bindView(view, context, c, searchQuery, entryScopeCache);
        ViewHolder holder = (ViewHolder) view.getTag();
        // holder.data is cast to FileEventData, so this entry must only be bound to rows whose
        // data is file data.
        FileEventData fileEventData = (FileEventData) holder.data;
        // The data5 field supplies the displayed name, which is highlighted against the search
        // query.
        String fileName = fileEventData.getData("data5");

        highlightText(holder.fileName, fileName, searchQuery);

        long size = fileEventData.getSize();
        // Sizes of zero or less show blank text; a NumberFormatException while formatting is
        // logged and also leaves the text blank.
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

        // Besides toggling the spinner, this may start the external viewer during the bind when a
        // download the user asked for has just finished.
        setupProgressBar(context, holder, fileEventData);

        setupShare(holder, context);

        setupTextColors(holder, context);
    }

    /**
     * Only outgoing rows are set to white; incoming rows keep whatever colour the view already
     * has.
     */
    private void setupTextColors(ViewHolder holder, Context context) {
        if (!holder.data.isIncoming()) {
            holder.fileName.setTextColor(context.getResources().getColor(R.color.white));
            holder.size.setTextColor(context.getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onItemClick(View view, Activity activity, Object cache) {
        ViewHolder holder = (ViewHolder) view.getTag();
        openFileInExternalViewer(activity, holder);
    }

    /**
     * Opens the file when it is on disk; otherwise it requests a full download once, and while a
     * transfer is pending it only shows a not-ready toast. The data6 field is passed as the MIME
     * type of the view intent.
     */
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
                // Setting the flag and saving hands the event to processing; setupProgressBar
                // later spots the flag once the file exists and opens it.
                if (!fileEventData.isPendingTransaction()) {
                    fileEventData.setDownloadFullContent(true);
                    fileEventData.saveForProcessing(context);
                } else {
                    Toast.makeText(context, R.string.file_not_ready, Toast.LENGTH_LONG).show();
                }
            }
        } catch (ActivityNotFoundException e) {
            // Thrown by startActivity when no installed app handles the MIME type; the user sees a
            // cannot-open toast instead of a crash.
            Log.e("File cannot be handled by system path:" + fileUri.toString(), e);
            Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the spinner only while the file is missing and a transfer is pending; a missing file
     * with nothing pending hides it until the user taps.
     */
    private void setupProgressBar(Context context, ViewHolder viewHolder, FileEventData fileEventData) {

        Uri fileUri = fileEventData.resolveUri();
        File path = new File(fileUri.toString());

        if (!path.exists() && fileEventData.isPendingTransaction()) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
        }

        // a download requested by the user has finished: open the file right away
        if (path.exists() && !fileEventData.isPendingTransaction() && fileEventData.hasDownloadFullContent()) {
            // Clearing the flag before launching means later binds of the same data do not open
            // the viewer again.
            fileEventData.setDownloadFullContent(false);
            fileEventData.saveAndFinishProcessing(context);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(path), fileEventData.getData("data6"));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("File cannot be handled by system path:" + fileUri.toString(), e);
                Toast.makeText(context, R.string.share_document_cannot_open, Toast.LENGTH_LONG).show();
            }
        }

    }

}
