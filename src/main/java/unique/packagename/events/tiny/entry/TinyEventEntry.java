/*
 * Base renderer for the compact preview of an event being replied to. newView inflates the
 * messages_replay layout and stores its subviews in a ViewHolder tag. bindView then fills the
 * name, body, cancel button, side line and image in a fixed order, and subclasses override
 * setupBody and setupImage for their event types. The contact lookup is asynchronous:
 * ContactLoader refreshes the name when it returns, but only if the holder still shows the same
 * event. The cancel button appears only on the first bindView after a listener is set.
 */
package unique.packagename.events.tiny.entry;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jalvatra.contacts.Contact;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.data.EventData;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.util.imageloader.RoundedRightCornersBitmapDisplayer;

public class TinyEventEntry {

    /**
     * Obtained from the provider at construction; used by loadContact for every bind.
     */
    protected IContactsDAO mContactDAO;

    /**
     * One-shot flag: setTinyEventEntryListener sets it and every bindView clears it at the end.
     */
    private boolean visibleCancel = false;
    private TinyEventEntryListener tinyEventEntryListener;

    public interface TinyEventEntryListener {
        void cancel();
    }

    public TinyEventEntry() {
        super();
        mContactDAO = ContactsDAOProvider.getProvider();
    }

    public void setTinyEventEntryListener(TinyEventEntryListener tinyEventEntryListener) {
        // Setting a listener also turns on the cancel button for the next bind only.
        this.visibleCancel = true;
        this.tinyEventEntryListener = tinyEventEntryListener;
    }

    public View newView(LayoutInflater inflater, ViewGroup parent) {
        // Passing parent as the root attaches the layout to parent, and the call then returns
        // parent itself, so the holder tag is set on parent.
        View ret =  inflater.inflate(R.layout.messages_replay, parent);
        // Subclasses can override getViewHolderInstance to supply their own holder.
        ViewHolder holder = getViewHolderInstance();
        holder.line = ret.findViewById(R.id.line);
        holder.name = (TextView) ret.findViewById(R.id.name);
        holder.body = (TextView) ret.findViewById(R.id.body);
        holder.image = (ImageView) ret.findViewById(R.id.image);
        holder.buttoncancel = (ImageView) ret.findViewById(R.id.button_cancel);
        holder.imageLoader = AppImageLoader.getInstance();
        ret.setTag(holder);
        return ret;
    }

    public void bindView(View v, EventData dataReplay) {
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.dataReplay = dataReplay;
        // Cleared first so that setupName cannot show the previous event's contact on a reused
        // view.
        holder.contact = null;
        // The name is shown from event data first; if the contact lookup succeeds, onContactLoaded
        // runs setupName again with the contact's name.
        setupName(holder);
        loadContact(holder);
        setupBody(holder);
        setupButtonCancel(holder);
        setupLine(holder);
        setupImage(holder);
        // Reset after each bind so later binds hide the button unless a listener is set again.
        visibleCancel = false;
        v.setTag(holder);
    }

    private void setupLine(ViewHolder viewHolder) {
        if(viewHolder.dataReplay.isIncoming()) {
            viewHolder.line.setBackgroundResource(R.drawable.line_replay_incoming);
        } else {
            viewHolder.line.setBackgroundResource(R.drawable.line_replay_outgoing);
        }
    }

    protected void setupImage(ViewHolder viewHolder) {
        viewHolder.image.setVisibility(View.GONE);
    }

    protected void setupBody(ViewHolder viewHolder) {
        viewHolder.body.setText(viewHolder.dataReplay.getMessageBody());
    }

    public void setupName(ViewHolder viewHolder) {
        // Outgoing events show the "you" string; incoming ones show the loaded contact's name, or
        // the event's own display name if no contact is known.
        if (!viewHolder.dataReplay.isIncoming()) {
            viewHolder.name.setText(R.string.message_replay_you);
        } else if (viewHolder.contact != null) {
            viewHolder.name.setText(viewHolder.contact.getDisplayName());
        } else {
            viewHolder.name.setText(viewHolder.dataReplay.getDisplayName());
        }
    }

    protected void onContactLoaded(ViewHolder viewHolder) {
        setupName(viewHolder);
    }

    private void setupButtonCancel(ViewHolder viewHolder) {
        if(visibleCancel) {
            viewHolder.buttoncancel.setVisibility(View.VISIBLE);
            // A click forwards to the listener stored by setTinyEventEntryListener.
            viewHolder.buttoncancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tinyEventEntryListener.cancel();
                }
            });
        } else {
            viewHolder.buttoncancel.setVisibility(View.GONE);
        }
    }

    /**
     * Options give rounded right corners with a radius from the replay_corners dimension, RGB_565
     * bitmaps, memory and disc caching, and a cleared view before each load.
     */
    protected DisplayImageOptions getDisplayOptions(Context ctx) {
        float cornerRadious = ctx.getResources().getDimension(R.dimen.replay_corners);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.transparent_bg)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .cacheInMemory(true)
        .resetViewBeforeLoading(true)
        .displayer(new RoundedRightCornersBitmapDisplayer((int)cornerRadious))
        .cacheOnDisc(true)
        .build();
        return options;
    }

    protected ViewHolder getViewHolderInstance() {
        return new ViewHolder();
    }

    protected void loadContact(ViewHolder viewHolder) {
        // The callback is tied to this holder and to the event it shows at request time.
        ContactLoader mContactLoader = new ContactLoader(viewHolder);
        mContactDAO.fetchByEvent(viewHolder.dataReplay, false, mContactLoader);
    }

    public static class ViewHolder {

        public View line;
        public TextView body;
        public TextView name;
        public ImageView image;
        public ImageView buttoncancel;
        public EventData dataReplay;
        public AppImageLoader imageLoader;
        public Contact contact;

    }

    private class ContactLoader implements IContactLoaderCallback {

        /**
         * Holder to update and the event it showed when the lookup started; comparing the two
         * detects reuse.
         */
        private final ViewHolder mHolder;
        private final EventData mEvent;

        public ContactLoader(final ViewHolder holder) {
            mHolder = holder;
            mEvent = holder.dataReplay;
        }

        @Override
        public void onContactLoaded(final Contact contact) {
            // If the holder was bound to another event before the lookup finished, for example
            // bound to A and then to B, A's late result is dropped rather than shown over B.
            if (mHolder.dataReplay != mEvent) {
                return;
            }
            mHolder.contact = contact;
            TinyEventEntry.this.onContactLoaded(mHolder);
        }

    }

}
